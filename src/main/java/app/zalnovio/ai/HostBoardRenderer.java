/*
 * Draws the two-player board with OpenGL ES 2.0 and runs every animation on it: checker slides
 * forward and back, die tumbles, the opening roll, the doubling cube, dialogs and a waiting
 * spinner. GLSurfaceView calls onSurfaceCreated, then onSurfaceChanged, which loads the textures
 * once and lays out positions for the side, then onDrawFrame on every frame. Game code starts
 * animations through animateMove, animateNextMove, placeChecker and the dialog setters. The frame
 * loop calls back into controller.session when an animation ends. Stacks live in pointsFirst and
 * pointsSecond, indexed by point number, with 0 off the board and 25 the bar.
 */
package app.zalnovio.ai;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.altelix.bbackgammon.ThisApp;

import app.coeffs.BoardLayout;
import app.coeffs.RenderBatch;
import app.graphics.Checker;
import app.graphics.GlColors;
import app.graphics.GlTextures;
import app.util.AppUtil;
import lib.gl.GlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * As a GLSurfaceView.Renderer, the three overridden methods run on the GL thread. The public
 * methods that upload textures, such as the dialog setters and the label updates, must run there
 * too.
 */
public class HostBoardRenderer implements GLSurfaceView.Renderer {
    public Activity activity;
    public GameHost controller;
    public int matchLength = 1;
    public int screenHeight;
    public int screenWidth;
    /**
     * 1 or 2. With 1, pieces in pointsFirst wear the white textures and pieces in pointsSecond the
     * black ones; with 2 the colours are swapped.
     */
    public int localPlayer;
    /**
     * The doubling cube is drawn, and its arrival handled, only when this is true.
     */
    public boolean interactive;
    /**
     * −1 until a side is known, and onDrawFrame then draws only the spinner. 1 and 2 select the
     * two mirrored layouts built in onSurfaceChanged.
     */
    public int playerSide = -1;
    public float aspect = 1.0f;

    /**
     * Left as the identity and used only for the board, so the board's quad fills the viewport.
     */
    public final float[] projectionMatrix = new float[16];
    /**
     * Scratch matrix. Every draw call overwrites it with ortho × translation before uploading it.
     */
    public final float[] mvpMatrix = new float[16];
    /**
     * Maps ortho units to the viewport: x from −aspect to aspect and y from −1 to 1.
     */
    public final float[] orthoMatrix = new float[16];

    public float pieceSize;
    public float cubeSize;
    public float textSize = 0.22f;
    /**
     * Two x positions, with y always 0, where the first side's pair of dice are drawn; die 1 of
     * the opening roll starts at index 1.
     */
    public float[] dieRestPos = new float[2];
    /**
     * The second side's pair, used the same way as dieRestPos; die 2 of the opening roll starts at
     * index 1.
     */
    public float[] dieTargetPos = new float[2];
    /**
     * Four x positions for the first side's dice when a double is rolled.
     */
    public float[] dieOffsets = new float[4];
    /**
     * Four x positions for the second side's doubles.
     */
    public float[] dieTargets = new float[4];
    /**
     * point1Pos to point4Pos and dialogPos are the cube's stops. onDrawFrame tells them apart by
     * array identity, so they must never be replaced by copies while a slide is running.
     */
    public float[] point1Pos;
    public float[] point2Pos;
    public float[] point3Pos;
    public float[] point4Pos;
    public float[] dialogPos;
    public float[] barPos;
    public float[] offBoardPos;
    public float[] dragOrigin;

    public Checker boardTexture;
    public Checker whitePieceTex;
    public Checker whitePiece2Tex;
    public Checker blackPieceTex;
    public Checker blackPiece2Tex;
    public Checker whiteRingTex;
    public Checker coneTex;
    public Checker diceFixedTex;
    public Checker diceRandomTex;
    public Checker cubeTex;
    public Checker buttonsTex;
    public Checker dialogTex;

    /**
     * The opening roll's values for die 1 and die 2. They are written into the die sprites'
     * stackIndex when each tumble ends.
     */
    public int[] dieResults = new int[2];
    /**
     * The two values of the current turn's roll, held by reference from setDiceHighlight.
     */
    public int[] currentDice = new int[2];
    /**
     * Entries are {type, from, to}, where from and to are point numbers. Forward moves play from
     * the front; undo reads and removes from the back.
     */
    public List<int[]> moveList;
    public int moveIndex;
    /**
     * One alpha per die: 1 means unused, and 0.35 means used. Values above 0.95 are read as
     * unused.
     */
    public float[] dieTints = {1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Holds die indices in the order they were used, so undo can restore them last first.
     */
    public List<Integer> selectedPoints = new ArrayList<>();
    /**
     * player1Animating and player2Animating mark the opening roll's tumbles; rollAnimating and
     * rollAnimating2 mark normal rolls for the first and second row.
     */
    public boolean player1Animating = false;
    public boolean player2Animating = false;
    public boolean rollAnimating = false;
    public boolean rollAnimating2 = false;
    /**
     * Which row of dice is shown; setDiceHighlight keeps at most one of the two true.
     */
    public boolean highlightDice = false;
    public boolean highlightDice2 = false;

    public Sprite die1Sprite;
    public Sprite die2Sprite;
    public Sprite player1NameSprite;
    public Sprite player1IconSprite;
    public Sprite player1ScoreSprite;
    public Sprite player1PipsSprite;
    public Sprite player1CountSprite;
    public Sprite player2NameSprite;
    public Sprite player2IconSprite;
    public Sprite player2ScoreSprite;
    public Sprite player2PipsSprite;
    public Sprite player2CountSprite;
    /**
     * 26 lists, one per point from 0 to 25, holding the first list's stacked sprites from the
     * bottom up. pointsSecond has the same shape for the other pieces.
     */
    public List<List<Sprite>> pointsFirst = new ArrayList<>();
    public List<List<Sprite>> pointsSecond = new ArrayList<>();
    /**
     * The piece sliding forward. It is non-null from animateMove until onDrawFrame lands it.
     */
    public Sprite movingPiece;
    /**
     * The piece sliding back during undo, driven by animateNextMove and updateMovingPiece.
     */
    public Sprite animatedPiece;
    /**
     * Ring drawn over the selected source stack; showPossibleMoves places it and hides it.
     */
    public Sprite rollMarker;
    public Sprite undoSprite;
    public Sprite resignSprite;
    public Sprite doublingCubeSprite;
    public Sprite acceptButtonSprite;
    public Sprite rejectButtonSprite;
    public Sprite optionSprite1;
    public Sprite optionSprite2;
    public Sprite optionSprite3;
    public Sprite checkerSprite;
    public Sprite doubleSprite;

    public RenderBatch cubeMesh;
    public RenderBatch highlightMesh;
    public RenderBatch pointerMesh;
    public RenderBatch cursorMesh;
    public RenderBatch overlayMesh;

    public int colorProgram;
    public int matrixUniform;
    public int colorUniform;
    public int textureUniform;
    public int positionAttrib;
    public int texCoordAttrib;
    public int solidProgram;
    public int solidMatrixUniform;
    public int solidColorUniform;
    public int solidPositionAttrib;
    public int solidColorAttrib;

    // true marks a slot that is free to take
    public boolean[] textureSlotUsed = new boolean[32];
    /**
     * GL texture names indexed by slot. Every Checker's textureSlot points in here, and a reload
     * after a context loss refills it in place.
     */
    public int[] textureIds = new int[32];
    /**
     * Set at the end of the first onSurfaceChanged. Later surface changes skip setup, and
     * onSurfaceCreated then knows it must reload the textures.
     */
    public boolean ready = false;
    /**
     * The spinner is shown only while this is true. drawOverlays clears it, and the cube's arrival
     * at point2Pos sets it again.
     */
    public boolean boardReady = true;
    /**
     * Spinner centre. After onSurfaceChanged it is the same array as doubleSprite.position.
     */
    public float[] idleOffset = {0.0f, 0.0f};
    public boolean resignAnimating = false;
    /**
     * Start time of the resign countdown bar; the countdown ends 1000 ms after it.
     */
    public long animStartMs;
    /**
     * Scratch colour for drawDie; only its alpha is changed.
     */
    public float[] tintColor2 = {1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Tumble frame from 0 to 4, advanced once per drawn frame.
     */
    public int frameCounter = 0;
    /**
     * Cone positions from showPossibleMoves, or null when no targets are shown.
     */
    public Set<float[]> pendingTargets;
    /**
     * Lights the bear-off rectangle, cubeMesh, when target 0 was offered.
     */
    public boolean showDiceCurrent = false;
    /**
     * True while a dialog is up. drawOverlays then draws the shade and the dialog, and
     * drawIdleWaves draws nothing.
     */
    public boolean dialogShown = false;
    public boolean doubleAccepted = false;
    /**
     * Row of RIGHT_STACK_OFFSETS that is framed in the resign options dialog, or −1 for none.
     */
    public int hintPoint = -1;
    /**
     * Row of LEFT_STACK_OFFSETS that carries the radio dot; starts at 1.
     */
    public int ringIndex = 1;
    public long overlayDrawTime = System.currentTimeMillis();
    /**
     * Set by setRollMode only when the double button is shown and a double was asked for.
     */
    public boolean doublePending;
    /**
     * Shared start time for the piece slides, the die tumbles and slides, and the cube slide. Each
     * starter resets it.
     */
    public long turnStartTime;
    /**
     * Records which offer dialog was opened last and any value it carries.
     */
    public int[] dialogArgs = new int[2];

    /**
     * aspect is width over height, and the ortho matrix spans ±aspect in x and ±1 in y. Example:
     * 1920 × 1080 gives aspect ≈ 1.778.
     */
    public HostBoardRenderer(Activity activity, GameHost controller, int matchLength, boolean interactive, int localPlayer, int playerSide) {
        this.activity = activity;
        this.controller = controller;
        // The screen size comes from the application object rather than the surface, so the aspect
        // is fixed before any surface exists.
        int[] screenSize = ((ThisApp) activity.getApplicationContext()).screenSize;
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];
        aspect = (float) screenWidth / screenHeight;
        // Near and far at −1 and 1 enclose z = 0, where every quad lies.
        Matrix.orthoM(orthoMatrix, 0, -aspect, aspect, -1.0f, 1.0f, -1.0f, 1.0f);
        this.matchLength = matchLength;
        this.interactive = interactive;
        this.localPlayer = localPlayer;
        this.playerSide = playerSide;
        Matrix.setIdentityM(projectionMatrix, 0);
    }

    /**
     * Hands out the lowest slot marked free and marks it taken. Returns -1 once all 32 are taken;
     * callers index textureIds with the result directly. A slot comes back only through
     * releaseTexture.
     */
    public final int findFreeTextureSlot() {
        for (int i = 0; i < textureSlotUsed.length; i++) {
            if (textureSlotUsed[i]) {
                textureSlotUsed[i] = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * White pieces get dark digits, all others white ones. The label takes its own texture slot,
     * which the caller must release when replacing it.
     */
    public final Checker makeCountLabel(Checker texture, int count) {
        Checker checker = new Checker();
        // The count becomes a text label. The text colour depends on which piece texture the label
        // will sit on.
        String countStr = "" + count;
        Bitmap bmCount;
        // Compared by identity with whitePieceTex. Any other texture, including whitePiece2Tex,
        // gets white digits.
        if (texture == whitePieceTex)
            bmCount = GlUtil.textBitmap(countStr, 40.0f, Color.BLACK, 0, Bitmap.Config.ARGB_8888, screenWidth);
        else
            bmCount = GlUtil.textBitmap(countStr, 40.0f, Color.WHITE, 0, Bitmap.Config.ARGB_8888, screenWidth);
        GlUtil.fitQuad(checker, bmCount, screenHeight, screenHeight);
        // The slot is taken before the upload, so the returned Checker owns the slot that holds
        // its GL name. The bitmap is recycled once GL holds a copy.
        checker.textureSlot = findFreeTextureSlot();
        textureIds[checker.textureSlot] = GlTextures.uploadTexture(bmCount, checker.textureSlot);
        bmCount.recycle();
        return checker;
    }

    /**
     * Renders text into a new bitmap through GlUtil.textBitmap and shrinks it when it is too wide.
     * The caller owns the result and must recycle it.
     */
    public final Bitmap renderText(String text, int textColor, int shadowColor, float maxWidthRatio, float fontSize, int screenWidthPx) {
        Bitmap bm = GlUtil.textBitmap(text, fontSize, textColor, shadowColor, Bitmap.Config.ARGB_8888, screenWidthPx);
        // A bitmap wider than maxWidthRatio/2 of the screen width is scaled down to exactly that
        // width, keeping its proportions. Example: 0.65 on a 1920 px screen caps at 624 px, so an
        // 800 px bitmap becomes 624 px wide.
        float threshold = maxWidthRatio * screenWidthPx / 2.0f;
        if (bm.getWidth() > threshold) {
            float ratio = bm.getWidth() / threshold;
            // Both sides are divided by the same ratio and truncated to whole pixels, so the
            // proportions hold to within a pixel.
            bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() / ratio), (int) (bm.getHeight() / ratio), true);
        }
        return bm;
    }

    /**
     * Builds a black text label quad sized in ortho units from the bitmap's pixel size, and takes
     * a texture slot that the caller must release when the label is replaced.
     */
    public final Checker makeTextSprite(String text, float maxWidthRatio) {
        Checker checker = new Checker();
        Bitmap bmText = renderText(text, Color.BLACK, Color.TRANSPARENT, maxWidthRatio, 40.0f, screenWidth);
        // Half-size in ortho units: y spans 2 units over screenHeight pixels, so half a bitmap is
        // its width divided by screenHeight. Example: a 200 px label on a 1080 px screen is 0.37
        // units wide, exactly its pixel size.
        float hw = (float) bmText.getWidth() / screenHeight;
        float hh = (float) bmText.getHeight() / screenHeight;
        // Two triangles, (−,−)(+,−)(+,+) and (−,−)(+,+)(−,+), with v = 1 at the bottom so the text
        // shows upright.
        float[] coords = {-hw, -hh, 0.0f, 1.0f, hw, -hh, 1.0f, 1.0f, hw, hh, 1.0f, 0.0f, -hw, -hh, 0.0f, 1.0f, hw, hh, 1.0f, 0.0f, -hw, hh, 0.0f, 0.0f};
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        FloatBuffer buf = AppUtil.toFloatBuffer(bb, coords);
        checker.width = hw * 2.0f;
        checker.height = hh * 2.0f;
        checker.vertices = buf;
        checker.textureSlot = findFreeTextureSlot();
        textureIds[checker.textureSlot] = GlTextures.uploadTexture(bmText, checker.textureSlot);
        bmText.recycle();
        return checker;
    }

    /**
     * Plays entry index of moveList, read as {type, from, to}. Type 2 moves a piece in pointsFirst
     * and any other type a piece in pointsSecond. An entry of the same type as the first entry
     * uses up a die.
     */
    public void animateMove(List<int[]> moveList, int index) {
        // Every animation here times itself from turnStartTime, so starting one restarts the clock
        // for any other still running.
        turnStartTime = System.currentTimeMillis();
        this.moveList = moveList;
        this.moveIndex = index;
        // Types are compared with the list's first entry, so entry 0 always uses a die. Entries of
        // another type slide a piece without dimming any die.
        boolean isDieMove = moveList.get(0)[0] == moveList.get(index)[0];
        int moveType = moveList.get(index)[0];
        boolean isCheckerMove = moveType == 2;
        // from and to are point numbers: 0 off the board, 25 the bar, 1 to 24 the points.
        int[] moveAction = {moveList.get(index)[1], moveList.get(index)[2]};
        if (isDieMove) {
            // With doubles, four dice are shown and the first one still at full tint is used. A
            // tint above 0.95 means unused, since used dice drop to 0.35.
            if (currentDice[0] == currentDice[1]) {
                // Scans from 0 to 3, so the dice of a double are dimmed left to right.
                for (int i = 0; i < 4; i++) {
                    if (dieTints[i] > 0.95f) {
                        setDieUsed(true, i);
                        break;
                    }
                }
            } else if (dieTints[0] > 0.95f && dieTints[1] > 0.95f) {
                // When both dice are unused, the die equal to the distance is taken; when neither
                // matches, the larger one is. Example: dice 6 and 3 with a move from 5 to 0 use
                // the 6.
                int distance = moveAction[0] - moveAction[1];
                if (distance == currentDice[0]) {
                    setDieUsed(true, 0);
                } else if (distance == currentDice[1]) {
                    setDieUsed(true, 1);
                } else if (currentDice[0] > currentDice[1]) {
                    setDieUsed(true, 0);
                } else {
                    setDieUsed(true, 1);
                }
            } else if (dieTints[0] > 0.95f) {
                // One die is already used, so the one still bright takes this move.
                setDieUsed(true, 0);
            } else {
                setDieUsed(true, 1);
            }
        }
        if (isCheckerMove) {
            // The source stack changes now. The destination stack changes only when the piece
            // lands in onDrawFrame.
            List<Sprite> fromPoint = pointsFirst.get(moveAction[0]);
            // On the bar a full stack has four sprites, the last carrying the total. The moving
            // sprite is new and starts at the third sprite's spot. The count sprite is dropped
            // when its total was 4, otherwise it is relabelled with one less.
            if (moveAction[0] == 25) {
                if (fromPoint.size() == 4) {
                    Checker textureToUse;
                    if (localPlayer == 1)
                        textureToUse = whitePieceTex;
                    else
                        textureToUse = blackPieceTex;
                    // Made with the plain piece texture that localPlayer selects, because the
                    // landing code decides ownership from that exact texture.
                    movingPiece = new Sprite(textureToUse, new float[]{fromPoint.get(2).position[0], fromPoint.get(2).position[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                    // The count sprite's label is released before that sprite is dropped or
                    // relabelled, so its slot returns to the pool either way.
                    releaseTexture(fromPoint.get(3).texture);
                    // A total of 4 means the bar held exactly four pieces. Three plain sprites
                    // remain afterwards and no label is needed.
                    if (fromPoint.get(3).stackIndex == 4) {
                        fromPoint.remove(3);
                    } else {
                        fromPoint.get(3).stackIndex--;
                        fromPoint.get(3).texture = makeCountLabel(textureToUse, fromPoint.get(3).stackIndex);
                    }
                } else {
                    // Below the cap the top sprite itself leaves the stack and keeps its texture.
                    movingPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
                }
            } else if (fromPoint.size() == 6) {
                // Reached only for a capped point with six sprites. A new sprite leaves from the
                // sixth sprite's spot, where the count sprite sits.
                Checker textureToUse;
                if (localPlayer == 1)
                    textureToUse = whitePieceTex;
                else
                    textureToUse = blackPieceTex;
                movingPiece = new Sprite(textureToUse, new float[]{fromPoint.get(5).position[0], fromPoint.get(5).position[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                releaseTexture(fromPoint.get(5).texture);
                // A total of 6 means five plain sprites remain afterwards, so the count sprite is
                // removed.
                if (fromPoint.get(5).stackIndex == 6) {
                    fromPoint.remove(5);
                } else {
                    fromPoint.get(5).stackIndex--;
                    // Relabelled with the total less one. Example: a label of 8 becomes 7, and the
                    // six sprites stay where they are.
                    fromPoint.get(5).texture = makeCountLabel(textureToUse, fromPoint.get(5).stackIndex);
                }
            } else {
                movingPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
            }
            // The destination slot is one past the sprites already there. The destination list
            // itself is only updated when the piece lands.
            movingPiece.targetPos = BoardLayout.checkerPosition(playerSide, aspect, true, moveAction[1], pointsFirst.get(moveAction[1]).size() + 1);
        } else {
            // The same steps for the second list, with the colours swapped by localPlayer: these
            // pieces are black when localPlayer is 1.
            List<Sprite> fromPoint = pointsSecond.get(moveAction[0]);
            if (moveAction[0] == 25) {
                if (fromPoint.size() == 4) {
                    Checker textureToUse;
                    if (localPlayer == 1)
                        textureToUse = blackPieceTex;
                    else
                        textureToUse = whitePieceTex;
                    movingPiece = new Sprite(textureToUse, new float[]{fromPoint.get(2).position[0], fromPoint.get(2).position[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                    releaseTexture(fromPoint.get(3).texture);
                    if (fromPoint.get(3).stackIndex == 4) {
                        fromPoint.remove(3);
                    } else {
                        fromPoint.get(3).stackIndex--;
                        fromPoint.get(3).texture = makeCountLabel(textureToUse, fromPoint.get(3).stackIndex);
                    }
                } else {
                    movingPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
                }
            } else if (fromPoint.size() == 6) {
                Checker textureToUse;
                if (localPlayer == 1)
                    textureToUse = blackPieceTex;
                else
                    textureToUse = whitePieceTex;
                movingPiece = new Sprite(textureToUse, new float[]{fromPoint.get(5).position[0], fromPoint.get(5).position[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                releaseTexture(fromPoint.get(5).texture);
                if (fromPoint.get(5).stackIndex == 6) {
                    fromPoint.remove(5);
                } else {
                    fromPoint.get(5).stackIndex--;
                    fromPoint.get(5).texture = makeCountLabel(textureToUse, fromPoint.get(5).stackIndex);
                }
            } else {
                movingPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
            }
            // Same destination rule as the first list, with false passed where the first list
            // passes true.
            movingPiece.targetPos = BoardLayout.checkerPosition(playerSide, aspect, false, moveAction[1], pointsSecond.get(moveAction[1]).size() + 1);
        }
        // startPos is a copy because the slide overwrites position in place.
        movingPiece.startPos = new float[]{movingPiece.position[0], movingPiece.position[1]};
        // moving makes the stack loops in onDrawFrame skip this sprite, and hands it to the
        // movingPiece block there, which slides it from turnStartTime.
        movingPiece.moving = true;
    }

    /**
     * null is skipped, so unset labels can be passed. The ortho matrix is translated to the
     * sprite's position and one 6-vertex quad is drawn.
     */
    public final void drawSprite(Sprite sprite) {
        if (sprite != null) {
            Checker checker = sprite.texture;
            FloatBuffer buffer = checker.vertices;
            int textureIndex = checker.textureSlot;
            GLES20.glUseProgram(colorProgram);
            // translateM writes ortho × translation into mvpMatrix and leaves orthoMatrix
            // unchanged for the next draw.
            Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, sprite.position[0], sprite.position[1], 0.0f);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindQuad(buffer, positionAttrib, texCoordAttrib);
            GlTextures.bind(textureUniform, textureIds, textureIndex);
            // The sprite's colour array may be a shared GlColors array; it is only read here.
            GLES20.glUniform4fv(colorUniform, 1, sprite.color, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
    }

    /**
     * Unlike drawSprite, checker must not be null.
     */
    public final void drawTexture(Checker checker, float[] color, float x, float y) {
        // Used for Checkers that have no Sprite, such as the current dialog and the upward cones.
        FloatBuffer buffer = checker.vertices;
        int textureHandle = checker.textureSlot;
        GLES20.glUseProgram(colorProgram);
        Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, x, y, 0.0f);
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
        GlUtil.bindQuad(buffer, positionAttrib, texCoordAttrib);
        GlTextures.bind(textureUniform, textureIds, textureHandle);
        GLES20.glUniform4fv(colorUniform, 1, color, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Draws a prebuilt coloured mesh with the solid program, offset by (x, y) in ortho units.
     * u_Color is WHITE, so the mesh's own vertex colours show unchanged.
     */
    public final void drawMesh(RenderBatch shapeBatch, float x, float y) {
        GLES20.glUseProgram(solidProgram);
        Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, x, y, 0.0f);
        GLES20.glUniformMatrix4fv(solidMatrixUniform, 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(solidColorUniform, 1, GlColors.WHITE, 0);
        GlUtil.bindColored(shapeBatch.vertices, solidPositionAttrib, solidColorAttrib);
        shapeBatch.drawer.draw();
    }

    /**
     * Frees only the slot; null is ignored. The texture must not be drawn after this, since the
     * next allocation may reuse its slot.
     */
    public final void releaseTexture(Checker checker) {
        if (checker != null) textureSlotUsed[checker.textureSlot] = true;
    }

    /**
     * Both opening dice start at index 1 of their side's pair: die 1 on dieRestPos and die 2 on
     * dieTargetPos. onSurfaceChanged calls this after filling those arrays.
     */
    public void createDiceSprites() {
        die1Sprite = new Sprite(diceFixedTex, new float[]{dieRestPos[1], 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
        die2Sprite = new Sprite(diceFixedTex, new float[]{dieTargetPos[1], 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
    }

    /**
     * Clears every first-player highlight and restores full alpha, then marks one sprite per
     * point. On points with five or more sprites that is index 4, on the bar with three or more it
     * is index 2, otherwise it is the last sprite. null only clears.
     */
    public void highlightPoints(Set<Integer> points) {
        for (List<Sprite> point : pointsFirst) {
            for (Sprite sprite : point) {
                sprite.highlighted = false;
                // Alpha is reset because onDrawFrame pulses highlighted sprites by writing into
                // their colour arrays, and a cleared sprite would otherwise keep its last faded
                // alpha.
                sprite.color[3] = 1.0f;
            }
        }
        if (points != null) {
            for (int point : points) {
                // Only pointsFirst is searched, so only the first list's pieces can be
                // highlighted.
                List<Sprite> spriteList = pointsFirst.get(point);
                if (point == 25) {
                    if (spriteList.size() >= 3) {
                        // Index 2 is the third bar sprite, the last plain one below the count
                        // sprite when the bar is capped.
                        spriteList.get(2).highlighted = true;
                    } else {
                        Sprite sprite = (Sprite) AppUtil.getFromEnd(spriteList, 1);
                        sprite.highlighted = true;
                    }
                } else if (spriteList.size() >= 5) {
                    // Index 4 is the fifth sprite, the last plain one below the count sprite of a
                    // capped point.
                    spriteList.get(4).highlighted = true;
                } else {
                    Sprite sprite = (Sprite) AppUtil.getFromEnd(spriteList, 1);
                    sprite.highlighted = true;
                }
            }
        }
    }

    /**
     * Cube values 2, 4, 8, 16 and 32 map to frames 0 to 4; any other value shows frame 5. States 1
     * to 4 send the cube to point1Pos..point4Pos and state 5 to dialogPos.
     */
    public void placeChecker(int value, int state, boolean isMine) {
        // Restarts the clock, so the cube's 500 ms slide in onDrawFrame counts from this call.
        turnStartTime = System.currentTimeMillis();
        // Hides both sets of dice.
        setDiceHighlight(false, false, null, null);
        // Example: a cube value of 8 shows frame 2, the left cell of the second row in the 2 × 3
        // sheet.
        if (value == 2) {
            doublingCubeSprite.frameIndex = 0;
        } else if (value == 4) {
            doublingCubeSprite.frameIndex = 1;
        } else if (value == 8) {
            doublingCubeSprite.frameIndex = 2;
        } else if (value == 16) {
            doublingCubeSprite.frameIndex = 3;
        } else if (value == 32) {
            doublingCubeSprite.frameIndex = 4;
        } else {
            doublingCubeSprite.frameIndex = 5;
        }
        // Only the local player's cube slides. The other side's cube jumps straight to its place
        // and so never reaches the arrival handling in onDrawFrame.
        doublingCubeSprite.moving = isMine;
        // The start is recorded before the jump below, so it still holds where the cube came from.
        doublingCubeSprite.startPos = new float[]{doublingCubeSprite.position[0], doublingCubeSprite.position[1]};
        if (state == 1) {
            // targetPos keeps the very array point1Pos so the arrival check in onDrawFrame can
            // match it by reference. position always gets a copy instead, because the slide writes
            // into position element by element.
            if (isMine) doublingCubeSprite.targetPos = point1Pos;
            else doublingCubeSprite.position = new float[]{point1Pos[0], point1Pos[1]};
        } else if (state == 2) {
            // When the cube arrives here, onDrawFrame sets boardReady, gamePhase 12 and cubeMode
            // 2.
            if (isMine) doublingCubeSprite.targetPos = point2Pos;
            else doublingCubeSprite.position = new float[]{point2Pos[0], point2Pos[1]};
        } else if (state == 3) {
            // When the cube arrives here, onDrawFrame opens the double-offer dialog for the local
            // player.
            if (isMine) doublingCubeSprite.targetPos = point3Pos;
            else doublingCubeSprite.position = new float[]{point3Pos[0], point3Pos[1]};
        } else if (state == 4) {
            // When the cube arrives here, onDrawFrame posts MoveStepTask with true.
            if (isMine) doublingCubeSprite.targetPos = point4Pos;
            else doublingCubeSprite.position = new float[]{point4Pos[0], point4Pos[1]};
        } else if (state == 5) {
            // The stop at the top edge. When the cube arrives here, onDrawFrame calls
            // session.beginTurn(true).
            if (isMine) doublingCubeSprite.targetPos = dialogPos;
            else doublingCubeSprite.position = new float[]{dialogPos[0], dialogPos[1]};
        }
    }

    /**
     * point −1 hides the source marker. Target 0 lights the bear-off rectangle; other targets
     * become cone positions. float[] compares by identity, so the set never merges equal
     * positions.
     */
    public void showPossibleMoves(int point, Set<Integer> targets) {
        // Clears the previous hint set, the bear-off light and any pulsing highlights before the
        // new ones are added.
        pendingTargets = null;
        showDiceCurrent = false;
        highlightPoints(null);
        if (point == -1) {
            rollMarker.visible = false;
        } else {
            // The marker sits on the top slot of the source stack, given by the stack's size.
            int stackSize = pointsFirst.get(point).size();
            rollMarker.position = BoardLayout.checkerPosition(playerSide, aspect, true, point, stackSize);
            rollMarker.visible = true;
        }
        if (targets != null && !targets.isEmpty()) {
            pendingTargets = new HashSet<>();
            for (int t : targets) {
                if (t == 0) {
                    showDiceCurrent = true;
                } else {
                    // Each target gets a new position array from pointCenter. onDrawFrame draws a
                    // cone there, turned downwards when y > 0.
                    pendingTargets.add(BoardLayout.pointCenter(playerSide, aspect, t));
                }
            }
        }
    }

    /**
     * Builds the reply dialog on the shared round dialog image. The previous dialog texture is
     * always released first, and cubeMode is cleared even when hiding.
     */
    public void showDoubleResponseDialog(boolean show, String playerName, boolean accepted) {
        dialogShown = show;
        releaseTexture(dialogTex);
        dialogTex = null;
        // cubeMode is cleared before the asset loads and set again only after the upload, so it
        // never stays on for a dialog that was not built.
        controller.touchHandler.cubeMode = false;
        if (!show) return;
        try {
            doubleAccepted = accepted;
            InputStream dialogStream = activity.getAssets().open("common/round-dialog.png");
            Checker texture = new Checker();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inScaled false keeps the asset's pixel size, so the fractional text positions below
            // land where intended at any screen density.
            opts.inScaled = false;
            Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogStream, null, opts);
            dialogStream.close();
            // Every text position below is a fraction of w and h, so the layout follows the
            // asset's pixel size.
            int w = dialogBitmap.getWidth();
            int h = dialogBitmap.getHeight();
            // Drawn onto a fresh bitmap because Canvas needs a mutable bitmap, and decoded bitmaps
            // are immutable unless inMutable is set.
            Bitmap canvasBitmap = Bitmap.createBitmap(w, h, dialogBitmap.getConfig());
            Canvas canvas = new Canvas(canvasBitmap);
            // Flag 2 is Paint.FILTER_BITMAP_FLAG, for smooth scaling.
            Paint paint = new Paint(2);
            // A null source rect copies the whole image, and the destination is the full canvas,
            // so the copy is not scaled.
            canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, w, h), paint);
            dialogBitmap.recycle();
            String message = accepted ? playerName + " accepted your double offer!" : playerName + " did not accept your double offer!";
            // maxWidthRatio 1.9 lets the title span up to 95 % of w before renderText shrinks it.
            // It is centred 20 % of the way down.
            drawCenteredText(canvas, paint, w, accepted ? "Double Accepted!" : "Double Rejected!", Color.WHITE, 1.9f, 14.0f, w * 0.5f, h * 0.2f);
            // The message wraps at 90 % of w, starts 5 % in from the left, and its lines are 15 %
            // of h apart.
            drawWrappedText(canvas, paint, w, message, Color.WHITE, 1.8f, 16.5f, w * 0.05f, h * 0.45f, h * 0.15f);
            // A tick for accepted and a cross for rejected, painted over the text.
            drawWinLoseMarks(accepted, canvas, paint);
            // Six vertices of x, y, u, v. All dialog quads keep a 5:4 shape, here 1.4 × 1.12. v
            // runs from 1 at the bottom to 0 at the top so the bitmap shows upright.
            float[] uvCoords = {-0.7f, -0.56f, 0.0f, 1.0f, 0.7f, -0.56f, 1.0f, 1.0f, 0.7f, 0.56f, 1.0f, 0.0f,
                    -0.7f, -0.56f, 0.0f, 1.0f, 0.7f, 0.56f, 1.0f, 0.0f, -0.7f, 0.56f, 0.0f, 0.0f};
            ByteBuffer bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
            FloatBuffer buf = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(uvCoords);
            texture.width = 1.4f;
            texture.height = 1.12f;
            texture.vertices = buf;
            texture.textureSlot = findFreeTextureSlot();
            // The slot comes from the shared pool. The next call to any show…Dialog method gives
            // it back through releaseTexture(dialogTex).
            textureIds[texture.textureSlot] = GlTextures.uploadTexture(canvasBitmap, texture.textureSlot);
            canvasBitmap.recycle();
            // Assigned only after a successful upload, so a failed asset load leaves dialogTex
            // null.
            dialogTex = texture;
            controller.touchHandler.cubeMode = true;
            // With awaitingInput set, drawIdleWaves hides the spinner until something clears it.
            controller.awaitingInput = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * dialogArgs[0] = 1 marks the double offer. The resign offer uses 2 and puts its points in
     * dialogArgs[1].
     */
    public void setDiceVisible(boolean show, String playerName) {
        dialogShown = show;
        releaseTexture(dialogTex);
        dialogTex = null;
        // Hiding clears diceMode, which stops drawOverlays from drawing this dialog's three
        // buttons.
        controller.touchHandler.diceMode = false;
        if (!show) return;
        try {
            // Recorded before the asset is opened, so the offer type is stored even if loading
            // fails.
            dialogArgs[0] = 1;
            InputStream dialogStream = activity.getAssets().open("common/round-dialog.png");
            Checker texture = new Checker();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogStream, null, opts);
            dialogStream.close();
            int w = dialogBitmap.getWidth();
            int h = dialogBitmap.getHeight();
            Bitmap canvasBitmap = Bitmap.createBitmap(w, h, dialogBitmap.getConfig());
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint(2);
            canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, w, h), paint);
            dialogBitmap.recycle();
            // The title sits 11 % down, then two wrapped paragraphs at 23 % and 36 % with 9 % line
            // spacing. The rest of the tall quad is left for three buttons.
            drawCenteredText(canvas, paint, w, "Double!", Color.WHITE, 1.9f, 18.0f, w * 0.5f, h * 0.11f);
            drawWrappedText(canvas, paint, w, playerName + " wants to double!", Color.WHITE, 1.8f, 22.0f, 0.05f * w, h * 0.23f, h * 0.09f);
            drawWrappedText(canvas, paint, w, "Do you accept the double? If not, you'll lose this round!", Color.WHITE, 1.8f, 22.0f, 0.05f * w, h * 0.36f, h * 0.09f);
            float[] uvCoords = {-1.0f, -0.8f, 0.0f, 1.0f, 1.0f, -0.8f, 1.0f, 1.0f, 1.0f, 0.8f, 1.0f, 0.0f,
                    -1.0f, -0.8f, 0.0f, 1.0f, 1.0f, 0.8f, 1.0f, 0.0f, -1.0f, 0.8f, 0.0f, 0.0f};
            ByteBuffer bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
            FloatBuffer buf = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(uvCoords);
            // 2.0 × 1.6 ortho units; since y spans 2 units, the dialog is 80 % of the screen
            // height.
            texture.width = 2.0f;
            texture.height = 1.6f;
            texture.vertices = buf;
            texture.textureSlot = findFreeTextureSlot();
            textureIds[texture.textureSlot] = GlTextures.uploadTexture(canvasBitmap, texture.textureSlot);
            canvasBitmap.recycle();
            dialogTex = texture;
            // Two buttons sit side by side at y −0.28, and the third is centred beneath them.
            optionSprite1.position = new float[]{0.35f, -0.28f};
            optionSprite2.position = new float[]{-0.35f, -0.28f};
            optionSprite3.position = new float[]{0.0f, -0.62f};
            // diceMode makes drawOverlays draw option buttons 1, 2 and 3 with sheet frames 2, 3
            // and 4.
            controller.touchHandler.diceMode = true;
            controller.awaitingInput = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * Confirmation dialog; pointMode shows option button 1 and the reject button at y −0.42.
     */
    public void setCubeVisible(boolean show) {
        dialogShown = show;
        releaseTexture(dialogTex);
        dialogTex = null;
        // Hiding clears pointMode, so drawOverlays stops drawing option 1 and the reject button.
        controller.touchHandler.pointMode = false;
        if (!show) return;
        try {
            InputStream dialogStream = activity.getAssets().open("common/round-dialog.png");
            Checker texture = new Checker();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogStream, null, opts);
            dialogStream.close();
            int w = dialogBitmap.getWidth();
            int h = dialogBitmap.getHeight();
            Bitmap canvasBitmap = Bitmap.createBitmap(w, h, dialogBitmap.getConfig());
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint(2);
            canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, w, h), paint);
            dialogBitmap.recycle();
            drawCenteredText(canvas, paint, w, "Double!", Color.WHITE, 1.9f, 16.0f, w * 0.5f, h * 0.15f);
            drawWrappedText(canvas, paint, w, "Are you sure you want to double the points of this round?", Color.WHITE, 1.8f, 19.0f, w * 0.05f, h * 0.35f, 0.12f * h);
            float[] uvCoords = {-0.8f, -0.64f, 0.0f, 1.0f, 0.8f, -0.64f, 1.0f, 1.0f, 0.8f, 0.64f, 1.0f, 0.0f,
                    -0.8f, -0.64f, 0.0f, 1.0f, 0.8f, 0.64f, 1.0f, 0.0f, -0.8f, 0.64f, 0.0f, 0.0f};
            ByteBuffer bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
            FloatBuffer buf = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(uvCoords);
            // 1.6 × 1.28 ortho units, which is 64 % of the screen height.
            texture.width = 1.6f;
            texture.height = 1.28f;
            texture.vertices = buf;
            texture.textureSlot = findFreeTextureSlot();
            textureIds[texture.textureSlot] = GlTextures.uploadTexture(canvasBitmap, texture.textureSlot);
            canvasBitmap.recycle();
            dialogTex = texture;
            // Option 1 and the reject button share y −0.42, and drawOverlays draws both under
            // pointMode.
            optionSprite1.position = new float[]{0.35f, -0.42f};
            rejectButtonSprite.position = new float[]{-0.35f, -0.42f};
            controller.touchHandler.pointMode = true;
            controller.awaitingInput = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * Only one side's dice are shown at a time. The arrays are stored by reference, so the caller
     * must not reuse them.
     */
    public void setDiceHighlight(boolean highlight, boolean firstDie, int[] diceValues, float[] tints) {
        // firstDie true shows the row at dieRestPos and dieOffsets; false shows the row at
        // dieTargetPos and dieTargets.
        if (highlight) {
            if (firstDie) {
                highlightDice = true;
                highlightDice2 = false;
            } else {
                highlightDice = false;
                highlightDice2 = true;
            }
            // The caller's tints array becomes dieTints, so later setDieUsed calls write into that
            // same array.
            currentDice = diceValues;
            dieTints = tints;
            return;
        }
        highlightDice = false;
        highlightDice2 = false;
    }

    /**
     * Plain title and message dialog; actionMode adds no buttons in drawOverlays.
     */
    public void showMessageDialog(boolean show, String title, String message) {
        dialogShown = show;
        releaseTexture(dialogTex);
        dialogTex = null;
        // Hiding clears actionMode. drawOverlays draws no button for this mode, only the shade and
        // the dialog.
        controller.touchHandler.actionMode = false;
        if (!show) return;
        try {
            InputStream dialogStream = activity.getAssets().open("common/round-dialog.png");
            Checker texture = new Checker();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogStream, null, opts);
            dialogStream.close();
            int w = dialogBitmap.getWidth();
            int h = dialogBitmap.getHeight();
            Bitmap canvasBitmap = Bitmap.createBitmap(w, h, dialogBitmap.getConfig());
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint(2);
            canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, w, h), paint);
            dialogBitmap.recycle();
            // Title 18 % down and the message at 45 %, using the same 1.6 × 1.28 quad as
            // setCubeVisible.
            drawCenteredText(canvas, paint, w, title, Color.WHITE, 1.9f, 16.0f, w * 0.5f, h * 0.18f);
            drawWrappedText(canvas, paint, w, message, Color.WHITE, 1.8f, 19.0f, w * 0.05f, h * 0.45f, h * 0.15f);
            float[] uvCoords = {-0.8f, -0.64f, 0.0f, 1.0f, 0.8f, -0.64f, 1.0f, 1.0f, 0.8f, 0.64f, 1.0f, 0.0f,
                    -0.8f, -0.64f, 0.0f, 1.0f, 0.8f, 0.64f, 1.0f, 0.0f, -0.8f, 0.64f, 0.0f, 0.0f};
            ByteBuffer bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
            FloatBuffer buf = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(uvCoords);
            texture.width = 1.6f;
            texture.height = 1.28f;
            texture.vertices = buf;
            texture.textureSlot = findFreeTextureSlot();
            textureIds[texture.textureSlot] = GlTextures.uploadTexture(canvasBitmap, texture.textureSlot);
            canvasBitmap.recycle();
            dialogTex = texture;
            // Input is locked until some other code clears awaitingInput.
            controller.touchHandler.actionMode = true;
            controller.awaitingInput = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * The reply dialog for a resign offer. It has the same layout and marks as
     * showDoubleResponseDialog with resign wording, and rollMode is its touch flag.
     */
    public void setDoubleOffer(boolean show, String playerName, boolean accepted) {
        dialogShown = show;
        releaseTexture(dialogTex);
        dialogTex = null;
        controller.touchHandler.rollMode = false;
        if (!show) return;
        try {
            InputStream dialogStream = activity.getAssets().open("common/round-dialog.png");
            Checker texture = new Checker();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogStream, null, opts);
            dialogStream.close();
            int w = dialogBitmap.getWidth();
            int h = dialogBitmap.getHeight();
            Bitmap canvasBitmap = Bitmap.createBitmap(w, h, dialogBitmap.getConfig());
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint(2);
            canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, w, h), paint);
            dialogBitmap.recycle();
            // accepted picks both the wording and the mark drawn below: a tick or a cross.
            String message = accepted ? playerName + " accepted your resign offer!" : playerName + " did not accept your resign offer!";
            drawCenteredText(canvas, paint, w, accepted ? "Resign Accepted!" : "Resign Rejected!", Color.WHITE, 1.9f, 14.0f, w * 0.5f, h * 0.2f);
            drawWrappedText(canvas, paint, w, message, Color.WHITE, 1.8f, 16.5f, w * 0.05f, h * 0.45f, h * 0.15f);
            drawWinLoseMarks(accepted, canvas, paint);
            float[] uvCoords = {-0.7f, -0.56f, 0.0f, 1.0f, 0.7f, -0.56f, 1.0f, 1.0f, 0.7f, 0.56f, 1.0f, 0.0f,
                    -0.7f, -0.56f, 0.0f, 1.0f, 0.7f, 0.56f, 1.0f, 0.0f, -0.7f, 0.56f, 0.0f, 0.0f};
            ByteBuffer bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
            FloatBuffer buf = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(uvCoords);
            texture.width = 1.4f;
            texture.height = 1.12f;
            texture.vertices = buf;
            texture.textureSlot = findFreeTextureSlot();
            textureIds[texture.textureSlot] = GlTextures.uploadTexture(canvasBitmap, texture.textureSlot);
            canvasBitmap.recycle();
            dialogTex = texture;
            controller.touchHandler.rollMode = true;
            // A refused resignation gives the resign button back its normal colour.
            if (!accepted) resignSprite.color = GlColors.WHITE;
            controller.awaitingInput = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * The resign offer the local player must answer. It records dialogArgs {2, points}, shows the
     * three option buttons and sets resignMode.
     */
    public void setTurnMessage(boolean show, String playerName, int points) {
        dialogShown = show;
        releaseTexture(dialogTex);
        dialogTex = null;
        controller.touchHandler.resignMode = false;
        if (!show) return;
        try {
            // points is also used for the wording below, so the value stored here and the text
            // always agree.
            dialogArgs[0] = 2;
            dialogArgs[1] = points;
            InputStream dialogStream = activity.getAssets().open("common/round-dialog.png");
            Checker texture = new Checker();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogStream, null, opts);
            dialogStream.close();
            int w = dialogBitmap.getWidth();
            int h = dialogBitmap.getHeight();
            Bitmap canvasBitmap = Bitmap.createBitmap(w, h, dialogBitmap.getConfig());
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint(2);
            canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, w, h), paint);
            dialogBitmap.recycle();
            // 1 means normal, 2 gammon, and any other value zalnovio.
            String pointsText = "as " + (points == 1 ? "normal(\u00d71)" : points == 2 ? "gammon(\u00d72)" : "zalnovio(\u00d73)") + " for this round!";
            // The title sits 11 % down, and the paragraphs at 22 % and 45 % wrap at 90 % of w with
            // 9 % line spacing.
            drawCenteredText(canvas, paint, w, "Resign!", Color.WHITE, 1.9f, 18.0f, w * 0.5f, h * 0.11f);
            drawWrappedText(canvas, paint, w, playerName + " wants to resign " + pointsText, Color.WHITE, 1.8f, 22.0f, w * 0.05f, h * 0.22f, h * 0.09f);
            drawWrappedText(canvas, paint, w, "Do you accept the resign offer?", Color.WHITE, 1.8f, 22.0f, w * 0.05f, h * 0.45f, h * 0.09f);
            float[] uvCoords = {-1.0f, -0.8f, 0.0f, 1.0f, 1.0f, -0.8f, 1.0f, 1.0f, 1.0f, 0.8f, 1.0f, 0.0f,
                    -1.0f, -0.8f, 0.0f, 1.0f, 1.0f, 0.8f, 1.0f, 0.0f, -1.0f, 0.8f, 0.0f, 0.0f};
            ByteBuffer bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
            FloatBuffer buf = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(uvCoords);
            texture.width = 2.0f;
            texture.height = 1.6f;
            texture.vertices = buf;
            texture.textureSlot = findFreeTextureSlot();
            textureIds[texture.textureSlot] = GlTextures.uploadTexture(canvasBitmap, texture.textureSlot);
            canvasBitmap.recycle();
            dialogTex = texture;
            optionSprite1.position = new float[]{0.35f, -0.28f};
            optionSprite2.position = new float[]{-0.35f, -0.28f};
            optionSprite3.position = new float[]{0.0f, -0.62f};
            controller.touchHandler.resignMode = true;
            controller.awaitingInput = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * moveMode shows accept and reject at y −0.6, plus the three option rows drawn here.
     */
    public void setCubeState(boolean show) {
        dialogShown = show;
        releaseTexture(dialogTex);
        dialogTex = null;
        // Hiding clears moveMode, which also stops the rings, dot and frame drawn for this dialog.
        controller.touchHandler.moveMode = false;
        if (!show) return;
        try {
            InputStream dialogStream = activity.getAssets().open("common/round-dialog.png");
            Checker texture = new Checker();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogStream, null, opts);
            dialogStream.close();
            int w = dialogBitmap.getWidth();
            int h = dialogBitmap.getHeight();
            Bitmap canvasBitmap = Bitmap.createBitmap(w, h, dialogBitmap.getConfig());
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint(2);
            canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, w, h), paint);
            dialogBitmap.recycle();
            drawCenteredText(canvas, paint, w, "Resign this Round!", Color.WHITE, 1.9f, 18.0f, w * 0.5f, h * 0.12f);
            // The middle of the three option rows; "Resign as:" sits level with it.
            float middleRow = 0.48000002f * h;
            // maxWidthRatio 0.58 caps "Resign as:" at 29 % of w. Starting at 5 %, it ends before
            // the options begin at 46 %.
            drawLeftText(canvas, paint, w, "Resign as:", Color.WHITE, 0.58f, 19.0f, w * 0.05f, middleRow);
            float optionX = 0.46f * w;
            // Each option is capped at 49 % of w, so starting at 46 % it ends by 95 %, inside the
            // dialog.
            drawLeftText(canvas, paint, w, "Normal (\u00d71)", Color.WHITE, 0.9799999f, 22.0f, optionX, h * 0.34f);
            drawLeftText(canvas, paint, w, "Gammon (\u00d72)", Color.WHITE, 0.9799999f, 22.0f, optionX, middleRow);
            // The three rows sit at 34 %, 48 % and 62 % of h, 14 % apart.
            drawLeftText(canvas, paint, w, "Zalnovio (\u00d73)", Color.WHITE, 0.9799999f, 22.0f, optionX, 0.62f * h);
            float[] uvCoords = {-1.0f, -0.8f, 0.0f, 1.0f, 1.0f, -0.8f, 1.0f, 1.0f, 1.0f, 0.8f, 1.0f, 0.0f,
                    -1.0f, -0.8f, 0.0f, 1.0f, 1.0f, 0.8f, 1.0f, 0.0f, -1.0f, 0.8f, 0.0f, 0.0f};
            ByteBuffer bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
            FloatBuffer buf = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(uvCoords);
            texture.width = 2.0f;
            texture.height = 1.6f;
            texture.vertices = buf;
            texture.textureSlot = findFreeTextureSlot();
            textureIds[texture.textureSlot] = GlTextures.uploadTexture(canvasBitmap, texture.textureSlot);
            canvasBitmap.recycle();
            dialogTex = texture;
            // Accept and reject sit at y −0.6, below the option rows, and drawOverlays draws them
            // with frames 0 and 1.
            acceptButtonSprite.position = new float[]{0.35f, -0.6f};
            rejectButtonSprite.position = new float[]{-0.35f, -0.6f};
            controller.touchHandler.moveMode = true;
            controller.awaitingInput = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * The button shows whenever show is set; doublePending needs both flags.
     */
    public void setRollMode(boolean show, boolean showDouble) {
        // doubleSprite.visible is what onDrawFrame checks. The button still stays hidden while
        // checkerSprite is visible.
        doubleSprite.visible = show;
        doublePending = show && showDouble;
    }

    /**
     * The winner's column gets the points and the other shows '-'. Example: a gammon (2) with
     * multiplier 4 gains 8, so a previous score of 3 ends at 11. The scoreboard is updated with
     * these totals.
     */
    public void setGameState(boolean show, boolean isWinner, String playerName, int points, int multiplier, int[] totalScore) {
        dialogShown = show;
        releaseTexture(dialogTex);
        dialogTex = null;
        controller.touchHandler.offerMode = false;
        if (!show) return;
        try {
            // Uses its own points-table asset instead of the shared round dialog.
            InputStream dialogStream = activity.getAssets().open("zalnovio/zalnovio-round-points-dialog.png");
            Checker texture = new Checker();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogStream, null, opts);
            dialogStream.close();
            // Width, height and config are taken from the decoded asset before it is recycled
            // below.
            Bitmap canvasBitmap = Bitmap.createBitmap(dialogBitmap.getWidth(), dialogBitmap.getHeight(), dialogBitmap.getConfig());
            Canvas canvas = new Canvas(canvasBitmap);
            int w = canvasBitmap.getWidth();
            int h = canvasBitmap.getHeight();
            Paint paint = new Paint(2);
            canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, w, h), paint);
            dialogBitmap.recycle();
            // Column 0 is "You", column 1 the named opponent.
            int[] pointTypes = isWinner ? new int[]{points, 0} : new int[]{0, points};
            String[] pointTypeNames = new String[2];
            for (int i = 0; i < 2; i++) {
                pointTypeNames[i] = pointTypes[i] == 0 ? "-" :
                        pointTypes[i] == 1 ? "Normal (\u00d71)" :
                                pointTypes[i] == 2 ? "Gammon (\u00d72)" : "Zalnovio (\u00d73)";
            }
            // A zero stays zero after multiplying, and the next line shows zero as '-'.
            int[] pointsGained = {pointTypes[0] * multiplier, pointTypes[1] * multiplier};
            String[] pointsGainedStr = {pointsGained[0] == 0 ? "-" : "" + pointsGained[0],
                    pointsGained[1] == 0 ? "-" : "" + pointsGained[1]};
            // New totals. totalScore itself is not changed here; its values are drawn in the row
            // above the totals.
            int[] totalPoints = {pointsGained[0] + totalScore[0], pointsGained[1] + totalScore[1]};
            // Rows sit at fixed fractions of h. The columns sit at 50 % for "You" and 83 % for the
            // opponent, with the multiplier between them at 67 %.
            drawCenteredText(canvas, paint, w, isWinner ? "You win this round!" : "You lose this round!", Color.WHITE, 1.7f, 20.0f, w * 0.5f, h * 0.1f);
            drawCenteredText(canvas, paint, w, "You", Color.WHITE, 0.63f, 25.0f, w * 0.5f, h * 0.27083f);
            drawCenteredText(canvas, paint, w, playerName, Color.WHITE, 0.63f, 25.0f, w * 0.83333f, h * 0.27083f);
            drawCenteredText(canvas, paint, w, pointTypeNames[0], Color.WHITE, 0.63f, 25.0f, w * 0.5f, h * 0.39583f);
            drawCenteredText(canvas, paint, w, pointTypeNames[1], Color.WHITE, 0.63f, 25.0f, w * 0.83333f, h * 0.39583f);
            drawCenteredText(canvas, paint, w, "\u00d7" + multiplier, Color.WHITE, 1.0f, 25.0f, w * 0.66667f, h * 0.52083f);
            drawCenteredText(canvas, paint, w, pointsGainedStr[0], Color.WHITE, 0.63f, 25.0f, w * 0.5f, h * 0.64583f);
            drawCenteredText(canvas, paint, w, pointsGainedStr[1], Color.WHITE, 0.63f, 25.0f, w * 0.83333f, h * 0.64583f);
            drawCenteredText(canvas, paint, w, "" + totalScore[0], Color.WHITE, 0.63f, 25.0f, w * 0.5f, h * 0.77083f);
            drawCenteredText(canvas, paint, w, "" + totalScore[1], Color.WHITE, 0.63f, 25.0f, w * 0.83333f, h * 0.77083f);
            drawCenteredText(canvas, paint, w, "" + totalPoints[0], Color.WHITE, 0.63f, 25.0f, w * 0.5f, h * 0.875f);
            drawCenteredText(canvas, paint, w, "" + totalPoints[1], Color.WHITE, 0.63f, 25.0f, w * 0.83333f, h * 0.875f);
            // Both columns show the same match length as the target.
            drawCenteredText(canvas, paint, w, "" + matchLength, Color.WHITE, 0.63f, 25.0f, w * 0.5f, h * 0.95833f);
            drawCenteredText(canvas, paint, w, "" + matchLength, Color.WHITE, 0.63f, 25.0f, w * 0.83333f, h * 0.95833f);
            float[] uvCoords = {-1.0f, -0.8f, 0.0f, 1.0f, 1.0f, -0.8f, 1.0f, 1.0f, 1.0f, 0.8f, 1.0f, 0.0f,
                    -1.0f, -0.8f, 0.0f, 1.0f, 1.0f, 0.8f, 1.0f, 0.0f, -1.0f, 0.8f, 0.0f, 0.0f};
            ByteBuffer bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
            FloatBuffer buf = bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(uvCoords);
            texture.width = 2.0f;
            texture.height = 1.6f;
            texture.vertices = buf;
            texture.textureSlot = findFreeTextureSlot();
            textureIds[texture.textureSlot] = GlTextures.uploadTexture(canvasBitmap, texture.textureSlot);
            canvasBitmap.recycle();
            dialogTex = texture;
            // The scoreboard shows the new totals right away, while the dialog is still open.
            updateScoreboard(controller.session.playerNames, totalPoints);
            controller.touchHandler.offerMode = true;
            controller.awaitingInput = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * Reverses the last entry of moveList by swapping its from and to. When the entry has the
     * first entry's type, the most recently used die is restored. The entry itself is removed in
     * updateMovingPiece once the piece lands.
     */
    public void animateNextMove() {
        turnStartTime = System.currentTimeMillis();
        // Works on the last entry, the most recent move. updateMovingPiece removes it on landing
        // and calls this method again while entries of another type remain.
        int idx = moveList.size() - 1;
        boolean isDieMove = moveList.get(0)[0] == moveList.get(idx)[0];
        int moveType = moveList.get(idx)[0];
        boolean isCheckerMove = moveType == 2;
        // from and to are swapped, so the piece goes back. Example: {2, 13, 8} slides from point 8
        // back to 13.
        int[] moveAction = {moveList.get(idx)[2], moveList.get(idx)[1]};
        // Undoing a die move brightens the die that was dimmed last, through setDieUsed's stack of
        // indices.
        if (isDieMove) setDieUsed(false, -1);
        if (isCheckerMove) {
            List<Sprite> fromPoint = pointsFirst.get(moveAction[0]);
            // Pieces on point 0 wear the second texture. The plain one is put back so the owner
            // can be told by texture on arrival.
            if (moveAction[0] == 0) {
                // The point-0 list is never capped, so its top sprite is always a plain piece and
                // can move itself.
                animatedPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
                animatedPiece.texture = localPlayer == 1 ? whitePieceTex : blackPieceTex;
            } else if (moveAction[0] == 25) {
                if (fromPoint.size() == 4) {
                    Checker textureToUse;
                    if (localPlayer == 1)
                        textureToUse = whitePieceTex;
                    else
                        textureToUse = blackPieceTex;
                    // The new sprite starts from the count sprite's own spot, index 3.
                    animatedPiece = new Sprite(textureToUse, new float[]{fromPoint.get(3).position[0], fromPoint.get(3).position[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                    releaseTexture(fromPoint.get(3).texture);
                    if (fromPoint.get(3).stackIndex == 4) {
                        fromPoint.remove(3);
                    } else {
                        fromPoint.get(3).stackIndex--;
                        fromPoint.get(3).texture = makeCountLabel(textureToUse, fromPoint.get(3).stackIndex);
                    }
                } else {
                    animatedPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
                }
            } else if (fromPoint.size() == 6) {
                Checker textureToUse;
                if (localPlayer == 1)
                    textureToUse = whitePieceTex;
                else
                    textureToUse = blackPieceTex;
                // The new sprite starts from the count sprite's own spot, index 5.
                animatedPiece = new Sprite(textureToUse, new float[]{fromPoint.get(5).position[0], fromPoint.get(5).position[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                releaseTexture(fromPoint.get(5).texture);
                if (fromPoint.get(5).stackIndex == 6) {
                    fromPoint.remove(5);
                } else {
                    fromPoint.get(5).stackIndex--;
                    fromPoint.get(5).texture = makeCountLabel(textureToUse, fromPoint.get(5).stackIndex);
                }
            } else {
                animatedPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
            }
            animatedPiece.targetPos = BoardLayout.checkerPosition(playerSide, aspect, true, moveAction[1], pointsFirst.get(moveAction[1]).size() + 1);
        } else {
            List<Sprite> fromPoint = pointsSecond.get(moveAction[0]);
            if (moveAction[0] == 0) {
                animatedPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
                animatedPiece.texture = localPlayer == 1 ? blackPieceTex : whitePieceTex;
            } else if (moveAction[0] == 25) {
                if (fromPoint.size() == 4) {
                    Checker textureToUse;
                    if (localPlayer == 1)
                        textureToUse = blackPieceTex;
                    else
                        textureToUse = whitePieceTex;
                    animatedPiece = new Sprite(textureToUse, new float[]{fromPoint.get(3).position[0], fromPoint.get(3).position[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                    releaseTexture(fromPoint.get(3).texture);
                    if (fromPoint.get(3).stackIndex == 4) {
                        fromPoint.remove(3);
                    } else {
                        fromPoint.get(3).stackIndex--;
                        fromPoint.get(3).texture = makeCountLabel(textureToUse, fromPoint.get(3).stackIndex);
                    }
                } else {
                    animatedPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
                }
            } else if (fromPoint.size() == 6) {
                Checker textureToUse;
                if (localPlayer == 1)
                    textureToUse = blackPieceTex;
                else
                    textureToUse = whitePieceTex;
                animatedPiece = new Sprite(textureToUse, new float[]{fromPoint.get(5).position[0], fromPoint.get(5).position[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                releaseTexture(fromPoint.get(5).texture);
                if (fromPoint.get(5).stackIndex == 6) {
                    fromPoint.remove(5);
                } else {
                    fromPoint.get(5).stackIndex--;
                    fromPoint.get(5).texture = makeCountLabel(textureToUse, fromPoint.get(5).stackIndex);
                }
            } else {
                animatedPiece = (Sprite) AppUtil.removeLast(fromPoint, 1);
            }
            animatedPiece.targetPos = BoardLayout.checkerPosition(playerSide, aspect, false, moveAction[1], pointsSecond.get(moveAction[1]).size() + 1);
        }
        animatedPiece.startPos = new float[]{animatedPiece.position[0], animatedPiece.position[1]};
        // inTransit rather than moving marks an undo slide. The stack loops skip both kinds, and
        // updateMovingPiece draws this one.
        animatedPiece.inTransit = true;
        // Borne-off counts change as soon as a piece leaves point 0, so the labels are rebuilt
        // when the slide starts.
        updateScoreLabels();
    }

    /**
     * Borne-off counts are the sizes of the point-0 lists, which are never capped. Old label slots
     * are released first so repeated updates do not drain the pool.
     */
    public final void updateScoreLabels() {
        if (player1CountSprite != null) {
            releaseTexture(player1CountSprite.texture);
        }
        if (player2CountSprite != null) {
            releaseTexture(player2CountSprite.texture);
        }
        // Each label shows how many sprites are in its point-0 list.
        Checker scoreTex = makeTextSprite("" + pointsFirst.get(0).size(), 0.65f);
        float[] scorePos0;
        // Side 1 puts the first count at the bottom-right corner and side 2 at the bottom-left
        // edge; the second count goes to the matching top position.
        if (playerSide == 1) scorePos0 = BoardLayout.BOTTOM_RIGHT_CORNER;
        else scorePos0 = BoardLayout.BOTTOM_LEFT_EDGE;
        // Both labels hold the shared WHITE array as their colour.
        float[] color = GlColors.WHITE;
        // Layout x is a fraction of the half-width and is scaled by aspect; y is used as is.
        player1CountSprite = new Sprite(scoreTex, new float[]{scorePos0[0] * aspect, scorePos0[1]}, color);
        Checker score2Tex = makeTextSprite("" + pointsSecond.get(0).size(), 0.65f);
        float[] scorePos2;
        if (playerSide == 1) scorePos2 = BoardLayout.TOP_RIGHT_CORNER;
        else scorePos2 = BoardLayout.TOP_LEFT_EDGE;
        player2CountSprite = new Sprite(score2Tex, new float[]{scorePos2[0] * aspect, scorePos2[1]}, color);
    }

    /**
     * Rebuilds both pip labels from the current stacks and then the borne-off counts, releasing
     * each old label's slot first.
     */
    public void updatePipLabels() {
        if (player1PipsSprite != null) releaseTexture(player1PipsSprite.texture);
        if (player2PipsSprite != null) releaseTexture(player2PipsSprite.texture);
        // Pips are count × point number over points 1 to 24, with the bar counted as 25; point 0
        // is off the board. A capped stack's count is read from its count sprite. Example: seven
        // checkers on point 6 give 42 pips.
        int pips1 = 0;
        for (int i = 1; i < 25; i++)
            pips1 += (pointsFirst.get(i).size() < 6 ? pointsFirst.get(i).size() : pointsFirst.get(i).get(5).stackIndex) * i;
        pips1 += 25 * (pointsFirst.get(25).size() < 4 ? pointsFirst.get(25).size() : pointsFirst.get(25).get(3).stackIndex);
        int pips2 = 0;
        for (int i = 1; i < 25; i++)
            pips2 += (pointsSecond.get(i).size() < 6 ? pointsSecond.get(i).size() : pointsSecond.get(i).get(5).stackIndex) * i;
        pips2 += 25 * (pointsSecond.get(25).size() < 4 ? pointsSecond.get(25).size() : pointsSecond.get(25).get(3).stackIndex);
        Checker pipsTex1 = makeTextSprite("Pips: " + pips1, 0.65f);
        float[] pipsPos1;
        if (playerSide == 1) pipsPos1 = BoardLayout.BOTTOM_CENTER_A;
        else pipsPos1 = BoardLayout.BOTTOM_CENTER_C;
        float[] color = GlColors.WHITE;
        // Adding half the label width left-aligns it at the layout x.
        player1PipsSprite = new Sprite(pipsTex1, new float[]{pipsPos1[0] * aspect + pipsTex1.width / 2.0f, pipsPos1[1]}, color);
        Checker pipsTex2 = makeTextSprite("Pips: " + pips2, 0.65f);
        float[] pipsPos2;
        if (playerSide == 1) pipsPos2 = BoardLayout.TOP_CENTER_A;
        else pipsPos2 = BoardLayout.TOP_CENTER_C;
        player2PipsSprite = new Sprite(pipsTex2, new float[]{pipsPos2[0] * aspect + pipsTex2.width / 2.0f, pipsPos2[1]}, color);
        // Score labels are rebuilt as well, so one call refreshes all four counters.
        updateScoreLabels();
    }

    /**
     * A used die is dimmed to 0.35 and its index pushed on selectedPoints. Restoring pops the most
     * recent index, so dice come back in reverse order of use. idx is ignored when restoring, and
     * restoring needs at least one recorded use.
     */
    public final void setDieUsed(boolean used, int idx) {
        if (used) {
            // Writes into the current dieTints array, which onDrawFrame reads on every frame.
            dieTints[idx] = 0.35f;
            selectedPoints.add(idx);
        } else {
            int lastIdx = selectedPoints.size() - 1;
            int dieIdx = selectedPoints.get(lastIdx);
            dieTints[dieIdx] = 1.0f;
            selectedPoints.remove(lastIdx);
        }
    }

    /**
     * Name, piece icon and score are placed left to right: the icon 0.02 after the name, the score
     * 0.07 after the icon. All four old text textures are released first.
     */
    public void updateScoreboard(String[] names, int[] scores) {
        if (player1NameSprite != null) releaseTexture(player1NameSprite.texture);
        if (player1ScoreSprite != null) releaseTexture(player1ScoreSprite.texture);
        if (player2NameSprite != null) releaseTexture(player2NameSprite.texture);
        if (player2ScoreSprite != null) releaseTexture(player2ScoreSprite.texture);
        float[] color = GlColors.WHITE;
        // Names are capped at 27.5 % of the screen width, which is 0.55 / 2.
        Checker nameTex1 = makeTextSprite(names[0], 0.55f);
        float[] namePos1;
        if (playerSide == 1) namePos1 = BoardLayout.BOTTOM_LEFT_CORNER;
        else namePos1 = BoardLayout.BOTTOM_CENTER_B;
        // Adding half the label width makes the layout x the label's left edge.
        float[] nameSpritePos1 = {namePos1[0] * aspect + nameTex1.width / 2.0f, namePos1[1]};
        player1NameSprite = new Sprite(nameTex1, nameSpritePos1, color);
        Checker iconTex;
        // The icon shows this player's piece colour: white when localPlayer is 1.
        if (localPlayer == 1)
            iconTex = whitePieceTex;
        else
            iconTex = blackPieceTex;
        // the icon starts right after the name's right edge
        float nameEnd1 = player1NameSprite.texture.width / 2.0f + nameSpritePos1[0] + 0.02f;
        // Icon textures are the shared piece textures, so they are never released above; only the
        // four text labels are.
        player1IconSprite = new Sprite(iconTex, new float[]{iconTex.width / 2.0f + nameEnd1, nameSpritePos1[1]}, color);
        // Score text is capped at 20 % of the screen width.
        Checker scoreTex1 = makeTextSprite("Score: " + scores[0] + " / " + matchLength, 0.4f);
        float[] iconPos1 = player1IconSprite.position;
        float iconEnd1 = player1IconSprite.texture.width / 2.0f + iconPos1[0] + 0.07f;
        // Example: an icon centred at x 0.5 with width 0.137 ends at 0.569. Adding 0.07 gives
        // 0.639, where the score's left edge sits.
        player1ScoreSprite = new Sprite(scoreTex1, new float[]{scoreTex1.width / 2.0f + iconEnd1, iconPos1[1]}, color);
        Checker nameTex2 = makeTextSprite(names[1], 0.55f);
        float[] namePos2;
        if (playerSide == 1) namePos2 = BoardLayout.TOP_LEFT_CORNER;
        else namePos2 = BoardLayout.TOP_CENTER_B;
        float[] nameSpritePos2 = {namePos2[0] * aspect + nameTex2.width / 2.0f, namePos2[1]};
        player2NameSprite = new Sprite(nameTex2, nameSpritePos2, color);
        Checker iconTex2;
        if (localPlayer == 1)
            iconTex2 = blackPieceTex;
        else
            iconTex2 = whitePieceTex;
        float nameEnd2 = player2NameSprite.texture.width / 2.0f + nameSpritePos2[0] + 0.02f;
        player2IconSprite = new Sprite(iconTex2, new float[]{iconTex2.width / 2.0f + nameEnd2, nameSpritePos2[1]}, color);
        Checker scoreTex2 = makeTextSprite("Score: " + scores[1] + " / " + matchLength, 0.4f);
        float[] iconPos2 = player2IconSprite.position;
        float iconEnd2 = player2IconSprite.texture.width / 2.0f + iconPos2[0] + 0.07f;
        player2ScoreSprite = new Sprite(scoreTex2, new float[]{scoreTex2.width / 2.0f + iconEnd2, iconPos2[1]}, color);
    }

    /**
     * True when no piece slide, die roll, die slide or cube move is running.
     */
    public boolean isIdle() {
        // Null sprites count as not moving, so this can be called before onSurfaceChanged has
        // built them.
        if (movingPiece == null && animatedPiece == null && !player1Animating && !player2Animating && !rollAnimating && !rollAnimating2 && (doublingCubeSprite == null || !doublingCubeSprite.moving) && (die1Sprite == null || !die1Sprite.moving) && (die2Sprite == null || !die2Sprite.moving)) {
            return true;
        }
        return false;
    }

    /**
     * Hit test in ortho units on row 3 of RIGHT_STACK_OFFSETS, the row drawOverlays frames when
     * hintPoint is 3. Example: row 3's centre plus (0.6, 0.1) is inside, and plus (0.64, 0) is
     * not.
     */
    public boolean isOverSlotThree(float x, float y) {
        if (cursorMesh != null) {
            float[][] optionPos = BoardLayout.RIGHT_STACK_OFFSETS;
            // 0.635 and 0.112 are half of cursorMesh's 1.27 × 0.224 frame. The test stays off
            // until onSurfaceChanged has built that mesh.
            if (Math.abs(x - optionPos[3][0]) < 0.635f && Math.abs(y - optionPos[3][1]) < 0.112f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit test on rejectButtonSprite's 0.6 × 0.3 area. It reads only the position, not the touch
     * mode flags, so callers must check which dialog is open.
     */
    public boolean isOverGammonButton(float x, float y) {
        Sprite button = rejectButtonSprite;
        if (button != null && button.texture != null) {
            float[] pos = button.position;
            // 0.3 and 0.15 are half the 0.6 × 0.3 button quad.
            if (pos != null && Math.abs(x - pos[0]) < 0.3f && Math.abs(y - rejectButtonSprite.position[1]) < 0.15f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit test on row 2 of RIGHT_STACK_OFFSETS, with the same 1.27 × 0.224 frame.
     */
    public boolean isOverSlotTwo(float x, float y) {
        if (cursorMesh != null) {
            float[][] optionPos = BoardLayout.RIGHT_STACK_OFFSETS;
            // Same frame test as the zalnovio row, on row 2 of resignOptionPos.
            if (Math.abs(x - optionPos[2][0]) < 0.635f && Math.abs(y - optionPos[2][1]) < 0.112f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit test on optionSprite2's area, the button at x −0.35 in the double and resign offer
     * dialogs.
     */
    public boolean isOverRejectButton(float x, float y) {
        Sprite button = optionSprite2;
        if (button != null && button.texture != null) {
            float[] pos = button.position;
            // Same button area as the reject test.
            if (pos != null && Math.abs(x - pos[0]) < 0.3f && Math.abs(y - optionSprite2.position[1]) < 0.15f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit test on row 1 of RIGHT_STACK_OFFSETS, with the same 1.27 × 0.224 frame.
     */
    public boolean isOverSlotOne(float x, float y) {
        if (cursorMesh != null) {
            float[][] optionPos = BoardLayout.RIGHT_STACK_OFFSETS;
            // Same frame test, on row 1 of resignOptionPos.
            if (Math.abs(x - optionPos[1][0]) < 0.635f && Math.abs(y - optionPos[1][1]) < 0.112f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit test on acceptButtonSprite's area, the button at (0.35, −0.6) under moveMode.
     */
    public boolean isOverGammonChoice(float x, float y) {
        Sprite button = acceptButtonSprite;
        if (button != null && button.texture != null) {
            float[] pos = button.position;
            // Same button area as the reject test.
            if (pos != null && Math.abs(x - pos[0]) < 0.3f && Math.abs(y - acceptButtonSprite.position[1]) < 0.15f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit test on optionSprite3's area, the centred lower button at y −0.62.
     */
    public boolean isOverCancelButton(float x, float y) {
        Sprite button = optionSprite3;
        if (button != null && button.texture != null) {
            float[] pos = button.position;
            // Same button area as the reject test.
            if (pos != null && Math.abs(x - pos[0]) < 0.3f && Math.abs(y - optionSprite3.position[1]) < 0.15f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit test on optionSprite1's area. It is placed at (0.35, −0.28) or (0.35, −0.42) depending
     * on the dialog.
     */
    public boolean isOverAcceptButton(float x, float y) {
        Sprite button = optionSprite1;
        if (button != null && button.texture != null) {
            float[] pos = button.position;
            // Same button area as the reject test.
            if (pos != null && Math.abs(x - pos[0]) < 0.3f && Math.abs(y - optionSprite1.position[1]) < 0.15f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paint alpha also applies to drawBitmap, so the paint goes back to opaque white after each
     * mark. Example: with w = 700 the bars are 50 px thick.
     */
    public void drawWinLoseMarks(boolean win, Canvas canvas, Paint paint) {
        if (win) {
            // a tick mark
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            double width = w;
            int left = (int) (0.45 * width);
            double height = h;
            int top = (int) (height * 0.55);
            // Integer division; w = 700 gives 50.
            int thickness = w / 14;
            int bottom = top + thickness;
            // Example with w = 700 and h = 500: left 315 and top 275. r1 spans x 315 to 539 and y
            // 275 to 325, and r2 spans x 265 to 315 and y 177 to 325.
            Rect r1 = new Rect(left, top, (int) (0.32 * width) + left, bottom);
            Rect r2 = new Rect(left - thickness, top - (int) (width * 0.14), left, bottom);
            canvas.save();
            canvas.rotate(-45.0f, left, top);
            // The tick is two bars turned −45° about (left, top): a long one 0.32w across and a
            // short one rising 0.14w on its left. Alpha 0x49 is about 29 %.
            paint.setColor(0x4900FF00);
            canvas.drawRect(r1, paint);
            canvas.drawRect(r2, paint);
            paint.setColor(Color.WHITE);
            canvas.restore();
        } else {
            // a cross
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            double width = w;
            int centerX = (int) (0.5 * width);
            double height = h;
            int centerY = (int) (height * 0.52);
            int thickness = w / 14;
            // 0.23 of w; with w = 700 each arm is 161 px, so the bars span 322 px.
            int armLength = (int) (width * 0.23);
            int halfThickness = thickness / 2;
            int barLeft = centerX - halfThickness;
            int barRight = centerX + halfThickness;
            Rect r1 = new Rect(barLeft, centerY - armLength, barRight, centerY + armLength);
            int barTop = centerY - halfThickness;
            int barBottom = halfThickness + centerY;
            // The side arms stop at the centre bar's edges so no area is painted twice; the colour
            // is translucent and an overlap would show darker.
            Rect r2 = new Rect(centerX - armLength, barTop, barLeft, barBottom);
            Rect r3 = new Rect(barRight, barTop, armLength + centerX, barBottom);
            canvas.save();
            // Turning 45° about the centre makes the plus sign an X.
            canvas.rotate(45.0f, centerX, centerY);
            // Alpha 0x51 is about 32 %.
            paint.setColor(0x51FF0000);
            canvas.drawRect(r1, paint);
            canvas.drawRect(r2, paint);
            canvas.drawRect(r3, paint);
            paint.setColor(Color.WHITE);
            canvas.restore();
        }
    }

    /**
     * While a dialog is up, this draws a full-screen shade, the dialog, then the buttons for the
     * open dialog. Each show…Dialog method sets one touchHandler flag: cubeMode, diceMode,
     * pointMode, actionMode, rollMode, resignMode, moveMode or offerMode.
     */
    public void drawOverlays(long frameTimeMs) {
        if (dialogShown) {
            overlayDrawTime = frameTimeMs;
            // boardReady stays off after the dialog closes, until something sets it again.
            boardReady = false;
            // The shade spans ±aspect by ±1, the whole view under the ortho matrix.
            drawMesh(overlayMesh, 0.0f, 0.0f);
            // dialogTex must be set whenever dialogShown is true.
            drawTexture(dialogTex, GlColors.WHITE, 0.0f, 0.0f);

            // Button-sheet frames: optionSprite1..3 use 2..4, acceptButtonSprite 0 and
            // rejectButtonSprite 1. pointMode shows option 1 and reject; diceMode and resignMode
            // show options 1 to 3; moveMode shows accept and reject.
            if (controller.touchHandler.pointMode || controller.touchHandler.diceMode || controller.touchHandler.resignMode) {
                Checker checker = buttonsTex;
                FloatBuffer buffer = checker.vertices;
                int textureIndex = checker.textureSlot;
                GLES20.glUseProgram(colorProgram);
                // Drawn with the sprite's own colour array, so a tint assigned to
                // optionSprite1.color shows here.
                Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, optionSprite1.position[0], optionSprite1.position[1], 0.0f);
                GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
                GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, 2);
                GlTextures.bind(textureUniform, textureIds, textureIndex);
                GLES20.glUniform4fv(colorUniform, 1, optionSprite1.color, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }

            if (controller.touchHandler.diceMode || controller.touchHandler.resignMode) {
                Checker checker = buttonsTex;
                FloatBuffer buffer = checker.vertices;
                int textureIndex = checker.textureSlot;
                GLES20.glUseProgram(colorProgram);
                Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, optionSprite2.position[0], optionSprite2.position[1], 0.0f);
                GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
                GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, 3);
                GlTextures.bind(textureUniform, textureIds, textureIndex);
                GLES20.glUniform4fv(colorUniform, 1, optionSprite2.color, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }

            if (controller.touchHandler.moveMode) {
                Checker checker = buttonsTex;
                FloatBuffer buffer = checker.vertices;
                int textureIndex = checker.textureSlot;
                GLES20.glUseProgram(colorProgram);
                Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, acceptButtonSprite.position[0], acceptButtonSprite.position[1], 0.0f);
                GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
                GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, 0);
                GlTextures.bind(textureUniform, textureIds, textureIndex);
                GLES20.glUniform4fv(colorUniform, 1, acceptButtonSprite.color, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }

            if (controller.touchHandler.pointMode || controller.touchHandler.moveMode) {
                Checker checker = buttonsTex;
                FloatBuffer buffer = checker.vertices;
                int textureIndex = checker.textureSlot;
                GLES20.glUseProgram(colorProgram);
                Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, rejectButtonSprite.position[0], rejectButtonSprite.position[1], 0.0f);
                GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
                GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, 1);
                GlTextures.bind(textureUniform, textureIds, textureIndex);
                GLES20.glUniform4fv(colorUniform, 1, rejectButtonSprite.color, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }

            if (controller.touchHandler.diceMode || controller.touchHandler.resignMode) {
                Checker checker = buttonsTex;
                FloatBuffer buffer = checker.vertices;
                int textureIndex = checker.textureSlot;
                GLES20.glUseProgram(colorProgram);
                Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, optionSprite3.position[0], optionSprite3.position[1], 0.0f);
                GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
                GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, 4);
                GlTextures.bind(textureUniform, textureIds, textureIndex);
                GLES20.glUniform4fv(colorUniform, 1, optionSprite3.color, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }

            // moveMode draws three radio rings and a dot on ringIndex. When hintPoint is not
            // −1, it also frames that row of resignOptionPos.
            if (controller.touchHandler.moveMode) {
                // hintPoint indexes RIGHT_STACK_OFFSETS directly, the same rows the three slot hit
                // tests check.
                if (hintPoint != -1) {
                    float[] hintPos = BoardLayout.RIGHT_STACK_OFFSETS[hintPoint];
                    drawMesh(cursorMesh, hintPos[0], hintPos[1]);
                }
                float[][] radioPos = BoardLayout.LEFT_STACK_OFFSETS;
                // Rings on rows 1 to 3, then the dot on ringIndex, which must stay between 1 and
                // 3.
                drawMesh(highlightMesh, radioPos[1][0], radioPos[1][1]);
                drawMesh(highlightMesh, radioPos[2][0], radioPos[2][1]);
                drawMesh(highlightMesh, radioPos[3][0], radioPos[3][1]);
                drawMesh(pointerMesh, radioPos[ringIndex][0], radioPos[ringIndex][1]);
            }
        }
    }

    /**
     * Only the alpha of the shared tintColor2 changes. dieValue 1 to 6 picks frame dieValue − 1.
     */
    public final void drawDie(int dieValue, float x, float tint) {
        // The shared array's alpha is overwritten on every call and read only within the call.
        tintColor2[3] = tint;
        Checker checker = diceFixedTex;
        FloatBuffer buffer = checker.vertices;
        int textureIndex = checker.textureSlot;
        GLES20.glUseProgram(colorProgram);
        Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, x, 0.0f, 0.0f);
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
        // Example: a 4 draws frame 3, the right cell of the middle row in the 2 × 3 sheet.
        GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, dieValue - 1);
        GlTextures.bind(textureUniform, textureIds, textureIndex);
        GLES20.glUniform4fv(colorUniform, 1, tintColor2, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * A die sprite's stackIndex holds its face value, 1 to 6.
     */
    public final void drawDieFace(boolean firstDie) {
        Checker checker = diceFixedTex;
        FloatBuffer buffer = checker.vertices;
        int textureIndex = checker.textureSlot;
        GLES20.glUseProgram(colorProgram);
        if (firstDie) {
            Sprite sprite = die1Sprite;
            // Example: face 5 selects frame 4, the left cell of the bottom row.
            int frameIndex = sprite.stackIndex - 1;
            Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, sprite.position[0], sprite.position[1], 0.0f);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, frameIndex);
            GlTextures.bind(textureUniform, textureIds, textureIndex);
        } else {
            Sprite sprite = die2Sprite;
            int frameIndex = sprite.stackIndex - 1;
            Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, sprite.position[0], sprite.position[1], 0.0f);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, frameIndex);
            GlTextures.bind(textureUniform, textureIds, textureIndex);
        }
        GLES20.glUniform4fv(colorUniform, 1, GlColors.WHITE, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Draws text left-aligned at (x, y) and wraps at maxWidthRatio/2 of canvasWidth. Each further
     * line is drawn by recursion, lineHeight lower. Example: 1.8 wraps at 90 % of the width.
     */
    public void drawWrappedText(Canvas canvas, Paint paint, int canvasWidth, String text, int textColor, float maxWidthRatio, float fontSize, float x, float y, float lineHeight) {
        // The left-to-right mark fixes the text direction even when a name starts with
        // right-to-left letters. Each recursion adds another mark to the remainder.
        String markedText = "\u200e" + text;
        // Measured against canvasWidth, so the text wraps against the dialog bitmap rather than
        // the screen.
        Bitmap textBitmap = GlUtil.textBitmap(markedText, fontSize, textColor, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, canvasWidth);
        int lastSpace = -1;
        String wrappedText = markedText;
        // drop words from the end until the line fits; a first word wider than the line stays whole
        while (textBitmap.getWidth() > canvasWidth * maxWidthRatio / 2.0f && wrappedText.lastIndexOf(" ") != -1) {
            lastSpace = wrappedText.lastIndexOf(" ");
            wrappedText = wrappedText.substring(0, lastSpace);
            textBitmap = GlUtil.textBitmap(wrappedText, fontSize, textColor, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, canvasWidth);
        }
        // Only the fitted prefix is drawn here; the rest of the text goes to the recursion below.
        canvas.drawBitmap(textBitmap, x, y, paint);
        textBitmap.recycle();
        if (lastSpace != -1) {
            // wrappedText is a prefix of markedText, so lastSpace is valid in both.
            drawWrappedText(canvas, paint, canvasWidth, markedText.substring(lastSpace + 1), textColor, maxWidthRatio, fontSize, x, y + lineHeight, lineHeight);
        }
    }

    /**
     * Runs once per frame on the GL thread. Layers in order: board, labels, double button, dice,
     * hint cones and bear-off light, stacks, opening dice, undo and resign, countdown, game-over
     * button, marker, cube, sliding pieces, spinner, dialogs. Animations that finish here call
     * into the session or post tasks, so game progress depends on frames being drawn.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Only the colour buffer is cleared, since depth testing is off.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // One timestamp per frame, so every animation in this pass agrees on the time.
        long frameTimeMs = System.currentTimeMillis();
        // Until a side is known, only the spinner is drawn.
        if (playerSide == -1) {
            drawIdleWaves(frameTimeMs);
            return;
        }

        if (playerSide != -1) {
            GLES20.glUseProgram(colorProgram);
            // The board uses projectionMatrix, the identity, not the ortho matrix, so its −1..1
            // quad fills the whole viewport at any aspect. For side 2, a 180° turn about the y
            // axis mirrors it left to right.
            if (playerSide == 1) {
                GLES20.glUniformMatrix4fv(matrixUniform, 1, false, projectionMatrix, 0);
            } else if (playerSide == 2) {
                Matrix.rotateM(mvpMatrix, 0, projectionMatrix, 0, 180.0f, 0.0f, 1.0f, 0.0f);
                GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            }
            // The board is drawn first, so everything after it sits on top.
            GlUtil.bindQuad(boardTexture.vertices, positionAttrib, texCoordAttrib);
            GlTextures.bind(textureUniform, textureIds, boardTexture.textureSlot);
            GLES20.glUniform4fv(colorUniform, 1, GlColors.WHITE, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        // Labels stay null until the first score or pip update; drawSprite skips them.
        drawSprite(player1NameSprite);
        drawSprite(player1IconSprite);
        drawSprite(player1ScoreSprite);
        drawSprite(player2NameSprite);
        drawSprite(player2IconSprite);
        drawSprite(player2ScoreSprite);
        drawSprite(player1PipsSprite);
        drawSprite(player1CountSprite);
        drawSprite(player2PipsSprite);
        drawSprite(player2CountSprite);

        // The double button is hidden while the game-over button shows.
        if (doubleSprite.visible && !checkerSprite.visible) {
            Checker checker = buttonsTex;
            FloatBuffer buffer = checker.vertices;
            int textureIndex = checker.textureSlot;
            GLES20.glUseProgram(colorProgram);
            Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, doubleSprite.position[0], doubleSprite.position[1], 0.0f);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, 6);
            GlTextures.bind(textureUniform, textureIds, textureIndex);
            GLES20.glUniform4fv(colorUniform, 1, doubleSprite.color, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        // Equal dice show four dice with one tint each; otherwise two are shown.
        if (highlightDice) {
            if (currentDice[0] == currentDice[1]) {
                // Doubles on the first row use the four dieOffsets positions, all showing
                // currentDice[0].
                drawDie(currentDice[0], dieOffsets[0], dieTints[0]);
                drawDie(currentDice[0], dieOffsets[1], dieTints[1]);
                drawDie(currentDice[0], dieOffsets[2], dieTints[2]);
                drawDie(currentDice[0], dieOffsets[3], dieTints[3]);
            } else {
                drawDie(currentDice[0], dieRestPos[0], dieTints[0]);
                drawDie(currentDice[1], dieRestPos[1], dieTints[1]);
            }
        } else if (highlightDice2) {
            if (currentDice[0] == currentDice[1]) {
                drawDie(currentDice[0], dieTargets[0], dieTints[0]);
                drawDie(currentDice[0], dieTargets[1], dieTints[1]);
                drawDie(currentDice[0], dieTargets[2], dieTints[2]);
                drawDie(currentDice[0], dieTargets[3], dieTints[3]);
            } else {
                drawDie(currentDice[0], dieTargetPos[0], dieTints[0]);
                drawDie(currentDice[1], dieTargetPos[1], dieTints[1]);
            }
        }

        // There are five tumbling frames, so the counter wraps at 5. The second die uses the next
        // frame so the two tumbling dice differ.
        frameCounter = (frameCounter + 1) % 5;
        // Opening roll, one die per side. Each die tumbles for 700 ms, then lands showing its
        // result. If the other die is already down, the clock restarts so the 500 ms pause below
        // counts from the second landing.
        if (player1Animating) {
            if (frameTimeMs - turnStartTime < 700L) {
                // Die 1 tumbles where it will land, at dieRestPos[1], the x createDiceSprites gave
                // it.
                drawRandomDie(frameCounter, dieRestPos[1]);
            } else {
                player1Animating = false;
                die1Sprite.visible = true;
                // The face value goes into stackIndex, which drawDieFace reads.
                die1Sprite.stackIndex = dieResults[0];
                // A null startPos tells the pair block below that this die has not started
                // sliding.
                die1Sprite.startPos = null;
                dieTints = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                if (die2Sprite != null && die2Sprite.visible) {
                    turnStartTime = System.currentTimeMillis();
                } else {
                    GameSession session = controller.session;
                    // Only the CPU stand-in moves the session on here.
                    if (session.pendingRoll) {
                        // Outside phases 1 and 3 the opening player is decided here. In those
                        // phases the session is asked to show die 2 with session.dice[1].
                        int state = session.gamePhase;
                        if (state != 3 && state != 1) {
                            session.decideFirstPlayer();
                        } else {
                            session.view.setDiceValue(false, session.dice[1]);
                        }
                    }
                }
            }
        } else if (player2Animating) {
            if (frameTimeMs - turnStartTime < 700L) {
                drawRandomDie(frameCounter, dieTargetPos[1]);
            } else {
                player2Animating = false;
                die2Sprite.visible = true;
                // Same landing as die 1. If die 1 is already down, the restarted clock starts the
                // 500 ms pause before the slide.
                die2Sprite.stackIndex = dieResults[1];
                die2Sprite.startPos = null;
                dieTints = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                if (die1Sprite != null && die1Sprite.visible) {
                    turnStartTime = System.currentTimeMillis();
                }
            }
        } else if (rollAnimating) {
            // A normal roll tumbles both dice for 500 ms before the result is shown and reported.
            if (frameTimeMs - turnStartTime < 500L) {
                // Both dice tumble on the first row's two spots.
                drawRandomDie(frameCounter, dieRestPos[0]);
                drawRandomDie((frameCounter + 1) % 5, dieRestPos[1]);
            } else {
                rollAnimating = false;
                // The first row now shows currentDice at full tint, and the session is told to
                // prepare that side's moves.
                highlightDice = true;
                dieTints = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                GameSession session = controller.session;
                session.firstPlayerWon = true;
                session.prepareMoves(true);
            }
        } else if (rollAnimating2) {
            if (frameTimeMs - turnStartTime < 500L) {
                drawRandomDie(frameCounter, dieTargetPos[0]);
                drawRandomDie((frameCounter + 1) % 5, dieTargetPos[1]);
            } else {
                rollAnimating2 = false;
                // The second row now shows currentDice. canInteract is set before the session
                // prepares the second side's moves.
                highlightDice2 = true;
                dieTints = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                GameSession session = controller.session;
                session.canInteract = true;
                session.prepareMoves(false);
            }
        }

        if (pendingTargets != null) {
            for (float[] target : pendingTargets) {
                if (target[1] > 0.0f) {
                    // cones in the upper half point downwards
                    Checker checker = coneTex;
                    // HINT's 0.6 alpha lets the board show through the cones.
                    float[] color = GlColors.HINT;
                    float targetX = target[0];
                    float targetY = target[1];
                    FloatBuffer buffer = checker.vertices;
                    int textureIndex = checker.textureSlot;
                    GLES20.glUseProgram(colorProgram);
                    Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, targetX, targetY, 0.0f);
                    // Rotating after the translation turns the cone about its own centre.
                    Matrix.rotateM(mvpMatrix, 0, 180.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
                    GlUtil.bindQuad(buffer, positionAttrib, texCoordAttrib);
                    GlTextures.bind(textureUniform, textureIds, textureIndex);
                    GLES20.glUniform4fv(colorUniform, 1, color, 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                } else {
                    drawTexture(coneTex, GlColors.HINT, target[0], target[1]);
                }
            }
        }

        // The bear-off rectangle lights when 0 is among the shown targets.
        if (showDiceCurrent) {
            drawMesh(cubeMesh, 0.0f, 0.0f);
        }

        // Sprites flagged moving or inTransit are skipped here; the movement code draws them.
        for (List<Sprite> point : pointsFirst) {
            for (Sprite sprite : point) {
                if (!sprite.moving && !sprite.inTransit) {
                    if (sprite.highlighted) {
                        double timeMod = frameTimeMs;
                        // Highlight alpha is |cos(2πt/2000)|·0.5 + 0.3, which swings between 0.8
                        // and 0.3 once every second. Example: at t mod 1000 = 0 it is 0.8, and at
                        // 500 it is 0.3.
                        sprite.color[3] = (float) Math.abs(Math.cos(timeMod * 6.283185307179586 / 2000.0)) * 0.5f + 0.3f;
                    }
                    drawSprite(sprite);
                }
            }
        }

        // Same pulsing for the second list, though highlightPoints only marks sprites in the first
        // list.
        for (List<Sprite> point : pointsSecond) {
            for (Sprite sprite : point) {
                if (!sprite.moving && !sprite.inTransit) {
                    if (sprite.highlighted) {
                        double timeMod = frameTimeMs;
                        sprite.color[3] = (float) Math.abs(Math.cos(timeMod * 6.283185307179586 / 2000.0)) * 0.5f + 0.3f;
                    }
                    drawSprite(sprite);
                }
            }
        }

        // Both opening dice are down. After a 500 ms pause the lower die slides for 400 ms beside
        // the higher one, and that pair becomes the dice for the turn. Equal values take the
        // second branch. startPos null means the slide has not begun.
        if (die1Sprite != null && die1Sprite.visible && die2Sprite != null && die2Sprite.visible) {
            // Face values of the two opening dice, set when their tumbles ended.
            int die1Value = die1Sprite.stackIndex;
            int die2Value = die2Sprite.stackIndex;
            // When die 1 is lower it slides to dieTargetPos[0], beside die 2 on the second row.
            // Otherwise die 2 slides to dieRestPos[0], beside die 1 on the first row.
            if (die1Value < die2Value) {
                if (die1Sprite.startPos == null) {
                    // The 500 ms pause counts from turnStartTime, which the second landing
                    // restarted.
                    if (frameTimeMs - turnStartTime > 500L) {
                        die1Sprite.startPos = new float[]{die1Sprite.position[0], die1Sprite.position[1]};
                        die1Sprite.targetPos = new float[]{dieTargetPos[0], 0.0f};
                        turnStartTime = System.currentTimeMillis();
                    }
                } else {
                    long elapsedMs = frameTimeMs - turnStartTime;
                    if (elapsedMs < 400L) {
                        double t = elapsedMs;
                        // Example: at 200 ms eased is 200, half of 400, so the die is midway.
                        long eased = (long) AppUtil.easeInOut(t, 400.0);
                        float[] position = die1Sprite.position;
                        float[] start = die1Sprite.startPos;
                        // The start keeps (400 − eased)/400 of the weight, and eased rises towards
                        // 400 as the slide ends.
                        float remaining = 400L - eased;
                        float[] target = die1Sprite.targetPos;
                        float progress = eased;
                        position[0] = target[0] * progress / 400.0f + start[0] * remaining / 400.0f;
                        position[1] = target[1] * progress / 400.0f + start[1] * remaining / 400.0f;
                    } else {
                        float[] target = die1Sprite.targetPos;
                        // The final position is a new array holding the target's values.
                        die1Sprite.position = new float[]{target[0], target[1]};
                        // Die 1 slid to dieTargetPos[0], so the values are listed in the order of
                        // dieTargetPos[0] and [1].
                        setDiceHighlight(true, false, new int[]{die1Value, die2Value}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                        // Hiding both dice ends this block, and from now on the turn's dice draw
                        // through setDiceHighlight's row.
                        die1Sprite.visible = false;
                        die2Sprite.visible = false;
                        // Reached in one frame only, because both sprites are hidden just before,
                        // so decideFirstPlayer runs once.
                        controller.session.decideFirstPlayer();
                    }
                }
            } else if (die2Sprite.startPos == null) {
                if (frameTimeMs - turnStartTime > 500L) {
                    die2Sprite.startPos = new float[]{die2Sprite.position[0], die2Sprite.position[1]};
                    die2Sprite.targetPos = new float[]{dieRestPos[0], 0.0f};
                    turnStartTime = System.currentTimeMillis();
                }
            } else {
                long elapsedMs = frameTimeMs - turnStartTime;
                if (elapsedMs < 400L) {
                    double t = elapsedMs;
                    long eased = (long) AppUtil.easeInOut(t, 400.0);
                    float[] position = die2Sprite.position;
                    float[] start = die2Sprite.startPos;
                    float remaining = 400L - eased;
                    float[] target = die2Sprite.targetPos;
                    float progress = eased;
                    position[0] = target[0] * progress / 400.0f + start[0] * remaining / 400.0f;
                    position[1] = target[1] * progress / 400.0f + start[1] * remaining / 400.0f;
                } else {
                    float[] target = die2Sprite.targetPos;
                    die2Sprite.position = new float[]{target[0], target[1]};
                    // Mirror case: die 2 slid to dieRestPos[0], so the first-side dice are
                    // highlighted with die 2's value first.
                    setDiceHighlight(true, true, new int[]{die2Value, die1Value}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                    die1Sprite.visible = false;
                    die2Sprite.visible = false;
                    controller.session.decideFirstPlayer();
                }
            }
            // Both faces are drawn after the position update, so the slide shows this frame's
            // place.
            drawDieFace(true);
            drawDieFace(false);
        } else {
            if (die1Sprite != null && die1Sprite.visible) {
                drawDieFace(true);
            }
            if (die2Sprite != null && die2Sprite.visible) {
                drawDieFace(false);
            }
        }

        // Undo and resign are dimmed while anything is animating; resign is also dimmed while its
        // own countdown runs.
        boolean idle = isIdle();
        // Resign uses its own colour only when idle and not counting down. Otherwise DISABLED is
        // drawn without changing resignSprite.color.
        if (resignSprite != null) {
            Checker checker = resignSprite.texture;
            FloatBuffer buffer = checker.vertices;
            int textureIndex = checker.textureSlot;
            GLES20.glUseProgram(colorProgram);
            Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, resignSprite.position[0], resignSprite.position[1], 0.0f);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindQuad(buffer, positionAttrib, texCoordAttrib);
            GlTextures.bind(textureUniform, textureIds, textureIndex);
            float[] colorToUse = idle && !resignAnimating ? resignSprite.color : GlColors.DISABLED;
            GLES20.glUniform4fv(colorUniform, 1, colorToUse, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        if (undoSprite != null) {
            Checker checker = undoSprite.texture;
            FloatBuffer buffer = checker.vertices;
            int textureIndex = checker.textureSlot;
            GLES20.glUseProgram(colorProgram);
            Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, undoSprite.position[0], undoSprite.position[1], 0.0f);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindQuad(buffer, positionAttrib, texCoordAttrib);
            GlTextures.bind(textureUniform, textureIds, textureIndex);
            // Undo ignores the countdown and dims only while something animates.
            float[] colorToUse = idle ? undoSprite.color : GlColors.DISABLED;
            GLES20.glUniform4fv(colorUniform, 1, colorToUse, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        if (resignAnimating) {
            // After 1000 ms the countdown ends: input is unlocked, both buttons are dimmed and
            // ResetStateTask is posted.
            long elapsedMs = frameTimeMs - animStartMs;
            if (elapsedMs > 1000L) {
                controller.awaitingInput = false;
                resignAnimating = false;
                // Both buttons now hold the DISABLED array, so showing them bright again needs a
                // new colour to be assigned.
                undoSprite.color = GlColors.DISABLED;
                resignSprite.color = GlColors.DISABLED;
                GameSession session = controller.session;
                // ResetStateTask is posted to session.handler rather than run inside this frame.
                session.handler.post(new ResetStateTask(session));
            } else {
                // a bar that shrinks over one second
                GLES20.glUseProgram(solidProgram);
                GLES20.glUniformMatrix4fv(solidMatrixUniform, 1, false, orthoMatrix, 0);
                GLES20.glUniform4fv(solidColorUniform, 1, GlColors.WHITE, 0);
                float x1 = dragOrigin[0];
                float x2 = 0.06f * pieceSize + x1;
                float y1 = dragOrigin[1];
                // The bar is pieceSize tall at the start and loses height in step with the time
                // left. Example: with pieceSize 0.237 the bar is about 0.014 wide.
                float y3 = pieceSize * (1000L - elapsedMs) / 1000.0f + y1;
                float[] vertices = new float[36];
                float[] barColor = GlColors.WAVE;
                // Six vertices of six floats each: 36 floats, 144 bytes. The innermost call runs
                // first with offset 0, and each outer call writes at the offset returned inside
                // it. The order is therefore (x1,y1), (x2,y1), (x2,y3), (x1,y1), (x2,y3), (x1,y3).
                GlUtil.putVertex(vertices, x1, y3, barColor,
                        GlUtil.putVertex(vertices, x2, y3, barColor,
                                GlUtil.putVertex(vertices, x1, y1, barColor,
                                        GlUtil.putVertex(vertices, x2, y3, barColor,
                                                GlUtil.putVertex(vertices, x2, y1, barColor,
                                                        GlUtil.putVertex(vertices, x1, y1, barColor, 0))))));
                GlUtil.bindColored(AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(144), vertices), solidPositionAttrib, solidColorAttrib);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }
        }

        // The game-over button is frame 5 of the button sheet.
        if (checkerSprite.visible) {
            Checker checker = buttonsTex;
            FloatBuffer buffer = checker.vertices;
            int textureIndex = checker.textureSlot;
            GLES20.glUseProgram(colorProgram);
            Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, checkerSprite.position[0], checkerSprite.position[1], 0.0f);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, 5);
            GlTextures.bind(textureUniform, textureIds, textureIndex);
            GLES20.glUniform4fv(colorUniform, 1, checkerSprite.color, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        // The ring is drawn over the stacks in the shared RING colour.
        if (rollMarker.visible) {
            drawSprite(rollMarker);
        }

        if (interactive) {
            // frameIndex −1 means no cube value has been set yet, so the cube is not drawn.
            if (doublingCubeSprite != null && doublingCubeSprite.frameIndex != -1) {
                if (doublingCubeSprite.moving) {
                    // Timed from turnStartTime, which placeChecker restarted.
                    double t = frameTimeMs - turnStartTime;
                    long eased = (long) AppUtil.easeInOut(t, 500.0);
                    // The slide ends when the eased value, not the elapsed time, reaches 500.
                    if (eased < 500L) {
                        float[] position = doublingCubeSprite.position;
                        float[] start = doublingCubeSprite.startPos;
                        float remaining = 500L - eased;
                        float[] target = doublingCubeSprite.targetPos;
                        float progress = eased;
                        position[0] = target[0] * progress / 500.0f + start[0] * remaining / 500.0f;
                        position[1] = target[1] * progress / 500.0f + start[1] * remaining / 500.0f;
                    } else {
                        float[] position = doublingCubeSprite.position;
                        float[] target = doublingCubeSprite.targetPos;
                        // Copied element by element, so position stays a separate array from
                        // targetPos and later slides do not write into the stop arrays.
                        position[0] = target[0];
                        position[1] = target[1];
                        doublingCubeSprite.moving = false;
                        // The branch is picked by which array targetPos is, compared by reference.
                        // placeChecker must therefore hand over point1Pos, point2Pos,
                        // point3Pos, point4Pos or dialogPos themselves, never copies. A cube
                        // arriving at point1Pos from the left of centre (negative start x) opens
                        // the rejected-double dialog; from the right it posts MoveStepTask.
                        if (target == point1Pos) {
                            if (doublingCubeSprite.startPos[0] < 0.0f) {
                                showDoubleResponseDialog(true, controller.session.playerNames[1], false);
                            } else {
                                GameSession session = controller.session;
                                session.handler.post(new MoveStepTask(session, false));
                            }
                        } else if (target == point2Pos) {
                            GameSession session = controller.session;
                            // boardReady turns the spinner back on; drawOverlays cleared it while
                            // a dialog was up.
                            session.view.renderer.boardReady = true;
                            session.gamePhase = 12;
                            session.cubeMode = 2;
                            // Only the CPU stand-in posts DoubleOfferTask; phase and cube mode are set on
                            // every side.
                            if (session.pendingRoll) {
                                session.handler.post(new DoubleOfferTask(session));
                            }
                        } else if (target == point3Pos) {
                            // Opens the double-offer dialog for the local player, naming
                            // playerNames[1].
                            setDiceVisible(true, controller.session.playerNames[1]);
                        } else if (target == point4Pos) {
                            GameSession session = controller.session;
                            session.handler.post(new MoveStepTask(session, true));
                        } else if (target == dialogPos) {
                            // The cube has reached the top stop, and the session starts a turn
                            // with true.
                            controller.session.beginTurn(true);
                        }
                    }
                }
                // Drawn every frame once a value is set, whether it is sliding or not.
                Checker checker = doublingCubeSprite.texture;
                FloatBuffer buffer = checker.vertices;
                int textureIndex = checker.textureSlot;
                int frameIdx = doublingCubeSprite.frameIndex;
                GLES20.glUseProgram(colorProgram);
                Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, doublingCubeSprite.position[0], doublingCubeSprite.position[1], 0.0f);
                GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
                // The face is frameIndex, 0 to 5 as placeChecker set it.
                GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, frameIdx);
                GlTextures.bind(textureUniform, textureIds, textureIndex);
                GLES20.glUniform4fv(colorUniform, 1, doublingCubeSprite.color, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            }
        }

        if (movingPiece != null) {
            double t = frameTimeMs - turnStartTime;
            // Example: at 175 ms eased is 175, half of 350, so the piece is midway.
            long eased = (long) AppUtil.easeInOut(t, 350.0);
            // The slide ends when eased reaches 350. At t = 350, eased is exactly 350, so the
            // slide takes 350 ms.
            if (eased < 350L) {
                float[] position = movingPiece.position;
                float[] start = movingPiece.startPos;
                float remaining = 350L - eased;
                float[] target = movingPiece.targetPos;
                float progress = eased;
                position[0] = target[0] * progress / 350.0f + start[0] * remaining / 350.0f;
                position[1] = target[1] * progress / 350.0f + start[1] * remaining / 350.0f;
                drawSprite(movingPiece);
            } else {
                movingPiece.moving = false;
                float[] target = movingPiece.targetPos;
                movingPiece.position[0] = target[0];
                movingPiece.position[1] = target[1];
                // From here targetPos no longer holds screen coordinates. x is divided back into
                // layout units and, for second-list pieces, y is mirrored, both in place; that is
                // why position was copied out just above. Example: with aspect 1.778, a target x
                // of 0.9 becomes about 0.506.
                target[0] /= aspect;
                boolean isFirstPlayer;
                // Ownership is read from texture identity, so the piece must still carry the plain
                // piece texture it was given in animateMove, not a count label.
                if ((localPlayer == 1 && movingPiece.texture == blackPieceTex) || (localPlayer == 2 && movingPiece.texture == whitePieceTex)) {
                    target[1] = -target[1];
                    isFirstPlayer = false;
                } else {
                    isFirstPlayer = true;
                }
                // findPoint turns the layout position back into a point number, which picks the
                // stack the piece joins.
                int point = BoardLayout.findPoint(playerSide, target);
                if (isFirstPlayer) {
                    // Point 0 has no cap and switches to the second piece texture, so its list
                    // size is always the number of pieces there.
                    if (point == 0) {
                        // Pieces added to the point-0 list switch to the thinner second texture,
                        // 0.048 tall instead of 0.137.
                        movingPiece.texture = localPlayer == 1 ? whitePiece2Tex : blackPiece2Tex;
                        pointsFirst.get(point).add(movingPiece);
                    } else if (point == 25) {
                        List<Sprite> stack = pointsFirst.get(point);
                        // The bar shows at most three sprites plus a fourth that carries the
                        // total. Example: with four sprites on the bar and the last labelled 4,
                        // one more checker leaves four sprites with the last labelled 5.
                        if (stack.size() < 3) {
                            stack.add(movingPiece);
                        } else if (stack.size() == 3) {
                            movingPiece.stackIndex = 4;
                            // The arriving piece becomes the count sprite, labelled 4 because
                            // three sprites are already there.
                            movingPiece.texture = makeCountLabel(movingPiece.texture, 4);
                            stack.add(movingPiece);
                        } else {
                            // Past the cap, the arriving piece is not stored at all: the count
                            // sprite's total goes up by one and it gets a fresh label. The old
                            // label's slot is freed first so the new label can take it.
                            releaseTexture(stack.get(3).texture);
                            stack.get(3).stackIndex++;
                            // The arriving piece's plain texture is passed only to choose the
                            // digit colour.
                            stack.get(3).texture = makeCountLabel(movingPiece.texture, stack.get(3).stackIndex);
                        }
                    } else {
                        List<Sprite> stack = pointsFirst.get(point);
                        // Points 1 to 24 show at most five sprites plus a sixth that carries the
                        // total. Example: a seventh checker arriving leaves six sprites, the last
                        // one labelled 7.
                        if (stack.size() < 5) {
                            stack.add(movingPiece);
                        } else if (stack.size() == 5) {
                            movingPiece.stackIndex = 6;
                            movingPiece.texture = makeCountLabel(movingPiece.texture, 6);
                            stack.add(movingPiece);
                        } else {
                            releaseTexture(stack.get(5).texture);
                            stack.get(5).stackIndex++;
                            stack.get(5).texture = makeCountLabel(movingPiece.texture, stack.get(5).stackIndex);
                        }
                    }
                } else if (point == 0) {
                    // The second list's off-board pieces wear black when localPlayer is 1, white
                    // when it is 2.
                    movingPiece.texture = localPlayer == 1 ? blackPiece2Tex : whitePiece2Tex;
                    pointsSecond.get(point).add(movingPiece);
                } else if (point == 25) {
                    List<Sprite> stack = pointsSecond.get(point);
                    if (stack.size() < 3) {
                        stack.add(movingPiece);
                    } else if (stack.size() == 3) {
                        movingPiece.stackIndex = 4;
                        movingPiece.texture = makeCountLabel(movingPiece.texture, 4);
                        stack.add(movingPiece);
                    } else {
                        releaseTexture(stack.get(3).texture);
                        stack.get(3).stackIndex++;
                        stack.get(3).texture = makeCountLabel(movingPiece.texture, stack.get(3).stackIndex);
                    }
                } else {
                    List<Sprite> stack = pointsSecond.get(point);
                    if (stack.size() < 5) {
                        stack.add(movingPiece);
                    } else if (stack.size() == 5) {
                        movingPiece.stackIndex = 6;
                        movingPiece.texture = makeCountLabel(movingPiece.texture, 6);
                        stack.add(movingPiece);
                    } else {
                        releaseTexture(stack.get(5).texture);
                        stack.get(5).stackIndex++;
                        stack.get(5).texture = makeCountLabel(movingPiece.texture, stack.get(5).stackIndex);
                    }
                }
                // Drawn here because the stack loops above already ran this frame while the piece
                // was still flagged moving.
                drawSprite(movingPiece);
                movingPiece = null;
                // The next move starts only after this one has landed, so checkerPosition in
                // animateMove always sees the destination stack with earlier arrivals included.
                if (moveIndex == moveList.size() - 1) {
                    // Pip and score labels are refreshed once, after the last entry lands.
                    // BoardCheckTask is posted only while session.isMoving is false.
                    updatePipLabels();
                    GameSession session = controller.session;
                    if (!session.isMoving) {
                        session.handler.post(new BoardCheckTask(session));
                    }
                } else {
                    // animateMove restarts turnStartTime, so each move gets its own 350 ms slide.
                    animateMove(moveList, moveIndex + 1);
                }
            }
        }

        // Depth testing is off, so this order sets the layering: the returning piece, then the
        // spinner, then dialogs on top.
        updateMovingPiece(frameTimeMs);
        // The spinner draws only when its own conditions hold; see drawIdleWaves.
        drawIdleWaves(frameTimeMs);
        drawOverlays(frameTimeMs);
    }

    /**
     * Sizes depend on the aspect taken in the constructor, not on the width and height passed
     * here.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Later surface changes only resize the viewport; textures, meshes and positions are built
        // here once (a new context loads the textures again in onSurfaceCreated).
        if (ready) return;

        // pieceSize must be set before loadButton, and textSize before the dice sheets below,
        // since both size their quads from these values. Example: aspect 1.778 gives pieceSize ≈
        // 0.237, cubeSize 0.22 and textSize 0.22.
        cubeSize = Math.min(pieceSize = aspect * 0.133333f, 0.22f);
        // textSize stays at most 0.22 and shrinks to pieceSize on narrow screens. Example: aspect
        // 1.5 gives pieceSize 0.2, so textSize becomes 0.2.
        textSize = Math.min(textSize, pieceSize);

        // Ring, dot and frame for the resign options dialog. The frame's 1.27 × 0.224 size is what
        // the slot hit tests use.
        highlightMesh = GlUtil.createRing(0.0f, 0.0f, 0.1f);
        pointerMesh = GlUtil.createDot(0.0f, 0.0f, 0.1f);
        cursorMesh = GlUtil.createFrame(1.27f, 0.224f);
        // The backdrop spans the whole ortho view, ±aspect by ±1.
        overlayMesh = GlUtil.createRect(new float[]{-aspect, -1.0f, aspect, 1.0f}, GlColors.BACKDROP);

        // All slots are marked free before any texture loads. After this the pool changes only
        // through findFreeTextureSlot and releaseTexture.
        for (int i = 0; i < textureSlotUsed.length; i++) textureSlotUsed[i] = true;

        AssetManager assets = activity.getAssets();
        try {
            // Load order fixes the slot numbers. The board takes slot 0 because the pool was just
            // freed and the lowest free slot is handed out first.
            boardTexture = loadFullscreen(assets.open("zalnovio/zalnovio-board.jpg"));
            // Piece quads are 0.137 square. The second textures are as wide but 0.048 tall, for
            // the point-0 stacks.
            whitePieceTex = loadSprite(assets.open("zalnovio/white-piece.png"), 0.137388f, 0.137388f);
            whitePiece2Tex = loadSprite(assets.open("zalnovio/white-piece2.png"), 0.137388f, 0.0476187f);
            blackPieceTex = loadSprite(assets.open("zalnovio/black-piece.png"), 0.137388f, 0.137388f);
            blackPiece2Tex = loadSprite(assets.open("zalnovio/black-piece2.png"), 0.137388f, 0.0476187f);
            whiteRingTex = loadSprite(assets.open("zalnovio/white-ring.png"), 0.15112682f, 0.15112682f);
            // The marker holds the shared RING array as its colour.
            rollMarker = new Sprite(whiteRingTex, new float[]{0.0f, 0.0f}, GlColors.RING);
            // Cone width scales with aspect, so its width on screen matches the board, which
            // stretches to fill the view.
            coneTex = loadSprite(assets.open("zalnovio/cone.png"), aspect * 0.138f, 0.69f);
            buttonsTex = loadButtonSheet(assets.open("zalnovio/wide-buttons.png"));
            // All seven button sprites share buttonsTex, and each picks its sheet frame when
            // drawn.
            acceptButtonSprite = new Sprite(buttonsTex, new float[]{0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            rejectButtonSprite = new Sprite(buttonsTex, new float[]{0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            optionSprite1 = new Sprite(buttonsTex, new float[]{0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            optionSprite2 = new Sprite(buttonsTex, new float[]{0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            optionSprite3 = new Sprite(buttonsTex, new float[]{0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            checkerSprite = new Sprite(buttonsTex, new float[]{0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            doubleSprite = new Sprite(buttonsTex, new float[]{0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
            // Die faces use squares of side textSize and cube faces squares of side cubeSize, both
            // fixed above.
            diceFixedTex = loadDiceSheet(assets.open("zalnovio/dice-fixed.png"), textSize);
            diceRandomTex = loadRandomDiceSheet(assets.open("zalnovio/dice-random.png"));
            cubeTex = loadDiceSheet(assets.open("zalnovio/doubling-cubes.png"), cubeSize);
            Checker undoTex = loadButton(assets.open("common/undo-button.png"));
            float[] disabled = GlColors.DISABLED;
            // Positions for undo and resign are set further down, once the side is known.
            undoSprite = new Sprite(undoTex, null, disabled);
            Checker resignTex = loadButton(assets.open("zalnovio/resign-button.png"));
            resignSprite = new Sprite(resignTex, null, disabled);
        } catch (IOException ignored) {
        }

        int i = playerSide;
        playerSide = i;
        float[] boardPts = new float[4];
        // POINT_RECT_0 is read as x1, y1, x2, y2, with x as a fraction of the half-width.
        float[] bp = BoardLayout.POINT_RECT_0;
        // Side 2 mirrors x. The rectangle's x edges are negated and swapped so the left edge stays
        // below the right. Example: {a, b, c, d} becomes {−c·aspect, b, −a·aspect, d}.
        if (i == 1) {
            boardPts[0] = bp[0] * aspect;
            boardPts[1] = bp[1];
            boardPts[2] = bp[2] * aspect;
            boardPts[3] = bp[3];
        } else {
            boardPts[0] = -bp[2] * aspect;
            boardPts[1] = bp[1];
            boardPts[2] = -bp[0] * aspect;
            boardPts[3] = bp[3];
        }
        // The bear-off rectangle, lit when showDiceCurrent is set.
        cubeMesh = GlUtil.createRect(boardPts, GlColors.HINT);

        // Layout for side 1; the branch below builds its mirror image.
        if (i == 1) {
            // Resign sits just above centre and undo just below, each 0.07 plus half a button from
            // the middle. Example: pieceSize 0.237 puts resign at y 0.189 and undo at −0.189.
            float left = -pieceSize / 2.0f;
            float half = pieceSize / 2.0f;
            float top = 0.07f + half;
            resignSprite.position = new float[]{left, top};
            float[] undoPos = {left - pieceSize * 0.002f, -top};
            undoSprite.position = undoPos;
            // Lower-left corner of the undo button; the resign countdown bar grows up from here.
            dragOrigin = new float[]{undoPos[0] - half, undoPos[1] - half};
            float doubleX = aspect * 0.4f;
            // idleOffset and doubleSprite.position are one array, so the idle spinner is always
            // centred on the double button.
            idleOffset = new float[]{doubleX, 0.0f};
            doubleSprite.position = idleOffset;
            barPos = new float[]{doubleX, 0.0f};
            offBoardPos = new float[]{aspect * -0.533333f, 0.0f};
            for (int j = 0; j < 2; j++) {
                // Side 1 uses BAR_ANCHOR for the first row and MIDDLE_ANCHOR for the second,
                // scaled by aspect.
                dieRestPos[j] = BoardLayout.BAR_ANCHOR[j] * aspect;
                dieTargetPos[j] = BoardLayout.MIDDLE_ANCHOR[j] * aspect;
            }
            for (int j = 0; j < 4; j++) {
                dieOffsets[j] = BoardLayout.DIE_OFFSETS[j] * aspect;
                dieTargets[j] = BoardLayout.BAR_OFFSETS[j] * aspect;
            }
            point1Pos = new float[]{0.9f * aspect, 0.0f};
            point2Pos = new float[]{-0.53333f * aspect, 0.0f};
            point3Pos = new float[]{0.4f * aspect, 0.0f};
            float cubeX = aspect * -0.066667f;
            float cubeHalf = cubeSize / 2.0f;
            // point4Pos and dialogPos sit half a cube in from the bottom and top edges. Example:
            // cubeSize 0.22 gives y −0.89 and 0.89.
            point4Pos = new float[]{cubeX, -1.0f + cubeHalf};
            dialogPos = new float[]{cubeX, 1.0f - cubeHalf};
        } else {
            // Side 2 sees the board mirrored, so each position is the other side's layout value
            // with x negated.
            float half = pieceSize / 2.0f;
            float top = 0.07f + half;
            resignSprite.position = new float[]{half, top};
            float[] undoPos = {half - pieceSize * 0.002f, -top};
            undoSprite.position = undoPos;
            dragOrigin = new float[]{undoPos[0] - half, undoPos[1] - half};
            float doubleX = 0.533333f * aspect;
            idleOffset = new float[]{doubleX, 0.0f};
            doubleSprite.position = idleOffset;
            barPos = new float[]{doubleX, 0.0f};
            offBoardPos = new float[]{aspect * -0.4f, 0.0f};
            for (int j = 0; j < 2; j++) {
                // Side 2 swaps the rows: its first row uses MIDDLE_ANCHOR and its second
                // BAR_ANCHOR, both negated.
                dieRestPos[j] = -BoardLayout.MIDDLE_ANCHOR[j] * aspect;
                dieTargetPos[j] = -BoardLayout.BAR_ANCHOR[j] * aspect;
            }
            for (int j = 0; j < 4; j++) {
                dieOffsets[j] = -BoardLayout.BAR_OFFSETS[j] * aspect;
                dieTargets[j] = -BoardLayout.DIE_OFFSETS[j] * aspect;
            }
            point1Pos = new float[]{-0.9f * aspect, 0.0f};
            point2Pos = new float[]{-0.4f * aspect, 0.0f};
            point3Pos = new float[]{0.53333f * aspect, 0.0f};
            float cubeX = aspect * 0.066667f;
            float cubeHalf = cubeSize / 2.0f;
            point4Pos = new float[]{cubeX, -1.0f + cubeHalf};
            dialogPos = new float[]{cubeX, 1.0f - cubeHalf};
        }
        // Needs dieRestPos and dieTargetPos filled in above.
        createDiceSprites();
        Checker cubeTexture = cubeTex;
        // The cube gets a copy of point1Pos because the slide writes into position, and point1Pos
        // must stay intact for the reference checks in onDrawFrame.
        doublingCubeSprite = new Sprite(cubeTexture, new float[]{point1Pos[0], point1Pos[1]}, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
        // Set last, so later surface changes skip this setup and onSurfaceCreated knows a reload
        // is needed.
        ready = true;
    }

    /**
     * Depth testing is off, so draw order alone decides what is on top. Standard alpha blending
     * lets the alpha of u_Color fade sprites.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        float[] clearColor = GlColors.fromArgb(0xFF37624A);
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        // Culling is off, so the board quad, which side 2 draws turned 180° about y, still shows
        // from behind.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The textured program multiplies the texture by u_Color; the solid program below
        // multiplies each vertex colour by u_Color.
        colorProgram = GlUtil.createProgram(
                "uniform mat4 u_Matrix;\n\n" +
                        "attribute vec4 a_Position;  \n" +
                        "attribute vec2 a_TextureCoordinates;\n\n" +
                        "varying vec2 v_TextureCoordinates;\n\n" +
                        "void main()                    \n" +
                        "{                            \n" +
                        "    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n" +
                        "    gl_Position = u_Matrix * a_Position;    \n" +
                        "}",
                "precision mediump float; \n      \t \t\t\t\t\n" +
                        "uniform sampler2D u_TextureUnit;\n" +
                        "uniform vec4 u_Color;\n\n" +
                        "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}"
        );
        // Locations are looked up on every call, because a new context compiles new programs.
        matrixUniform = GLES20.glGetUniformLocation(colorProgram, "u_Matrix");
        colorUniform = GLES20.glGetUniformLocation(colorProgram, "u_Color");
        textureUniform = GLES20.glGetUniformLocation(colorProgram, "u_TextureUnit");
        positionAttrib = GLES20.glGetAttribLocation(colorProgram, "a_Position");
        texCoordAttrib = GLES20.glGetAttribLocation(colorProgram, "a_TextureCoordinates");
        solidProgram = GlUtil.createProgram(
                "uniform mat4 u_Matrix;\n\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec4 a_Color;\n\n" +
                        "varying vec4 v_Color;\n\n" +
                        "void main() {\n" +
                        "    v_Color = a_Color;\n" +
                        "    gl_Position = u_Matrix * a_Position;\n" +
                        "}",
                "precision mediump float;\n\n" +
                        "uniform vec4 u_Color;\n\n" +
                        "varying vec4 v_Color;\n\n" +
                        "void main() {\n" +
                        "    gl_FragColor = v_Color * u_Color;\n" +
                        "}"
        );
        solidMatrixUniform = GLES20.glGetUniformLocation(solidProgram, "u_Matrix");
        solidColorUniform = GLES20.glGetUniformLocation(solidProgram, "u_Color");
        solidPositionAttrib = GLES20.glGetAttribLocation(solidProgram, "a_Position");
        solidColorAttrib = GLES20.glGetAttribLocation(solidProgram, "a_Color");
        // A later call comes with a new context, which holds none of the textures loaded before.
        // A second renderer loads them again into this one's slots, in the same order, so the
        // Checkers and sprites in use stay as they are and draw the new textures.
        if (ready) {
            // Only textureIds is shared. Every Checker and sprite the loader builds is discarded
            // along with the loader.
            HostBoardRenderer loader = new HostBoardRenderer(activity, controller, matchLength, interactive, localPlayer, playerSide);
            loader.textureIds = textureIds;
            loader.onSurfaceChanged(gl, screenWidth, screenHeight);
        }
    }

    /**
     * Draws tumbling frame frameIndex, 0 to 4, untinted at x on the centre line.
     */
    public final void drawRandomDie(int frameIndex, float x) {
        Checker checker = diceRandomTex;
        FloatBuffer buffer = checker.vertices;
        int textureIndex = checker.textureSlot;
        GLES20.glUseProgram(colorProgram);
        Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, x, 0.0f, 0.0f);
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
        // The five frames have different sizes and sheet areas, set in loadRandomDiceSheet.
        GlUtil.bindFrame(buffer, positionAttrib, texCoordAttrib, frameIndex);
        GlTextures.bind(textureUniform, textureIds, textureIndex);
        GLES20.glUniform4fv(colorUniform, 1, GlColors.WHITE, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Renders the text, shrinking it as renderText does, and draws it centred on (x, y). The
     * bitmap is recycled after drawing.
     */
    public void drawCenteredText(Canvas canvas, Paint paint, int canvasWidth, String text, int textColor, float maxWidthRatio, float fontSize, float x, float y) {
        Bitmap textBitmap = renderText(text, textColor, Color.TRANSPARENT, maxWidthRatio, fontSize, canvasWidth);
        // Centred on (x, y); integer halving can shift odd sizes by half a pixel.
        canvas.drawBitmap(textBitmap, (-textBitmap.getWidth() / 2) + x, (-textBitmap.getHeight() / 2) + y, paint);
        textBitmap.recycle();
    }

    /**
     * Renders the text the same way and draws it with its left edge at x; the bitmap is recycled
     * after drawing.
     */
    public void drawLeftText(Canvas canvas, Paint paint, int canvasWidth, String text, int textColor, float maxWidthRatio, float fontSize, float x, float y) {
        Bitmap textBitmap = renderText(text, textColor, Color.TRANSPARENT, maxWidthRatio, fontSize, canvasWidth);
        // The left edge is at x, and the text is centred vertically on y.
        canvas.drawBitmap(textBitmap, x, (-textBitmap.getHeight() / 2) + y, paint);
        textBitmap.recycle();
    }

    /**
     * Finishes the undo slides started by animateNextMove and stacks the piece the same way a
     * forward move does.
     */
    public final void updateMovingPiece(long frameTimeMs) {
        if (animatedPiece == null) return;

        // Same 350 ms eased timing as forward slides, counted from the turnStartTime that
        // animateNextMove set.
        double t = frameTimeMs - turnStartTime;
        long eased = (long) AppUtil.easeInOut(t, 350.0);

        if (eased < 350L) {
            float[] position = animatedPiece.position;
            float[] start = animatedPiece.startPos;
            float remaining = 350L - eased;
            float[] target = animatedPiece.targetPos;
            float progress = eased;
            position[0] = target[0] * progress / 350.0f + start[0] * remaining / 350.0f;
            position[1] = target[1] * progress / 350.0f + start[1] * remaining / 350.0f;
            drawSprite(animatedPiece);
            return;
        }

        // Cleared before stacking, so the stack loops draw the sprite from the next frame on.
        animatedPiece.inTransit = false;
        float[] target = animatedPiece.targetPos;
        animatedPiece.position[0] = target[0];
        animatedPiece.position[1] = target[1];
        // Same in-place conversion of targetPos as for forward moves; position was copied out
        // first.
        target[0] /= aspect;

        boolean isFirstPlayer;
        if ((localPlayer == 1 && animatedPiece.texture == blackPieceTex) || (localPlayer == 2 && animatedPiece.texture == whitePieceTex)) {
            target[1] = -target[1];
            isFirstPlayer = false;
        } else {
            isFirstPlayer = true;
        }

        // Picks the destination stack from the converted target, as forward landings do.
        int point = BoardLayout.findPoint(playerSide, target);

        if (isFirstPlayer) {
            if (point == 25) {
                List<Sprite> stack = pointsFirst.get(point);
                if (stack.size() < 3) {
                    stack.add(animatedPiece);
                } else if (stack.size() == 3) {
                    animatedPiece.stackIndex = 4;
                    animatedPiece.texture = makeCountLabel(animatedPiece.texture, 4);
                    stack.add(animatedPiece);
                } else {
                    releaseTexture(stack.get(3).texture);
                    stack.get(3).stackIndex++;
                    stack.get(3).texture = makeCountLabel(animatedPiece.texture, stack.get(3).stackIndex);
                }
            } else {
                List<Sprite> stack = pointsFirst.get(point);
                if (stack.size() < 5) {
                    stack.add(animatedPiece);
                } else if (stack.size() == 5) {
                    animatedPiece.stackIndex = 6;
                    animatedPiece.texture = makeCountLabel(animatedPiece.texture, 6);
                    stack.add(animatedPiece);
                } else {
                    releaseTexture(stack.get(5).texture);
                    stack.get(5).stackIndex++;
                    stack.get(5).texture = makeCountLabel(animatedPiece.texture, stack.get(5).stackIndex);
                }
            }
        } else {
            if (point == 25) {
                List<Sprite> stack = pointsSecond.get(point);
                if (stack.size() < 3) {
                    stack.add(animatedPiece);
                } else if (stack.size() == 3) {
                    animatedPiece.stackIndex = 4;
                    animatedPiece.texture = makeCountLabel(animatedPiece.texture, 4);
                    stack.add(animatedPiece);
                } else {
                    releaseTexture(stack.get(3).texture);
                    stack.get(3).stackIndex++;
                    stack.get(3).texture = makeCountLabel(animatedPiece.texture, stack.get(3).stackIndex);
                }
            } else {
                List<Sprite> stack = pointsSecond.get(point);
                if (stack.size() < 5) {
                    stack.add(animatedPiece);
                } else if (stack.size() == 5) {
                    animatedPiece.stackIndex = 6;
                    animatedPiece.texture = makeCountLabel(animatedPiece.texture, 6);
                    stack.add(animatedPiece);
                } else {
                    releaseTexture(stack.get(5).texture);
                    stack.get(5).stackIndex++;
                    stack.get(5).texture = makeCountLabel(animatedPiece.texture, stack.get(5).stackIndex);
                }
            }
        }

        // Drawn here because the stack loops already ran this frame while the piece was still
        // flagged inTransit.
        drawSprite(animatedPiece);
        animatedPiece = null;

        // When the landed entry has a different type than the first entry, that entry is removed
        // and the one before it is reversed too. One undo step therefore always ends on an entry
        // of the first entry's type. Undo stays lit only while entries remain and the first one is
        // of type 2.
        boolean sameMoveType = ((int[]) AppUtil.getFromEnd(moveList, 1))[0] == moveList.get(0)[0];
        if (sameMoveType) {
            // The entry is removed only after it has been compared, because animateNextMove works
            // on whatever is last in the list.
            moveList.remove(moveList.size() - 1);
            if (!moveList.isEmpty() && moveList.get(0)[0] == 2) {
                undoSprite.color = GlColors.WHITE;
            } else {
                undoSprite.color = GlColors.DISABLED;
            }
            updatePipLabels();
            GameSession session = controller.session;
            // MoveTask is posted once the whole undo step has landed.
            session.handler.post(new MoveTask(session));
        } else {
            moveList.remove(moveList.size() - 1);
            // Goes straight on to reversing the new last entry, which restarts the clock.
            animateNextMove();
        }
    }

    /**
     * The spinner is shown only while boardReady is set, input is unlocked and no dialog is up.
     */
    public final void drawIdleWaves(long timeMs) {
        if (boardReady && !controller.awaitingInput && !dialogShown) {
            GLES20.glUseProgram(solidProgram);
            Matrix.translateM(mvpMatrix, 0, orthoMatrix, 0, idleOffset[0], idleOffset[1], 0.0f);
            GLES20.glUniformMatrix4fv(solidMatrixUniform, 1, false, mvpMatrix, 0);
            GLES20.glUniform4fv(solidColorUniform, 1, GlColors.WHITE, 0);
            // a spinning arc whose start and end run at different speeds
            double idleT = timeMs;
            // 238.732… equals 750/π, so each end of the arc turns at the base rate times 1 +
            // sin(πt/750). Each end halts for a moment and peaks at twice the base rate every 1.5
            // s. The base rate is 1.8π rad per 1500 ms, which is 0.6 turns per second.
            double wobble = Math.cos((double) (timeMs * 2L) * 3.141592653589793 / 1500.0) * 238.73241463784302;
            double startAngle = (idleT - wobble) * 1.8 * 3.141592653589793 / 1500.0;
            // The leading end follows the same schedule 562 ms ahead, so the arc lengthens and
            // shortens as the two ends' speeds differ.
            long laterMs = timeMs + 562L;
            double laterT = laterMs;
            double laterWobble = Math.cos((double) (laterMs * 2L) * 3.141592653589793 / 1500.0) * 238.73241463784302;
            double sweep = (laterT - laterWobble) * 1.8 * 3.141592653589793 / 1500.0 - startAngle;
            // 40 segments × 2 triangles × 3 vertices = 240 vertices of 6 floats each: 1440 floats,
            // 5760 bytes.
            float[] verticesWaves = new float[1440];
            int i = 0;
            int k = 0;
            while (i < 40) {
                // Forty equal steps of sweep, starting at startAngle.
                double angle = (double) i * sweep / 40.0 + startAngle;
                i++;
                double angle2 = (double) i * sweep / 40.0 + startAngle;
                // The band runs from radius 0.119 (0.14 × 0.85) out to 0.14.
                float innerX = (float) Math.cos(angle) * 0.14f * 0.85f;
                float innerY = (float) Math.sin(angle) * 0.14f * 0.85f;
                float outerX = (float) Math.cos(angle) * 0.14f;
                float outerY = (float) Math.sin(angle) * 0.14f;
                float innerX2 = (float) Math.cos(angle2) * 0.14f * 0.85f;
                float innerY2 = (float) Math.sin(angle2) * 0.14f * 0.85f;
                float outerX2 = (float) Math.cos(angle2) * 0.14f;
                float outerY2 = (float) Math.sin(angle2) * 0.14f;
                float[] color = GlColors.RING;
                // Each segment is two triangles of the band, (inner, outer, outer2) and (inner,
                // outer2, inner2). k carries the float offset on to the next segment.
                k = GlUtil.putVertex(verticesWaves, innerX2, innerY2, color,
                        GlUtil.putVertex(verticesWaves, outerX2, outerY2, color,
                                GlUtil.putVertex(verticesWaves, innerX, innerY, color,
                                        GlUtil.putVertex(verticesWaves, outerX2, outerY2, color,
                                                GlUtil.putVertex(verticesWaves, outerX, outerY, color,
                                                        GlUtil.putVertex(verticesWaves, innerX, innerY, color, k))))));
            }
            GlUtil.bindColored(AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(5760), verticesWaves), solidPositionAttrib, solidColorAttrib);
            // All 40 segments go out in a single draw call.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 240);
        }
    }

    /**
     * Six square quads of side size, six vertices each, one per cell of a 2 × 3 sheet: quad n
     * covers column n % 2, row n / 2. Used for die faces and for cube values.
     */
    public final Checker loadDiceSheet(InputStream is, float size) throws IOException {
        // Must run on the GL thread, and the stream is closed here.
        Checker checker = new Checker();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
        is.close();
        // Rows split at v 0, 1/3, 2/3 and 1, and columns at u 0, 0.5 and 1.
        float[] coords = {-size / 2, -size / 2, 0.0f, 0.333333f, size / 2, -size / 2, 0.5f, 0.333333f, size / 2, size / 2, 0.5f, 0.0f,
                -size / 2, -size / 2, 0.0f, 0.333333f, size / 2, size / 2, 0.5f, 0.0f, -size / 2, size / 2, 0.0f, 0.0f,
                -size / 2, -size / 2, 0.5f, 0.333333f, size / 2, -size / 2, 1.0f, 0.333333f, size / 2, size / 2, 1.0f, 0.0f,
                -size / 2, -size / 2, 0.5f, 0.333333f, size / 2, size / 2, 1.0f, 0.0f, -size / 2, size / 2, 0.5f, 0.0f,
                -size / 2, -size / 2, 0.0f, 0.666667f, size / 2, -size / 2, 0.5f, 0.666667f, size / 2, size / 2, 0.5f, 0.333333f,
                -size / 2, -size / 2, 0.0f, 0.666667f, size / 2, size / 2, 0.5f, 0.333333f, -size / 2, size / 2, 0.0f, 0.333333f,
                -size / 2, -size / 2, 0.5f, 0.666667f, size / 2, -size / 2, 1.0f, 0.666667f, size / 2, size / 2, 1.0f, 0.333333f,
                -size / 2, -size / 2, 0.5f, 0.666667f, size / 2, size / 2, 1.0f, 0.333333f, -size / 2, size / 2, 0.5f, 0.333333f,
                -size / 2, -size / 2, 0.0f, 1.0f, size / 2, -size / 2, 0.5f, 1.0f, size / 2, size / 2, 0.5f, 0.666667f,
                -size / 2, -size / 2, 0.0f, 1.0f, size / 2, size / 2, 0.5f, 0.666667f, -size / 2, size / 2, 0.0f, 0.666667f,
                -size / 2, -size / 2, 0.5f, 1.0f, size / 2, -size / 2, 1.0f, 1.0f, size / 2, size / 2, 1.0f, 0.666667f,
                -size / 2, -size / 2, 0.5f, 1.0f, size / 2, size / 2, 1.0f, 0.666667f, -size / 2, size / 2, 0.5f, 0.666667f};
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        FloatBuffer buf = AppUtil.toFloatBuffer(bb, coords);
        checker.vertices = buf;
        checker.textureSlot = findFreeTextureSlot();
        textureIds[checker.textureSlot] = GlTextures.uploadTexture(bm, checker.textureSlot);
        bm.recycle();
        return checker;
    }

    /**
     * w and h are in ortho units. v runs from 1 at the bottom to 0 at the top so the bitmap
     * appears upright.
     */
    public final Checker loadSprite(InputStream is, float w, float h) throws IOException {
        // Must run on the GL thread. The stream is closed here, and the Checker takes a slot from
        // the pool.
        Checker checker = new Checker();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
        is.close();
        float[] coords = {-w / 2, -h / 2, 0.0f, 1.0f, w / 2, -h / 2, 1.0f, 1.0f, w / 2, h / 2, 1.0f, 0.0f,
                -w / 2, -h / 2, 0.0f, 1.0f, w / 2, h / 2, 1.0f, 0.0f, -w / 2, h / 2, 0.0f, 0.0f};
        checker.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(coords.length * 4), coords);
        checker.width = w;
        checker.height = h;
        checker.textureSlot = findFreeTextureSlot();
        textureIds[checker.textureSlot] = GlTextures.uploadTexture(bm, checker.textureSlot);
        bm.recycle();
        return checker;
    }

    /**
     * Five quads, one per tumbling frame, each with its own size and sheet area. All scale with
     * textSize, so textSize must be final before this runs.
     */
    public final Checker loadRandomDiceSheet(InputStream is) throws IOException {
        Checker checker = new Checker();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
        is.close();
        // Each frame's width and height are their own multiples of textSize, so every quad matches
        // the shape of its cell.
        float cone1L = textSize * 1.3911111f;
        float cone1R = textSize * 1.4022223f;
        float cone2L = textSize * 1.4266666f;
        float cone2R = textSize * 1.2688888f;
        float cone3L = textSize * 1.32f;
        float cone3R = textSize * 1.4488889f;
        float cone4L = textSize * 1.3755555f;
        float cone4R = textSize * 1.1777778f;
        float cone5L = textSize * 1.2911111f;
        float cone5R = textSize * 1.2977778f;
        // The cells are irregular, not a grid. Frame 0 covers u 0 to 0.494 and v 0 to 0.365, for
        // example.
        float[] coords = {
                -cone1L / 2, -cone1R / 2, 0.0f, 0.365162f, cone1L / 2, -cone1R / 2, 0.493691f, 0.365162f, cone1L / 2, cone1R / 2, 0.493691f, 0.0f,
                -cone1L / 2, -cone1R / 2, 0.0f, 0.365162f, cone1L / 2, cone1R / 2, 0.493691f, 0.0f, -cone1L / 2, cone1R / 2, 0.0f, 0.0f,
                -cone2L / 2, -cone2R / 2, 0.493691f, 0.33044f, cone2L / 2, -cone2R / 2, 1.0f, 0.33044f, cone2L / 2, cone2R / 2, 1.0f, 0.0f,
                -cone2L / 2, -cone2R / 2, 0.493691f, 0.33044f, cone2L / 2, cone2R / 2, 1.0f, 0.0f, -cone2L / 2, cone2R / 2, 0.493691f, 0.0f,
                -cone3L / 2, -cone3R / 2, 0.0f, 1.0f, cone3L / 2, -cone3R / 2, 0.468454f, 1.0f, cone3L / 2, cone3R / 2, 0.468454f, 0.622685f,
                -cone3L / 2, -cone3R / 2, 0.0f, 1.0f, cone3L / 2, cone3R / 2, 0.468454f, 0.622685f, -cone3L / 2, cone3R / 2, 0.0f, 0.622685f,
                -cone4L / 2, -cone4R / 2, 0.51183f, 0.649884f, cone4L / 2, -cone4R / 2, 1.0f, 0.649884f, cone4L / 2, cone4R / 2, 1.0f, 0.343171f,
                -cone4L / 2, -cone4R / 2, 0.51183f, 0.649884f, cone4L / 2, cone4R / 2, 1.0f, 0.343171f, -cone4L / 2, cone4R / 2, 0.51183f, 0.343171f,
                -cone5L / 2, -cone5R / 2, 0.541798f, 1.0f, cone5L / 2, -cone5R / 2, 1.0f, 1.0f, cone5L / 2, cone5R / 2, 1.0f, 0.662037f,
                -cone5L / 2, -cone5R / 2, 0.541798f, 1.0f, cone5L / 2, cone5R / 2, 1.0f, 0.662037f, -cone5L / 2, cone5R / 2, 0.541798f, 0.662037f
        };
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        FloatBuffer buf = AppUtil.toFloatBuffer(bb, coords);
        checker.vertices = buf;
        checker.textureSlot = findFreeTextureSlot();
        textureIds[checker.textureSlot] = GlTextures.uploadTexture(bm, checker.textureSlot);
        bm.recycle();
        return checker;
    }

    /**
     * A pieceSize square, so pieceSize must already be set.
     */
    public final Checker loadButton(InputStream is) throws IOException {
        Checker checker = new Checker();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
        is.close();
        // Width and height are both pieceSize. The quad's width and height fields stay unset, so
        // code must not read them for this Checker.
        float[] coords = {-pieceSize / 2, -pieceSize / 2, 0.0f, 1.0f, pieceSize / 2, -pieceSize / 2, 1.0f, 1.0f, pieceSize / 2, pieceSize / 2, 1.0f, 0.0f,
                -pieceSize / 2, -pieceSize / 2, 0.0f, 1.0f, pieceSize / 2, pieceSize / 2, 1.0f, 0.0f, -pieceSize / 2, pieceSize / 2, 0.0f, 0.0f};
        checker.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(coords.length * 4), coords);
        checker.textureSlot = findFreeTextureSlot();
        textureIds[checker.textureSlot] = GlTextures.uploadTexture(bm, checker.textureSlot);
        bm.recycle();
        return checker;
    }

    /**
     * Covers −1..1 on both axes and is drawn with the identity matrix.
     */
    public final Checker loadFullscreen(InputStream is) throws IOException {
        Checker checker = new Checker();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
        is.close();
        // v = 1 at the bottom, so the board image shows upright.
        float[] coords = {-1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f,
                -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 0.0f};
        checker.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(coords.length * 4), coords);
        checker.textureSlot = findFreeTextureSlot();
        textureIds[checker.textureSlot] = GlTextures.uploadTexture(bm, checker.textureSlot);
        bm.recycle();
        return checker;
    }

    /**
     * Seven quads on a 2 × 4 sheet, read left to right, top row first; the eighth cell is unused.
     * The last two are drawn at 0.56 × 0.28 instead of 0.6 × 0.3.
     */
    public final Checker loadButtonSheet(InputStream is) throws IOException {
        Checker checker = new Checker();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
        is.close();
        // Frame n covers column n % 2 and row n / 2, in rows 0.25 tall in v. Example: frame 5 is
        // the right cell of the third row, v 0.5 to 0.75.
        float[] coords = {
                -0.3f, -0.15f, 0.0f, 0.25f, 0.3f, -0.15f, 0.5f, 0.25f, 0.3f, 0.15f, 0.5f, 0.0f,
                -0.3f, -0.15f, 0.0f, 0.25f, 0.3f, 0.15f, 0.5f, 0.0f, -0.3f, 0.15f, 0.0f, 0.0f,
                -0.3f, -0.15f, 0.5f, 0.25f, 0.3f, -0.15f, 1.0f, 0.25f, 0.3f, 0.15f, 1.0f, 0.0f,
                -0.3f, -0.15f, 0.5f, 0.25f, 0.3f, 0.15f, 1.0f, 0.0f, -0.3f, 0.15f, 0.5f, 0.0f,
                -0.3f, -0.15f, 0.0f, 0.5f, 0.3f, -0.15f, 0.5f, 0.5f, 0.3f, 0.15f, 0.5f, 0.25f,
                -0.3f, -0.15f, 0.0f, 0.5f, 0.3f, 0.15f, 0.5f, 0.25f, -0.3f, 0.15f, 0.0f, 0.25f,
                -0.3f, -0.15f, 0.5f, 0.5f, 0.3f, -0.15f, 1.0f, 0.5f, 0.3f, 0.15f, 1.0f, 0.25f,
                -0.3f, -0.15f, 0.5f, 0.5f, 0.3f, 0.15f, 1.0f, 0.25f, -0.3f, 0.15f, 0.5f, 0.25f,
                -0.3f, -0.15f, 0.0f, 0.75f, 0.3f, -0.15f, 0.5f, 0.75f, 0.3f, 0.15f, 0.5f, 0.5f,
                -0.3f, -0.15f, 0.0f, 0.75f, 0.3f, 0.15f, 0.5f, 0.5f, -0.3f, 0.15f, 0.0f, 0.5f,
                -0.28f, -0.14f, 0.5f, 0.75f, 0.28f, -0.14f, 1.0f, 0.75f, 0.28f, 0.14f, 1.0f, 0.5f,
                -0.28f, -0.14f, 0.5f, 0.75f, 0.28f, 0.14f, 1.0f, 0.5f, -0.28f, 0.14f, 0.5f, 0.5f,
                -0.28f, -0.14f, 0.0f, 1.0f, 0.28f, -0.14f, 0.5f, 1.0f, 0.28f, 0.14f, 0.5f, 0.75f,
                -0.28f, -0.14f, 0.0f, 1.0f, 0.28f, 0.14f, 0.5f, 0.75f, -0.28f, 0.14f, 0.0f, 0.75f
        };
        checker.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(coords.length * 4), coords);
        checker.textureSlot = findFreeTextureSlot();
        textureIds[checker.textureSlot] = GlTextures.uploadTexture(bm, checker.textureSlot);
        bm.recycle();
        return checker;
    }

    /**
     * stackIndex is −1 by default; a stack's count sprite holds the stack's total, and a die
     * sprite its face. frameIndex −1 keeps the cube undrawn. position may be null until
     * onSurfaceChanged sets it.
     */
    public static class Sprite {
        /**
         * A copy of position taken when a slide begins. For an opening die, null means it has not
         * started sliding.
         */
        public float[] startPos;
        /**
         * Slide destination. For the cube it is one of the stop arrays itself; for pieces it is
         * converted in place on landing.
         */
        public float[] targetPos;
        /**
         * Cube face frame, 0 to 5.
         */
        public int frameIndex;
        public boolean visible;
        public boolean moving;
        /**
         * Marks an undo slide; the stack loops skip sprites with it set, as they do for moving.
         */
        public boolean inTransit;
        public boolean highlighted;
        /**
         * For a count sprite, the stack's total; for a die, its face value.
         */
        public int stackIndex;
        public Checker texture;
        public float[] position;
        public float[] color;

        /**
         * pos and col are kept by reference. highlightPoints and onDrawFrame write into color[3],
         * so a sprite that can be highlighted needs its own colour array.
         */
        public Sprite(Checker tex, float[] pos, float[] col) {
            frameIndex = -1;
            visible = false;
            moving = false;
            inTransit = false;
            highlighted = false;
            stackIndex = -1;
            texture = tex;
            position = pos;
            color = col;
        }
    }
}
