/*
 * Draws a two-player board game with OpenGL ES 2.0 and runs its timed animations. onSurfaceCreated
 * compiles a textured shader program and a vertex-coloured one. onSurfaceChanged loads the image
 * assets into a pool of 32 texture slots. onDrawFrame then redraws the board, labels, dice,
 * checkers, doubling cube, buttons and any open dialog on every frame, and moves each animation
 * forward by comparing the frame time with lastEventMs. Game code calls methods such as
 * rebuildPoints, startMoveSequence, replayPreviousMove, showDoublingCube and the show*Dialog
 * builders; these change shared fields that the next frame reads. When an animation ends, the
 * frame code calls back into screen.match or posts a task to its handler.
 */
package app.zalnovio.ai;

import static android.opengl.GLES20.*;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.altelix.bbackgammon.ThisApp;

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

import app.coeffs.BoardLayout;
import app.coeffs.RenderBatch;
import app.graphics.Checker;
import app.graphics.GlColors;
import app.graphics.GlTextures;
import app.util.AppUtil;
import lib.gl.GlUtil;

/**
 * Renders the zalnovio board, checkers, dice, doubling cube, buttons, labels and modal dialogs,
 * and steps every timed animation from onDrawFrame. GLSurfaceView calls the overrides on its
 * render thread. The public state is read there too, so game code that writes these fields between
 * frames is seen on the next frame.
 */
public class BoardRenderer implements GLSurfaceView.Renderer {
   // load textures for all components and draw loop
    public Activity activity;
    /**
     * Identity matrix set in the constructor. It draws the board background without the
     * orthographic projection, so the board quad from -1 to 1 fills the whole viewport whatever
     * the aspect ratio.
     */
    public final float[] baseMatrix = new float[16];
    /**
     * Scratch matrix that every draw call overwrites with orthoMatrix translated to one sprite's
     * position. Its contents are only valid until the next draw call, so nothing may keep it
     * across calls.
     */
    public final float[] workMatrix = new float[16];
    /**
     * Orthographic projection built in the constructor: x runs from -aspectRatio to aspectRatio
     * and y from -1 to 1. On a 1920×1080 screen, x spans about ±1.778, and a position of (1.778,
     * 1) is the top-right corner.
     */
    public final float[] orthoMatrix=new float[16];
    /**
     * Screen width divided by height, set in the constructor. The starting value of 1 is only in
     * effect before the constructor body runs.
     */
    public float aspectRatio = 1;
    /**
     * Base size for square sprites, set once in onSurfaceChanged as aspectRatio×0.133333. For
     * example, an aspect ratio of 1.778 gives about 0.237 world units.
     */
    public float unitSize;
    /**
     * unitSize capped at 0.22. With unitSize 0.237 this gives 0.22, and with unitSize 0.2 it stays
     * 0.2. It sets the size of the doubling cube frames.
     */
    public float buttonSize;
    /**
     * Size of the fixed and rolling dice, capped at unitSize before either dice texture is built.
     * Both dice loaders read this field, so the cap has to run before they do.
     */
    public float pieceScale = (float) 0.22;

    /**
     * Each Checker pairs a vertex buffer with a texture slot index. These are created in
     * onSurfaceChanged and shared by every BoardPiece that draws them.
     */
    public Checker boardTexture;
    /**
     * The single-checker textures are 0.137388 square; the stack versions are much flatter and are
     * used for each checker on point 0. Code tests colour by identity against these four fields,
     * and rebuildPoints never releases them because they are shared.
     */
    public Checker whitePieceTexture, whiteStackTexture;
    public Checker blackPieceTexture, blackStackTexture;
    /**
     * Ring drawn over the top checker of the selected point. showPointSelection moves it and
     * toggles its visible flag.
     */
    public BoardPiece cursor;
    /**
     * Both choices use frames of buttonsTexture, frame 0 for gammonChoice and frame 1 for
     * zalnovioChoice. Only their position and color arrays are their own.
     */
    public BoardPiece gammonChoice, zalnovioChoice;
    /**
     * Dialog buttons drawn from buttonsTexture frames 2, 3 and 4. Their positions are set by the
     * dialog that shows them, and the isOver* hit tests read those same positions.
     */
    public BoardPiece acceptButton, rejectButton, cancelButton;
    /**
     * rollButton uses frame 5 and doubleButton uses frame 6. onDrawFrame draws the double button
     * only while the roll button is hidden.
     */
    public BoardPiece rollButton, doubleButton;
    public Checker whiteRingTexture;
    public BoardPiece undoButton, resignButton;
    /**
     * Colour-program ring batch of radius 0.1, drawn three times as the option marks in the
     * resign-choice dialog.
     */
    public RenderBatch selectRing;
    /**
     * X coordinates of the two dice for each side. drawFixedDie always draws at y 0. Index 1 is
     * also where the opening-roll markers sit.
     */
    public float[] playerDicePos=new float[2], opponentDicePos=new float[2];
    /**
     * Four x positions used when a double is rolled. diceRowA is used while showDiceCurrent is
     * set, and diceRowB while showDiceAlt is set.
     */
    public float[] diceRowA=new float[4];
    public float[] diceRowB=new float[4];
    public Checker diceFixedTexture;
    public Checker diceRandomTexture;
    public boolean showUi;
    /**
     * Owning view. The renderer reads and writes its inputEnabled flag, the mode flags of its
     * touchHandler, and its match object.
     */
    public GameView screen;
    /**
     * Doubling-cube sprite. dieIndex picks its frame, and -1 keeps it from being drawn at all.
     */
    public BoardPiece dragSprite;
    /**
     * Target positions for the cube. onDrawFrame identifies where the cube landed by comparing
     * animTo with these arrays by reference, so showDoublingCube must store the slot array itself
     * rather than a copy.
     */
    public float[] firstSlot, secondSlot, thirdSlot, fourthSlot, cubeSlot;
    public float[] boardOffset, pointerPos;
    /**
     * Checker currently sliding forward from startMoveSequence. While it is non-null, isIdle
     * returns false and the undo and resign buttons are drawn disabled.
     */
    public BoardPiece movingPiece;
    /**
     * -1 until a game is laid out, and while it is -1 onDrawFrame draws only the waiting arc.
     * Values 1 and 2 select the two mirrored views of the board and its labels.
     */
    public int viewerSide = -1;
    /**
     * 1 or 2. With 1, the top lists hold white checkers and the bottom lists black; with 2 the
     * colours swap.
     */
    public int playerSide;
    /**
     * Steps of the current move sequence, each {side code, from point, to point}. Side code 2
     * means the top lists; any other value means the bottom lists.
     */
    public List<int[]> moveSteps;
    /**
     * Index in moveSteps of the step now animating. onDrawFrame advances it by calling
     * startMoveSequence again until the last step finishes.
     */
    public int moveIndex;
    public BoardPiece leftNameLabel, leftScoreLabel, rightNameLabel, rightScoreLabel;
    public BoardPiece leftPointsLabel, rightPointsLabel;
    public BoardPiece topBarLabel, bottomBarLabel;
    public BoardPiece leftPipLabel, rightPipLabel;
    /**
     * Records which question dialog is open: slot 0 is set to 1 by showDoubleOffer and to 2 by
     * showResignOffer, and slot 1 holds the resign offerResult.
     */
    public int[] doubleAnswer=new int[2];
    /**
     * Opening-roll values. When a roll animation ends, scores[0] becomes leftMarker's stackCount
     * and scores[1] becomes rightMarker's, and that value selects the die face.
     */
    public int[] scores=new int[2];
    /**
     * Match length shown in the score labels and the round-result dialog. showGameSettings sets
     * it.
     */
    public int matchLength=1;
    public Checker coneTexture;
    public Checker doublingCubeTexture;
    /**
     * setDiceState sets at most one of these two flags. onDrawFrame checks showDiceCurrent first,
     * so if both are true only the current row is drawn.
     */
    public boolean showDiceCurrent, showDiceAlt;
    /**
     * Face values from 1 to 6. drawFixedDie draws face n from frame n-1 of diceFixedTexture. Equal
     * values make onDrawFrame draw four dice instead of two.
     */
    public int[] diceValues=new int[2];
    /**
     * Per-die alpha: 1 for a die still free, 0.35 after setDieUsed. startMoveSequence treats
     * anything above 0.95 as unused. setDiceState replaces this array with the caller's array, so
     * the two are the same object.
     */
    public float[] diceAlpha={1,1,1,1};
    /**
     * Stack of die indices in the order they were dimmed. Undo pops the most recent one to make it
     * bright again.
     */
    public List<Integer> usedDice=new ArrayList<>();
    /**
     * Colour rectangle covering the whole view, drawn behind every dialog.
     */
    public RenderBatch backdrop;
    /**
     * Texture of the open dialog. Each dialog builder releases it before making a new one, so the
     * 32-slot pool does not fill up as dialogs come and go.
     */
    public Checker dialogSprite;
    public Checker buttonsTexture;
    /**
     * Roll animations, chained as else-if in onDrawFrame, so at most one plays per frame. The left
     * and right rolls last 700 ms; the intro and outro rolls last 500 ms.
     */
    public boolean leftScoreMoving=false, rightScoreMoving=false, introRolling=false, outroRolling=false;
    /**
     * One list per point index 0 to 25 once rebuildPoints has run, holding checkers of
     * playerSide's colour. A full point holds five plain pieces plus a sixth counter piece; point
     * 25 holds three plus a fourth counter.
     */
    public List<List<BoardPiece>> topPoints=new ArrayList<>();
    /**
     * The same structure as topPoints, for the other colour.
     */
    public List<List<BoardPiece>> bottomPoints=new ArrayList<>();
    /**
     * true marks a free slot. nextFreeTextureSlot claims the lowest free slot, and releaseTexture
     * frees one again.
     */
    public boolean[] freeTextureSlots=new boolean[32];
    /**
     * GL texture name for each slot, written after GlTextures.uploadTexture. A renderer created
     * when the GL context is rebuilt writes into this same array.
     */
    public int[] textureIds=new int[32];
    /**
     * Set after the first asset load. It stops onSurfaceChanged from loading again, and tells
     * onSurfaceCreated that a new context needs its textures reloaded.
     */
    public boolean surfaceReady=false;
    /**
     * Allows the waiting arc to draw. drawDialogOverlays clears it while a dialog is open, and a
     * cube landing in secondSlot sets it again.
     */
    public boolean boardReady = true;

    /**
     * Centre of the waiting arc in world units.
     */
    public float[] waveOrigin={0,0};

    /**
     * Screen size in pixels from the application. It sizes text bitmaps and converts their pixel
     * size into world units.
     */
    public int scaledWidth;
    public int scaledHeight;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The ARGB colour is converted to float RGBA components before being given to
        // glClearColor.
        float[] bg=GlColors.fromArgb(0xFF37624A);
        glClearColor(bg[0], bg[1], bg[2], bg[3]);
        // The board for side 2 is mirrored by a 180° turn about the Y axis, which reverses
        // triangle winding; with culling off it still draws. Depth testing is off because
        // everything is drawn in painter's order.
        glDisable(GL_CULL_FACE);
        glDisable(GL_DEPTH_TEST);
        // Standard alpha blending, so PNG transparency and the alpha in color uniforms (dimmed
        // dice, pulsing highlights, translucent dialog marks) mix with what is already drawn.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // The fragment shader multiplies each texel by u_Color. WHITE draws the texture unchanged,
        // and a lower alpha fades it.
        texProgram=GlUtil.createProgram(
                "uniform mat4 u_Matrix;\n" +
                        "\n" +
                        "attribute vec4 a_Position;  \n" +
                        "attribute vec2 a_TextureCoordinates;\n" +
                        "\n" +
                        "varying vec2 v_TextureCoordinates;\n" +
                        "\n" +
                        "void main()                    \n" +
                        "{                            \n" +
                        "    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n" +
                        "    gl_Position = u_Matrix * a_Position;    \n" +
                        "}",
                "precision mediump float; \n      \t \t\t\t\t\n" +
                        "uniform sampler2D u_TextureUnit;\n" +
                        "uniform vec4 u_Color;\n" +
                        "\n" +
                        "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n" +
                        "  \n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n" +
                        "}"
        );
        // Uniform and attribute locations belong to this context's program. onSurfaceCreated runs
        // again for each new context, so they are fetched again there.
        textureMatrixLoc=glGetUniformLocation(texProgram, "u_Matrix");
        colorLoc=glGetUniformLocation(texProgram, "u_Color");
        textureUnitLoc=glGetUniformLocation(texProgram, "u_TextureUnit");
        positionLoc = glGetAttribLocation(texProgram, "a_Position");
        texCoordLoc = glGetAttribLocation(texProgram, "a_TextureCoordinates");
        // Colour program: per-vertex colour times u_Color. It draws rings, the waiting arc, the
        // dialog backdrop and the shrinking winner bar.
        colorProgram=GlUtil.createProgram(
                "uniform mat4 u_Matrix;\n" +
                        "\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec4 a_Color;\n" +
                        "\n" +
                        "varying vec4 v_Color;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    v_Color = a_Color;\n" +
                        "    gl_Position = u_Matrix * a_Position;\n" +
                        "}",
                "precision mediump float;\n" +
                        "\n" +
                        "uniform vec4 u_Color;\n" +
                        "\n" +
                        "varying vec4 v_Color;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_FragColor = v_Color * u_Color;\n" +
                        "}"
        );
        colorMatrixLoc=glGetUniformLocation(colorProgram, "u_Matrix");
        colorUniformLoc=glGetUniformLocation(colorProgram, "u_Color");
        colorPositionLoc=glGetAttribLocation(colorProgram, "a_Position");
        colorAttribLoc=glGetAttribLocation(colorProgram, "a_Color");

        // A later call comes with a new context, which holds none of the textures loaded before.
        // A second renderer loads them again into this one's slots, in the same order, so the
        // Checkers and pieces in use stay as they are and draw the new textures.
        if (surfaceReady) {
            // The loader starts with surfaceReady false and every slot free, so its
            // onSurfaceChanged repeats the first load and uploads into the shared textureIds
            // array. The loader itself is then discarded.
            BoardRenderer loader = new BoardRenderer(activity, screen);
            loader.textureIds = textureIds;
            // The stored screen size stands in for the surface size, so the loader also resets the
            // viewport to those dimensions.
            loader.onSurfaceChanged(gl, scaledWidth, scaledHeight);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only the viewport follows size changes; orthoMatrix keeps the aspect ratio computed in
        // the constructor.
        glViewport(0, 0, width, height);
        // Assets load here only once (a new context loads them again in onSurfaceCreated). Later
        // size changes only reset the viewport.
        if (!surfaceReady) {
            // Example: an aspect ratio of 2.0 gives unitSize 0.2667, buttonSize 0.22, and
            // pieceScale stays 0.22. An aspect ratio of 1.5 gives 0.2 for all three.
            unitSize=aspectRatio*0.133333f;
            buttonSize = Math.min(unitSize, 0.22f);
            pieceScale = Math.min(pieceScale, unitSize);
            // buttonHighlight is a 1.27 × 0.224 frame, exactly twice the 0.635 and 0.112
            // half-extents the isOverSlot* tests use, so the highlight covers the area that
            // responds to touch.
            selectRing=GlUtil.createRing(0,0, 0.1f);
            hoverRing=GlUtil.createDot(0,0,0.1f);
            buttonHighlight=GlUtil.createFrame(1.27f, 0.224f);
            // The backdrop rectangle matches the orthographic bounds, so it covers the full screen
            // behind a dialog.
            backdrop=GlUtil.createRect(new float[]{-aspectRatio,-1,aspectRatio,1}, GlColors.BACKDROP);

            //mark all texture slots free
            for (int i=0; i<freeTextureSlots.length; ++i) {
                // The boolean array starts all false. Without this loop, every nextFreeTextureSlot
                // call during loading would return -1.
                freeTextureSlots[i] = true;
            }

            // The load order below decides the slot numbers: on a fresh pool the board takes slot
            // 0, the white piece 1, and so on. The reload after a lost context depends on the same
            // order to write the same slots.
            AssetManager am = activity.getAssets();
            try {
                boardTexture = loadBoardTexture(am.open("zalnovio/zalnovio-board.jpg"));
                whitePieceTexture = loadPieceTexture(am.open("zalnovio/white-piece.png"), 0.137388f, 0.137388f);
                whiteStackTexture = loadPieceTexture(am.open("zalnovio/white-piece2.png"), 0.137388f, 0.0476187f);
                blackPieceTexture = loadPieceTexture(am.open("zalnovio/black-piece.png"), 0.137388f, 0.137388f);
                blackStackTexture = loadPieceTexture(am.open("zalnovio/black-piece2.png"), 0.137388f, 0.0476187f);
                whiteRingTexture = loadPieceTexture(am.open("zalnovio/white-ring.png"), 0.15112682f, 0.15112682f);
                // The cursor shares whiteRingTexture and takes its tint from GlColors.RING.
                cursor = new BoardPiece(whiteRingTexture, new float[]{0, 0}, GlColors.RING);
                // Cone width scales with aspectRatio, so the point hints keep their proportion to
                // the board, which is stretched across the full width.
                coneTexture = loadPieceTexture(am.open("zalnovio/cone.png"), aspectRatio*0.138f, 0.69f);
                buttonsTexture = loadWideButtonsTexture(am.open("zalnovio/wide-buttons.png"));
                // The seven buttons share one texture. Each gets its own color array, so changing
                // one button's tint leaves the others unchanged.
                gammonChoice = new BoardPiece(buttonsTexture, new float[]{0, 0}, new float[]{1, 1, 1, 1});
                zalnovioChoice = new BoardPiece(buttonsTexture, new float[]{0, 0}, new float[]{1, 1, 1, 1});
                acceptButton = new BoardPiece(buttonsTexture, new float[]{0, 0}, new float[]{1, 1, 1, 1});
                rejectButton = new BoardPiece(buttonsTexture, new float[]{0, 0}, new float[]{1, 1, 1, 1});
                cancelButton = new BoardPiece(buttonsTexture, new float[]{0, 0}, new float[]{1, 1, 1, 1});
                rollButton = new BoardPiece(buttonsTexture, new float[]{0, 0}, new float[]{1, 1, 1, 1});
                doubleButton = new BoardPiece(buttonsTexture, new float[]{0, 0}, new float[]{1, 1, 1, 1});
                // pieceScale has already been capped, so the dice frames are at most unitSize
                // wide.
                diceFixedTexture = loadDiceTexture(am.open("zalnovio/dice-fixed.png"), pieceScale);
                diceRandomTexture = loadRandomDiceTexture(am.open("zalnovio/dice-random.png"));
                // The cube frames use buttonSize. showDoublingCube maps cube values 2, 4, 8, 16
                // and 32 to frames 0 to 4, and any other value to frame 5.
                doublingCubeTexture = loadDiceTexture(am.open("zalnovio/doubling-cubes.png"), buttonSize);
                // These buttons start with a null position and the DISABLED tint. onDrawFrame
                // reads position[0] whenever viewerSide is not -1, so the position has to be
                // assigned before then.
                undoButton = new BoardPiece(loadSquareTexture(am.open("common/undo-button.png")), null, GlColors.DISABLED);
                resignButton = new BoardPiece(loadSquareTexture(am.open("zalnovio/resign-button.png")), null, GlColors.DISABLED);
            } catch (IOException e) {
            }

            // Marked ready whether or not every asset opened, so later size changes skip the load.
            surfaceReady = true;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        glClear(GL_COLOR_BUFFER_BIT);
        // One timestamp per frame, so every animation and pulse in this frame is computed from the
        // same moment.
        long now=System.currentTimeMillis();
        if (viewerSide==-1) {
            drawWaveEffect(now);
            return;
        }
        if (viewerSide!=-1) {
            //draw background
            glUseProgram(texProgram);
            // Side 1 draws the board as loaded. Side 2 turns it 180° about Y, which flips it left
            // to right.
            if (viewerSide==1) {
                glUniformMatrix4fv(textureMatrixLoc, 1, false, baseMatrix, 0);
            } else if (viewerSide==2) {
                Matrix.rotateM(workMatrix, 0, baseMatrix, 0, 180, 0, 1, 0);
                glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            }
            // The board quad is 6 vertices of x, y, u, v. Every textured draw below follows the
            // same steps: program, matrix, vertices, texture, tint, draw.
            GlUtil.bindQuad(boardTexture.vertices, positionLoc, texCoordLoc);
            GlTextures.bind(textureUnitLoc, textureIds, boardTexture.textureSlot);
            glUniform4fv(colorLoc, 1, GlColors.WHITE, 0);
            glDrawArrays(GL_TRIANGLES, 0, 6);
        }
        //draw scores and points
        drawPiece(leftPointsLabel);
        // Labels are drawn before dice, checkers and dialogs, so those cover them. drawPiece skips
        // labels that are still null because layoutScorePanels or layoutScoreLabels has not run
        // yet.
        drawPiece(leftNameLabel);
        drawPiece(leftScoreLabel);
        drawPiece(rightPointsLabel);
        drawPiece(rightNameLabel);
        drawPiece(rightScoreLabel);
        drawPiece(leftPipLabel);
        drawPiece(topBarLabel);
        drawPiece(rightPipLabel);
        drawPiece(bottomBarLabel);


        // Frame 6 of buttonsTexture. It appears only while the roll button is hidden.
        if (doubleButton.visible && !rollButton.visible) {
            glUseProgram(texProgram);
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, doubleButton.position[0], doubleButton.position[1], 0);
            glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            GlUtil.bindFrame(buttonsTexture.vertices, positionLoc, texCoordLoc, 6);
            GlTextures.bind(textureUnitLoc, textureIds, buttonsTexture.textureSlot);
            glUniform4fv(colorLoc, 1, doubleButton.color, 0);
            glDrawArrays(GL_TRIANGLES, 0, 6);
        }

        //draw dice
        if (showDiceCurrent) {
            // A double shows four dice in the row, each with its own alpha, so used dice dim one
            // by one. Otherwise the two dice show diceValues[0] and diceValues[1].
            if (diceValues[0]==diceValues[1]) {
                drawFixedDie(diceValues[0], diceRowA[0], diceAlpha[0]);
                drawFixedDie(diceValues[0], diceRowA[1], diceAlpha[1]);
                drawFixedDie(diceValues[0], diceRowA[2], diceAlpha[2]);
                drawFixedDie(diceValues[0], diceRowA[3], diceAlpha[3]);
            } else {
                drawFixedDie(diceValues[0], playerDicePos[0], diceAlpha[0]);
                drawFixedDie(diceValues[1], playerDicePos[1], diceAlpha[1]);
            }
        } else if (showDiceAlt) {
            // The same layout for the other side's row.
            if (diceValues[0]==diceValues[1]) {
                drawFixedDie(diceValues[0], diceRowB[0], diceAlpha[0]);
                drawFixedDie(diceValues[0], diceRowB[1], diceAlpha[1]);
                drawFixedDie(diceValues[0], diceRowB[2], diceAlpha[2]);
                drawFixedDie(diceValues[0], diceRowB[3], diceAlpha[3]);
            } else {
                drawFixedDie(diceValues[0], opponentDicePos[0], diceAlpha[0]);
                drawFixedDie(diceValues[1], opponentDicePos[1], diceAlpha[1]);
            }
        }
        // The rolling-die texture has five frames, so this cycles 0 to 4. It moves once per drawn
        // frame, so the spin speed depends on the frame rate, not on elapsed time.
        animFrame=(animFrame+1)%5;
        // Left opening roll: a spinning die at playerDicePos[1] for 700 ms, then the left marker
        // shows the value in scores[0].
        if (leftScoreMoving) {
            if (now-lastEventMs<700) {
                drawRollingDie(animFrame, playerDicePos[1]);
            } else {
                //end animation
                leftScoreMoving=false;
                // The marker face comes from scores[0]. A null animFrom lets the slide further
                // down start once both markers are visible.
                leftMarker.visible=true;
                leftMarker.stackCount=scores[0];
                leftMarker.animFrom=null;
                diceAlpha=new float[]{1,1,1,1};
                // If the right marker is not showing yet, only the host continues the game, either
                // by revealing the opponent's die (when gameState is 5 or 3) or by starting the
                // turn.
                if (rightMarker==null || !rightMarker.visible) {
                    if (screen.match.isHost) {
                        if (screen.match.gameState==5 || screen.match.gameState==3) {
                            //set other die up
                            screen.match.ui.setOpponentDie(false, screen.match.dice[0]);
                        } else {
                            //start turn
                            screen.match.startTurn();
                        }
                    }
                } else {
                    //start 'other's animation now'
                    lastEventMs=System.currentTimeMillis();
                }
            }
        } else if (rightScoreMoving) {
            // Right opening roll, mirroring the left one at opponentDicePos[1]. It has no host
            // branch.
            if (now-lastEventMs<700) {
                drawRollingDie(animFrame, opponentDicePos[1]);
            } else {
                //end animation
                rightScoreMoving=false;
                rightMarker.visible=true;
                rightMarker.stackCount=scores[1];
                rightMarker.animFrom=null;
                diceAlpha=new float[]{1,1,1,1};
                // Resetting lastEventMs makes the 500 ms pause before the marker slide start
                // counting from this frame.
                if (leftMarker!=null && leftMarker.visible) {
                    //start 'other's animation now'
                    lastEventMs=System.currentTimeMillis();
                }
            }
        } else if (introRolling) {
            // Two spinning dice with frames offset by one, so they never show the same frame.
            // After 500 ms the current dice row appears and the match computes moves for this
            // side.
            if (now-lastEventMs<500) {
                drawRollingDie(animFrame, playerDicePos[0]);
                drawRollingDie((animFrame+1)%5, playerDicePos[1]);
            } else {
                //end animation
                introRolling=false;
                showDiceCurrent=true;
                diceAlpha=new float[]{1,1,1,1};
                screen.match.startsFirst=true;
                screen.match.computeAndShowMoves(true);
            }
        } else if (outroRolling) {
            // The same as the intro roll for the opponent row. At its end the match is also
            // allowed to act.
            if (now-lastEventMs<500) {
                drawRollingDie(animFrame, opponentDicePos[0]);
                drawRollingDie((animFrame+1)%5, opponentDicePos[1]);
            } else {
                //end animation
                outroRolling=false;
                showDiceAlt=true;
                diceAlpha=new float[]{1,1,1,1};
                screen.match.canAct=true;
                screen.match.computeAndShowMoves(false);
            }
        }
        //mark the available target points, flipped on the upper half
        if (hoverPoints!=null) {
            // Hint positions come from BoardLayout.pointCenter. Cones on the upper half are turned
            // 180° about Z so they point down; drawQuadAt cannot rotate, so this path builds the
            // matrix itself.
            for (float[] pos : hoverPoints) {
                if (pos[1]>0) {
                    glUseProgram(texProgram);
                    Matrix.translateM(workMatrix, 0, orthoMatrix, 0, pos[0], pos[1], 0);
                    Matrix.rotateM(workMatrix, 0, 180, 0, 0, 1);
                    glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
                    GlUtil.bindQuad(coneTexture.vertices, positionLoc, texCoordLoc);
                    GlTextures.bind(textureUnitLoc, textureIds, coneTexture.textureSlot);
                    glUniform4fv(colorLoc, 1, GlColors.HINT, 0);
                    glDrawArrays(GL_TRIANGLES, 0, 6);
                } else {
                    drawQuadAt(coneTexture, GlColors.HINT, pos[0], pos[1]);
                }
            }
        }
        if (showHighlight) {
            drawRing(highlightRing, 0, 0);
        }
        // Pieces that are sliding (animating) or being undone (settling) are skipped here, because
        // their own animation code draws them.
        for (List<BoardPiece> points : topPoints) {
            for (BoardPiece piece : points) {
                if (piece.animating || piece.settling) {
                    continue;
                }
                if (piece.highlighted) {
                    // Alpha = 0.3 + 0.5·|cos(π·now/1000)|, which pulses between 0.3 and 0.8 once
                    // every 1000 ms. It is 0.8 when now is a multiple of 1000 and 0.3 halfway
                    // between.
                    piece.color[3] = 0.3f + 0.5f * (float) Math.abs(Math.cos(now * 2 * Math.PI / 2000.0));
                }
                drawPiece(piece);
            }
        }
        for (List<BoardPiece> points : bottomPoints) {
            for (BoardPiece piece : points) {
                if (piece.animating || piece.settling) {
                    continue;
                }
                if (piece.highlighted) {
                    piece.color[3] = 0.3f + 0.5f * (float) Math.abs(Math.cos(now * 2 * Math.PI / 2000.0));
                }
                drawPiece(piece);
            }
        }
        // When both opening-roll markers show, the marker with the lower value slides next to the
        // other so the pair becomes the first roll. Example: left 3 and right 5 means the left one
        // moves; equal values take the else branch, so the right one moves.
        if (leftMarker!=null && leftMarker.visible && rightMarker!=null && rightMarker.visible) {
            int leftValue=leftMarker.stackCount;
            int rightValue=rightMarker.stackCount;
            if (leftValue<rightValue) {
                if (leftMarker.animFrom==null) {
                    // Wait 500 ms after the last event before starting the slide, so both values
                    // can be seen first.
                    if (now-lastEventMs>500) {
                        //start 'dice swap' animation
                        leftMarker.animFrom=new float[]{leftMarker.position[0], leftMarker.position[1]};
                        leftMarker.animTo=new float[]{opponentDicePos[0], 0};
                        lastEventMs=System.currentTimeMillis();
                    }
                } else {
                    long elapsed=now-lastEventMs;
                    if (elapsed < 400) {
                        // eased animation time
                        double t=elapsed;
                        // easeInOut maps elapsed time to eased progress from 0 to 400 ms,
                        // truncated to whole milliseconds. Example: progress 100 puts the marker a
                        // quarter of the way from animFrom to animTo.
                        long progress=(long) AppUtil.easeInOut(t, 400.0);
                        float remaining=400L-progress;
                        leftMarker.position[0]=leftMarker.animTo[0]*progress/400.0f+leftMarker.animFrom[0]*remaining/400.0f;
                        leftMarker.position[1]=leftMarker.animTo[1]*progress/400.0f+leftMarker.animFrom[1]*remaining/400.0f;
                    } else {
                        // A new array, so position does not share storage with animTo. Hiding both
                        // markers ends this block: it will not run on the next frame.
                        leftMarker.position=new float[]{leftMarker.animTo[0], leftMarker.animTo[1]};
                        // setDiceState(true, false, ...) shows the opponent row with {3, 5} in the
                        // example, matching the markers now at opponentDicePos[0] and [1].
                        setDiceState(true, false, new int[]{leftValue,rightValue}, new float[]{1,1,1,1});
                        leftMarker.visible=false;
                        rightMarker.visible=false;
                        screen.match.startTurn();
                    }
                }
            } else {
                if (rightMarker.animFrom==null) {
                    if (now-lastEventMs>500) {
                        //start 'dice swap' animation
                        rightMarker.animFrom=new float[]{rightMarker.position[0], rightMarker.position[1]};
                        // When the right marker moves, it lands at playerDicePos[0], next to the
                        // left marker at playerDicePos[1], and the current row shows {right,
                        // left}.
                        rightMarker.animTo=new float[]{playerDicePos[0], 0};
                        lastEventMs=System.currentTimeMillis();
                    }
                } else {
                    long elapsed=now-lastEventMs;
                    if (elapsed < 400) {
                        // eased animation time
                        double t=elapsed;
                        long progress=(long) AppUtil.easeInOut(t, 400.0);
                        float remaining=400L-progress;
                        rightMarker.position[0]=rightMarker.animTo[0]*progress/400.0f+rightMarker.animFrom[0]*remaining/400.0f;
                        rightMarker.position[1]=rightMarker.animTo[1]*progress/400.0f+rightMarker.animFrom[1]*remaining/400.0f;
                    } else {
                        rightMarker.position=new float[]{rightMarker.animTo[0], rightMarker.animTo[1]};
                        setDiceState(true, true, new int[]{rightValue,leftValue}, new float[]{1,1,1,1});
                        leftMarker.visible=false;
                        rightMarker.visible=false;
                        screen.match.startTurn();
                    }
                }
            }
            // Drawn after the position update, so the slide shows this frame's position.
            drawScoreMarker(true);
            drawScoreMarker(false);
        } else {
            if (leftMarker!=null && leftMarker.visible) {
                drawScoreMarker(true);
            }
            if (rightMarker!=null && rightMarker.visible) {
                drawScoreMarker(false);
            }
        }
        // Computed once per frame. Both buttons are drawn with the DISABLED tint while any
        // animation runs, and their own color arrays stay unchanged.
        boolean isStill=isIdle();
        if (resignButton!=null) {
            glUseProgram(texProgram);
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, resignButton.position[0], resignButton.position[1], 0);
            glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            GlUtil.bindQuad(resignButton.texture.vertices, positionLoc, texCoordLoc);
            GlTextures.bind(textureUnitLoc, textureIds, resignButton.texture.textureSlot);
            float[] color;
            // The resign button is also drawn disabled while the winner bar is shrinking.
            if (isStill && !winnerAnimating) {
                color=resignButton.color;
            } else {
                color=GlColors.DISABLED;
            }
            glUniform4fv(colorLoc, 1, color, 0);
            glDrawArrays(GL_TRIANGLES, 0, 6);
        }
        if (undoButton!=null) {
            glUseProgram(texProgram);
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, undoButton.position[0], undoButton.position[1], 0);
            glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            GlUtil.bindQuad(undoButton.texture.vertices, positionLoc, texCoordLoc);
            GlTextures.bind(textureUnitLoc, textureIds, undoButton.texture.textureSlot);
            float[] color;
            if (isStill) {
                color=undoButton.color;
            } else {
                color=GlColors.DISABLED;
            }
            glUniform4fv(colorLoc, 1, color, 0);
            glDrawArrays(GL_TRIANGLES, 0, 6);
        }
        // Winner bar: a vertical bar 0.06×unitSize wide that shrinks over 1000 ms. After that,
        // input and both buttons are disabled and ResetTurnTask is posted once, because the flag
        // is cleared first.
        if (winnerAnimating) {
            long waveTime=now-animStart;
            if (waveTime>1000) {
                this.screen.inputEnabled=false;
                winnerAnimating=false;
                undoButton.color=GlColors.DISABLED;
                resignButton.color=GlColors.DISABLED;
                screen.match.handler.post(new ResetTurnTask(screen.match));
            } else {
                glUseProgram(colorProgram);
                glUniformMatrix4fv(colorMatrixLoc, 1, false, orthoMatrix, 0);
                glUniform4fv(colorUniformLoc, 1, GlColors.WHITE, 0);
                // The height falls linearly from unitSize to 0. Example: after 250 ms with
                // unitSize 0.24 the bar is 0.18 tall, drawn upward from shakeBase[1].
                float left=shakeBase[0], right=0.06f*unitSize+left, top=shakeBase[1], bottom=unitSize*(1000L-waveTime)/1000.0f+top;
                // 6 vertices × 6 floats gives 36 floats, and the 144-byte buffer is 36 × 4 bytes.
                // A new direct buffer is allocated every frame.
                float[] grid=new float[36];
                int offset=0;
                offset=GlUtil.putVertex(grid, left, top, GlColors.WAVE, offset);
                offset=GlUtil.putVertex(grid, right, top, GlColors.WAVE, offset);
                offset=GlUtil.putVertex(grid, right, bottom, GlColors.WAVE, offset);
                offset=GlUtil.putVertex(grid, left, top, GlColors.WAVE, offset);
                offset=GlUtil.putVertex(grid, right, bottom, GlColors.WAVE, offset);
                GlUtil.putVertex(grid, left, bottom, GlColors.WAVE, offset);
                GlUtil.bindColored(ByteBuffer.allocateDirect(144).order(ByteOrder.nativeOrder()).asFloatBuffer().put(grid), colorPositionLoc, colorAttribLoc);
                glDrawArrays(GL_TRIANGLES, 0, 6);
            }
        }
        // Frame 5 of buttonsTexture, tinted with the roll button's own colour.
        if (rollButton.visible) {
            glUseProgram(texProgram);
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, rollButton.position[0], rollButton.position[1], 0);
            glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            GlUtil.bindFrame(buttonsTexture.vertices, positionLoc, texCoordLoc, 5);
            GlTextures.bind(textureUnitLoc, textureIds, buttonsTexture.textureSlot);
            glUniform4fv(colorLoc, 1, rollButton.color, 0);
            glDrawArrays(GL_TRIANGLES, 0, 6);
        }

        if (cursor.visible) {
            drawPiece(cursor);
        }
        //draw the doubling cube
        if (showUi && dragSprite!=null && dragSprite.dieIndex!=-1) {
            // The cube slides for 500 ms, then runs the action tied to the slot it landed in. Each
            // action runs once, because animating is cleared first.
            if (dragSprite.animating) {
                // eased animation time
                double t=now-lastEventMs;
                long time=(long) AppUtil.easeInOut(t, 500.0);
                if (time<500) {
                    float remaining=500L-time;
                    dragSprite.position[0]=dragSprite.animTo[0]*time/500.0f+dragSprite.animFrom[0]*remaining/500.0f;
                    dragSprite.position[1]=dragSprite.animTo[1]*time/500.0f+dragSprite.animFrom[1]*remaining/500.0f;
                } else {
                    dragSprite.position[0]=dragSprite.animTo[0];
                    dragSprite.position[1]=dragSprite.animTo[1];
                    dragSprite.animating=false;

                    // Compared by reference: only an animTo that showDoublingCube set to the slot
                    // array itself matches, so a cube placed without animation triggers nothing.
                    if (dragSprite.animTo==firstSlot) {
                        // The sign of the start x picks the branch: for example a start at x =
                        // -0.5 opens the response dialog with success false, and a positive start
                        // posts ZoomTask(false).
                        if (dragSprite.animFrom[0]<0) {
                            showDoubleResponse(true, screen.match.playerNames[0], false);
                        } else {
                            screen.match.handler.post(new ZoomTask(screen.match, false));
                        }
                    } else if (dragSprite.animTo==secondSlot) {
                        // Placing the cube in the second slot re-enables the waiting arc and moves
                        // the match to state 14, step 2. Only the host posts FocusTask.
                        screen.match.ui.renderer.boardReady=true;
                        screen.match.gameState=14;
                        screen.match.turnPhase=2;
                        if (screen.match.isHost) {
                            screen.match.handler.post(new FocusTask(screen.match));
                        }
                    } else if (dragSprite.animTo==thirdSlot) {
                        //another player offered a double
                        showDoubleOffer(true, screen.match.playerNames[0]);
                    } else if (dragSprite.animTo==fourthSlot) {
                        // Landing in the fourth slot posts ZoomTask(true), and landing in cubeSlot
                        // advances the turn directly on the render thread.
                        screen.match.handler.post(new ZoomTask(screen.match, true));
                    } else if (dragSprite.animTo==cubeSlot) {
                        screen.match.advanceTurn(true);
                    }
                }
            }
            glUseProgram(texProgram);
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, dragSprite.position[0], dragSprite.position[1], 0);
            glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            // dieIndex doubles as the frame of the cube texture, from 0 for value 2 up to 5.
            GlUtil.bindFrame(dragSprite.texture.vertices, positionLoc, texCoordLoc, dragSprite.dieIndex);
            GlTextures.bind(textureUnitLoc, textureIds, dragSprite.texture.textureSlot);
            glUniform4fv(colorLoc, 1, dragSprite.color, 0);
            glDrawArrays(GL_TRIANGLES, 0, 6);
        }

        // Forward move of a checker: an eased 350 ms slide from animFrom to animTo, after which
        // the piece joins the list of the point it landed on.
        if (movingPiece != null) {
            // eased animation time
            double t=now-lastEventMs;
            long time=(long) AppUtil.easeInOut(t, 350.0);
            if (time<350) {
                float remaining=350L-time;
                movingPiece.position[0]=movingPiece.animTo[0]*time/350.0f+movingPiece.animFrom[0]*remaining/350.0f;
                movingPiece.position[1]=movingPiece.animTo[1]*time/350.0f+movingPiece.animFrom[1]*remaining/350.0f;
                drawPiece(movingPiece);
            } else {
                // Clearing animating lets the point loops draw the piece again once it is in a
                // list.
                movingPiece.animating=false;
                movingPiece.position[0]=movingPiece.animTo[0];
                movingPiece.position[1]=movingPiece.animTo[1];

                //move this piece to its destination point
                movingPiece.animTo[0] /= aspectRatio;
                // findPoint receives the landing position in board units: x divided by
                // aspectRatio, and y negated for the other colour, so one lookup serves both
                // halves.
                int point;
                boolean onTop = true;
                // Colour is judged by texture identity. A piece from a split is always new with a
                // single-checker texture, so it is classified like a whole piece.
                if ((playerSide==1 && movingPiece.texture==blackPieceTexture) || (playerSide==2 && movingPiece.texture==whitePieceTexture)) {
                    //reverse table
                    movingPiece.animTo[1]=-movingPiece.animTo[1];
                    onTop = false; //opponent piece, just top/bottom configuration differs
                }
                point=BoardLayout.findPoint(viewerSide, movingPiece.animTo);
                if (onTop) {
                    // Point 0 swaps to the flat stack texture and never forms a counter, so every
                    // checker there is its own list entry.
                    if (point==0) {
                        movingPiece.texture = playerSide==1 ? whiteStackTexture : blackStackTexture;
                        topPoints.get(point).add(movingPiece);
                    } else if (point==25) {
                        // Point 25 keeps three plain checkers. The fourth arrival becomes a
                        // counter labelled 4, and each later one only raises the count, so with
                        // five arrivals the list stays at 4 entries with stackCount 5.
                        List<BoardPiece> matched = topPoints.get(point);
                        if (matched.size()<3) {
                            matched.add(movingPiece);
                        } else if (matched.size()==3) {
                            movingPiece.stackCount = 4;
                            // makeCountLabel picks black text only when given whitePieceTexture,
                            // so the label contrasts with the checker colour.
                            movingPiece.texture = makeCountLabel(movingPiece.texture, 4);
                            matched.add(movingPiece);
                        } else {
                            // The old label's slot is freed before the new label claims one, so
                            // the new label usually takes the same slot number back.
                            releaseTexture(matched.get(3).texture);
                            matched.get(3).stackCount++;
                            matched.get(3).texture = makeCountLabel(movingPiece.texture, matched.get(3).stackCount);
                        }
                    } else {
                        // Other points keep five plain checkers, and the sixth becomes the
                        // counter. For example, an eighth arrival turns the counter's 7 into 8
                        // while the list size stays at 6.
                        List<BoardPiece> matched = topPoints.get(point);
                        if (matched.size()<5) {
                            matched.add(movingPiece);
                        } else if (matched.size()==5)  {
                            movingPiece.stackCount=6;
                            movingPiece.texture=makeCountLabel(movingPiece.texture, 6);
                            matched.add(movingPiece);
                        } else {
                            releaseTexture(matched.get(5).texture);
                            matched.get(5).stackCount++;
                            matched.get(5).texture=makeCountLabel(movingPiece.texture, matched.get(5).stackCount);
                        }
                    }
                } else {
                    // The same placement rules for the other colour's lists.
                    if (point==0) {
                        movingPiece.texture = playerSide==1 ? blackStackTexture : whiteStackTexture;
                        bottomPoints.get(point).add(movingPiece);
                    } else if (point==25) {
                        List<BoardPiece> matched = bottomPoints.get(point);
                        if (matched.size()<3) {
                            matched.add(movingPiece);
                        } else if (matched.size()==3) {
                            movingPiece.stackCount = 4;
                            movingPiece.texture = makeCountLabel(movingPiece.texture, 4);
                            matched.add(movingPiece);
                        } else {
                            releaseTexture(matched.get(3).texture);
                            matched.get(3).stackCount++;
                            matched.get(3).texture = makeCountLabel(movingPiece.texture, matched.get(3).stackCount);
                        }
                    } else {
                        List<BoardPiece> matched = bottomPoints.get(point);
                        if (matched.size()<5) {
                            matched.add(movingPiece);
                        } else if (matched.size()==5)  {
                            movingPiece.stackCount=6;
                            movingPiece.texture=makeCountLabel(movingPiece.texture, 6);
                            matched.add(movingPiece);
                        } else {
                            releaseTexture(matched.get(5).texture);
                            matched.get(5).stackCount++;
                            matched.get(5).texture=makeCountLabel(movingPiece.texture, matched.get(5).stackCount);
                        }
                    }
                }
                // The point lists were already drawn earlier in this frame, so the arriving piece
                // is drawn here once to avoid a one-frame gap.
                drawPiece(movingPiece);
                movingPiece=null;

                // After the last step, the pip labels are rebuilt and TurnEndTask is posted unless
                // the match still has a move pending. Otherwise the next step starts at once and
                // resets lastEventMs.
                if (moveIndex == moveSteps.size() - 1) {
                    //do wrap-up
                    layoutScoreLabels();
                    //signal that this move is done
                    if (!screen.match.movePending) {
                        screen.match.handler.post(new TurnEndTask(screen.match));
                    }
                } else {
                    //play next move
                    startMoveSequence(moveSteps, moveIndex + 1);
                }
            }
        }

        // The undo slide, the waiting arc and the dialog come last, so a dialog covers everything
        // else drawn this frame.
        updateMoveAnimation(now);
        drawWaveEffect(now);
        drawDialogOverlays(now);
    }
    /**
     * Set by other code together with animStart and shakeBase to start the shrinking bar in
     * onDrawFrame.
     */
    public boolean winnerAnimating;
    public long animStart;
    /**
     * Bottom-left corner of the winner bar in world units.
     */
    public float[] shakeBase;

    public final void drawWaveEffect(long now) {
        // The arc appears only while the board is ready, input is disabled and no dialog is open.
        if (boardReady && !screen.inputEnabled && !dialogOpen) {
            glUseProgram(colorProgram);
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, waveOrigin[0], waveOrigin[1], 0);
            glUniformMatrix4fv(colorMatrixLoc, 1, false, workMatrix, 0);
            glUniform4fv(colorUniformLoc, 1, GlColors.WHITE, 0);
            // head and tail of the arc follow the same eased rotation, the tail 562 ms behind
            double startAngle = (now - Math.cos((now * 2L) * Math.PI / 1500.0) * 238.73241463784302) * 1.8 * Math.PI / 1500.0;
            // The arc's head and tail use the same angle function: (t −
            // K·cos(2πt/1500))·1.8π/1500. Its linear part turns 1.8π per 1500 ms, and the cosine
            // term speeds it up and slows it down.
            long tailTime = now + 562L;
            // sweep is the angle 562 ms ahead minus the current angle. The two ends move at
            // different speeds, so the arc grows and shrinks as it turns.
            double sweep = (tailTime - Math.cos((tailTime * 2L) * Math.PI / 1500.0) * 238.73241463784302) * 1.8 * Math.PI / 1500.0
                    - startAngle;
            // 40 segments × 2 triangles gives 240 vertices; at 6 floats each that is 1440 floats,
            // or 5760 bytes.
            int offset = 0, dots = 40;
            float[] dotGrid = new float[1440];
            int i = 0;
            while (i < dots) {
                double segmentStart = i * sweep / 40.0 + startAngle;
                i++;
                double segmentEnd = i * sweep / 40.0 + startAngle;
                // Inner radius 0.14×0.85 = 0.119 and outer radius 0.14, so the arc is 0.021 thick.
                float innerStartX = (float) Math.cos(segmentStart) * 0.14f * 0.85f;
                float innerStartY = (float) Math.sin(segmentStart) * 0.14f * 0.85f;
                float outerStartX = (float) Math.cos(segmentStart) * 0.14f;
                float outerStartY = (float) Math.sin(segmentStart) * 0.14f;
                float innerEndX = (float) Math.cos(segmentEnd) * 0.14f * 0.85f;
                float innerEndY = (float) Math.sin(segmentEnd) * 0.14f * 0.85f;
                float outerEndX = (float) Math.cos(segmentEnd) * 0.14f;
                float outerEndY = (float) Math.sin(segmentEnd) * 0.14f;

                offset=GlUtil.putVertex(dotGrid, innerStartX, innerStartY, GlColors.RING, offset);
                offset=GlUtil.putVertex(dotGrid, outerStartX, outerStartY, GlColors.RING, offset);
                offset=GlUtil.putVertex(dotGrid, outerEndX, outerEndY, GlColors.RING, offset);
                offset=GlUtil.putVertex(dotGrid, innerStartX, innerStartY, GlColors.RING, offset);
                offset=GlUtil.putVertex(dotGrid, outerEndX, outerEndY, GlColors.RING, offset);
                offset=GlUtil.putVertex(dotGrid, innerEndX, innerEndY, GlColors.RING, offset);
            }
            GlUtil.bindColored(ByteBuffer.allocateDirect(5760).order(ByteOrder.nativeOrder()).asFloatBuffer().put(dotGrid), colorPositionLoc, colorAttribLoc);
            glDrawArrays(GL_TRIANGLES, 0, 240);
        }

    }
    /**
     * Single time origin shared by every timed animation. Starting any animation overwrites it, so
     * two animations running at once measure from whichever started last.
     */
    public long lastEventMs;
    /**
     * Dice shown during the opening roll, created by initScoreMarkers. Their stackCount holds the
     * face value from 1 to 6.
     */
    public BoardPiece leftMarker, rightMarker;

    /**
     * starts the animation of step moveIdx of the given moves
     */
    public void startMoveSequence(final List<int[]> moves, final int moveIdx) {
        // The 350 ms slide in onDrawFrame measures from this time.
        lastEventMs=System.currentTimeMillis();
        moveSteps = moves;
        moveIndex = moveIdx;
        // Only steps whose side code matches the first step's consume a die; other steps move
        // without dimming any.
        boolean isDoubleMove = moves.get(0)[0]==moves.get(moveIdx)[0];
        // Side code 2 moves a checker in topPoints; any other code moves one in bottomPoints.
        boolean isPlayerOne = moves.get(moveIdx)[0]==2;
        // {first step's side, from point, to point}. Only slots 1 and 2 are used below.
        int[] currentMove = {moves.get(0)[0], moves.get(moveIdx)[1], moves.get(moveIdx)[2]};
        //step 1: determine which die to disable
        if (isDoubleMove) {
            if (diceValues[0]==diceValues[1]) {
                //doubles, take the first unused die
                for (int i=0; i<4; ++i) {
                    // On a double, the first of the four dice still above 0.95 alpha is dimmed.
                    if (diceAlpha[i]>0.95f) {
                        setDieUsed(true, i);
                        break;
                    }
                }
            } else if (diceAlpha[0]>0.95f && diceAlpha[1]>0.95f) {
                //we have either way, find best match
                int moveDistance=currentMove[1]-currentMove[2];
                // With both dice free, the die equal to the move distance is used, otherwise the
                // larger one. Example: dice 5 and 3 with a move from 13 to 8 uses die 0; a move
                // from 13 to 5 (distance 8) matches neither, so the 5 is used.
                if (moveDistance==diceValues[0]) {
                    setDieUsed(true, 0);
                } else if (moveDistance==diceValues[1]) {
                    setDieUsed(true, 1);
                } else if (diceValues[0]>diceValues[1]) {
                    setDieUsed(true, 0);
                } else {
                    setDieUsed(true, 1);
                }
            } else {
                //single die
                if (diceAlpha[0]>0.95f) {
                    // With one die already dimmed, the step takes whichever die is still bright.
                    setDieUsed(true, 0);
                } else {
                    setDieUsed(true, 1);
                }
            }
        }
        if (isPlayerOne) {
            //find player piece
            List<BoardPiece> searchSrc = topPoints.get(currentMove[1]);
            // On point 25 a four-entry list ends in a counter at index 3. A new plain checker is
            // made at the position of index 2; a counter showing 4 is removed, and a higher count
            // is lowered and relabelled.
            if (currentMove[1] == 25) {
                if (searchSrc.size()==4) {
                    //split the stack piece
                    Checker nodeTexture = playerSide==1 ? whitePieceTexture : blackPieceTexture;
                    float[] texPosition = new float[]{searchSrc.get(2).position[0],searchSrc.get(2).position[1]};
                    movingPiece = new BoardPiece(nodeTexture, texPosition, new float[]{1,1,1,1});
                    // The counter's label slot is freed in both cases: removal discards it, and a
                    // decrement replaces it with a new label.
                    releaseTexture(searchSrc.get(3).texture);
                    if (searchSrc.get(3).stackCount==4) {
                        searchSrc.remove(3);
                    } else {
                        searchSrc.get(3).stackCount--;
                        searchSrc.get(3).texture=makeCountLabel(nodeTexture, searchSrc.get(3).stackCount);
                    }
                } else {
                    // Without a counter the top entry itself moves, so the list shrinks by one.
                    movingPiece = searchSrc.remove(searchSrc.size() - 1);
                }
            } else if (searchSrc.size() == 6) {
                //split the stack piece
                Checker nodeTexture = playerSide==1 ? whitePieceTexture : blackPieceTexture;
                // On other points index 5 is the counter. Example: a counter showing 7 drops to 6
                // with a new label, and one showing 6 is removed, leaving five plain checkers.
                float[] texPosition = new float[]{searchSrc.get(5).position[0],searchSrc.get(5).position[1]};
                movingPiece = new BoardPiece(nodeTexture, texPosition, new float[]{1,1,1,1});
                releaseTexture(searchSrc.get(5).texture);
                if (searchSrc.get(5).stackCount==6) {
                    searchSrc.remove(5);
                } else {
                    searchSrc.get(5).stackCount--;
                    searchSrc.get(5).texture=makeCountLabel(nodeTexture, searchSrc.get(5).stackCount);
                }
            } else {
                movingPiece = searchSrc.remove(searchSrc.size() - 1);
            }
            // The target is the next free slot on the destination (its current size + 1), from
            // BoardLayout for this viewer side and aspect ratio.
            float[] destPosition=BoardLayout.checkerPosition(viewerSide, aspectRatio, true, currentMove[2], topPoints.get(currentMove[2]).size()+1);
            movingPiece.animTo=destPosition;
        } else {
            List<BoardPiece> searchSrc = bottomPoints.get(currentMove[1]);
            if (currentMove[1] == 25) {
                if (searchSrc.size()==4) {
                    //split the stack piece
                    Checker nodeTexture = playerSide==1 ? blackPieceTexture : whitePieceTexture;
                    float[] texPosition = new float[]{searchSrc.get(2).position[0],searchSrc.get(2).position[1]};
                    movingPiece = new BoardPiece(nodeTexture, texPosition, new float[]{1,1,1,1});
                    releaseTexture(searchSrc.get(3).texture);
                    if (searchSrc.get(3).stackCount==4) {
                        searchSrc.remove(3);
                    } else {
                        searchSrc.get(3).stackCount--;
                        searchSrc.get(3).texture=makeCountLabel(nodeTexture, searchSrc.get(3).stackCount);
                    }
                } else {
                    movingPiece = searchSrc.remove(searchSrc.size() - 1);
                }
            } else if (searchSrc.size() == 6) {
                //split the stack piece
                Checker nodeTexture = playerSide==1 ? blackPieceTexture : whitePieceTexture;
                float[] texPosition = new float[]{searchSrc.get(5).position[0],searchSrc.get(5).position[1]};
                movingPiece = new BoardPiece(nodeTexture, texPosition, new float[]{1,1,1,1});
                releaseTexture(searchSrc.get(5).texture);
                if (searchSrc.get(5).stackCount==6) {
                    searchSrc.remove(5);
                } else {
                    searchSrc.get(5).stackCount--;
                    searchSrc.get(5).texture=makeCountLabel(nodeTexture, searchSrc.get(5).stackCount);
                }
            } else {
                movingPiece = searchSrc.remove(searchSrc.size() - 1);
            }
            float[] destPosition=BoardLayout.checkerPosition(viewerSide, aspectRatio, false, currentMove[2], bottomPoints.get(currentMove[2]).size()+1);
            movingPiece.animTo=destPosition;
        }
        // animFrom is a copy, so the per-frame writes to position do not move the start point.
        movingPiece.animFrom=new float[]{movingPiece.position[0], movingPiece.position[1]};
        movingPiece.animating=true;
    }

    /**
     * Checker being moved back by replayPreviousMove. updateMoveAnimation draws it and places it.
     */
    public BoardPiece pendingPiece;
    /**
     * Frame counter for the rolling-die texture, cycled 0 to 4 by onDrawFrame.
     */
    public int animFrame=0;

    /**
     * Null pieces are skipped, so labels not created yet draw nothing. The quad is drawn at the
     * piece's position, tinted by its color array, alpha included.
     */
    public final void drawPiece(BoardPiece p) {
        if (p!=null) {
            Checker t=p.texture;
            FloatBuffer tb=t.vertices;
            int ti=t.textureSlot;
            glUseProgram(texProgram);
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, p.position[0], p.position[1], 0);
            glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            GlUtil.bindQuad(tb, positionLoc, texCoordLoc);
            GlTextures.bind(textureUnitLoc, textureIds, ti);
            glUniform4fv(colorLoc, 1, p.color, 0);
            glDrawArrays(GL_TRIANGLES, 0, 6);
        }
    }

    /**
     * The same draw as drawPiece, for a texture with no BoardPiece, at an explicit position and
     * tint.
     */
    public final void drawQuadAt(Checker c, float[] color, float x, float y) {
        FloatBuffer tb=c.vertices;
        int ti=c.textureSlot;
        glUseProgram(texProgram);
        Matrix.translateM(workMatrix, 0, orthoMatrix, 0, x, y, 0);
        glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
        GlUtil.bindQuad(tb, positionLoc, texCoordLoc);
        GlTextures.bind(textureUnitLoc, textureIds, ti);
        glUniform4fv(colorLoc, 1, color, 0);
        glDrawArrays(GL_TRIANGLES, 0, 6);
    }

    /**
     * buttonHighlight frames the hovered option row in the resign-choice dialog, and hoverRing
     * marks the chosen option.
     */
    public RenderBatch hoverRing, highlightRing, buttonHighlight;
    /**
     * Row of RIGHT_STACK_OFFSETS to frame; -1 draws no frame.
     */
    public int hoverIndex=-1;
    /**
     * Row of LEFT_STACK_OFFSETS where hoverRing is drawn; it starts at the first option.
     */
    public int ringIndex=1;

    /**
     * The batch's own drawer issues the draw call, so its primitive type and vertex count come
     * from the batch, not from this method.
     */
    public final void drawRing(RenderBatch b, float centerX, float centerY) {
        glUseProgram(colorProgram);
        Matrix.translateM(workMatrix, 0, orthoMatrix, 0, centerX, centerY, 0);
        glUniformMatrix4fv(colorMatrixLoc, 1, false, workMatrix, 0);
        glUniform4fv(colorUniformLoc, 1, GlColors.WHITE, 0);
        GlUtil.bindColored(b.vertices, colorPositionLoc, colorAttribLoc);
        b.drawer.draw();
    }

    /**
     * Only marks the slot free; the entry in textureIds is overwritten by the next upload into
     * that slot. Passing a shared Checker would free a slot that other pieces still draw.
     */
    public final void releaseTexture(Checker c) {
        if (c!=null) {
            freeTextureSlots[c.textureSlot] = true;
        }
    }


    /**
     * Stops every dice display and opening-roll animation and hides both markers. Checker slides
     * and the cube are left as they are.
     */
    public void clearTurnFlags() {
        showDiceCurrent=false;
        showDiceAlt=false;
        leftScoreMoving=false;
        rightScoreMoving=false;
        introRolling=false;
        outroRolling=false;
        if (leftMarker != null) {
            leftMarker.visible=false;
        }
        if (rightMarker != null) {
            rightMarker.visible=false;
        }
    }

    /**
     * Both markers use diceFixedTexture at y 0 over the second die of each side. They stay hidden
     * until a roll animation ends and makes them visible.
     */
    public void initScoreMarkers() {
        leftMarker = new BoardPiece(diceFixedTexture, new float[]{playerDicePos[1],0}, new float[]{1,1,1,1});
        rightMarker = new BoardPiece(diceFixedTexture, new float[]{opponentDicePos[1],0}, new float[]{1,1,1,1});
    }

    /**
     * Clears every top-list highlight and sets alpha back to 1, then highlights the highest plain
     * checker on each listed point. Example: point 8 with seven checkers is a six-entry list, so
     * index 4 glows, not the counter.
     */
    public void highlightPoints(Set<Integer> points) {
        for (List<BoardPiece> pList : topPoints) {
            for (BoardPiece b : pList) {
                b.highlighted=false;
                b.color[3]=1;
            }
        }
        // Null only clears. Each listed point must be non-empty, because an empty list makes
        // get(-1) throw.
        if (points != null) {
            for (Integer point : points) {
                int index = point;
                List<BoardPiece> masternode = topPoints.get(index);
                if (index == 25) {
                    if (masternode.size()>=3) {
                        masternode.get(2).highlighted = true;
                    } else {
                        masternode.get(masternode.size() - 1).highlighted=true;
                    }
                } else {
                    if (masternode.size()>=5) {
                        masternode.get(4).highlighted = true;
                    } else {
                        masternode.get(masternode.size() - 1).highlighted=true;
                    }
                }
            }
        }
    }


    /**
     * value picks the cube frame: 2→0, 4→1, 8→2, 16→3, 32→4, anything else →5. alignment 1 to 5
     * picks the target slot, and any other alignment leaves the cube where it is.
     */
    public void showDoublingCube(int value, int alignment, boolean animate) {
        lastEventMs=System.currentTimeMillis();
        // The dice are hidden whenever the cube moves.
        setDiceState(false, false, null, null);
        if (value==2) {
            dragSprite.dieIndex = 0;
        } else if (value==4) {
            dragSprite.dieIndex = 1;
        } else if (value==8) {
            dragSprite.dieIndex = 2;
        } else if (value==16) {
            dragSprite.dieIndex = 3;
        } else if (value==32) {
            dragSprite.dieIndex = 4;
        } else {
            dragSprite.dieIndex = 5;
        }
        // Animated moves store the slot array itself as animTo, so onDrawFrame can identify the
        // landing. Instant moves place a copy, so no landing action runs.
        dragSprite.animating=animate;
        dragSprite.animFrom=new float[]{dragSprite.position[0],dragSprite.position[1]};
        if (alignment==1) {
            if (animate) {
                dragSprite.animTo=firstSlot;
            } else {
                dragSprite.position=new float[]{firstSlot[0],firstSlot[1]};
            }
        } else if (alignment==2) {
            if (animate) {
                dragSprite.animTo=secondSlot;
            } else {
                dragSprite.position=new float[]{secondSlot[0],secondSlot[1]};
            }
        } else if (alignment==3) {
            if (animate) {
                dragSprite.animTo=thirdSlot;
            } else {
                dragSprite.position=new float[]{thirdSlot[0],thirdSlot[1]};
            }
        } else if (alignment==4) {
            if (animate) {
                dragSprite.animTo=fourthSlot;
            } else {
                dragSprite.position=new float[]{fourthSlot[0],fourthSlot[1]};
            }
        } else if (alignment==5) {
            if (animate) {
                dragSprite.animTo=cubeSlot;
            } else {
                dragSprite.position=new float[]{cubeSlot[0],cubeSlot[1]};
            }
        }
    }

    /**
     * Discards every per-piece count label and rebuilds all 26 lists on each side from checker
     * counts. Both arrays need at least 26 entries.
     */
    public void rebuildPoints(int[] topStacks, int[] bottomStacks) {
        //reset all points as desired
        for (List<BoardPiece> matched : topPoints) {
            for (BoardPiece t : matched) {
                // The four shared checker textures are not released, since every plain piece uses
                // them.
                if (t.texture!=null && !(t.texture==whitePieceTexture || t.texture==whiteStackTexture
                        || t.texture==blackPieceTexture || t.texture==blackStackTexture)) {
                    releaseTexture(t.texture);
                }
            }
        }
        for (List<BoardPiece> matched : bottomPoints) {
            for (BoardPiece t : matched) {
                if (t.texture!=null && !(t.texture==whitePieceTexture || t.texture==whiteStackTexture
                        || t.texture==blackPieceTexture || t.texture==blackStackTexture)) {
                    releaseTexture(t.texture);
                }
            }
        }
        // Pieces are dropped without releasing their textures beyond the labels released above.
        topPoints.clear();
        bottomPoints.clear();

        // The top lists take playerSide's colour and the bottom lists the other colour, matching
        // the identity tests in the move code.
        Checker topSingle = playerSide==1 ? whitePieceTexture : blackPieceTexture;
        Checker topStack = playerSide==1 ? whiteStackTexture : blackStackTexture;
        Checker bottomSingle = playerSide==1 ? blackPieceTexture : whitePieceTexture;
        Checker bottomStack = playerSide==1 ? blackStackTexture : whiteStackTexture;
        //rebuild top points
        for (int i=0; i<26; ++i) {
            ArrayList<BoardPiece> currentPoint=new ArrayList<>();
            for (int j=1; j<=topStacks[i]; ++j) {
                // Each checker's position comes from the current list size + 1, so a counter sits
                // in the sixth slot (fourth on point 25), and later checkers reuse that position
                // without being added.
                float[] checkerMetrics = BoardLayout.checkerPosition(viewerSide, aspectRatio, true, i, currentPoint.size() + 1);
                if (i==0) {
                    //point 0 uses the stack texture
                    currentPoint.add(new BoardPiece(topStack, checkerMetrics, new float[]{1,1,1,1}));
                } else if ((i==25 && j==4) || (i!=25 && j==6)) {
                    // Example: topStacks[8] = 8 gives five plain pieces, a counter made at j = 6,
                    // then relabelled for j = 7 and j = 8, ending as a six-entry list with
                    // stackCount 8.
                    BoardPiece b=new BoardPiece(makeCountLabel(topSingle, j), checkerMetrics, new float[]{1,1,1,1});
                    b.stackCount=j;
                    currentPoint.add(b);
                } else if (((i==25 && j>4) || (i!=25 && j>6))) {
                    // The previous label's slot is freed before each relabel, so counting up to 15
                    // checkers does not use up the 32-slot pool.
                    releaseTexture(currentPoint.get(currentPoint.size() - 1).texture);
                    currentPoint.get(currentPoint.size()-1).texture=makeCountLabel(topSingle, j);
                    currentPoint.get(currentPoint.size() - 1).stackCount=j;
                } else {
                    currentPoint.add(new BoardPiece(topSingle, checkerMetrics, new float[]{1,1,1,1}));
                }
            }
            topPoints.add(currentPoint);
        }
        //rebuild bottom points
        for (int i=0; i<26; ++i) {
            ArrayList<BoardPiece> currentPoint=new ArrayList<>();
            for (int j=1; j<=bottomStacks[i]; ++j) {
                float[] checkerMetrics = BoardLayout.checkerPosition(viewerSide, aspectRatio, false, i, currentPoint.size() + 1);
                if (i==0) {
                    //point 0 uses the stack texture
                    currentPoint.add(new BoardPiece(bottomStack, checkerMetrics, new float[]{1,1,1,1}));
                } else if ((i==25 && j==4) || (i!=25 && j==6)) {
                    BoardPiece b=new BoardPiece(makeCountLabel(bottomSingle, j), checkerMetrics, new float[]{1,1,1,1});
                    b.stackCount=j;
                    currentPoint.add(b);
                } else if (((i==25 && j>4) || (i!=25 && j>6))) {
                    releaseTexture(currentPoint.get(currentPoint.size() - 1).texture);
                    currentPoint.get(currentPoint.size()-1).texture=makeCountLabel(bottomSingle, j);
                    currentPoint.get(currentPoint.size() - 1).stackCount=j;
                } else {
                    currentPoint.add(new BoardPiece(bottomSingle, checkerMetrics, new float[]{1,1,1,1}));
                }
            }
            bottomPoints.add(currentPoint);
        }
    }

    /**
     * Shows the current selection: the cursor over the selected top point and cones on the
     * available targets. The available set replaces earlier hints rather than adding to them.
     */
    public void showPointSelection(int selected, Set<Integer> available) {
        hoverPoints=null;
        showHighlight =false;

        // Clears every pulsing highlight before the new hints go up.
        highlightPoints(null);
        if (selected==-1) {
            cursor.visible=false;
        } else {
            int elementCount = topPoints.get(selected).size();
            // The cursor takes the position of the top checker: the point's list size is passed as
            // the slot number. selected indexes topPoints only.
            cursor.position=BoardLayout.checkerPosition(viewerSide, aspectRatio, true, selected, elementCount);
            cursor.visible=true;
        }
        if (available!=null && !available.isEmpty()) {
            hoverPoints=new HashSet<>();
            for (Integer p : available) {
                int point = p;
                // Point 0 has no cone; it sets showHighlight, which draws highlightRing at the
                // origin.
                if (point==0) {
                    showHighlight=true;
                } else {
                    // Each target's cone centre is a new array from BoardLayout, kept in a set of
                    // arrays compared by identity.
                    hoverPoints.add(BoardLayout.pointCenter(viewerSide, aspectRatio, point));
                }
            }
        }
    }


    /**
     * Each dialog builder follows the same steps: record whether a dialog is open, free the
     * previous dialog texture, clear its own touch mode, and, when showing, paint text onto the
     * dialog image, upload it to a free slot, then set the touch mode and enable input.
     */
    public void showDoubleResponse(boolean show, String playerName, boolean success) {
        dialogOpen=show;

        releaseTexture(dialogSprite);
        dialogSprite=null;
        // Cleared even when hiding, so closing the dialog also turns off the input mode that
        // belongs to it.
        screen.touchHandler.confirmMode=false;

        if (show) {
            try {
                // The outcome is stored for other code to read after the dialog closes.
                dialogAccepted=success;
                InputStream stream = activity.getAssets().open("common/round-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                // inScaled false keeps the asset at its pixel size on every screen density, so the
                // text positions given as fractions of w and h line up with the artwork.
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                int w = buffer.getWidth(), h = buffer.getHeight();
                // BitmapFactory returns an immutable bitmap by default, and a Canvas needs a
                // mutable one, so the image is copied onto a blank bitmap of the same size and
                // configuration.
                Bitmap scratch = Bitmap.createBitmap(w, h, buffer.getConfig());
                Canvas c = new Canvas(scratch);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                String title=success ? "Double Accepted!" : "Double Rejected!";
                String text = success ? playerName + " accepted your double offer!" : playerName + " did not accept your double offer!";
                drawCenteredText(c, p, w, title, Color.WHITE, 1.9f, 14, 0.5f*w, 0.2f*h);
                drawWrappedText(c, p, w, text, Color.WHITE, 1.8f, 16.5f, 0.05f*w, 0.45f*h, 0.15f*h);
                // Draws the translucent check mark for success or the cross for refusal on top of
                // the text.
                drawCheckOrCross(success, c, p);
                // A 1.4 × 1.12 world-unit quad centred on the origin. Its texture v is flipped so
                // the top of the image shows at the top. 6 vertices × 4 floats fill the 96-byte
                // buffer.
                float[] quad = new float[]{
                        -0.7f, -0.56f, 0, 1, //left-bottom
                        0.7f, -0.56f, 1, 1, //right-bottom
                        0.7f, 0.56f, 1, 0, //right-top
                        -0.7f, -0.56f, 0, 1, //left-bottom
                        0.7f, 0.56f, 1, 0, //right-top
                        -0.7f, 0.56f, 0,0 //left-top
                };
                FloatBuffer bg_buffer=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                // width and height record the quad size given in the vertices.
                bg.width=1.4f;
                bg.height=1.12f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                // Uploading claims a slot from the same pool as labels and counters.
                // releaseTexture at the next dialog call returns it.
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();
                dialogSprite=bg;
                // The touch mode and inputEnabled are set last, only after the dialog texture
                // exists.
                screen.touchHandler.confirmMode=true;
                screen.inputEnabled=true;
            } catch (IOException ie) {
            }
        }
    }
    /**
     * Shows the incoming double question with accept, reject and cancel buttons in diceMode.
     */
    public void showDoubleOffer(boolean show, String playerName) {
        dialogOpen=show;

        releaseTexture(dialogSprite);
        dialogSprite=null;
        screen.touchHandler.diceMode=false;

        if (show) {
            try {
                // Marks the open question as a double offer for whichever code reads doubleAnswer.
                doubleAnswer[0]=1;
                InputStream stream = activity.getAssets().open("common/round-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                int w = buffer.getWidth(), h = buffer.getHeight();
                Bitmap scratch = Bitmap.createBitmap(w, h, buffer.getConfig());
                Canvas c = new Canvas(scratch);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                String title="Double!";
                String intro = playerName + " wants to double!";
                String text = "Do you accept the double? If not, you'll lose this round!";
                // The larger 2 × 1.6 dialog leaves room for two wrapped paragraphs: the
                // introduction at 0.23·h and the question at 0.36·h.
                drawCenteredText(c, p, w, title, Color.WHITE, 1.9f, 18, 0.5f*w, 0.11f*h);
                drawWrappedText(c, p, w, intro, Color.WHITE, 1.8f, 22f, 0.05f*w, 0.23f*h, 0.09f*h);
                drawWrappedText(c, p, w, text, Color.WHITE, 1.8f, 22f, 0.05f*w, 0.36f*h, 0.09f*h);
                float[] quad = new float[]{
                        -1, -0.8f, 0, 1, //left-bottom
                        1, -0.8f, 1, 1, //right-bottom
                        1, 0.8f, 1, 0, //right-top
                        -1, -0.8f, 0, 1, //left-bottom
                        1, 0.8f, 1, 0, //right-top
                        -1, 0.8f, 0,0 //left-top
                };
                FloatBuffer bg_buffer=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                bg.width=2f;
                bg.height=1.6f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();

                dialogSprite=bg;
                // Accept on the right, reject on the left, and cancel centred below. The isOver*
                // tests read these same arrays.
                acceptButton.position=new float[]{0.35f, -0.28f};
                rejectButton.position=new float[]{-0.35f, -0.28f};
                cancelButton.position=new float[]{0, -0.62f};
                screen.touchHandler.diceMode=true;
                screen.inputEnabled=true;
            } catch (IOException ie) {
            }
        }

    }

    /**
     * Uses pointMode, which makes drawDialogOverlays show acceptButton and zalnovioChoice.
     */
    public void showDoubleConfirm(boolean show) {
        // Builds the confirm-double question on the 1.6 × 1.28 dialog size.
        dialogOpen=show;

        releaseTexture(dialogSprite);
        dialogSprite=null;
        screen.touchHandler.pointMode=false;

        if (show) {
            try {
                InputStream stream = activity.getAssets().open("common/round-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                int w = buffer.getWidth(), h = buffer.getHeight();
                Bitmap scratch = Bitmap.createBitmap(w, h, buffer.getConfig());
                Canvas c = new Canvas(scratch);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                String title="Double!";
                String text = "Are you sure you want to double the points of this round?";
                drawCenteredText(c, p, w, title, Color.WHITE, 1.9f, 16, 0.5f*w, 0.15f*h);
                drawWrappedText(c, p, w, text, Color.WHITE, 1.8f, 19f, 0.05f*w, 0.35f*h, 0.12f*h);
                float[] quad = new float[]{
                        -0.8f, -0.64f, 0, 1, //left-bottom
                        0.8f, -0.64f, 1, 1, //right-bottom
                        0.8f, 0.64f, 1, 0, //right-top
                        -0.8f, -0.64f, 0, 1, //left-bottom
                        0.8f, 0.64f, 1, 0, //right-top
                        -0.8f, 0.64f, 0,0 //left-top
                };
                FloatBuffer bg_buffer=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                bg.width=1.6f;
                bg.height=1.28f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();
                dialogSprite=bg;
                // zalnovioChoice doubles as the second button here. Its position is set so the
                // hit test follows it.
                acceptButton.position=new float[]{0.35f, -0.42f};
                zalnovioChoice.position=new float[]{-0.35f, -0.42f};
                screen.touchHandler.pointMode=true;
                screen.inputEnabled=true;
            } catch (IOException ie) {
            }
        }
    }

    /**
     * show true sets exactly one of the two flags: normal picks the current row, false picks the
     * other row. values and alpha are stored as given, so the caller's arrays become the
     * renderer's arrays.
     */
    public void setDiceState(boolean show, boolean normal, int[] values, float[] alpha) {
        if (show) {
            if (normal) {
                showDiceCurrent=true;
                showDiceAlt=false;
            } else {
                showDiceCurrent=false;
                showDiceAlt=true;
            }
            diceValues=values;
            diceAlpha=alpha;
        } else {
            // Hiding leaves diceValues and diceAlpha unchanged for the next show.
            showDiceCurrent=false;
            showDiceAlt=false;
        }
    }

    /**
     * Shows the settings summary in dragMode. The title depends on whether this device is the
     * host.
     */
    public void showGameSettings(boolean show, boolean isHost, int matchTo, boolean doubling) {
        dialogOpen=show;

        releaseTexture(dialogSprite);
        dialogSprite=null;
        screen.touchHandler.dragMode=false;

        if (show) {
            // Stored before the image loads, so score labels use the new match length even if the
            // dialog cannot be built.
            matchLength =matchTo;
            try {
                InputStream stream = activity.getAssets().open("common/round-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                int w = buffer.getWidth(), h = buffer.getHeight();
                Bitmap scratch = Bitmap.createBitmap(w, h, buffer.getConfig());
                Canvas c = new Canvas(scratch);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                String title=isHost ? "Game Settings by Group Owner" : "Game Settings";
                drawCenteredText(c, p, w, title, Color.WHITE, 1.85f, 17, 0.5f*w, 0.2f*h);
                drawLeftText(c, p, w, "Match Up To:", Color.WHITE, 1.2f, 18.5f, 0.07f*w, 0.52f*h);
                // The values are limited to 0.38 of half the image width. With an image 1000 px
                // wide, that caps the number at 190 px.
                drawCenteredText(c, p, w, ""+matchTo, Color.WHITE, 0.37999994f, 19, 0.82f*w, 0.52f*h);
                drawLeftText(c, p, w, "Doubling Used:", Color.WHITE, 1.2f, 18.5f, 0.07f*w, 0.77f*h);
                drawCenteredText(c, p, w, doubling ? "Yes" : "No", Color.WHITE, 0.37999994f, 19, 0.82f*w, 0.77f*h);
                float[] quad = new float[]{
                        -0.75f, -0.6f, 0, 1, //left-bottom
                        0.75f, -0.6f, 1, 1, //right-bottom
                        0.75f, 0.6f, 1, 0, //right-top
                        -0.75f, -0.6f, 0, 1, //left-bottom
                        0.75f, 0.6f, 1, 0, //right-top
                        -0.75f, 0.6f, 0,0 //left-top
                };
                FloatBuffer bg_buffer=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                bg.width=1.5f;
                bg.height=1.2f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();
                dialogSprite=bg;
                screen.touchHandler.dragMode=true;
                screen.inputEnabled=true;
            } catch (IOException e) {
            }
        }
    }

    /**
     * General title-and-message dialog in cubeMode with no buttons, using the 1.6 × 1.28 size.
     */
    public void showMessageDialog(boolean show, String title, String message) {
        dialogOpen=show;
        releaseTexture(dialogSprite);
        dialogSprite=null;
        screen.touchHandler.cubeMode=false;

        if (show) {
            try {
                InputStream stream = activity.getAssets().open("common/round-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                int w = buffer.getWidth(), h = buffer.getHeight();
                Bitmap scratch = Bitmap.createBitmap(w, h, buffer.getConfig());
                Canvas c = new Canvas(scratch);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                drawCenteredText(c, p, w, title, Color.WHITE, 1.9f, 16, 0.5f*w, 0.18f*h);
                drawWrappedText(c, p, w, message, Color.WHITE, 1.8f, 19f, 0.05f*w, 0.45f*h, 0.15f*h);
                float[] quad = new float[] {
                        -0.8f, -0.64f, 0, 1, //left-bottom
                        0.8f, -0.64f, 1, 1, //right-bottom
                        0.8f, 0.64f, 1, 0, //right-top
                        -0.8f, -0.64f, 0, 1, //left-bottom
                        0.8f, 0.64f, 1, 0, //right-top
                        -0.8f, 0.64f, 0,0 //left-top
                };
                FloatBuffer bg_buffer= ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                bg.width=1.6f;
                bg.height=1.28f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();

                dialogSprite=bg;
                screen.touchHandler.cubeMode=true;
                screen.inputEnabled=true;
            } catch (IOException e) {
            }
        }

    }

    /**
     * Shows whether a resign offer was accepted, in resignMode, with the same check-or-cross
     * layout as the double response.
     */
    public void showResignResponse(boolean show, String playerName, boolean success) {
        dialogOpen=show;
        releaseTexture(dialogSprite);
        dialogSprite=null;
        screen.touchHandler.resignMode=false;

        if (show) {
            try {
                InputStream stream = activity.getAssets().open("common/round-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                int w = buffer.getWidth(), h = buffer.getHeight();
                Bitmap scratch = Bitmap.createBitmap(w, h, buffer.getConfig());
                Canvas c = new Canvas(scratch);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                String title=success ? "Resign Accepted!" : "Resign Rejected!";
                String text = success ? playerName + " accepted your resign offer!" : playerName + " did not accept your resign offer!";
                drawCenteredText(c, p, w, title, Color.WHITE, 1.9f, 14, 0.5f*w, 0.2f*h);
                drawWrappedText(c, p, w, text, Color.WHITE, 1.8f, 16.5f, 0.05f*w, 0.45f*h, 0.15f*h);
                drawCheckOrCross(success, c, p);
                float[] quad = new float[]{
                        -0.7f, -0.56f, 0, 1, //left-bottom
                        0.7f, -0.56f, 1, 1, //right-bottom
                        0.7f, 0.56f, 1, 0, //right-top
                        -0.7f, -0.56f, 0, 1, //left-bottom
                        0.7f, 0.56f, 1, 0, //right-top
                        -0.7f, 0.56f, 0,0 //left-top
                };
                FloatBuffer bg_buffer=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                bg.width=1.4f;
                bg.height=1.12f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();

                dialogSprite=bg;
                screen.touchHandler.resignMode=true;
                // After a refusal the resign button is tinted WHITE again so it can be used.
                if (!success) {
                    resignButton.color=GlColors.WHITE;
                }
                screen.inputEnabled=true;
            } catch (IOException ie) {
            }
        }
    }

    /**
     * offerResult is 1 for normal, 2 for gammon, and any other value for zalnovio.
     */
    public void showResignOffer(boolean show, String playerName, int offerResult) {
        // Shows an incoming resign offer with accept, reject and cancel buttons in drawMode.
        dialogOpen=show;
        releaseTexture(dialogSprite);
        dialogSprite=null;
        screen.touchHandler.drawMode=false;

        if (show) {
            try {
                // Slot 0 marks a resign offer, and slot 1 keeps the offered level for the reply.
                doubleAnswer[0]=2;
                doubleAnswer[1]=offerResult;
                InputStream stream = activity.getAssets().open("common/round-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                int w = buffer.getWidth(), h = buffer.getHeight();
                Bitmap scratch = Bitmap.createBitmap(w, h, buffer.getConfig());
                Canvas c = new Canvas(scratch);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                String title="Resign!";
                String resignedAs=offerResult==1 ? "normal(×1)" : offerResult==2 ? "gammon(×2)" : "backgammon(×3)";
                String intro = playerName + " wants to resign as " + resignedAs + " for this round!";
                String text = "Do you accept the resign offer?";
                drawCenteredText(c, p, w, title, Color.WHITE, 1.9f, 18, 0.5f*w, 0.11f*h);
                drawWrappedText(c, p, w, intro, Color.WHITE, 1.8f, 22f, 0.05f*w, 0.22f*h, 0.09f*h);
                drawWrappedText(c, p, w, text, Color.WHITE, 1.8f, 22f, 0.05f*w, 0.45f*h, 0.09f*h);
                float[] quad = new float[]{
                        -1, -0.8f, 0, 1, //left-bottom
                        1, -0.8f, 1, 1, //right-bottom
                        1, 0.8f, 1, 0, //right-top
                        -1, -0.8f, 0, 1, //left-bottom
                        1, 0.8f, 1, 0, //right-top
                        -1, 0.8f, 0,0 //left-top
                };
                FloatBuffer bg_buffer=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                bg.width=2f;
                bg.height=1.6f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();

                dialogSprite=bg;
                acceptButton.position=new float[]{0.35f, -0.28f};
                rejectButton.position=new float[]{-0.35f, -0.28f};
                cancelButton.position=new float[]{0, -0.62f};
                screen.touchHandler.drawMode=true;
                screen.inputEnabled=true;
            } catch (IOException ie) {
            }
        }
    }

    /**
     * Shows the resign-level choice in arrowMode. drawDialogOverlays draws its option rings and
     * both choice buttons.
     */
    public void showResignChoice(boolean show) {
        dialogOpen=show;
        releaseTexture(dialogSprite);
        dialogSprite=null;
        screen.touchHandler.arrowMode=false;

        if (show) {

            try {
                InputStream stream = activity.getAssets().open("common/round-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                int w = buffer.getWidth(), h = buffer.getHeight();
                Bitmap scratch = Bitmap.createBitmap(w, h, buffer.getConfig());
                Canvas c = new Canvas(scratch);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                String title="Resign this Round!";
                String text = "Resign as:";
                drawCenteredText(c, p, w, title, Color.WHITE, 1.9f, 18, 0.5f*w, 0.12f*h);
                // The "Resign as:" label sits at the height of the middle option, 0.48·h, and the
                // three options are 0.14·h apart starting at 0.34·h.
                drawLeftText(c, p, w, text, Color.WHITE, 0.58f, 19f, 0.05f*w, 0.48000002f*h);
                drawLeftText(c, p, w, "Normal (×1)", Color.WHITE, 0.9799999f, 22, 0.46f*w, 0.34f*h);
                drawLeftText(c, p, w, "Gammon (×2)", Color.WHITE, 0.9799999f, 22, 0.46f*w, 0.48000002f*h);
                drawLeftText(c, p, w, "Zalnovio (×3)", Color.WHITE, 0.9799999f, 22, 0.46f*w, 0.62f*h);
                float[] quad = new float[]{
                        -1, -0.8f, 0, 1, //left-bottom
                        1, -0.8f, 1, 1, //right-bottom
                        1, 0.8f, 1, 0, //right-top
                        -1, -0.8f, 0, 1, //left-bottom
                        1, 0.8f, 1, 0, //right-top
                        -1, 0.8f, 0, 0 //left-top
                };
                FloatBuffer bg_buffer=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                bg.width=2f;
                bg.height=1.6f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();

                dialogSprite=bg;
                // gammonChoice on the right and zalnovioChoice on the left. The hit tests read
                // these positions.
                gammonChoice.position=new float[]{0.35f, -0.6f};
                zalnovioChoice.position=new float[]{-0.35f, -0.6f};
                screen.touchHandler.arrowMode=true;
                screen.inputEnabled=true;
            } catch (IOException ie) {
            }
        }

    }

    public boolean dialogOpen;
    public boolean dialogAccepted;

    /**
     * Only the double button's visibility is set here. confirmPending is true only when both show
     * and showDouble are true.
     */
    public void setRollEnabled(boolean show, boolean showDouble) {
        doubleButton.visible=show;
        confirmPending=show && showDouble;
    }

    /**
     * Builds the round score sheet in concedeMode and relays the new totals onto the board labels.
     * Column index 1 is "You" at 0.5·w; index 0 is the opponent at 0.833·w.
     */
    public void showRoundResult(boolean show, boolean youWon, String opponentName, int points, int multiplier, int[] scores) {
        dialogOpen=show;
        releaseTexture(dialogSprite);
        dialogSprite=null;
        screen.touchHandler.concedeMode=false;

        if (show) {
            try {
                InputStream stream = activity.getAssets().open("zalnovio/zalnovio-round-points-dialog.png");
                Checker bg = new Checker();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled=false;
                Bitmap buffer = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                Bitmap scratch = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), buffer.getConfig());
                Canvas c = new Canvas(scratch);
                int w = scratch.getWidth(), h = scratch.getHeight();
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(buffer, null, new Rect(0, 0, w, h), p); //scale to new size
                buffer.recycle();
                String top2 = youWon ? "You win this round!" : "You lose this round!";
                String[] resultPoints=new String[2];
                int[] resultPoint=new int[]{0,0};
                // The round's points go only into the winner's column; the loser's column shows
                // "-".
                if (youWon) {
                    resultPoint[1]=points;
                } else {
                    resultPoint[0]=points;
                }
                for (int i=0; i<2; ++i) {
                    if (resultPoint[i]==0) {
                        resultPoints[i]="-";
                        continue;
                    }
                    // 1 reads as Normal, 2 as Gammon, and any other non-zero value as the triple
                    // level.
                    resultPoints[i]=resultPoint[i]==1 ? "Normal (×1)" : resultPoint[i]==2 ? "Gammon (×2)"
                            : "Zalnovio (×3)";

                }
                // Example: a win with points 2, multiplier 4 and scores {3, 5} shows "-" and
                // "Gammon (×2)", then ×4, then "-" and 8 after the cube, and totals of 3 for the
                // opponent and 13 for you.
                resultPoint=new int[]{resultPoint[0]*multiplier, resultPoint[1]*multiplier};
                String resultMult="×"+multiplier;
                String[] cubedPoints=new String[]{resultPoint[0]==0 ? "-" : ""+resultPoint[0],
                        resultPoint[1]==0 ? "-" : ""+resultPoint[1]};
                // The totals add the cubed points to the scores passed in, which are not the
                // scores field. This array also feeds layoutScorePanels below.
                int[] sumPoints=new int[]{resultPoint[0]+scores[0],resultPoint[1]+scores[1]};

                drawCenteredText(c, p, w, top2, Color.WHITE, 1.7f, 20, 0.5f*w, 0.1f*h);
                drawCenteredText(c, p, w, "You", Color.WHITE, 0.63f, 25, 0.5f*w, 0.27083f*h);
                drawCenteredText(c, p, w, opponentName, Color.WHITE, 0.63f, 25, 0.83333f*w, 0.27083f*h);
                drawCenteredText(c, p, w, resultPoints[1], Color.WHITE, 0.63f, 25, 0.5f*w, 0.39583f*h);
                drawCenteredText(c, p, w, resultPoints[0], Color.WHITE, 0.63f, 25, 0.83333f*w, 0.39583f*h);
                drawCenteredText(c, p, w, resultMult, Color.WHITE, 1f, 25, 0.66667f*w, 0.52083f*h);
                drawCenteredText(c, p, w, cubedPoints[1], Color.WHITE, 0.63f, 25, 0.5f*w, 0.64583f*h);
                drawCenteredText(c, p, w, cubedPoints[0], Color.WHITE, 0.63f, 25, 0.83333f*w, 0.64583f*h);
                drawCenteredText(c, p, w, ""+scores[1], Color.WHITE, 0.63f, 25, 0.5f*w, 0.77083f*h);
                drawCenteredText(c, p, w, ""+scores[0], Color.WHITE, 0.63f, 25, 0.83333f*w, 0.77083f*h);
                drawCenteredText(c, p, w, ""+sumPoints[1], Color.WHITE, 0.63f, 25, 0.5f*w, 0.875f*h);
                drawCenteredText(c, p, w, ""+sumPoints[0], Color.WHITE, 0.63f, 25, 0.83333f*w, 0.875f*h);
                drawCenteredText(c, p, w, ""+matchLength, Color.WHITE, 0.63f, 25, 0.5f*w, 0.95833f*h);
                drawCenteredText(c, p, w, ""+matchLength, Color.WHITE, 0.63f, 25, 0.83333f*w, 0.95833f*h);
                float[] quad = new float[]{
                        -1, -0.8f, 0, 1, //left-bottom
                        1, -0.8f, 1, 1, //right-bottom
                        1, 0.8f, 1, 0, //right-top
                        -1, -0.8f, 0, 1, //left-bottom
                        1, 0.8f, 1, 0, //right-top
                        -1, 0.8f, 0, 0 //left-top
                };
                FloatBuffer bg_buffer=ByteBuffer.allocateDirect(24*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                bg_buffer.put(quad);
                bg.width=2f;
                bg.height=1.6f;
                bg.vertices=bg_buffer;
                int bgSlot=nextFreeTextureSlot();
                bg.textureSlot=bgSlot;
                textureIds[bgSlot]=GlTextures.uploadTexture(scratch, bgSlot);
                scratch.recycle();
                dialogSprite=bg;
                // The board's name and score labels are rebuilt right away with the new totals.
                layoutScorePanels(screen.match.playerNames, sumPoints);
                screen.touchHandler.concedeMode=true;
                screen.inputEnabled=true;
                return;
            } catch (IOException ie) {
            }
        }
    }

    /**
     * on dims the die at index and pushes it onto usedDice. off ignores index and brightens the
     * most recently dimmed die, so undo gives dice back in reverse order. off with no used dice
     * throws.
     */
    public final void setDieUsed(boolean on, int index) {
        if (on) {
            diceAlpha[index]=0.35f;
            usedDice.add(index);
        } else {
            int lastIndex=usedDice.size()-1;
            diceAlpha[usedDice.get(lastIndex)]=1;
            usedDice.remove(lastIndex);
        }
    }

    /**
     * Starts undoing the last step in moveSteps: a 350 ms slide from that step's destination back
     * to its origin. updateMoveAnimation finishes it. The step itself is removed only when the
     * slide ends.
     */
    public void replayPreviousMove() {
        lastEventMs=System.currentTimeMillis();
        int lastIndex=moveSteps.size()-1;
        boolean isDoubleMove = moveSteps.get(0)[0]==moveSteps.get(lastIndex)[0];
        boolean isPlayerOne = moveSteps.get(lastIndex)[0]==2;
        // Destination and origin swapped: the piece is taken from where the step ended and
        // returned to where it began.
        int undoResult[]=new int[]{moveSteps.get(lastIndex)[2], moveSteps.get(lastIndex)[1]};

        //step 1: give the last used die back
        if (isDoubleMove) {
            // The die is returned only for steps that dimmed one, which are those matching the
            // first step's side code.
            setDieUsed(false, -1);
        }
        if (isPlayerOne) {
            //find player piece
            List<BoardPiece> searchSrc = topPoints.get(undoResult[0]);
            if (undoResult[0] == 0) {
                // A checker leaving point 0 switches back from the flat stack texture to the
                // single-checker texture, since it will stand on a normal point again.
                pendingPiece = searchSrc.remove(searchSrc.size() - 1);
                pendingPiece.texture = playerSide==1 ? whitePieceTexture : blackPieceTexture;
            } else if (undoResult[0]==25) {
                // Splits a point-25 counter the same way startMoveSequence does, except that the
                // new checker starts at the counter's own position.
                if (searchSrc.size()==4) {
                    //split the stack piece
                    Checker nodeTexture = playerSide==1 ? whitePieceTexture : blackPieceTexture;
                    float[] texPosition = new float[]{searchSrc.get(3).position[0],searchSrc.get(3).position[1]};
                    pendingPiece = new BoardPiece(nodeTexture, texPosition, new float[]{1,1,1,1});
                    releaseTexture(searchSrc.get(3).texture);
                    if (searchSrc.get(3).stackCount==4) {
                        searchSrc.remove(3);
                    } else {
                        searchSrc.get(3).stackCount--;
                        searchSrc.get(3).texture=makeCountLabel(nodeTexture, searchSrc.get(3).stackCount);
                    }
                } else {
                    pendingPiece = searchSrc.remove(searchSrc.size() - 1);
                }
            } else if (searchSrc.size() == 6) {
                //split the stack piece
                Checker nodeTexture = playerSide==1 ? whitePieceTexture : blackPieceTexture;
                float[] texPosition = new float[]{searchSrc.get(5).position[0],searchSrc.get(5).position[1]};
                pendingPiece = new BoardPiece(nodeTexture, texPosition, new float[]{1,1,1,1});
                releaseTexture(searchSrc.get(5).texture);
                if (searchSrc.get(5).stackCount==6) {
                    searchSrc.remove(5);
                } else {
                    searchSrc.get(5).stackCount--;
                    searchSrc.get(5).texture=makeCountLabel(nodeTexture, searchSrc.get(5).stackCount);
                }
            } else {
                pendingPiece = searchSrc.remove(searchSrc.size() - 1);
            }
            // The return slot is the next free position on the origin point.
            float[] destPosition=BoardLayout.checkerPosition(viewerSide, aspectRatio, true, undoResult[1], topPoints.get(undoResult[1]).size()+1);
            pendingPiece.animTo=destPosition;
        } else {
            List<BoardPiece> searchSrc = bottomPoints.get(undoResult[0]);
            if (undoResult[0] == 0) {
                pendingPiece = searchSrc.remove(searchSrc.size() - 1);
                pendingPiece.texture = playerSide==1 ? blackPieceTexture : whitePieceTexture;
            } else if (undoResult[0]==25) {
                if (searchSrc.size()==4) {
                    //split the stack piece
                    Checker nodeTexture = playerSide==1 ? blackPieceTexture : whitePieceTexture;
                    float[] texPosition = new float[]{searchSrc.get(3).position[0],searchSrc.get(3).position[1]};
                    pendingPiece = new BoardPiece(nodeTexture, texPosition, new float[]{1,1,1,1});
                    releaseTexture(searchSrc.get(3).texture);
                    if (searchSrc.get(3).stackCount==4) {
                        searchSrc.remove(3);
                    } else {
                        searchSrc.get(3).stackCount--;
                        searchSrc.get(3).texture=makeCountLabel(nodeTexture, searchSrc.get(3).stackCount);
                    }
                } else {
                    pendingPiece = searchSrc.remove(searchSrc.size() - 1);
                }
            } else if (searchSrc.size() == 6) {
                //split the stack piece
                Checker nodeTexture = playerSide==1 ? blackPieceTexture : whitePieceTexture;
                float[] texPosition = new float[]{searchSrc.get(5).position[0],searchSrc.get(5).position[1]};
                pendingPiece = new BoardPiece(nodeTexture, texPosition, new float[]{1,1,1,1});
                releaseTexture(searchSrc.get(5).texture);
                if (searchSrc.get(5).stackCount==6) {
                    searchSrc.remove(5);
                } else {
                    searchSrc.get(5).stackCount--;
                    searchSrc.get(5).texture=makeCountLabel(nodeTexture, searchSrc.get(5).stackCount);
                }
            } else {
                pendingPiece = searchSrc.remove(searchSrc.size() - 1);
            }
            float[] destPosition=BoardLayout.checkerPosition(viewerSide, aspectRatio, false, undoResult[1], bottomPoints.get(undoResult[1]).size()+1);
            pendingPiece.animTo=destPosition;
        }
        pendingPiece.animFrom=new float[]{pendingPiece.position[0],pendingPiece.position[1]};
        // settling keeps the point loops from drawing the piece, and updateMoveAnimation moves it
        // while pendingPiece is set.
        pendingPiece.settling=true;
        // The bar-count labels update right away, because the piece may have left point 0.
        layoutPointLabels();
    }

    /**
     * True only when no checker, undo, cube, roll or marker animation is in progress. onDrawFrame
     * uses it to draw the undo and resign buttons disabled.
     */
    public boolean isIdle() {
        return movingPiece==null && pendingPiece==null
                && !leftScoreMoving && !rightScoreMoving && !introRolling && !outroRolling
                && (dragSprite==null || !dragSprite.animating)
                && (leftMarker==null || !leftMarker.animating)
                && (rightMarker==null || !rightMarker.animating);
    }

    /**
     * Half-extents of 0.3 × 0.15 match the ±0.3, ±0.15 corners of the button frames, so the hit
     * area equals the drawn button. Coordinates are world units and the position must already be
     * set.
     */
    public boolean isOverGammonChoice(float eventX, float eventY) {
        return gammonChoice!=null && gammonChoice.texture!=null
                && gammonChoice.position!=null && Math.abs(eventX-gammonChoice.position[0])<0.3f
                && Math.abs(eventY-gammonChoice.position[1])<0.15f;
    }

    /**
     * Hit test for zalnovioChoice, which sits on the left in the resign choice and serves as the
     * second button in the confirm dialog.
     */
    public boolean isOverGammonButton(float eventX, float eventY) {
        return zalnovioChoice!=null && zalnovioChoice.texture!=null
                && zalnovioChoice.position!=null && Math.abs(eventX-zalnovioChoice.position[0])<0.3f
                && Math.abs(eventY-zalnovioChoice.position[1])<0.15f;
    }

    public boolean isOverAcceptButton(float eventX, float eventY) {
        return acceptButton!=null && acceptButton.texture!=null
                && acceptButton.position!=null && Math.abs(eventX-acceptButton.position[0])<0.3f
                && Math.abs(eventY-acceptButton.position[1])<0.15f;
    }

    public boolean isOverRejectButton(float eventX, float eventY) {
        return rejectButton!=null && rejectButton.texture!=null
                && rejectButton.position!=null && Math.abs(eventX-rejectButton.position[0])<0.3f
                && Math.abs(eventY-rejectButton.position[1])<0.15f;
    }

    public boolean isOverCancelButton(float eventX, float eventY) {
        return cancelButton!=null && cancelButton.texture!=null
                && cancelButton.position!=null && Math.abs(eventX-cancelButton.position[0])<0.3f
                && Math.abs(eventY-cancelButton.position[1])<0.15f;
    }

    public boolean isOverSlotOne(float eventX, float eventY) {
        // Before assets load, buttonHighlight is null and no slot responds.
        if (buttonHighlight==null) return false;
        // Hit area 1.27 × 0.224 around option row 1 of RIGHT_STACK_OFFSETS, the same area the
        // highlight frame outlines.
        return Math.abs(eventX-BoardLayout.RIGHT_STACK_OFFSETS[1][0])<0.635f
                && Math.abs(eventY-BoardLayout.RIGHT_STACK_OFFSETS[1][1])<0.112f;
    }

    public boolean isOverSlotTwo(float eventX, float eventY) {
        if (buttonHighlight==null) return false;
        return Math.abs(eventX-BoardLayout.RIGHT_STACK_OFFSETS[2][0])<0.635f
                && Math.abs(eventY-BoardLayout.RIGHT_STACK_OFFSETS[2][1])<0.112f;
    }

    public boolean isOverSlotThree(float eventX, float eventY) {
        if (buttonHighlight==null) return false;
        return Math.abs(eventX-BoardLayout.RIGHT_STACK_OFFSETS[3][0])<0.635f
                && Math.abs(eventY-BoardLayout.RIGHT_STACK_OFFSETS[3][1])<0.112f;
    }

    /**
     * Rebuilds both pip-count labels from the point lists, then the bar-count labels. It must run
     * after rebuildPoints, because it reads lists 1 to 25.
     */
    public void layoutScoreLabels() {
        if (leftPipLabel!=null) releaseTexture(leftPipLabel.texture);
        if (rightPipLabel!=null) releaseTexture(rightPipLabel.texture);
        int topPips=0;
        for (int i=1; i<25; ++i) {
            // A full point counts its counter's stackCount instead of its list size. Example:
            // three checkers on 6 and seven on 8 give 3·6 + 7·8 = 74.
            topPips += (topPoints.get(i).size()<6 ? topPoints.get(i).size() : topPoints.get(i).get(5).stackCount)*i;
        }
        // Point 25 is weighted by 25, using its counter at index 3. Point 0 adds nothing.
        topPips=25*(topPoints.get(25).size()<4 ? topPoints.get(25).size() : topPoints.get(25).get(3).stackCount)+topPips;
        int bottomPips=0;
        for (int i=1; i<25; ++i) {
            bottomPips += (bottomPoints.get(i).size()<6 ? bottomPoints.get(i).size() : bottomPoints.get(i).get(5).stackCount)*i;
        }
        bottomPips=25*(bottomPoints.get(25).size()<4 ? bottomPoints.get(25).size() : bottomPoints.get(25).get(3).stackCount)+bottomPips;

        // The label for the top checkers is placed at the bottom anchor, and the bottom checkers'
        // label at the top anchor.
        Checker pipLabel=makeTextSprite("Pips: "+topPips, 0.65f);
        float[] labelPosition=viewerSide==1 ? BoardLayout.BOTTOM_CENTER_A : BoardLayout.BOTTOM_CENTER_C;
        // Adding half the sprite width to the anchor puts the label's left edge on the anchor.
        leftPipLabel=new BoardPiece(pipLabel,
                new float[]{pipLabel.width/2+labelPosition[0]*aspectRatio, labelPosition[1]},
                GlColors.WHITE);

        pipLabel=makeTextSprite("Pips: "+bottomPips, 0.65f);
        labelPosition=viewerSide==1 ? BoardLayout.TOP_CENTER_A : BoardLayout.TOP_CENTER_C;
        rightPipLabel=new BoardPiece(pipLabel,
                new float[]{pipLabel.width/2+labelPosition[0]*aspectRatio, labelPosition[1]},
                GlColors.WHITE);

        layoutPointLabels();
    }

    /**
     * Shows how many checkers each side has on point 0, read from the list size, which is accurate
     * because point 0 never forms a counter.
     */
    public final void layoutPointLabels() {
        if (topBarLabel!=null) releaseTexture(topBarLabel.texture);
        if (bottomBarLabel!=null) releaseTexture(bottomBarLabel.texture);
        // Each call frees the previous label slots first, so repeated calls do not drain the pool.
        Checker pointLabel=makeTextSprite(""+topPoints.get(0).size(), 0.65f);
        float[] labelPosition= viewerSide==1 ? BoardLayout.BOTTOM_RIGHT_CORNER : BoardLayout.BOTTOM_LEFT_EDGE;
        topBarLabel=new BoardPiece(pointLabel, new float[]{
                labelPosition[0]*aspectRatio, labelPosition[1]}, GlColors.WHITE);

        pointLabel=makeTextSprite(""+bottomPoints.get(0).size(), 0.65f);
        labelPosition=viewerSide==1 ? BoardLayout.TOP_RIGHT_CORNER : BoardLayout.TOP_LEFT_EDGE;
        bottomBarLabel=new BoardPiece(pointLabel, new float[]{
                labelPosition[0]*aspectRatio, labelPosition[1]}, GlColors.WHITE);
    }

    /**
     * Lays out a name, a checker marker and a score for each player, each item placed after the
     * right edge of the one before it.
     */
    public void layoutScorePanels(String[] playerNames, int[] scores) {
        if (leftPointsLabel!=null) releaseTexture(leftPointsLabel.texture);
        if (leftScoreLabel!=null) releaseTexture(leftScoreLabel.texture);
        if (rightPointsLabel!=null) releaseTexture(rightPointsLabel.texture);
        if (rightScoreLabel!=null) releaseTexture(rightScoreLabel.texture);
        //name, piece marker and score of playerNames[1]
        Checker nameLabel=makeTextSprite(playerNames[1], 0.55f);
        // The anchors depend on viewerSide, so side 2 puts the names in the centre positions.
        float[] labelPosition=viewerSide==1 ? BoardLayout.BOTTOM_LEFT_CORNER : BoardLayout.BOTTOM_CENTER_B;
        leftPointsLabel=new BoardPiece(nameLabel,
                new float[]{nameLabel.width/2+labelPosition[0]*aspectRatio, labelPosition[1]},
                GlColors.WHITE);

        Checker markPieceTexture=playerSide==1 ? whitePieceTexture : blackPieceTexture;
        // The marker starts 0.02 past the name's right edge. A name 0.4 wide at x = -1.5 ends at
        // -1.3, so a 0.137-wide marker is centred at about -1.211.
        float[] markPosition=new float[]{markPieceTexture.width/2+(leftPointsLabel.texture.width/2+leftPointsLabel.position[0]+0.02f),
                leftPointsLabel.position[1]};
        leftNameLabel=new BoardPiece(markPieceTexture, markPosition, GlColors.WHITE);
        // Score text is capped at 0.4 of half the screen width and starts 0.07 past the marker.
        Checker scoreLabel=makeTextSprite("Score: "+scores[1]+" / "+matchLength, 0.4f);
        float[] scorePosition=new float[]{scoreLabel.width/2+(leftNameLabel.texture.width/2+leftNameLabel.position[0]+0.07f),
                leftNameLabel.position[1]};
        leftScoreLabel=new BoardPiece(scoreLabel, scorePosition, GlColors.WHITE);
        //name, piece marker and score of playerNames[0]
        nameLabel=makeTextSprite(playerNames[0], 0.55f);
        labelPosition=viewerSide==1 ? BoardLayout.TOP_LEFT_CORNER : BoardLayout.TOP_CENTER_B;
        rightPointsLabel=new BoardPiece(nameLabel,
                new float[]{nameLabel.width/2+labelPosition[0]*aspectRatio, labelPosition[1]},
                GlColors.WHITE);

        // playerNames[0] gets the marker of the other colour and scores[0].
        markPieceTexture=playerSide==1?blackPieceTexture:whitePieceTexture;
        markPosition=new float[]{markPieceTexture.width/2+(rightPointsLabel.texture.width/2+rightPointsLabel.position[0]+0.02f),
                rightPointsLabel.position[1]};
        rightNameLabel=new BoardPiece(markPieceTexture, markPosition, GlColors.WHITE);
        scoreLabel=makeTextSprite("Score: "+scores[0]+" / "+matchLength, 0.4f);
        scorePosition=new float[]{scoreLabel.width/2+(rightNameLabel.texture.width/2+rightNameLabel.position[0]+0.07f),
                rightNameLabel.position[1]};
        rightScoreLabel=new BoardPiece(scoreLabel, scorePosition, GlColors.WHITE);
    }

    /**
     * Paints a translucent green check when check is true, or a red cross, centred on the dialog
     * image, then sets the Paint back to opaque white.
     */
    public void drawCheckOrCross(boolean check, Canvas arrow, Paint p) {
        if (check) {
            //check mark
            int w=arrow.getWidth(), h=arrow.getHeight();
            // Sizes are fractions of the image width: a 700 px image gives bars 50 px thick
            // (w/14), a 224 px long arm and a stem about 98 px tall.
            double ratio=w;
            int centerX=(int)(0.45*ratio), centerY=(int)(h*0.55);
            int stemSmallSide=w/14;
            int stemBottom=centerY+stemSmallSide;
            // The long arm starts at centerX and the short stem ends there, so the two rectangles
            // do not overlap.
            Rect body=new Rect(centerX, centerY, (int)(0.32*ratio)+centerX, stemBottom);
            Rect sidestem=new Rect(centerX-stemSmallSide, centerY-(int)(ratio*0.14), centerX, stemBottom);
            arrow.save();
            // Rotating −45° about the corner where the two bars meet turns the L shape into a
            // check mark.
            arrow.rotate(-45,centerX,centerY);
            // Translucent colours, so the dialog artwork shows through the mark.
            p.setColor(0x4900FF00);
            arrow.drawRect(body, p);
            arrow.drawRect(sidestem, p);
            p.setColor(0xFFFFFFFF);
            arrow.restore();
        } else {
            //cross
            int w=arrow.getWidth(), h=arrow.getHeight();
            double ratio=w;
            int centerX=(int)(0.5*ratio), centerY=(int)(h*0.52);
            // The cross is a plus sign of arms 0.23·w on each side of the centre, w/14 thick,
            // rotated 45°.
            int stemSmallSide=w/14, stemFullLength=(int)(ratio*0.23);
            int halfStem=stemSmallSide/2;
            int leftStemRight=centerX-halfStem, rightStemLeft=centerX+halfStem;
            Rect verticalRect=new Rect(leftStemRight, centerY-stemFullLength, rightStemLeft,centerY+stemFullLength);
            int topStemBottom=centerY-halfStem, bottomStemTop=halfStem+centerY;
            // The horizontal arms stop at the vertical bar's edges, so no pixel is painted twice
            // and the translucent red stays even.
            Rect topHorRect=new Rect(centerX-stemFullLength, topStemBottom, leftStemRight, bottomStemTop);
            Rect bottomHorRect=new Rect(rightStemLeft, topStemBottom, stemFullLength+centerX, bottomStemTop);
            arrow.save();
            arrow.rotate(45,centerX,centerY);
            p.setColor(0x51FF0000);
            arrow.drawRect(verticalRect, p);
            arrow.drawRect(topHorRect, p);
            arrow.drawRect(bottomHorRect, p);
            p.setColor(0xFFFFFFFF);
            arrow.restore();
        }
    }

    /**
     * Cone centres; null draws no hints. Arrays hash by identity, so equal coordinates are not
     * merged.
     */
    public Set<float[]> hoverPoints;
    /**
     * Draws highlightRing at the origin to mark point 0 as a target.
     */
    public boolean showHighlight;

    /**
     * Draws the open dialog over a full-screen backdrop, then the buttons its touch mode uses.
     */
    public void drawDialogOverlays(long now) {
        if (dialogOpen) {
            // Stamps the time of the last frame that drew a dialog.
            frameTimeMs=now;
            // Clearing boardReady keeps the waiting arc off even after this dialog closes, until
            // something sets it again.
            boardReady=false;
            drawRing(backdrop, 0, 0);
            // The dialog quad is drawn at the origin with no tint.
            drawQuadAt(dialogSprite, GlColors.WHITE, 0,0);

            // Buttons follow the active touch mode. pointMode shows accept and zalnovioChoice.
            // diceMode and drawMode show accept, reject and cancel. arrowMode shows both choices
            // and the option rings.
            if (screen.touchHandler.pointMode || screen.touchHandler.diceMode || screen.touchHandler.drawMode) {
                glUseProgram(texProgram);
                Matrix.translateM(workMatrix, 0, orthoMatrix, 0, acceptButton.position[0], acceptButton.position[1], 0);
                glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
                // Frame 2 is the accept button, used by the confirm, double-offer and resign-offer
                // dialogs.
                GlUtil.bindFrame(buttonsTexture.vertices, positionLoc, texCoordLoc, 2);
                GlTextures.bind(textureUnitLoc, textureIds, buttonsTexture.textureSlot);
                glUniform4fv(colorLoc, 1, acceptButton.color, 0);
                glDrawArrays(GL_TRIANGLES, 0, 6);
            }
            if (screen.touchHandler.diceMode || screen.touchHandler.drawMode) {
                glUseProgram(texProgram);
                Matrix.translateM(workMatrix, 0, orthoMatrix, 0, rejectButton.position[0], rejectButton.position[1], 0);
                glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
                // Frame 3 is the reject button, only in the two offer dialogs.
                GlUtil.bindFrame(buttonsTexture.vertices, positionLoc, texCoordLoc, 3);
                GlTextures.bind(textureUnitLoc, textureIds, buttonsTexture.textureSlot);
                glUniform4fv(colorLoc, 1, rejectButton.color, 0);
                glDrawArrays(GL_TRIANGLES, 0, 6);
            }
            if (screen.touchHandler.arrowMode) {
                glUseProgram(texProgram);
                Matrix.translateM(workMatrix, 0, orthoMatrix, 0, gammonChoice.position[0], gammonChoice.position[1], 0);
                glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
                // Frames 0 and 1 are the two choice buttons. The confirm dialog reuses frame 1 as
                // its second button.
                GlUtil.bindFrame(buttonsTexture.vertices, positionLoc, texCoordLoc, 0);
                GlTextures.bind(textureUnitLoc, textureIds, buttonsTexture.textureSlot);
                glUniform4fv(colorLoc, 1, gammonChoice.color, 0);
                glDrawArrays(GL_TRIANGLES, 0, 6);
            }
            if (screen.touchHandler.pointMode || screen.touchHandler.arrowMode) {
                glUseProgram(texProgram);
                Matrix.translateM(workMatrix, 0, orthoMatrix, 0, zalnovioChoice.position[0], zalnovioChoice.position[1], 0);
                glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
                GlUtil.bindFrame(buttonsTexture.vertices, positionLoc, texCoordLoc, 1);
                GlTextures.bind(textureUnitLoc, textureIds, buttonsTexture.textureSlot);
                glUniform4fv(colorLoc, 1, zalnovioChoice.color, 0);
                glDrawArrays(GL_TRIANGLES, 0, 6);
            }
            if (screen.touchHandler.diceMode || screen.touchHandler.drawMode) {
                glUseProgram(texProgram);
                Matrix.translateM(workMatrix, 0, orthoMatrix, 0, cancelButton.position[0], cancelButton.position[1], 0);
                glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
                // Frame 4 is the cancel button, under accept and reject in the two offer dialogs.
                GlUtil.bindFrame(buttonsTexture.vertices, positionLoc, texCoordLoc, 4);
                GlTextures.bind(textureUnitLoc, textureIds, buttonsTexture.textureSlot);
                glUniform4fv(colorLoc, 1, cancelButton.color, 0);
                glDrawArrays(GL_TRIANGLES, 0, 6);
            }
            if (screen.touchHandler.arrowMode) {
                //draw possible answers
                if (hoverIndex!=-1) {
                    // The hovered option row gets the 1.27 × 0.224 frame, at the same offsets as
                    // the isOverSlot* hit tests.
                    drawRing(buttonHighlight, BoardLayout.RIGHT_STACK_OFFSETS[hoverIndex][0], BoardLayout.RIGHT_STACK_OFFSETS[hoverIndex][1]);
                }
                //draw checkmarks
                drawRing(selectRing, BoardLayout.LEFT_STACK_OFFSETS[1][0], BoardLayout.LEFT_STACK_OFFSETS[1][1]);
                // One ring for each of the three options, with the dot on ringIndex to show the
                // current choice.
                drawRing(selectRing, BoardLayout.LEFT_STACK_OFFSETS[2][0], BoardLayout.LEFT_STACK_OFFSETS[2][1]);
                drawRing(selectRing, BoardLayout.LEFT_STACK_OFFSETS[3][0], BoardLayout.LEFT_STACK_OFFSETS[3][1]);
                drawRing(hoverRing, BoardLayout.LEFT_STACK_OFFSETS[ringIndex][0], BoardLayout.LEFT_STACK_OFFSETS[ringIndex][1]);
            }
        }
    }
    /**
     * Set by setRollEnabled when the roll controls show and doubling is offered.
     */
    public boolean confirmPending;
    public final void drawFixedDie(int index, float die_x, float alpha) {
        // highlightTint is one shared array whose alpha is overwritten on every call, so each die
        // is tinted only by its own alpha.
        highlightTint[3]=alpha;
        Checker t=diceFixedTexture;
        FloatBuffer tb=t.vertices;
        int ti=t.textureSlot;
        glUseProgram(texProgram);
        Matrix.translateM(workMatrix, 0, orthoMatrix, 0, die_x, 0, 0);
        glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
        // Face value n draws frame n−1. A value outside 1 to 6 selects a frame that does not
        // exist.
        GlUtil.bindFrame(tb, positionLoc, texCoordLoc, index-1);
        GlTextures.bind(textureUnitLoc, textureIds, ti);
        glUniform4fv(colorLoc, 1, highlightTint, 0);
        glDrawArrays(GL_TRIANGLES, 0, 6);
    }
    /**
     * Draws one opening-roll marker with the die face of its stackCount. stackCount must be at
     * least 1, since the default −1 would select frame −2.
     */
    public final void drawScoreMarker(boolean player) {
        Checker t=diceFixedTexture;
        FloatBuffer tb=t.vertices;
        int ti=t.textureSlot;
        glUseProgram(texProgram);
        if (player) {
            int textureSlot=leftMarker.stackCount-1;
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, leftMarker.position[0], leftMarker.position[1], 0);
            glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            GlUtil.bindFrame(tb, positionLoc, texCoordLoc, textureSlot);
            GlTextures.bind(textureUnitLoc, textureIds, ti);
        } else {
            int textureSlot=rightMarker.stackCount-1;
            Matrix.translateM(workMatrix, 0, orthoMatrix, 0, rightMarker.position[0], rightMarker.position[1], 0);
            glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
            GlUtil.bindFrame(tb, positionLoc, texCoordLoc, textureSlot);
            GlTextures.bind(textureUnitLoc, textureIds, ti);
        }
        glUniform4fv(colorLoc, 1, GlColors.WHITE, 0);
        glDrawArrays(GL_TRIANGLES, 0, 6);
    }

    /**
     * Updated by drawDialogOverlays on each frame that shows a dialog.
     */
    public long frameTimeMs=System.currentTimeMillis();

    /**
     * Draws text onto a dialog image in lines no wider than wFraction·width/2, each lineHeight
     * below the last. Example: width 1000 and wFraction 1.8 allow lines up to 900 px.
     */
    public void drawWrappedText(Canvas canvas, Paint paint, int width, String text, int color, float wFraction, float textSize,
            float x, float y, float lineHeight) {
        // Each line is prefixed with U+200E, the left-to-right mark, so it is laid out left to
        // right whatever its first character.
        String marked = "\u200e" + text;
        Bitmap bitmap = GlUtil.textBitmap(marked, textSize, color, 0, Bitmap.Config.ARGB_8888, width);
        // cut stays −1 while the whole text fits, which ends the recursion.
        int cut = -1;
        // line is always a prefix of marked, so cut also indexes marked when the remainder is
        // taken below.
        String line = marked;
        //drop words from the end until the line fits; a first word wider than the line stays whole
        for (; bitmap.getWidth() > width * wFraction / 2.0f && line.lastIndexOf(" ") != -1; bitmap = GlUtil.textBitmap(line, textSize, color, 0, Bitmap.Config.ARGB_8888, width)) {
            // Words are dropped from the end one at a time until the line fits. A single word
            // wider than the limit is drawn whole.
            cut = line.lastIndexOf(" ");
            line = line.substring(0, cut);
        }
        canvas.drawBitmap(bitmap, x, y, paint);
        bitmap.recycle();
        if (cut != -1) {
            cut++;
            // The remainder starts after the space and gets its own mark and line one lineHeight
            // lower.
            drawWrappedText(canvas, paint, width, marked.substring(cut), color, wFraction, textSize, x, y + lineHeight, lineHeight);
        }
    }

    /**
     * Draws text centred on (x, y), scaled down to fit the width limit.
     */
    public void drawCenteredText(Canvas canvas, Paint paint, int width, String text, int color, float wFraction, float textSize,
            float x, float y) {
        Bitmap bitmap = renderTextBitmap(text, color, 0, wFraction, textSize, width);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2 + x, -bitmap.getHeight() / 2 + y, paint);
        bitmap.recycle();
    }

    /**
     * Draws text with its left edge at x, centred vertically on y.
     */
    public void drawLeftText(Canvas canvas, Paint paint, int width, String text, int color, float wFraction, float textSize,
            float x, float y) {
        Bitmap bitmap = renderTextBitmap(text, color, 0, wFraction, textSize, width);
        canvas.drawBitmap(bitmap, x, -bitmap.getHeight() / 2 + y, paint);
        bitmap.recycle();
    }

    /**
     * Makes a black text sprite whose pixel size matches the screen: half-size = pixels / screen
     * height, because the screen's height spans 2 world units.
     */
    public final Checker makeTextSprite(String s, float wFraction) {
        Checker result=new Checker();
        Bitmap stickerTexture = renderTextBitmap(s, Color.BLACK, 0, wFraction, 40, scaledWidth);
        // Example: a 270 px wide label on a 1080 px high screen gives a half-width of 0.25, so the
        // sprite is 0.5 world units wide and shows at 270 px.
        float spriteWidth = (float)stickerTexture.getWidth()/scaledHeight;
        float spriteHeight = (float)stickerTexture.getHeight()/scaledHeight;

        float[] textureQuad=new float[] {
            -spriteWidth, -spriteHeight, 0, 1, //left-bottom
            spriteWidth, -spriteHeight, 1, 1, //right-bottom
            spriteWidth, spriteHeight, 1, 0, //right-top
            -spriteWidth, -spriteHeight, 0, 1, //left-bottom
            spriteWidth, spriteHeight, 1, 0, //right-top
            -spriteWidth, spriteHeight, 0,0 //left-top
        };
        FloatBuffer buffer=ByteBuffer.allocateDirect(24*4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(textureQuad);
        // The full width is recorded so callers can line up items after the label's right edge.
        result.width=spriteWidth*2;
        result.height=spriteHeight*2;
        result.vertices=buffer;
        // Every text sprite takes a pool slot, and its owner must release it when replacing the
        // label.
        int liSlot=nextFreeTextureSlot();
        result.textureSlot=liSlot;
        textureIds[liSlot]=GlTextures.uploadTexture(stickerTexture, liSlot);
        stickerTexture.recycle();
        return result;
    }

    /**
     * Makes the number label drawn in place of a checker to show a stack count, fitted by
     * GlUtil.fitQuad to the screen height.
     */
    public final Checker makeCountLabel(Checker texture, int count) {
        Checker result=new Checker();
        String label=""+count;
        Bitmap countLabel;
        // Only whitePieceTexture gets black text. Every other texture, including existing
        // counters, gets white text.
        if (texture==whitePieceTexture) {
            countLabel = GlUtil.textBitmap(label, 40, Color.BLACK, 0, Bitmap.Config.ARGB_8888, scaledWidth);
        } else {
            countLabel = GlUtil.textBitmap(label, 40, Color.WHITE, 0, Bitmap.Config.ARGB_8888, scaledWidth);
        }
        GlUtil.fitQuad(result, countLabel, scaledHeight, scaledHeight);
        int liSlot=nextFreeTextureSlot();
        result.textureSlot=liSlot;
        textureIds[liSlot]= GlTextures.uploadTexture(countLabel, liSlot);
        countLabel.recycle();
        return result;
    }

    /**
     * Renders text and scales it down evenly if it is wider than wFraction·width/2. Example: width
     * 1080 and wFraction 0.65 give 351 px, so a 702 px bitmap is halved.
     */
    public final Bitmap renderTextBitmap(String text, int color, int bg, float wFraction, float textSizePx, int width) {
        Bitmap result = GlUtil.textBitmap(text, textSizePx, color, bg, Bitmap.Config.ARGB_8888, width);
        float maxSpriteWidth = wFraction*width/2.0f;
        if (result.getWidth()>maxSpriteWidth) {
            float scaleRatio = result.getWidth()/maxSpriteWidth;
            result = Bitmap.createScaledBitmap(result, (int)(result.getWidth()/scaleRatio),
                    (int)(result.getHeight()/scaleRatio), true);
        }
        return result;
    }


    /**
     * Takes the screen size from the application object, which must be a ThisApp, and builds the
     * projection before any GL call, since no context is needed for that.
     */
    public BoardRenderer(Activity activity, GameView screen) {
        this.activity = activity;
        this.screen = screen;
        int[] displaySize=((ThisApp)activity.getApplicationContext()).screenSize;
        scaledWidth = displaySize[0];
        scaledHeight = displaySize[1];
        // Example: 2400 × 1080 gives an aspect ratio of 2.222, and orthoMatrix spans x from −2.222
        // to 2.222.
        aspectRatio=(float)scaledWidth/scaledHeight;
        Matrix.orthoM(orthoMatrix, 0, -aspectRatio, aspectRatio, -1, 1, -1, 1);
        Matrix.setIdentityM(baseMatrix, 0);
    }
    /**
     * Runs the undo slide each frame. It places the piece on its origin point and then either ends
     * the undo or undoes the step before it.
     */
    public final void updateMoveAnimation(long now) {
        if (pendingPiece==null) return;
        // eased animation time
        double t=now-lastEventMs;
        // Same 350 ms eased timing as the forward slide, measured from the lastEventMs set by
        // replayPreviousMove.
        long time=(long) AppUtil.easeInOut(t, 350.0);
        if (time<350) {
            float remaining=350L-time;
            pendingPiece.position[0]=pendingPiece.animTo[0]*time/350.0f+pendingPiece.animFrom[0]*remaining/350.0f;
            pendingPiece.position[1]=pendingPiece.animTo[1]*time/350.0f+pendingPiece.animFrom[1]*remaining/350.0f;
            drawPiece(pendingPiece);
        } else {
            // Clearing settling lets the point loops draw the piece again once it is in a list.
            pendingPiece.settling=false;
            pendingPiece.position[0]=pendingPiece.animTo[0];
            pendingPiece.position[1]=pendingPiece.animTo[1];
            //move this piece to its destination point
            pendingPiece.animTo[0] /= aspectRatio;
            int point;
            boolean onTop = true;
            // Colour is told by texture identity. Pieces returning to point 0 take the plain-point
            // branch and keep the single-checker texture.
            if ((playerSide==1 && pendingPiece.texture==blackPieceTexture) || (playerSide==2 && pendingPiece.texture==whitePieceTexture)) {
                //reverse table
                pendingPiece.animTo[1]=-pendingPiece.animTo[1];
                onTop = false; //opponent piece, just top/bottom configuration differs
            }
            point=BoardLayout.findPoint(viewerSide, pendingPiece.animTo);
            if (onTop) {
                // Point 25 stacks into a counter at four checkers, and other points at six, the
                // same as forward moves.
                if (point==25) {
                    List<BoardPiece> matched = topPoints.get(point);
                    if (matched.size() < 3) {
                        matched.add(pendingPiece);
                    } else if (matched.size() == 3) {
                        pendingPiece.stackCount = 4;
                        pendingPiece.texture = makeCountLabel(pendingPiece.texture, 4);
                        matched.add(pendingPiece);
                    } else {
                        releaseTexture(matched.get(3).texture);
                        matched.get(3).stackCount++;
                        matched.get(3).texture = makeCountLabel(pendingPiece.texture, matched.get(3).stackCount);
                    }
                } else {
                    List<BoardPiece> matched = topPoints.get(point);
                    if (matched.size()<5) {
                        matched.add(pendingPiece);
                    } else if (matched.size()==5)  {
                        pendingPiece.stackCount=6;
                        pendingPiece.texture=makeCountLabel(pendingPiece.texture, 6);
                        matched.add(pendingPiece);
                    } else {
                        releaseTexture(matched.get(5).texture);
                        matched.get(5).stackCount++;
                        matched.get(5).texture=makeCountLabel(pendingPiece.texture, matched.get(5).stackCount);
                    }
                }
            } else {
                if (point==25) {
                    List<BoardPiece> matched = bottomPoints.get(point);
                    if (matched.size()<3) {
                        matched.add(pendingPiece);
                    } else if (matched.size()==3) {
                        pendingPiece.stackCount = 4;
                        pendingPiece.texture = makeCountLabel(pendingPiece.texture, 4);
                        matched.add(pendingPiece);
                    } else {
                        releaseTexture(matched.get(3).texture);
                        matched.get(3).stackCount++;
                        matched.get(3).texture = makeCountLabel(pendingPiece.texture, matched.get(3).stackCount);
                    }
                } else {
                    List<BoardPiece> matched = bottomPoints.get(point);
                    if (matched.size()<5) {
                        matched.add(pendingPiece);
                    } else if (matched.size()==5)  {
                        pendingPiece.stackCount=6;
                        pendingPiece.texture=makeCountLabel(pendingPiece.texture, 6);
                        matched.add(pendingPiece);
                    } else {
                        releaseTexture(matched.get(5).texture);
                        matched.get(5).stackCount++;
                        matched.get(5).texture=makeCountLabel(pendingPiece.texture, matched.get(5).stackCount);
                    }
                }
            }
            // Drawn once at its final place, because the lists were already drawn this frame.
            drawPiece(pendingPiece);
            pendingPiece=null;

            // If the undone step's side matches the first step's side, it is removed and the undo
            // stops. Otherwise it is removed and the step before it is undone, so trailing steps
            // of the other side unwind one by one.
            if (moveSteps.get(moveSteps.size() - 1)[0] == moveSteps.get(0)[0]) {
                //remove the undone move
                moveSteps.remove(moveSteps.size() - 1);
                // Undo stays available while steps remain and the sequence starts with side code
                // 2.
                if (!moveSteps.isEmpty() && moveSteps.get(0)[0]==2) {
                    undoButton.color=GlColors.WHITE;
                } else {
                    undoButton.color=GlColors.DISABLED;
                }
                layoutScoreLabels();
                // The pip labels are refreshed and StartTask is posted once the chain of undos
                // stops.
                screen.match.handler.post(new StartTask(screen.match));
            } else {
                moveSteps.remove(moveSteps.size()-1);
                // The next undo starts right away from the new last step and resets the clock.
                replayPreviousMove();
            }
        }
    }

    /**
     * Builds a six-frame die texture from a 2-column × 3-row atlas, each frame a baseSize square.
     * Frame n comes from column n % 2, row n / 2, with each frame six vertices after the previous
     * one.
     */
    public final Checker loadDiceTexture(InputStream diceStream, float baseSize) throws IOException {
        Checker result=new Checker();
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled=false;
        Bitmap bitmap=BitmapFactory.decodeStream(diceStream, null, options);
        diceStream.close();
        float[] dieVertices= new float[] {
                -baseSize /2, -baseSize /2, 0, 0.333333f, //left-bottom
                baseSize /2, -baseSize /2, 0.5f, 0.333333f, //right-bottom
                baseSize /2, baseSize /2, 0.5f, 0, //right-top
                -baseSize /2, -baseSize /2, 0, 0.333333f, //left-bottom
                baseSize /2, baseSize /2, 0.5f, 0, //right-top
                -baseSize /2, baseSize /2, 0, 0, //left-top
                //2 texture
                -baseSize / 2, -baseSize / 2, 0.5f, 0.333333f, //left-bottom
                baseSize / 2, -baseSize / 2, 1, 0.333333f, //right-bottom
                baseSize / 2, baseSize / 2, 1, 0, //right-top
                -baseSize / 2, -baseSize / 2, 0.5f, 0.333333f, //left-bottom
                baseSize / 2, baseSize / 2, 1, 0, //right-top
                -baseSize / 2, baseSize / 2, 0.5f, 0, //left-top
                //3 texture
                -baseSize / 2, -baseSize / 2, 0, 0.666667f, //left-bottom
                baseSize / 2, -baseSize / 2, 0.5f, 0.666667f, //right-bottom
                baseSize / 2, baseSize / 2, 0.5f, 0.333333f, //right-top
                -baseSize / 2, -baseSize / 2, 0, 0.666667f, //left-bottom
                baseSize / 2, baseSize / 2, 0.5f, 0.333333f, //right-top
                -baseSize / 2, baseSize / 2, 0, 0.333333f, //left-top
                //4 texture
                -baseSize / 2, -baseSize / 2, 0.5f, 0.666667f, //left-bottom
                baseSize / 2, -baseSize / 2, 1, 0.666667f, //right-bottom
                baseSize / 2, baseSize / 2, 1, 0.333333f, //right-top
                -baseSize / 2, -baseSize / 2, 0.5f, 0.666667f, //left-bottom
                baseSize / 2, baseSize / 2, 1, 0.333333f, //right-top
                -baseSize / 2, baseSize / 2, 0.5f, 0.333333f, //left-top
                //5 texture
                -baseSize / 2, -baseSize / 2, 0, 1, //left-bottom
                baseSize / 2, -baseSize / 2, 0.5f, 1, //right-bottom
                baseSize / 2, baseSize / 2, 0.5f, 0.666667f, //right-top
                -baseSize / 2, -baseSize / 2, 0, 1, //left-bottom
                baseSize / 2, baseSize / 2, 0.5f, 0.666667f, //right-top
                -baseSize / 2, baseSize / 2, 0, 0.666667f, //left-top
                //6 texture
                -baseSize / 2, -baseSize / 2, 0.5f, 1, //left-bottom
                baseSize / 2, -baseSize / 2, 1, 1, //right-bottom
                baseSize / 2, baseSize / 2, 1, 0.666667f, //right-top
                -baseSize / 2, -baseSize / 2, 0.5f, 1, //left-bottom
                baseSize / 2, baseSize / 2, 1, 0.666667f, //right-top
                -baseSize / 2, baseSize / 2, 0.5f, 0.666667f, //left-top
        };
        // 36 vertices × 4 floats × 4 bytes = 576 bytes.
        result.vertices=ByteBuffer.allocateDirect(576).order(ByteOrder.nativeOrder()).asFloatBuffer().put(dieVertices);
        int liSlot=nextFreeTextureSlot();
        result.textureSlot=liSlot;
        textureIds[liSlot]=GlTextures.uploadTexture(bitmap, liSlot);
        bitmap.recycle();
        return result;
    }

    /**
     * Draws one frame (0 to 4) of the spinning-die texture at (x, 0), untinted.
     */
    public final void drawRollingDie(int frameIndex, float x) {
        Checker t=diceRandomTexture;
        FloatBuffer tb=t.vertices;
        int ti=t.textureSlot;
        glUseProgram(texProgram);
        Matrix.translateM(workMatrix, 0, orthoMatrix, 0, x, 0, 0);
        glUniformMatrix4fv(textureMatrixLoc, 1, false, workMatrix, 0);
        GlUtil.bindFrame(tb, positionLoc, texCoordLoc, frameIndex);
        GlTextures.bind(textureUnitLoc, textureIds, ti);
        glUniform4fv(colorLoc, 1, GlColors.WHITE, 0);
        glDrawArrays(GL_TRIANGLES, 0, 6);
    }

    /**
     * Builds the five spinning-die frames. Each frame has its own width and height relative to
     * pieceScale and its own atlas rectangle, so the die appears to tumble.
     */
    public final Checker loadRandomDiceTexture(InputStream die_random_stream) throws IOException {
        Checker result=new Checker();
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled=false;
        Bitmap bitmap=BitmapFactory.decodeStream(die_random_stream, null, options);
        die_random_stream.close();
        // The multipliers keep each frame's on-screen shape close to its atlas rectangle; with
        // pieceScale 0.22, frame 1 is about 0.306 × 0.308.
        float q1W=1.3911111f*pieceScale;
        float q1H=1.4022223f*pieceScale;
        float q2W=1.4266666f*pieceScale;
        float q2H=1.2688888f*pieceScale;
        float q3W=1.3200f*pieceScale;
        float q3H=1.4488889f*pieceScale;
        float q4W=1.3755555f*pieceScale;
        float q4H=1.1777778f*pieceScale;
        float q5W=1.2911111f*pieceScale;
        float q5H=pieceScale*1.2977778f;
        float[] dieVertices= new float[] {
                -q1W /2, -q1H /2, 0, 0.365162f, //left-bottom
                q1W /2, -q1H /2, 0.493691f, 0.365162f, //right-bottom
                q1W /2, q1H /2, 0.493691f, 0, //right-top
                -q1W /2, -q1H /2, 0, 0.365162f, //left-bottom
                q1W /2, q1H /2, 0.493691f, 0, //right-top
                -q1W /2, q1H /2, 0f, 0f, //left-top
                //2 texture
                -q2W / 2, -q2H / 2, 0.493691f, 0.33044f, //left-bottom
                q2W / 2, -q2H / 2, 1f, 0.33044f, //right-bottom
                q2W / 2, q2H / 2, 1f, 0f, //right-top
                -q2W / 2, -q2H / 2, 0.493691f, 0.33044f, //left-bottom
                q2W / 2, q2H / 2, 1f, 0f, //right-top
                -q2W / 2, q2H / 2, 0.493691f, 0f, //left-top
                //3 texture
                -q3W / 2, -q3H / 2, 0f, 1f, //left-bottom
                q3W / 2, -q3H / 2, 0.468454f, 1f, //right-bottom
                q3W / 2, q3H / 2, 0.468454f, 0.622685f, //right-top
                -q3W / 2, -q3H / 2, 0f, 1f, //left-bottom
                q3W / 2, q3H / 2, 0.468454f, 0.622685f, //right-top
                -q3W / 2, q3H / 2, 0f, 0.622685f, //left-top
                //4 texture
                -q4W / 2, -q4H / 2, 0.51183f, 0.649884f, //left-bottom
                q4W / 2, -q4H / 2, 1f, 0.649884f, //right-bottom
                q4W / 2, q4H / 2, 1f, 0.343171f, //right-top
                -q4W / 2, -q4H / 2, 0.51183f, 0.649884f, //left-bottom
                q4W / 2, q4H / 2, 1f, 0.343171f, //right-top
                -q4W / 2, q4H / 2, 0.51183f, 0.343171f, //left-top
                //5 texture
                -q5W / 2, -q5H / 2, 0.541798f, 1, //left-bottom
                q5W / 2, -q5H / 2, 1f, 1f, //right-bottom
                q5W / 2, q5H / 2, 1f, 0.662037f, //right-top
                -q5W / 2, -q5H / 2, 0.541798f, 1, //left-bottom
                q5W / 2, q5H / 2, 1f, 0.662037f, //right-top
                -q5W / 2, q5H / 2, 0.541798f, 0.662037f, //left-top
        };
        // 30 vertices × 16 bytes = 480 bytes.
        result.vertices=ByteBuffer.allocateDirect(480).order(ByteOrder.nativeOrder()).asFloatBuffer().put(dieVertices);
        int liSlot=nextFreeTextureSlot();
        result.textureSlot=liSlot;
        textureIds[liSlot]=GlTextures.uploadTexture(bitmap, liSlot);
        bitmap.recycle();
        return result;
    }

    /**
     * Builds the seven button frames from a 2-column × 4-row atlas. Frames 0 to 4 are 0.6 × 0.3,
     * and frames 5 and 6 (roll and double) are slightly smaller at 0.56 × 0.28.
     */
    public final Checker loadWideButtonsTexture(InputStream choiceStream) throws IOException {
        Checker result=new Checker();
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled=false;
        Bitmap bitmap=BitmapFactory.decodeStream(choiceStream, null, options);
        choiceStream.close();
        float[] dieVertices= new float[] {
                -0.3f, -0.15f, 0, 0.25f, //left-bottom
                0.3f, -0.15f, 0.5f, 0.25f, //right-bottom
                0.3f, 0.15f, 0.5f, 0, //right-top
                -0.3f, -0.15f, 0, 0.25f, //left-bottom
                0.3f, 0.15f, 0.5f, 0, //right-top
                -0.3f, 0.15f, 0, 0, //left-top
                //2 texture
                -0.3f, -0.15f, 0.5f, 0.25f, //left-bottom
                0.3f, -0.15f, 1, 0.25f, //right-bottom
                0.3f, 0.15f, 1, 0, //right-top
                -0.3f, -0.15f, 0.5f, 0.25f, //left-bottom
                0.3f, 0.15f, 1, 0, //right-top
                -0.3f, 0.15f, 0.5f, 0f, //left-top
                //3 texture
                -0.3f, -0.15f, 0f, 0.5f, //left-bottom
                0.3f, -0.15f, 0.5f, 0.5f, //right-bottom
                0.3f, 0.15f, 0.5f, 0.25f, //right-top
                -0.3f, -0.15f, 0f, 0.5f, //left-bottom
                0.3f, 0.15f, 0.5f, 0.25f, //right-top
                -0.3f, 0.15f, 0f, 0.25f, //left-top
                //4 texture
                -0.3f, -0.15f, 0.5f, 0.5f, //left-bottom
                0.3f, -0.15f, 1, 0.5f, //right-bottom
                0.3f, 0.15f, 1, 0.25f, //right-top
                -0.3f, -0.15f, 0.5f, 0.5f, //left-bottom
                0.3f, 0.15f, 1, 0.25f, //right-top
                -0.3f, 0.15f, 0.5f, 0.25f, //left-top
                //5 texture
                -0.3f, -0.15f, 0f, 0.75f, //left-bottom
                0.3f, -0.15f, 0.5f, 0.75f, //right-bottom
                0.3f, 0.15f, 0.5f, 0.5f, //right-top
                -0.3f, -0.15f, 0f, 0.75f, //left-bottom
                0.3f, 0.15f, 0.5f, 0.5f, //right-top
                -0.3f, 0.15f, 0f, 0.5f, //left-top
                //6 texture
                -0.28f, -0.14f, 0.5f, 0.75f, //left-bottom
                0.28f, -0.14f, 1f, 0.75f, //right-bottom
                0.28f, 0.14f, 1f, 0.5f, //right-top
                -0.28f, -0.14f, 0.5f, 0.75f, //left-bottom
                0.28f, 0.14f, 1f, 0.5f, //right-top
                -0.28f, 0.14f, 0.5f, 0.5f, //left-top
                //7 texture
                -0.28f, -0.14f, 0, 1f, //left-bottom
                0.28f, -0.14f, 0.5f, 1f, //right-bottom
                0.28f, 0.14f, 0.5f, 0.75f, //right-top
                -0.28f, -0.14f, 0, 1f, //left-bottom
                0.28f, 0.14f, 0.5f, 0.75f, //right-top
                -0.28f, 0.14f, 0, 0.75f, //left-top
        };
        // 42 vertices × 16 bytes = 672 bytes.
        result.vertices=ByteBuffer.allocateDirect(672).order(ByteOrder.nativeOrder()).asFloatBuffer().put(dieVertices);
        int liSlot=nextFreeTextureSlot();
        result.textureSlot=liSlot;
        textureIds[liSlot]=GlTextures.uploadTexture(bitmap, liSlot);
        bitmap.recycle();
        return result;
    }

    /**
     * Board quad from −1 to 1 on both axes. It is drawn through baseMatrix, not the orthographic
     * projection, so it fills the viewport.
     */
    public final Checker loadBoardTexture(InputStream textureStream) throws IOException {
        Checker result=new Checker();
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled=false;
        Bitmap bitmap=BitmapFactory.decodeStream(textureStream, null, options);
        textureStream.close();

        float[] boardGrid = new float[] {
            /* x, y, u, v */
                -1, -1, 0f, 1f, //left-bottom
                1, -1, 1f, 1f, //right-bottom
                1, 1, 1f, 0f, //right-top
                -1, -1, 0f, 1f, //left-bottom
                1, 1, 1f, 0f, //right-top
                -1, 1, 0f, 0f //left-top
        };
        // width and height are not set, since the board is never placed by them.
        result.vertices=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer().put(boardGrid);

        int liSlot=nextFreeTextureSlot();
        result.textureSlot=liSlot;
        textureIds[liSlot]=GlTextures.uploadTexture(bitmap, liSlot);
        bitmap.recycle();
        return result;
    }

    /**
     * Centred quad of the given size. It also records width and height, which layoutScorePanels
     * uses to place items after a checker marker.
     */
    public final Checker loadPieceTexture(InputStream inputStream, float baseWidth, float baseHeight) throws IOException {
        Checker result=new Checker();
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled=false;
        Bitmap bitmap=BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        float[] pieceGrid = new float[] {
                -baseWidth /2, -baseHeight /2, 0f, 1f, //left-bottom
                baseWidth /2, -baseHeight /2, 1f, 1f, //right-bottom
                baseWidth /2, baseHeight /2, 1f, 0f, //right-top
                -baseWidth /2, -baseHeight /2, 0f, 1f, //left-bottom
                baseWidth /2, baseHeight /2, 1f, 0f, //right-top
                -baseWidth /2, baseHeight /2, 0f, 0f //left-top
        };

        result.vertices=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer().put(pieceGrid);
        result.width=baseWidth;
        result.height=baseHeight;
        int liSlot=nextFreeTextureSlot();
        result.textureSlot=liSlot;
        textureIds[liSlot]=GlTextures.uploadTexture(bitmap, liSlot);
        bitmap.recycle();
        return result;
    }

    public final int nextFreeTextureSlot() { //takes the first free texture slot, -1 if none is left
        // Lowest free index first, so a freed slot is reused before higher ones. Callers index
        // textureIds with the result, so an exhausted pool throws ArrayIndexOutOfBoundsException.
        for (int i=0; i<freeTextureSlots.length; ++i) {
            if (freeTextureSlots[i]) {
                freeTextureSlots[i]=false;
                return i;
            }
        }
        return -1;
    }

    /**
     * Square quad of side unitSize, so it must be built after onSurfaceChanged computes unitSize.
     */
    public final Checker loadSquareTexture(InputStream textureStream) throws IOException {
        Checker result=new Checker();
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled=false;
        Bitmap bitmap=BitmapFactory.decodeStream(textureStream, null, options);
        textureStream.close();

        float[] boardGrid = new float[] {
        /* x, y, u, v */
                -unitSize /2, -unitSize /2, 0f, 1f, //left-bottom
                unitSize /2, -unitSize /2, 1f, 1f, //right-bottom
                unitSize /2, unitSize /2, 1f, 0f, //right-top
                -unitSize /2, -unitSize /2, 0f, 1f, //left-bottom
                unitSize /2, unitSize /2, 1f, 0f, //right-top
                -unitSize /2, unitSize /2, 0f, 0f //left-top
        };
        result.vertices=ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer().put(boardGrid);
        int liSlot=nextFreeTextureSlot();
        result.textureSlot=liSlot;
        textureIds[liSlot]=GlTextures.uploadTexture(bitmap, liSlot);
        bitmap.recycle();
        return result;
    }

    /**
     * Tint shared by every fixed-die draw. Only its alpha changes.
     */
    public float[] highlightTint={1,1,1,1};

    // shader handles
    public int texProgram, colorProgram;
    /**
     * Attribute and uniform locations of the textured program, and below them those of the colour
     * program. Both are refreshed in onSurfaceCreated.
     */
    public int positionLoc, texCoordLoc, colorLoc, textureMatrixLoc, textureUnitLoc;
    public int colorPositionLoc, colorAttribLoc, colorMatrixLoc, colorUniformLoc;

    /**
     * Mutable sprite state for one drawn item: checker, label, button, marker or cube. The
     * renderer uses its fields differently for each kind.
     */
    public static class BoardPiece {
        /**
         * Start of the current slide, copied so later position writes do not move it.
         */
        public float[] animFrom;
        /**
         * End of the current slide. For the cube it may be one of the slot arrays itself, which
         * the landing check compares by reference.
         */
        public float[] animTo;
        /**
         * Cube frame. −1 keeps the cube sprite from being drawn.
         */
        public int dieIndex = -1;
        public boolean visible = false;
        /**
         * Set while a checker, cube or marker slides forward. The point loops skip animating
         * pieces.
         */
        public boolean animating = false;
        /**
         * Set while a checker slides back during an undo, which also hides it from the point
         * loops.
         */
        public boolean settling = false;
        public boolean highlighted = false;
        /**
         * Checker count shown on a counter piece, or the face value of an opening-roll marker; −1
         * otherwise.
         */
        public int stackCount = -1;
        public Checker texture;
        public float[] position;
        public float[] color;

        /**
         * Stores the arrays it is given without copying, so a caller that keeps the position or
         * color array shares it with the piece.
         */
        public BoardPiece(Checker texture, float[] position, float[] color) {
            this.texture = texture;
            this.position = position;
            this.color = color;
        }
    }

}
