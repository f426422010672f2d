/*
 * Draws a backgammon-style board with OpenGL ES 2.0 as a GLSurfaceView renderer, and runs the
 * timed animations of checkers, dice and the doubling cube as well as the dialog panels drawn over
 * them. onSurfaceCreated builds a textured and a flat-colour shader program, onSurfaceChanged
 * loads every texture once and lays out positions for the chosen orientation, and onDrawFrame
 * redraws everything each frame while moving animations forward by elapsed wall-clock time. Game
 * code changes the public fields and calls beginMove, beginPendingMove, placeDoublingCube,
 * setDiceDisplay and the show methods; the next frame picks the change up, and when an animation
 * ends the frame code calls the engine or posts a task to its handler. Textures occupy a 32-entry
 * slot table that freeSlot hands out and releaseTexture returns, and each board point keeps its
 * checker sprites in a list, with tall stacks collapsed into a counted top sprite.
 */
package app.zalnovio.board;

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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.coeffs.BoardLayout;
import app.coeffs.RenderBatch;
import lib.gl.GlUtil;
import app.graphics.Checker;
import app.graphics.GlColors;
import app.graphics.GlTextures;
import app.util.AppUtil;

public class BoardRenderer implements GLSurfaceView.Renderer {
	/**
	 * Presenter shared with the game: its dialogs flags and inputEnabled are written here, and its
	 * engine is called when animations or dialogs finish.
	 */
	public GamePresenter gameScreen;
	public Activity activity;
	/**
	 * Width over height of the screen; the projection runs from -aspectRatio to aspectRatio
	 * horizontally and -1 to 1 vertically, so BoardLayout x values are multiplied by it before
	 * use.
	 */
	public float aspectRatio = 1.0f;
	/**
	 * Filled in onSurfaceChanged: unitSize is aspectRatio times 0.133333 and the other two are
	 * capped by it; for aspect 2.0, unitSize is 0.2667, cubeSize is min(0.2667, 0.22) = 0.22 and
	 * pieceSize stays 0.22.
	 */
	public float unitSize, pieceSize = 0.22f, cubeSize;

	/**
	 * transformMatrix is scratch space that each draw call overwrites with the projection
	 * translated to the item's position; identityMatrix is used only for the board background,
	 * which is drawn without the projection.
	 */
	public final float[] identityMatrix = new float[16], transformMatrix = new float[16], projectionMatrix = new float[16];
	/**
	 * -1 makes onDrawFrame draw only the spinner; 1 uses the layout as given and 2 mirrors it,
	 * including turning the board image 180 degrees about the y axis.
	 */
	public int boardOrientation = -1;
	/**
	 * Pixel size read from the application object; screenHeight turns text bitmaps into world
	 * units and screenWidth caps their width.
	 */
	public int screenWidth, screenHeight;

	// Match settings
	public int matchLength = 1;
	/**
	 * doublingEnabled gates drawing and animating the doubling cube; doubleAccepted records the
	 * last answer shown by showDoubleResponse.
	 */
	public boolean doublingEnabled, doubleAccepted;
	/**
	 * With 1 the upper point lists use the white checker textures and the lower ones the black
	 * textures; any other value swaps them.
	 */
	public int playerSide;

	// Dice state
	public Sprite leftDie, rightDie;
	/**
	 * x positions of the two dice; index 1 is also where a single opening die rolls and lands, and
	 * index 0 is where the other die slides to.
	 */
	public float[] leftDicePos = new float[2];
	public float[] rightDicePos = new float[2];
	/**
	 * x positions of the four dice shown for a doubles roll.
	 */
	public float[] leftDiceSlots = new float[4];
	public float[] rightDiceSlots = new float[4];
	/**
	 * Face values given to the left and right opening dice when their roll animation ends.
	 */
	public int[] rolledDice = new int[2];
	/**
	 * Values of the dice on display; two equal values are drawn as four dice.
	 */
	public int[] diceValues = new int[2];
	/**
	 * Alpha of each displayed die: 1.0 means unused and 0.35 used, and the tests against 0.95 tell
	 * the two apart. It has four entries so doubles can dim each die on its own, and
	 * setDiceDisplay may replace it with the caller's array.
	 */
	public float[] pieceTint = { 1.0f, 1.0f, 1.0f, 1.0f };
	/**
	 * Stack of die indexes in the order they were dimmed, so taking a step back re-lights the most
	 * recently used die first.
	 */
	public List<Integer> selectedSlots = new ArrayList<>();
	/**
	 * The four rolling and revealing flags each drive a timed branch in onDrawFrame; those
	 * branches form an else-if chain, so only the first set flag advances in a frame. The two
	 * showing flags pick whether the displayed dice sit at the left or the right positions.
	 */
	public boolean leftRolling = false, rightRolling = false, leftRevealing=false, rightRevealing=false, showingMoveDice=false, showingRolledDice=false;

	// Board geometry state
	public Set<float[]> hoverPoints;
	/**
	 * One sprite list per point, indexed by point number, with 0 and 25 handled apart from the
	 * rest; upper holds the checkers drawn with the texture chosen for playerSide and lower the
	 * other colour. A list on points 1 to 24 holds at most six sprites, the sixth carrying the
	 * true total in stackCount; on point 25 the limit is four.
	 */
	public List<List<Sprite>> upperPoints = new ArrayList<>(), lowerPoints = new ArrayList<>();
	/**
	 * Flat-colour shapes built once in onSurfaceChanged and drawn through drawShapeAt.
	 */
	public RenderBatch dimmerShape, hoverShape, markerShape, pointerShape, backdropShape;
	public float[] homeOffset, barOffset;
	/**
	 * The five places the doubling cube can move to. onDrawFrame tells them apart by reference
	 * when the cube lands, so an animation's targetPos must be one of these very arrays, never a
	 * copy.
	 */
	public float[] doubleHomeSlot, doubleMidSlot, doubleBarSlot, doubleAcceptSlot, doubleAnchorSlot;

	// Resource slot allocator
	public boolean[] slotInUse = new boolean[32];
	/**
	 * A true entry in slotInUse marks a slot freeSlot may hand out: onSurfaceChanged sets all 32
	 * to true, freeSlot clears one and releaseTexture sets it again. textureIds holds the GL
	 * texture name uploaded into each slot.
	 */
	public int[] textureIds = new int[32];
	/**
	 * Scans from index 0 and claims the lowest slot whose flag is true, so loads after a reset get
	 * 0, 1, 2 and so on in call order. It returns -1 when all 32 are claimed, and callers use the
	 * result directly as an array index.
	 */
	public final int freeSlot() {
		for (int i = 0; i < slotInUse.length; i++) {
			if (slotInUse[i]) {
				slotInUse[i] = false;
				return i;
			}
		}
		return -1;
	}

	// Shared GL programs and uniform handles
	public int textureProgram, textureColorUniform, textureMatrixUniform, textureSamplerUniform, texturePositionAttrib, textureCoordAttrib;
	/**
	 * These handles, and the texture program's on the line above, are filled in onSurfaceCreated:
	 * the texture program draws textured quads tinted by a colour uniform, the flat program draws
	 * per-vertex colours.
	 */
	public int flatProgram, flatColorUniform, flatMatrixUniform, flatPositionAttrib, flatColorAttrib;

	// Texture atlases
	public Checker blackPieceTexture, blackPieceStackTexture, whitePieceTexture, whitePieceStackTexture;
	/**
	 * Loaded in onSurfaceChanged, apart from dialogTexture, which each show method releases and
	 * rebuilds; buttonAtlas holds seven button frames and the dice textures hold several frames
	 * each.
	 */
	public Checker whiteRingTexture, buttonAtlas, boardTexture, coneTexture, dialogTexture;
	public Checker doublingCubeTexture, diceFixedTexture, diceRandomTexture;

	// Overlay sprites
	public Sprite doublingCube, resignButton, undoButton;
	/**
	 * The name, score, pip and count label sprites below are rebuilt with fresh text textures by
	 * showScores, refreshPipCounts and refreshPointCounts.
	 */
	public Sprite ringMarker, okButton;
	public Sprite leftNameLabel, leftScoreLabel, leftPipLabel, leftPieceIcon, leftCountLabel;
	public Sprite rightNameLabel, rightScoreLabel, rightPipLabel, rightPieceIcon, rightCountLabel;
	/**
	 * movingChecker is the checker in flight during a forward move started by beginMove,
	 * pendingChecker the one in flight while beginPendingMove takes a move back; each is null when
	 * nothing is moving.
	 */
	public Sprite movingChecker, pendingChecker;
	public Sprite rollButton, yesButton, noButton, leftChoiceButton, rightChoiceButton, thirdChoiceButton;

	// Spinner / busy indicator state
	public boolean spinnerEnabled = true, spinnerActive = false;
	/**
	 * Centre of the spinner; onSurfaceChanged gives the roll button this same array as its
	 * position.
	 */
	public float[] spinnerOffset = { 0.f, 0.f };
	/**
	 * Bottom-left corner of the countdown bar drawn while spinnerActive is set.
	 */
	public float[] spinnerBase;
	public long spinnerStartTime, drawTime;
	/**
	 * Advanced once per frame modulo 5 to pick the frame of a rolling die.
	 */
	public int dotPhase = 0;
	/**
	 * Guards the one-time layout and loading in onSurfaceChanged and tells onSurfaceCreated that
	 * textures must be loaded again.
	 */
	public boolean surfaceReady = false;

	// Overlay / dialog state
	public boolean rollReady;
	/**
	 * Colour reused for every fixed die; drawFixedDie writes its alpha just before each draw.
	 */
	public float[] highlightColor = { 1.0f, 1.0f, 1.0f, 1.0f };
	/**
	 * Index 0 records which offer dialog was built last, 1 for a double and 2 for a resign, and
	 * index 1 the resign points.
	 */
	public int[] dialogValues = new int[2];
	/**
	 * showDimmer puts the dimmer rectangle over point 0 when it is a legal target; dialogOpen
	 * makes drawButtons draw the dialog and keeps the spinner hidden.
	 */
	public boolean showDimmer = false, dialogOpen = false;
	/**
	 * Row indexes into the BoardLayout stack offsets used by the resign menu: selectedPoint frames
	 * a row (-1 for none) and pointerIndex, from 1 to 3, marks the chosen option.
	 */
	public int selectedPoint = -1, pointerIndex = 1;
	// Timing
	public long animStartTime;
	/**
	 * Steps of the current move; each int[] holds a side in [0] (2 is the upper lists), the source
	 * point in [1] and the destination in [2], and moveIndex is the step now animating.
	 * animStartTime, declared just above, is one clock shared by every die, cube and checker
	 * animation, so starting any of them restarts the timing of the others.
	 */
	public List<int[]> rollPath;
	public int moveIndex;

	/**
	 * Only reads the screen size and fixes the projection and match settings; it makes no GL
	 * calls, which lets onSurfaceCreated build a second instance just to reload textures.
	 */
	public BoardRenderer(Activity act, GamePresenter game, int matchLength, boolean allowDoubling, int side, int direction) {
		activity = act;
		gameScreen = game;

		int[] windowSize = ((ThisApp) activity.getApplicationContext()).screenSize;
		screenWidth = windowSize[0];
		screenHeight = windowSize[1];
		aspectRatio = (float) screenWidth / screenHeight;
		// For a 1920 by 1080 screen, aspectRatio is 1.7778, so x runs from -1.7778 to 1.7778 and
		// one world unit equals 540 pixels in both directions.
		Matrix.orthoM(projectionMatrix, 0, -aspectRatio, aspectRatio, -1.0f, 1.0f, -1.0f, 1.0f);
		drawTime = System.currentTimeMillis();
		this.matchLength = matchLength;
		this.doublingEnabled = allowDoubling;
		this.playerSide = side;
		this.boardOrientation = direction;
		Matrix.setIdentityM(identityMatrix, 0);
	}

	/**
	 * Builds a counted-stack texture: the number is rendered black for the white checker and white
	 * for any other, sized by GlUtil.fitQuad and uploaded into a newly claimed slot. Callers
	 * release the old count texture first, since each call takes one more slot.
	 */
	public final Checker createCountTexture(Checker src, int count) {
		Checker result = new Checker();
		Bitmap bitmap = GlUtil.textBitmap(count + "", 40.f, src == whitePieceTexture ? Color.BLACK : Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888,
				screenWidth);
		GlUtil.fitQuad(result, bitmap, screenHeight, screenHeight);
		result.textureSlot = freeSlot();
		textureIds[result.textureSlot] = GlTextures.uploadTexture(bitmap, result.textureSlot);
		bitmap.recycle();
		return result;
	}

	/**
	 * Renders text and, when the bitmap is wider than maxWidthFraction times half of screenWidth
	 * pixels, scales it down keeping its proportions. For fraction 0.65 and width 1920 the limit
	 * is 624 pixels, so a 780 by 60 bitmap shrinks by 1.25 to 624 by 48; narrower bitmaps come
	 * back unchanged.
	 */
	public final Bitmap renderTextBitmap(String text, int fgColor, int bgColor, float maxWidthFraction, float textSize, int screenWidth) {
		Bitmap bmp = GlUtil.textBitmap(text, textSize, fgColor, bgColor, Bitmap.Config.ARGB_8888, screenWidth);
		float maxW = maxWidthFraction * (float) screenWidth / 2.0f;
		if ((float) bmp.getWidth() > maxW) {
			float shrink = (float) bmp.getWidth() / maxW;
			bmp = Bitmap.createScaledBitmap(bmp, (int) ((float) bmp.getWidth() / shrink), (int) ((float) bmp.getHeight() / shrink), true);
		}
		return bmp;
	}

	/**
	 * Makes a label texture whose quad matches the bitmap's pixel size on screen: the half sizes
	 * are pixels over screenHeight, and one world unit is half the screen height. A 200 by 50
	 * bitmap on a 1080-pixel-high screen gives halfW 0.185 and halfH 0.046, and width and height
	 * twice those.
	 */
	public final Checker createTextTexture(String text, float maxWidthFraction) {
		Checker result = new Checker();
		Bitmap bmp = renderTextBitmap(text, Color.BLACK, Color.TRANSPARENT, maxWidthFraction, 40.f, screenWidth);
		float halfW = (float) bmp.getWidth() / screenHeight;
		float halfH = (float) bmp.getHeight() / screenHeight;

		// Two triangles of x, y, u, v; the bottom edge takes v = 1 because bitmap rows run top to
		// bottom.
		float[] verts = { 
				-halfW, -halfH, 0.f, 1.f, 
				halfW, -halfH, 1.f, 1.f, 
				halfW, halfH, 1.f, 0.f, 
				-halfW, -halfH, 0.f, 1.f, 
				halfW, halfH, 1.f, 0.f, 
				-halfW, halfH, 0.f, 0.f 
			};

		// 96 bytes hold the 24 floats at 4 bytes each.
		FloatBuffer buf = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(96), verts);
		result.width = halfW * 2.f;
		result.height = halfH * 2.f;
		result.vertices = buf;
		result.textureSlot = freeSlot();
		textureIds[result.textureSlot] = GlTextures.uploadTexture(bmp, result.textureSlot);
		bmp.recycle();
		return result;
	}

	/**
	 * Starts the animation of one step of path. It dims the die the step uses, takes a checker off
	 * the source point's list and aims it at the next stack position on the destination;
	 * onDrawFrame moves it for 350 ms, drops it into its new list and calls this again with step +
	 * 1 until the last step.
	 */
	public void beginMove(final List<int[]> path, int step) {
		animStartTime = System.currentTimeMillis();
		rollPath = path;
		moveIndex = step;
		// Only steps on the same side as the first step dim a die; steps on the other side move a
		// checker without one.
		boolean usesDie = path.get(0)[0] == path.get(step)[0];
		boolean upperSide = path.get(step)[0] == 2;
		int[] pair = { path.get(step)[1], path.get(step)[2] };

		if (usesDie) {
			// With doubles the first die still lit is dimmed: tints {0.35, 1, 1, 1} dim index 1.
			if (diceValues[0] == diceValues[1]) {
				// Doubles: dim leftmost lit die slot
				for (int i = 0; i < 4; i++) {
					if (pieceTint[i] > 0.95f) {
						setDieSelected(true, i);
						break;
					}
				}
			} else {
				// Both dice unused: dim the one whose value equals the distance moved, counting
				// from source down to destination. With dice 5 and 3, a move from 13 to 8 has
				// delta 5 and dims die 0; a delta matching neither dims the larger die.
				if (pieceTint[0] > 0.95f && pieceTint[1] > 0.95f) {
					int delta = pair[0] - pair[1];
					if (delta == diceValues[0])      setDieSelected(true, 0);
					else if (delta == diceValues[1]) setDieSelected(true, 1);
					else if (diceValues[0] > diceValues[1]) setDieSelected(true, 0);
					else                             setDieSelected(true, 1);
				} else if (pieceTint[0] > 0.95f) {
					// Only one die left lit, so that one is dimmed: index 0 if it is still lit,
					// otherwise index 1.
					setDieSelected(true, 0);
				} else {
					setDieSelected(true, 1);
				}
			}
		}
		if (upperSide) {
			// Source list of the upper side; the lower side below repeats these steps with the
			// colours swapped.
			List<Sprite> slot = upperPoints.get(pair[0]);
			// Point 25 keeps at most three plain sprites plus a fourth counted sprite whose
			// stackCount is the total there, so five checkers are a list of four with stackCount
			// 5.
			if (pair[0] == 25) {
				// A counted stack gives up a fresh sprite starting at the third sprite's position;
				// the count texture is released and then either dropped, when the total was 4 and
				// three plain sprites remain, or redrawn with the total less one.
				if (slot.size() == 4) {
					Checker tex = (playerSide == 1) ? whitePieceTexture : blackPieceTexture;
					float[] orig = { slot.get(2).position[0], slot.get(2).position[1] };
					movingChecker = new Sprite(tex, orig, new float[] { 1.f, 1.f, 1.f, 1.f });

					releaseTexture(slot.get(3).texture);
					if (slot.get(3).stackCount == 4) {
						slot.remove(3);
					} else {
						slot.get(3).stackCount--;
						slot.get(3).texture = createCountTexture(tex, slot.get(3).stackCount);
					}
				} else {
					// Without a counted stack, the sprite AppUtil.removeLast returns from the list
					// is the one that moves.
					movingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				}
			} else {
				// Points other than 25 use the same scheme with five plain sprites and the counted
				// one at index 5; a total of 6 drops back to five plain sprites.
				if (slot.size() == 6) {
					Checker tex = (playerSide == 1) ? whitePieceTexture : blackPieceTexture;
					float[] orig = { slot.get(5).position[0], slot.get(5).position[1] };
					movingChecker = new Sprite(tex, orig, new float[] { 1.f, 1.f, 1.f, 1.f });

					releaseTexture(slot.get(5).texture);
					if (slot.get(5).stackCount == 6) {
						slot.remove(5);
					} else {
						slot.get(5).stackCount--;
						slot.get(5).texture = createCountTexture(tex, slot.get(5).stackCount);
					}
				} else {
					movingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				}
			}
			// The destination index is the list size plus one, read before the checker is added,
			// so it lands on top; BoardLayout returns the position in world units.
			movingChecker.targetPos = BoardLayout.checkerPosition(boardOrientation, aspectRatio, true, pair[1], upperPoints.get(pair[1]).size() + 1);
		} else {
			List<Sprite> slot = lowerPoints.get(pair[0]);
			if (pair[0] == 25) {
				if (slot.size() == 4) {
					Checker tex = (playerSide == 1) ? blackPieceTexture : whitePieceTexture;
					float[] orig = { slot.get(2).position[0], slot.get(2).position[1] };
					movingChecker = new Sprite(tex, orig, new float[] { 1.f, 1.f, 1.f, 1.f });

					releaseTexture(slot.get(3).texture);
					if (slot.get(3).stackCount == 4) {
						slot.remove(3);
					} else {
						slot.get(3).stackCount--;
						slot.get(3).texture = createCountTexture(tex, slot.get(3).stackCount);
					}
				} else {
					movingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				}
			} else {
				if (slot.size() == 6) {
					Checker tex = (playerSide == 1) ? blackPieceTexture : whitePieceTexture;
					float[] orig = { slot.get(5).position[0], slot.get(5).position[1] };
					movingChecker = new Sprite(tex, orig, new float[] { 1.f, 1.f, 1.f, 1.f });

					releaseTexture(slot.get(5).texture);
					if (slot.get(5).stackCount == 6) {
						slot.remove(5);
					} else {
						slot.get(5).stackCount--;
						slot.get(5).texture = createCountTexture(tex, slot.get(5).stackCount);
					}
				} else {
					movingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				}
			}
			movingChecker.targetPos = BoardLayout.checkerPosition(boardOrientation, aspectRatio, false, pair[1], lowerPoints.get(pair[1]).size() + 1);
		}
		// A separate copy of the start, so the frame code can overwrite position in place each
		// frame while still interpolating from the original point.
		movingChecker.startPos = new float[] { movingChecker.position[0], movingChecker.position[1] };
		movingChecker.animating = true;
	}

	/**
	 * Draws a sprite's texture quad at its position, tinted by its colour; a null sprite is
	 * skipped, so labels not yet built can be passed.
	 */
	public final void drawSprite(Sprite spr) {
		if (spr == null) return;
		Checker tex = spr.texture;
		FloatBuffer verts = tex.vertices;
		int slot = tex.textureSlot;
		GLES20.glUseProgram(textureProgram);
		// Writes projection times a translation into the shared transformMatrix; nothing in it
		// survives to the next call.
		Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, spr.position[0], spr.position[1], 0.f);
		GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
		GlUtil.bindQuad(verts, texturePositionAttrib, textureCoordAttrib);
		GlTextures.bind(textureSamplerUniform, textureIds, slot);
		GLES20.glUniform4fv(textureColorUniform, 1, spr.color, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	/**
	 * Same as drawSprite, for a texture and colour given without a sprite.
	 */
	public final void drawTextureAt(Checker tex, float[] color, float x, float y) {
		FloatBuffer verts = tex.vertices;
		int slot = tex.textureSlot;
		GLES20.glUseProgram(textureProgram);
		Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, x, y, 0.f);
		GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
		GlUtil.bindQuad(verts, texturePositionAttrib, textureCoordAttrib);
		GlTextures.bind(textureSamplerUniform, textureIds, slot);
		GLES20.glUniform4fv(textureColorUniform, 1, color, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	/**
	 * Draws a RenderBatch with the flat program at an offset; its vertices carry their own
	 * colours, multiplied by white, and its drawer issues the draw call.
	 */
	public final void drawShapeAt(RenderBatch shape, float x, float y) {
		GLES20.glUseProgram(flatProgram);
		Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, x, y, 0.f);
		GLES20.glUniformMatrix4fv(flatMatrixUniform, 1, false, transformMatrix, 0);
		GLES20.glUniform4fv(flatColorUniform, 1, GlColors.WHITE, 0);
		GlUtil.bindColored(shape.vertices, flatPositionAttrib, flatColorAttrib);
		shape.drawer.draw();
	}

	/**
	 * Hands a texture's slot back for freeSlot to reuse; only the flag changes here, and a null
	 * texture is ignored. The Checker must not be drawn again once its slot has been handed out
	 * anew.
	 */
	public final void releaseTexture(Checker c) {
		if (c != null) {
			slotInUse[c.textureSlot] = true;
		}
	}

	/**
	 * Both opening dice start at index 1 of their dice positions, at y 0, using the fixed dice
	 * atlas; they stay hidden until a roll lands, as a Sprite starts invisible.
	 */
	public void createDiceSprites() {
		leftDie = new Sprite(diceFixedTexture, new float[] { leftDicePos[1], 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });
		rightDie = new Sprite(diceFixedTexture, new float[] { rightDicePos[1], 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });
	}

	/**
	 * Sets which upper-side points pulse. Every upper sprite first loses its highlight and gets
	 * full alpha back, because the frame loop leaves the pulsing alpha in color[3]. Then the top
	 * plain checker of each listed point is marked: index 2 on point 25 with three or more
	 * sprites, index 4 elsewhere with five or more, and otherwise the last sprite. Null only
	 * clears.
	 */
	public void highlightPoints(Set<Integer> points) {
		for (List<Sprite> point : upperPoints) {
			for (Sprite s : point) {
				s.highlighted = false;
				s.color[3] = 1.0f;
			}
		}
		if (points != null) {
			for (int p : points) {
				List<Sprite> point = upperPoints.get(p);
				if (p == 25) {
					if (point.size() >= 3) {
						point.get(2).highlighted = true;
					} else {
						((Sprite) AppUtil.getFromEnd(point, 1)).highlighted = true;
					}
				} else {
					if (point.size() >= 5) {
						point.get(4).highlighted = true;
					} else {
						((Sprite) AppUtil.getFromEnd(point, 1)).highlighted = true;
					}
				}
			}
		}
	}

	/**
	 * Sets the cube face for value (2, 4, 8, 16 and 32 give faces 0 to 4, any other value face 5)
	 * and sends the cube to one of five slots, either animated or at once. It also hides the dice
	 * display.
	 */
	public void placeDoublingCube(int value, int side, boolean animate) {
		// Restarts the clock shared with the die and checker animations.
		animStartTime = System.currentTimeMillis();
		setDiceDisplay(false, false, null, null);

		if (value == 2) {
			doublingCube.faceIndex = 0;
		} else if (value == 4) {
			doublingCube.faceIndex = 1;
		} else if (value == 8) {
			doublingCube.faceIndex = 2;
		} else if (value == 16) {
			doublingCube.faceIndex = 3;
		} else if (value == 32) {
			doublingCube.faceIndex = 4;
		} else {
			doublingCube.faceIndex = 5;
		}

		doublingCube.animating = animate;
		doublingCube.startPos = new float[] { doublingCube.position[0], doublingCube.position[1] };
		// With animate, targetPos is the slot array itself so the landing code can recognise it by
		// reference; without it, position gets a copy, because animations later write position in
		// place and would otherwise alter the slot. A side outside 1 to 5 moves nothing.
		if (side == 1) {
			if (animate) {
				doublingCube.targetPos = doubleHomeSlot;
			} else {
				doublingCube.position = new float[] { doubleHomeSlot[0], doubleHomeSlot[1] };
			}
		} else if (side == 2) {
			if (animate) {
				doublingCube.targetPos = doubleMidSlot;
			} else {
				doublingCube.position = new float[] { doubleMidSlot[0], doubleMidSlot[1] };
			}
		} else if (side == 3) {
			if (animate) {
				doublingCube.targetPos = doubleBarSlot;
			} else {
				doublingCube.position = new float[] { doubleBarSlot[0], doubleBarSlot[1] };
			}
		} else if (side == 4) {
			if (animate) {
				doublingCube.targetPos = doubleAcceptSlot;
			} else {
				doublingCube.position = new float[] { doubleAcceptSlot[0], doubleAcceptSlot[1] };
			}
		} else if (side == 5) {
			if (animate) {
				doublingCube.targetPos = doubleAnchorSlot;
			} else {
				doublingCube.position = new float[] { doubleAnchorSlot[0], doubleAnchorSlot[1] };
			}
		}
	}

	/**
	 * Shows the choices for a selected checker after clearing earlier cones, dimmer and pulsing.
	 * checkerPoint -1 hides the ring; otherwise the ring sits on top of that upper point's stack,
	 * so three checkers put it at stack position 3. Target 0 turns on the dimmer instead of a
	 * cone, and a null or empty set leaves hoverPoints null.
	 */
	public void showLegalMoves(int checkerPoint, Set<Integer> targetPoints) {
		hoverPoints = null;
		showDimmer = false;
		highlightPoints(null);

		if (checkerPoint == -1) {
			ringMarker.visible = false;
		} else {
			int stackCount = upperPoints.get(checkerPoint).size();
			ringMarker.position = BoardLayout.checkerPosition(boardOrientation, aspectRatio, true, checkerPoint, stackCount);
			ringMarker.visible = true;
		}

		if (targetPoints != null && !targetPoints.isEmpty()) {
			hoverPoints = new HashSet<>();
			for (int pt : targetPoints) {
				if (pt == 0) {
					showDimmer = true;
				} else {
					hoverPoints.add(BoardLayout.pointCenter(boardOrientation, aspectRatio, pt));
				}
			}
		}
	}

	/**
	 * Shows or closes the answer to the player's double. Like every dialog method it first
	 * releases the old dialog texture and clears its flag, so closing needs no other call. When
	 * shown, it paints headline, wrapped body and a tick or cross onto a copy of the dialog
	 * background, uploads it and opens the dialog for input.
	 */
	public void showDoubleResponse(boolean show, String opponentName, boolean accepted) {
		dialogOpen = show;
		releaseTexture(dialogTexture);
		dialogTexture = null;
		gameScreen.dialogs.doubleResultOpen = false;

		if (show) {
			try {
				doubleAccepted = accepted;
				InputStream in = activity.getAssets().open("common/round-dialog.png");
				Checker result = new Checker();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// No density scaling, so the bitmap keeps the file's pixel size and the w and h
				// fractions below place text on that grid.
				opts.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
				in.close();
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				// Drawing happens on a new bitmap of the same size, because BitmapFactory returns
				// immutable bitmaps unless asked otherwise and a Canvas needs a mutable one.
				Bitmap canvas = Bitmap.createBitmap(w, h, bmp.getConfig());
				Canvas c = new Canvas(canvas);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				c.drawBitmap(bmp, null, new Rect(0, 0, w, h), p);
				bmp.recycle();

				String headline = accepted ? "Double Accepted!" : "Double Rejected!";
				String body = accepted ? opponentName + " accepted your double offer!" : opponentName + " did not accept your double offer!";
				drawCenteredText(c, p, w, headline, Color.WHITE, 1.9f, 14.f, w * 0.5f, h * 0.2f);
				drawWrappedText(c, p, w, body, Color.WHITE, 1.8f, 16.5f, w * 0.05f, h * 0.45f, h * 0.15f);
				drawMarkerBars(accepted, c, p);

				// A 1.4 by 1.12 quad centred on the screen, the size stored in width and height
				// below.
				float[] verts = { 
						-0.7f, -0.56f, 0.f, 1.f, 
						0.7f, -0.56f, 1.f, 1.f, 
						0.7f, 0.56f, 1.f, 0.f, 
						-0.7f, -0.56f, 0.f, 1.f, 
						0.7f, 0.56f, 1.f, 0.f, 
						-0.7f, 0.56f, 0.f, 0.f 
					};

				// 24 floats in native byte order, as the GL vertex arrays need.
				FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
				buf.put(verts);
				result.width = 1.4f;
				result.height = 1.12f;
				result.vertices = buf;
				result.textureSlot = freeSlot();
				textureIds[result.textureSlot] = GlTextures.uploadTexture(canvas, result.textureSlot);
				// The upload has copied the pixels, so both bitmaps are recycled here rather than
				// kept.
				canvas.recycle();
				dialogTexture = result;
				// The flag that drawButtons and the touch code read to tell which dialog is open;
				// an IOException leaves it false and no texture set.
				gameScreen.dialogs.doubleResultOpen = true;
				// Touches are taken while the dialog is open.
				gameScreen.inputEnabled = true;
			} catch (IOException e) {
				// Asset missing — skip dialog
			}
		}
	}

	/**
	 * The opponent's double offer: a 2 by 1.6 panel with three choice buttons under the text, and
	 * dialogValues[0] = 1 records that the double offer is the open choice.
	 */
	public void showDoubleOffer(boolean show, String opponentName) {
		dialogOpen = show;
		releaseTexture(dialogTexture);
		dialogTexture = null;
		gameScreen.dialogs.doubleOfferOpen = false;

		if (show) {
			try {
				dialogValues[0] = 1;
				InputStream in = activity.getAssets().open("common/round-dialog.png");
				Checker result = new Checker();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
				in.close();
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				Bitmap canvas = Bitmap.createBitmap(w, h, bmp.getConfig());
				Canvas c = new Canvas(canvas);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				c.drawBitmap(bmp, null, new Rect(0, 0, w, h), p);
				bmp.recycle();

				drawCenteredText(c, p, w, "Double!", Color.WHITE, 1.9f, 18.f, w * 0.5f, h * 0.11f);
				String question = opponentName + " wants to double!";
				String detail = "Do you accept the double? If not, you'll lose this round!";
				drawWrappedText(c, p, w, question, Color.WHITE, 1.8f, 22.f, w * 0.05f, h * 0.23f, h * 0.09f);
				drawWrappedText(c, p, w, detail, Color.WHITE, 1.8f, 22.f, w * 0.05f, h * 0.36f, h * 0.09f);

				float[] verts = { 
						-1.f, -0.8f, 0.f, 1.f, 
						1.f, -0.8f, 1.f, 1.f, 
						1.f, 0.8f, 1.f, 0.f, 
						-1.f, -0.8f, 0.f, 1.f, 
						1.f, 0.8f, 1.f, 0.f, 
						-1.f, 0.8f, 0.f, 0.f 
					};

				FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
				buf.put(verts);
				result.width = 2.f;
				result.height = 1.6f;
				result.vertices = buf;
				result.textureSlot = freeSlot();
				textureIds[result.textureSlot] = GlTextures.uploadTexture(canvas, result.textureSlot);
				canvas.recycle();
				dialogTexture = result;
				// isOnLeftChoice, isOnRightChoice and isOnThirdChoice test against these same
				// positions, so buttons and hit areas move together.
				leftChoiceButton.position = new float[] { 0.35f, -0.28f };
				rightChoiceButton.position = new float[] { -0.35f, -0.28f };
				thirdChoiceButton.position = new float[] { 0.f, -0.62f };
				gameScreen.dialogs.doubleOfferOpen = true;
				gameScreen.inputEnabled = true;
			} catch (IOException e) {
				// Asset missing — skip dialog
			}
		}
	}

	/**
	 * Asks the player to confirm doubling, with the left choice button and the no button under a
	 * 1.6 by 1.28 panel.
	 */
	public void showDoubleConfirm(boolean show) {
		dialogOpen = show;
		releaseTexture(dialogTexture);
		dialogTexture = null;
		gameScreen.dialogs.doubleConfirmOpen = false;

		if (show) {
			try {
				InputStream in = activity.getAssets().open("common/round-dialog.png");
				Checker result = new Checker();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
				in.close();
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				Bitmap canvas = Bitmap.createBitmap(w, h, bmp.getConfig());
				Canvas c = new Canvas(canvas);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				c.drawBitmap(bmp, null, new Rect(0, 0, w, h), p);
				bmp.recycle();

				drawCenteredText(c, p, w, "Double!", Color.WHITE, 1.9f, 16.f, w * 0.5f, h * 0.15f);
				String prompt = "Are you sure you want to double the points of this round?";
				drawWrappedText(c, p, w, prompt, Color.WHITE, 1.8f, 19.f, w * 0.05f, h * 0.35f, h * 0.12f);

				float[] verts = { 
						-0.8f, -0.64f, 0.f, 1.f, 
						0.8f, -0.64f, 1.f, 1.f, 
						0.8f, 0.64f, 1.f, 0.f, 
						-0.8f, -0.64f, 0.f, 1.f, 
						0.8f, 0.64f, 1.f, 0.f, 
						-0.8f, 0.64f, 0.f, 0.f 
					};

				FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
				buf.put(verts);
				result.width = 1.6f;
				result.height = 1.28f;
				result.vertices = buf;
				result.textureSlot = freeSlot();
				textureIds[result.textureSlot] = GlTextures.uploadTexture(canvas, result.textureSlot);
				canvas.recycle();
				dialogTexture = result;
				leftChoiceButton.position = new float[] { 0.35f, -0.42f };
				noButton.position = new float[] { -0.35f, -0.42f };
				gameScreen.dialogs.doubleConfirmOpen = true;
				gameScreen.inputEnabled = true;
			} catch (IOException e) {}
		}
	}

	/**
	 * Shows the dice at the left positions (leftDiceFirst) or the right ones, or hides both.
	 * values and tint are kept by reference, so setDieSelected later writes into the caller's tint
	 * array; hiding leaves them as they are.
	 */
	public void setDiceDisplay(boolean show, boolean leftDiceFirst, int[] values, float[] tint) {
		if (show) {
			if (leftDiceFirst) {
				showingMoveDice = true;
				showingRolledDice = false;
			} else {
				showingMoveDice = false;
				showingRolledDice = true;
			}
			diceValues = values;
			pieceTint = tint;
		} else {
			showingMoveDice = false;
			showingRolledDice = false;
		}
	}

	/**
	 * A generic panel with a caller-supplied headline and body and no buttons of its own.
	 */
	public void showMessageDialog(boolean show, String headline, String body) {
		dialogOpen = show;
		releaseTexture(dialogTexture);
		dialogTexture = null;
		gameScreen.dialogs.messageOpen = false;

		if (show) {
			try {
				InputStream src = activity.getAssets().open("common/round-dialog.png");
				Checker result = new Checker();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeStream(src, null, opts);
				src.close();
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				Bitmap canvas = Bitmap.createBitmap(w, h, bmp.getConfig());
				Canvas c = new Canvas(canvas);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				c.drawBitmap(bmp, null, new Rect(0, 0, w, h), p);
				bmp.recycle();

				drawCenteredText(c, p, w, headline, Color.WHITE, 1.9f, 16.f, w * 0.5f, h * 0.18f);
				drawWrappedText(c, p, w, body, Color.WHITE, 1.8f, 19.f, w * 0.05f, h * 0.45f, h * 0.15f);

				float[] verts = { 
						-0.8f, -0.64f, 0.f, 1.f, 
						0.8f, -0.64f, 1.f, 1.f, 
						0.8f, 0.64f, 1.f, 0.f, 
						-0.8f, -0.64f, 0.f, 1.f, 
						0.8f, 0.64f, 1.f, 0.f, 
						-0.8f, 0.64f, 0.f, 0.f 
					};

				FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
				buf.put(verts);
				result.width = 1.6f;
				result.height = 1.28f;
				result.vertices = buf;
				result.textureSlot = freeSlot();
				textureIds[result.textureSlot] = GlTextures.uploadTexture(canvas, result.textureSlot);
				canvas.recycle();
				dialogTexture = result;
				gameScreen.dialogs.messageOpen = true;
				gameScreen.inputEnabled = true;
			} catch (IOException e) {}
		}
	}

	/**
	 * Same layout as showDoubleResponse, for the answer to the player's resign offer.
	 */
	public void showResignResponse(boolean show, String opponentName, boolean accepted) {
		dialogOpen = show;
		releaseTexture(dialogTexture);
		dialogTexture = null;
		gameScreen.dialogs.resignResultOpen = false;

		if (show) {
			try {
				InputStream in = activity.getAssets().open("common/round-dialog.png");
				Checker result = new Checker();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
				in.close();
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				Bitmap canvas = Bitmap.createBitmap(w, h, bmp.getConfig());
				Canvas c = new Canvas(canvas);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				c.drawBitmap(bmp, null, new Rect(0, 0, w, h), p);
				bmp.recycle();

				String headline = accepted ? "Resign Accepted!" : "Resign Rejected!";
				String body = accepted ? opponentName + " accepted your resign offer!" : opponentName + " did not accept your resign offer!";
				drawCenteredText(c, p, w, headline, Color.WHITE, 1.9f, 14.f, w * 0.5f, h * 0.2f);
				drawWrappedText(c, p, w, body, Color.WHITE, 1.8f, 16.5f, w * 0.05f, h * 0.45f, h * 0.15f);
				drawMarkerBars(accepted, c, p);

				float[] verts = { 
						-0.7f, -0.56f, 0.f, 1.f, 
						0.7f, -0.56f, 1.f, 1.f, 
						0.7f, 0.56f, 1.f, 0.f, 
						-0.7f, -0.56f, 0.f, 1.f, 
						0.7f, 0.56f, 1.f, 0.f, 
						-0.7f, 0.56f, 0.f, 0.f 
					};

				FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
				buf.put(verts);
				result.width = 1.4f;
				result.height = 1.12f;
				result.vertices = buf;
				result.textureSlot = freeSlot();
				textureIds[result.textureSlot] = GlTextures.uploadTexture(canvas, result.textureSlot);
				canvas.recycle();
				dialogTexture = result;
				gameScreen.dialogs.resignResultOpen = true;
				// A rejected offer gives the resign button its normal colour back.
				if (!accepted) {
					resignButton.color = GlColors.WHITE;
				}
				gameScreen.inputEnabled = true;
			} catch (IOException e) {
				// Asset missing — skip dialog
			}
		}
	}

	/**
	 * The opponent's resign offer: points picks the label, 1 for normal and 2 for gammon, and
	 * dialogValues keeps {2, points}.
	 */
	public void showResignOffer(boolean show, String opponentName, int points) {
		dialogOpen = show;
		releaseTexture(dialogTexture);
		dialogTexture = null;
		gameScreen.dialogs.resignOfferOpen = false;

		if (show) {
			try {
				dialogValues[0] = 2;
				dialogValues[1] = points;
				InputStream in = activity.getAssets().open("common/round-dialog.png");
				Checker result = new Checker();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
				in.close();
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				Bitmap canvas = Bitmap.createBitmap(w, h, bmp.getConfig());
				Canvas c = new Canvas(canvas);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				c.drawBitmap(bmp, null, new Rect(0, 0, w, h), p);
				bmp.recycle();

				// 1 is normal, 2 gammon, and any other value zalnovio.
				String multiplierLabel = points == 1 ? "normal(×1)" :
					points == 2   ? "gammon(×2)" : "backgammon(×3)";
				// Points 2, for example, yields "as gammon(×2) for this round!".
				String detail = "as " + multiplierLabel + " for this round!";
				drawCenteredText(c, p, w, "Resign!", Color.WHITE, 1.9f, 18.f, w * 0.5f, h * 0.11f);
				String question = opponentName + " wants to resign " + detail;
				drawWrappedText(c, p, w, question, Color.WHITE, 1.8f, 22.f, w * 0.05f, h * 0.22f, h * 0.09f);
				drawWrappedText(c, p, w, "Do you accept the resign offer?", Color.WHITE, 1.8f, 22.f, w * 0.05f, h * 0.45f, h * 0.09f);

				float[] verts = { 
						-1.f, -0.8f, 0.f, 1.f, 
						1.f, -0.8f, 1.f, 1.f, 
						1.f, 0.8f, 1.f, 0.f, 
						-1.f, -0.8f, 0.f, 1.f, 
						1.f, 0.8f, 1.f, 0.f, 
						-1.f, 0.8f, 0.f, 0.f 
					};

				FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
				buf.put(verts);
				result.width = 2.f;
				result.height = 1.6f;
				result.vertices = buf;
				result.textureSlot = freeSlot();
				textureIds[result.textureSlot] = GlTextures.uploadTexture(canvas, result.textureSlot);
				canvas.recycle();
				dialogTexture = result;
				leftChoiceButton.position = new float[] { 0.35f, -0.28f };
				rightChoiceButton.position = new float[] { -0.35f, -0.28f };
				thirdChoiceButton.position = new float[] { 0.f, -0.62f };
				gameScreen.dialogs.resignOfferOpen = true;
				gameScreen.inputEnabled = true;
			} catch (IOException e) {
				// Asset missing — skip dialog
			}
		}
	}

	/**
	 * The player's resign menu: three option lines, marked by rings that drawButtons draws, with
	 * the yes and no buttons at y -0.6.
	 */
	public void showResignChoices(boolean show) {
		dialogOpen = show;
		releaseTexture(dialogTexture);
		dialogTexture = null;
		gameScreen.dialogs.resignChoicesOpen = false;

		if (show) {
			try {
				InputStream in = activity.getAssets().open("common/round-dialog.png");
				Checker result = new Checker();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
				in.close();
				int w = bmp.getWidth();
				int h = bmp.getHeight();

				Bitmap canvas = Bitmap.createBitmap(w, h, bmp.getConfig());
				Canvas c = new Canvas(canvas);
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				c.drawBitmap(bmp, null, new Rect(0, 0, w, h), p);
				bmp.recycle();

				drawCenteredText(c, p, w, "Resign this Round!", Color.WHITE, 1.9f, 18.f, w * 0.5f, h * 0.12f);
				// drawLeftText puts the left edge at cx and centres vertically on cy; the three
				// option labels sit at 34%, 48% and 62% of the height.
				drawLeftText(c, p, w, "Resign as:", Color.WHITE, 0.58f, 19.f, w * 0.05f, h * 0.48000002f);
				drawLeftText(c, p, w, "Normal (×1)", Color.WHITE, 0.9799999f, 22.f, w * 0.46f, h * 0.34f);
				drawLeftText(c, p, w, "Gammon (×2)", Color.WHITE, 0.9799999f, 22.f, w * 0.46f, h * 0.48000002f);
				drawLeftText(c, p, w, "Zalnovio (×3)", Color.WHITE, 0.9799999f, 22.f, w * 0.46f, h * 0.62f);

				float[] verts = { 
						-1.f, -0.8f, 0.f, 1.f, 
						1.f, -0.8f, 1.f, 1.f, 
						1.f, 0.8f, 1.f, 0.f, 
						-1.f, -0.8f, 0.f, 1.f, 
						1.f, 0.8f, 1.f, 0.f, 
						-1.f, 0.8f, 0.f, 0.f 
					};

				FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
				buf.put(verts);
				result.width = 2.f;
				result.height = 1.6f;
				result.vertices = buf;
				result.textureSlot = freeSlot();
				textureIds[result.textureSlot] = GlTextures.uploadTexture(canvas, result.textureSlot);
				canvas.recycle();
				dialogTexture = result;
				yesButton.position = new float[] { 0.35f, -0.6f };
				noButton.position = new float[] { -0.35f, -0.6f };
				gameScreen.dialogs.resignChoicesOpen = true;
				gameScreen.inputEnabled = true;
			} catch (IOException e) {
				// Asset missing — skip dialog
			}
		}
	}

	public void setRollAllowed(boolean allowed, boolean active) {
		rollButton.visible = allowed;
		// (true, false) shows the button but leaves rollReady false, as rollReady needs both.
		rollReady = allowed && active;
	}

	/**
	 * Builds the round score table on its own background. The winner's column gets multiplier and
	 * the other "-"; each is multiplied by doublingValue and added to totalScore. Winning with
	 * multiplier 2, doubling 4 and totals {3, 5} gives base {2, 0}, shown as "8" and "-", and
	 * projected totals {11, 5}.
	 */
	public void showRoundResult(boolean show, boolean won, String opponentName, int multiplier, int doublingValue, int[] totalScore) {
		dialogOpen = show;
		releaseTexture(dialogTexture);
		dialogTexture = null;
		gameScreen.dialogs.roundResultOpen = false;

		if (show) {
			try {
				InputStream in = activity.getAssets().open("zalnovio/zalnovio-round-points-dialog.png");
				Checker result = new Checker();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
				in.close();

				Bitmap canvas = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
				Canvas c = new Canvas(canvas);
				int w = canvas.getWidth();
				int h = canvas.getHeight();
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				c.drawBitmap(bmp, null, new Rect(0, 0, w, h), p);
				bmp.recycle();

				// Column 0 is the player, column 1 the opponent.
				int[] baseScore = new int[2];
				if (won) {
					baseScore[0] = multiplier;
					baseScore[1] = 0;
				} else {
					baseScore[0] = 0;
					baseScore[1] = multiplier;
				}

				String[] multiplierLabel = new String[2];
				// Base 1, 2 and any other non-zero value get the three multiplier names; 0 shows
				// "-".
				for (int i = 0; i < 2; i++) {
					multiplierLabel[i] = baseScore[i] == 0 ? "-" :
						baseScore[i] == 1 ? "Normal (×1)" :
							baseScore[i] == 2 ? "Gammon (×2)" :
								"Zalnovio (×3)";
				}

				int[] applied = { baseScore[0] * doublingValue, baseScore[1] * doublingValue };
				String[] appliedStr = { applied[0] == 0 ? "-" : applied[0] + "", applied[1] == 0 ? "-" : applied[1] + "" };
				int[] projected = { applied[0] + totalScore[0], applied[1] + totalScore[1] };
				String text = won ? "You win this round!" : "You lose this round!";

				drawCenteredText(c, p, w, text, Color.WHITE, 1.7f, 20.f, w * 0.5f, h * 0.1f);
				drawCenteredText(c, p, w, "You", Color.WHITE, 0.63f, 25.f, w * 0.5f, h * 0.27083f);
				drawCenteredText(c, p, w, opponentName, Color.WHITE, 0.63f, 25.f, w * 0.83333f, h * 0.27083f);
				drawCenteredText(c, p, w, multiplierLabel[0], Color.WHITE, 0.63f, 25.f, w * 0.5f, h * 0.39583f);
				drawCenteredText(c, p, w, multiplierLabel[1], Color.WHITE, 0.63f, 25.f, w * 0.83333f, h * 0.39583f);
				drawCenteredText(c, p, w, "×" + doublingValue, Color.WHITE, 1.f, 25.f, w * 0.66667f, h * 0.52083f);
				drawCenteredText(c, p, w, appliedStr[0], Color.WHITE, 0.63f, 25.f, w * 0.5f, h * 0.64583f);
				drawCenteredText(c, p, w, appliedStr[1], Color.WHITE, 0.63f, 25.f, w * 0.83333f, h * 0.64583f);
				drawCenteredText(c, p, w, totalScore[0] + "", Color.WHITE, 0.63f, 25.f, w * 0.5f, h * 0.77083f);
				drawCenteredText(c, p, w, totalScore[1] + "", Color.WHITE, 0.63f, 25.f, w * 0.83333f, h * 0.77083f);
				drawCenteredText(c, p, w, projected[0] + "", Color.WHITE, 0.63f, 25.f, w * 0.5f, h * 0.875f);
				drawCenteredText(c, p, w, projected[1] + "", Color.WHITE, 0.63f, 25.f, w * 0.83333f, h * 0.875f);
				drawCenteredText(c, p, w, matchLength + "", Color.WHITE, 0.63f, 25.f, w * 0.5f, h * 0.95833f);
				drawCenteredText(c, p, w, matchLength + "", Color.WHITE, 0.63f, 25.f, w * 0.83333f, h * 0.95833f);

				float[] verts = { 
						-1.f, -0.8f, 0.f, 1.f, 
						1.f, -0.8f, 1.f, 1.f, 
						1.f, 0.8f, 1.f, 0.f, 
						-1.f, -0.8f, 0.f, 1.f, 
						1.f, 0.8f, 1.f, 0.f, 
						-1.f, 0.8f, 0.f, 0.f 
					};

				FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
				buf.put(verts);
				result.width = 2.f;
				result.height = 1.6f;
				result.vertices = buf;
				result.textureSlot = freeSlot();
				textureIds[result.textureSlot] = GlTextures.uploadTexture(canvas, result.textureSlot);
				canvas.recycle();
				dialogTexture = result;
				// The score labels move to the projected totals while the dialog is still being
				// built.
				showScores(gameScreen.engine.playerNames, projected);
				gameScreen.dialogs.roundResultOpen = true;
				gameScreen.inputEnabled = true;
			} catch (IOException e) {
				// Asset missing — skip dialog
			}
		}
	}

	/**
	 * Takes back the last entry of rollPath: the checker at that step's destination travels to its
	 * source, so pair is read in reverse order. animatePendingChecker finishes the flight, removes
	 * the entry and calls this again until the step that began the move is undone.
	 */
	public void beginPendingMove() {
		animStartTime = System.currentTimeMillis();
		int idx = rollPath.size() - 1;
		boolean usesDie = rollPath.get(0)[0] == rollPath.get(idx)[0];
		boolean upperSide = rollPath.get(idx)[0] == 2;
		int[] pair = { rollPath.get(idx)[2], rollPath.get(idx)[1] };

		// A step that used a die re-lights the die dimmed last; the index argument is ignored on
		// this path.
		if (usesDie) {
			setDieSelected(false, -1);
		}
		if (upperSide) {
			List<Sprite> slot = upperPoints.get(pair[0]);
			// Point 0 checkers wear the thin stacked texture while they sit there, so the one
			// taken off gets its normal checker texture back.
			if (pair[0] == 0) {
				pendingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				pendingChecker.texture = (playerSide == 1) ? whitePieceTexture : blackPieceTexture;

			} else if (pair[0] == 25) {
				// Same collapse scheme as in beginMove; here the new sprite starts at the counted
				// sprite's own position.
				if (slot.size() == 4) {
					Checker tex = (playerSide == 1) ? whitePieceTexture : blackPieceTexture;
					float[] orig = { slot.get(3).position[0], slot.get(3).position[1] };
					pendingChecker = new Sprite(tex, orig, new float[] { 1.f, 1.f, 1.f, 1.f });

					releaseTexture(slot.get(3).texture);
					if (slot.get(3).stackCount == 4) {
						slot.remove(3);
					} else {
						slot.get(3).stackCount--;
						slot.get(3).texture = createCountTexture(tex, slot.get(3).stackCount);
					}
				} else {
					pendingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				}
			} else {
				if (slot.size() == 6) {
					Checker tex = (playerSide == 1) ? whitePieceTexture : blackPieceTexture;
					float[] orig = { slot.get(5).position[0], slot.get(5).position[1] };
					pendingChecker = new Sprite(tex, orig, new float[] { 1.f, 1.f, 1.f, 1.f });

					releaseTexture(slot.get(5).texture);
					if (slot.get(5).stackCount == 6) {
						slot.remove(5);
					} else {
						slot.get(5).stackCount--;
						slot.get(5).texture = createCountTexture(tex, slot.get(5).stackCount);
					}
				} else {
					pendingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				}
			}
			// The destination index is the list size plus one, read before the checker is added.
			pendingChecker.targetPos = BoardLayout.checkerPosition(boardOrientation, aspectRatio, true, pair[1], upperPoints.get(pair[1]).size() + 1);
		} else {
			List<Sprite> slot = lowerPoints.get(pair[0]);
			if (pair[0] == 0) {
				pendingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				pendingChecker.texture = (playerSide == 1) ? blackPieceTexture : whitePieceTexture;

			} else if (pair[0] == 25) {
				if (slot.size() == 4) {
					Checker tex = (playerSide == 1) ? blackPieceTexture : whitePieceTexture;
					float[] orig = { slot.get(3).position[0], slot.get(3).position[1] };
					pendingChecker = new Sprite(tex, orig, new float[] { 1.f, 1.f, 1.f, 1.f });

					releaseTexture(slot.get(3).texture);
					if (slot.get(3).stackCount == 4) {
						slot.remove(3);
					} else {
						slot.get(3).stackCount--;
						slot.get(3).texture = createCountTexture(tex, slot.get(3).stackCount);
					}
				} else {
					pendingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				}
			} else {
				if (slot.size() == 6) {
					Checker tex = (playerSide == 1) ? blackPieceTexture : whitePieceTexture;
					float[] orig = { slot.get(5).position[0], slot.get(5).position[1] };
					pendingChecker = new Sprite(tex, orig, new float[] { 1.f, 1.f, 1.f, 1.f });

					releaseTexture(slot.get(5).texture);
					if (slot.get(5).stackCount == 6) {
						slot.remove(5);
					} else {
						slot.get(5).stackCount--;
						slot.get(5).texture = createCountTexture(tex, slot.get(5).stackCount);
					}
				} else {
					pendingChecker = (Sprite) AppUtil.removeLast(slot, 1);
				}
			}
			pendingChecker.targetPos = BoardLayout.checkerPosition(boardOrientation, aspectRatio, false, pair[1], lowerPoints.get(pair[1]).size() + 1);
		}
		pendingChecker.startPos = new float[] { pendingChecker.position[0], pendingChecker.position[1] };
		// Marked while in flight; animatePendingChecker clears it when the checker lands.
		pendingChecker.suppressed = true;
		// Point 0 may have lost a checker, so its labels are rebuilt at once.
		refreshPointCounts();
	}

	/**
	 * Rebuilds the two labels giving how many sprites each side has on point 0, releasing the old
	 * label slots first. The count is the list size, since landing on point 0 never collapses the
	 * stack. BoardLayout positions are in aspect-free units and scaled here.
	 */
	public final void refreshPointCounts() {
		if (leftCountLabel != null) {
			releaseTexture(leftCountLabel.texture);
		}
		if (rightCountLabel != null) {
			releaseTexture(rightCountLabel.texture);
		}

		Checker tex = createTextTexture("" + upperPoints.get(0).size(), 0.65f);
		float[] pos = (boardOrientation == 1) ? BoardLayout.BOTTOM_RIGHT_CORNER : BoardLayout.BOTTOM_LEFT_EDGE;
		leftCountLabel = new Sprite(tex, new float[] { pos[0] * aspectRatio, pos[1] }, GlColors.WHITE);

		tex = createTextTexture("" + lowerPoints.get(0).size(), 0.65f);
		pos = (boardOrientation == 1) ? BoardLayout.TOP_RIGHT_CORNER : BoardLayout.TOP_LEFT_EDGE;
		rightCountLabel = new Sprite(tex, new float[] { pos[0] * aspectRatio, pos[1] }, GlColors.WHITE);
	}

	/**
	 * Rebuilds both pip labels. Each point from 1 to 24 adds its number times its checker count,
	 * using the counted sprite's stackCount once the list is full, and point 25 adds 25 per
	 * checker with its own limit of four. A full list on point 6 with stackCount 7 adds 42; point
	 * 0 adds nothing.
	 */
	public void refreshPipCounts() {
		if (leftPipLabel != null) {
			releaseTexture(leftPipLabel.texture);
		}
		if (rightPipLabel != null) {
			releaseTexture(rightPipLabel.texture);
		}

		int upperSum = 0;
		for (int i = 1; i < 25; i++) {
			int count = (upperPoints.get(i).size() < 6) ? upperPoints.get(i).size() : upperPoints.get(i).get(5).stackCount;
			upperSum += i * count;
		}
		upperSum += ((upperPoints.get(25).size() < 4) ? upperPoints.get(25).size() : upperPoints.get(25).get(3).stackCount) * 25;

		int lowerSum = 0;
		for (int i = 1; i < 25; i++) {
			int count = (lowerPoints.get(i).size() < 6) ? lowerPoints.get(i).size() : lowerPoints.get(i).get(5).stackCount;
			lowerSum += i * count;
		}
		lowerSum += ((lowerPoints.get(25).size() < 4) ? lowerPoints.get(25).size() : lowerPoints.get(25).get(3).stackCount) * 25;

		Checker tex = createTextTexture("Pips: " + upperSum, 0.65f);
		float[] pos = (boardOrientation == 1) ? BoardLayout.BOTTOM_CENTER_A : BoardLayout.BOTTOM_CENTER_C;
		// x adds half the text width, so the label's left edge sits on the layout anchor whatever
		// the text length.
		leftPipLabel = new Sprite(tex, new float[] { pos[0] * aspectRatio + tex.width / 2.f, pos[1] }, GlColors.WHITE);

		tex = createTextTexture("Pips: " + lowerSum, 0.65f);
		pos = (boardOrientation == 1) ? BoardLayout.TOP_CENTER_A : BoardLayout.TOP_CENTER_C;
		rightPipLabel = new Sprite(tex, new float[] { pos[0] * aspectRatio + tex.width / 2.f, pos[1] }, GlColors.WHITE);

		refreshPointCounts();
	}

	/**
	 * Selecting dims die index to 0.35 and pushes it; deselecting ignores index, pops the die
	 * dimmed last and lights it again, so it needs an earlier selection.
	 */
	public final void setDieSelected(boolean selected, int index) {
		if (selected) {
			pieceTint[index] = 0.35f;
			selectedSlots.add(index);
		} else {
			int j = selectedSlots.size() - 1;
			pieceTint[selectedSlots.get(j)] = 1.0f;
			selectedSlots.remove(j);
		}
	}

	/**
	 * Rebuilds the name, checker icon and score labels of both players, releasing the old slots.
	 * Each item's centre follows the previous one: its centre plus half its width plus a gap (0.02
	 * before the icon, 0.07 before the score) plus half the new width. A 0.3-wide name anchored at
	 * x -1 centres at -0.85, and a 0.137388-wide icon then centres near -0.611.
	 */
	public void showScores(String[] playerNames, int[] scores) {
		if (leftNameLabel != null) {
			releaseTexture(leftNameLabel.texture);
		}
		if (leftScoreLabel != null) {
			releaseTexture(leftScoreLabel.texture);
		}
		if (rightNameLabel != null) {
			releaseTexture(rightNameLabel.texture);
		}
		if (rightScoreLabel != null) {
			releaseTexture(rightScoreLabel.texture);
		}
		Checker tex;
		float[] pos;

		tex = createTextTexture(playerNames[0], 0.55f);
		pos = (boardOrientation == 1) ? BoardLayout.BOTTOM_LEFT_CORNER : BoardLayout.BOTTOM_CENTER_B;
		leftNameLabel = new Sprite(tex, new float[] { pos[0] * aspectRatio + tex.width / 2.f, pos[1] }, GlColors.WHITE);

		Checker ptex = (playerSide == 1) ? whitePieceTexture : blackPieceTexture;
		float[] ppos = new float[] { leftNameLabel.position[0] + leftNameLabel.texture.width / 2.f + 0.02f + ptex.width / 2.f, leftNameLabel.position[1] };
		leftPieceIcon = new Sprite(ptex, ppos, GlColors.WHITE);

		tex = createTextTexture("Score: " + scores[0] + " / " + matchLength, 0.4f);
		pos = new float[] { leftPieceIcon.position[0] + leftPieceIcon.texture.width / 2.f + 0.07f + tex.width / 2.f , leftPieceIcon.position[1] };
		leftScoreLabel = new Sprite(tex, pos, GlColors.WHITE);

		tex = createTextTexture(playerNames[1], 0.55f);
		pos = (boardOrientation == 1) ? BoardLayout.TOP_LEFT_CORNER : BoardLayout.TOP_CENTER_B;
		rightNameLabel = new Sprite(tex, new float[] { pos[0] * aspectRatio + tex.width / 2.f, pos[1] }, GlColors.WHITE);

		ptex = (playerSide == 1) ? blackPieceTexture : whitePieceTexture;
		ppos = new float[] { rightNameLabel.position[0] + rightNameLabel.texture.width / 2.f + 0.02f + ptex.width / 2.f, rightNameLabel.position[1] };
		rightPieceIcon = new Sprite(ptex, ppos, GlColors.WHITE);

		tex = createTextTexture("Score: " + scores[1] + " / " + matchLength, 0.4f);
		pos = new float[] { rightPieceIcon.position[0] + rightPieceIcon.texture.width / 2.f + 0.07f + tex.width / 2.f , rightPieceIcon.position[1] };
		rightScoreLabel = new Sprite(tex, pos, GlColors.WHITE);
	}

	/**
	 * True only when no checker, die or cube is animating and no roll or reveal is running;
	 * onDrawFrame greys the resign and undo buttons otherwise.
	 */
	public boolean isIdle() {
		if (movingChecker != null) return false;
		if (pendingChecker != null) return false;
		if (leftRolling) return false;
		if (rightRolling) return false;
		if (leftRevealing) return false;
		if (rightRevealing) return false;
		if (doublingCube != null && doublingCube.animating) return false;
		if (leftDie != null && leftDie.animating) return false;
		if (rightDie != null && rightDie.animating) return false;
		return true;
	}

	/**
	 * Hit test for the third option row of the resign menu: a box of half size 0.635 by 0.112
	 * around the row's BoardLayout point, matching the 1.27 by 0.224 hover frame. It stays false
	 * until onSurfaceChanged has built hoverShape, and touch coordinates must be in world units.
	 */
	public boolean isOnTripleRow(float touchPointX, float touchPointY) {
		if (hoverShape != null) {
			if (Math.abs(touchPointX - BoardLayout.RIGHT_STACK_OFFSETS[3][0]) < 0.635f
					&& Math.abs(touchPointY - BoardLayout.RIGHT_STACK_OFFSETS[3][1]) < 0.112f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Half sizes 0.3 by 0.15 match the 0.6 by 0.3 button frames of the atlas; the border itself
	 * counts as outside, as the test is strict.
	 */
	public boolean isOnNoButton(float touchPointX, float touchPointY) {
		if (noButton != null && noButton.texture != null && noButton.position != null) {
			float btnHalfW = 0.3f, btnHalfH = 0.15f;
			if (Math.abs(touchPointX - noButton.position[0]) < btnHalfW
					&& Math.abs(touchPointY - noButton.position[1]) < btnHalfH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same row test as isOnTripleRow, for the second row.
	 */
	public boolean isOnGammonRow(float touchPointX, float touchPointY) {
		if (hoverShape != null) {
			if (Math.abs(touchPointX - BoardLayout.RIGHT_STACK_OFFSETS[2][0]) < 0.635f
					&& Math.abs(touchPointY - BoardLayout.RIGHT_STACK_OFFSETS[2][1]) < 0.112f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same box as isOnNoButton, around the right choice button's position.
	 */
	public boolean isOnRightChoice(float touchPointX, float touchPointY) {
		if (rightChoiceButton != null && rightChoiceButton.texture != null && rightChoiceButton.position != null) {
			float btnHalfW = 0.3f, btnHalfH = 0.15f;
			if (Math.abs(touchPointX - rightChoiceButton.position[0]) < btnHalfW
					&& Math.abs(touchPointY - rightChoiceButton.position[1]) < btnHalfH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same row test, for the first row.
	 */
	public boolean isOnNormalRow(float touchPointX, float touchPointY) {
		if (hoverShape != null) {
			if (Math.abs(touchPointX - BoardLayout.RIGHT_STACK_OFFSETS[1][0]) < 0.635f
					&& Math.abs(touchPointY - BoardLayout.RIGHT_STACK_OFFSETS[1][1]) < 0.112f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same box test, around the yes button.
	 */
	public boolean isOnYesButton(float touchPointX, float touchPointY) {
		if (yesButton != null && yesButton.texture != null && yesButton.position != null) {
			float btnHalfW = 0.3f, btnHalfH = 0.15f;
			if (Math.abs(touchPointX - yesButton.position[0]) < btnHalfW
					&& Math.abs(touchPointY - yesButton.position[1]) < btnHalfH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same box test, around the third choice button.
	 */
	public boolean isOnThirdChoice(float touchPointX, float touchPointY) {
		if (thirdChoiceButton != null && thirdChoiceButton.texture != null && thirdChoiceButton.position != null) {
			float btnHalfW = 0.3f, btnHalfH = 0.15f;
			if (Math.abs(touchPointX - thirdChoiceButton.position[0]) < btnHalfW
					&& Math.abs(touchPointY - thirdChoiceButton.position[1]) < btnHalfH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same box test, around the left choice button.
	 */
	public boolean isOnLeftChoice(float touchPointX, float touchPointY) {
		if (leftChoiceButton != null && leftChoiceButton.texture != null && leftChoiceButton.position != null) {
			float btnHalfW = 0.3f, btnHalfH = 0.15f;
			if (Math.abs(touchPointX - leftChoiceButton.position[0]) < btnHalfW
					&& Math.abs(touchPointY - leftChoiceButton.position[1]) < btnHalfH) {
				return true;
			}
		}
		return false;
	}

	// Draws a tick (accepted) or a cross (rejected) onto the dialog bitmap.
	public void drawMarkerBars(boolean accepted, Canvas c, Paint p) {
		// Both marks are rectangles drawn on a rotated canvas; save and restore keep the rotation
		// off later drawing, and the paint goes back to white afterwards. For a 700-pixel-wide
		// bitmap the tick uses bar_w 50, bar_h 224 and bar_d 98: a long horizontal bar and a short
		// upright one meeting at (x, y), turned 45 degrees anticlockwise.
		if (accepted) {
			int w = c.getWidth();
			int h = c.getHeight();
			int x = (int) ((double) w * 0.45);
			int y = (int) ((double) h * 0.55);
			int bar_w = w / 14;
			int bar_h = (int) ((double) w * 0.32);
			int bar_d = (int) ((double) w * 0.14);

			Rect r1 = new Rect(x, y, x + bar_h, y + bar_w);
			Rect r2 = new Rect(x - bar_w, y - bar_d, x, y + bar_w);

			c.save();
			c.rotate(-45.f, x, y);
			// Translucent green in ARGB.
			p.setColor(0x4900FF00);
			c.drawRect(r1, p);
			c.drawRect(r2, p);
			p.setColor(Color.WHITE);
			c.restore();
		} else {
			// The cross: one upright bar through the centre and two arms beside it, so the centre
			// square is drawn once, turned 45 degrees; bar_d is 161 on a 700-pixel bitmap.
			int w = c.getWidth();
			int h = c.getHeight();
			int x = (int) ((double) w * 0.5);
			int y = (int) ((double) h * 0.52);
			int bar_w = w / 14;
			int bar_d = (int)((double)w * 0.23);
			int hb = bar_w/2;

			Rect r1 = new Rect(x-hb, y-bar_d, x+hb, y+bar_d);
			Rect r2 = new Rect(x-bar_d, y-hb, x-hb, y+hb);
			Rect r3 = new Rect(x+hb, y-hb, x+bar_d, y+hb);

			c.save();
			c.rotate(45.f, x, y);
			p.setColor(0x51FF0000);
			c.drawRect(r1, p);
			c.drawRect(r2, p);
			c.drawRect(r3, p);
			p.setColor(Color.WHITE);
			c.restore();
		}
	}

	// Draws the open dialog with its backdrop, buttons and resign option markers.
	public void drawButtons(long now) {
		// Draws the open dialog last in the frame, so it covers everything, and turns
		// spinnerEnabled off, which keeps the spinner hidden until other code enables it again.
		// Button frames from the atlas are 0 yes, 1 no, 2 left choice, 3 right choice and 4 third
		// choice; message and result dialogs draw no buttons here.
		if (!dialogOpen) return;
		drawTime = now;
		spinnerEnabled = false;
		// Dim the board behind the dialog
		drawShapeAt(backdropShape, 0.f, 0.f);
		// Draw dialog texture
		drawTextureAt(dialogTexture, GlColors.WHITE, 0.f, 0.f);

		// Left choice button: double confirm, double offer and resign offer.
		if (gameScreen.dialogs.doubleConfirmOpen || gameScreen.dialogs.doubleOfferOpen || gameScreen.dialogs.resignOfferOpen) {
			Checker btnAtlas = buttonAtlas;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, leftChoiceButton.position[0], leftChoiceButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, 2);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, leftChoiceButton.color, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		// Right choice button: the double and resign offers only.
		if (gameScreen.dialogs.doubleOfferOpen || gameScreen.dialogs.resignOfferOpen) {
			Checker btnAtlas = buttonAtlas;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, rightChoiceButton.position[0], rightChoiceButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, 3);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, rightChoiceButton.color, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		if (gameScreen.dialogs.resignChoicesOpen) {
			Checker btnAtlas = buttonAtlas;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, yesButton.position[0], yesButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, 0);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, yesButton.color, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		// No button: double confirm and the resign menu.
		if (gameScreen.dialogs.doubleConfirmOpen || gameScreen.dialogs.resignChoicesOpen) {
			Checker btnAtlas = buttonAtlas;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, noButton.position[0], noButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, 1);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, noButton.color, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		if (gameScreen.dialogs.doubleOfferOpen || gameScreen.dialogs.resignOfferOpen) {
			Checker btnAtlas = buttonAtlas;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, thirdChoiceButton.position[0], thirdChoiceButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, 4);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, thirdChoiceButton.color, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		if (gameScreen.dialogs.resignChoicesOpen) {
			// The frame around the hovered row comes first, then the three empty rings, then the
			// dot on the chosen option.
			if (selectedPoint != -1) {
				float ptX = BoardLayout.RIGHT_STACK_OFFSETS[selectedPoint][0];
				float ptY = BoardLayout.RIGHT_STACK_OFFSETS[selectedPoint][1];
				drawShapeAt(hoverShape, ptX, ptY);
			}
			// Radio markers of the resign options, the chosen one filled
			drawShapeAt(markerShape, BoardLayout.LEFT_STACK_OFFSETS[1][0], BoardLayout.LEFT_STACK_OFFSETS[1][1]);
			drawShapeAt(markerShape, BoardLayout.LEFT_STACK_OFFSETS[2][0], BoardLayout.LEFT_STACK_OFFSETS[2][1]);
			drawShapeAt(markerShape, BoardLayout.LEFT_STACK_OFFSETS[3][0], BoardLayout.LEFT_STACK_OFFSETS[3][1]);
			drawShapeAt(pointerShape, BoardLayout.LEFT_STACK_OFFSETS[pointerIndex][0], BoardLayout.LEFT_STACK_OFFSETS[pointerIndex][1]);
		}
	}

	/**
	 * Draws a face of the fixed dice atlas at x dx, y 0 with the given alpha; value 6 selects
	 * frame 5. highlightColor is shared, so the alpha is set right before the uniform upload.
	 */
	public final void drawFixedDie(int value, float dx, float alpha) {
		highlightColor[3] = alpha;
		Checker tex = diceFixedTexture;
		FloatBuffer buf = tex.vertices;
		int slot = tex.textureSlot;
		GLES20.glUseProgram(textureProgram);
		Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, dx, 0.f, 0.f);
		GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
		GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, value - 1);
		GlTextures.bind(textureSamplerUniform, textureIds, slot);
		GLES20.glUniform4fv(textureColorUniform, 1, highlightColor, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	public final void drawRolledDice(boolean left) {
		Checker tex = diceFixedTexture;
		FloatBuffer buf = tex.vertices;
		int slot = tex.textureSlot;
		GLES20.glUseProgram(textureProgram);
		if (left) {
			// A landed die keeps its face value in stackCount, so the frame is one less.
			int value = leftDie.stackCount - 1;
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, leftDie.position[0], leftDie.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, value);
			GlTextures.bind(textureSamplerUniform, textureIds, slot);
		} else {
			int value = rightDie.stackCount - 1;
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, rightDie.position[0], rightDie.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, value);
			GlTextures.bind(textureSamplerUniform, textureIds, slot);
		}
		GLES20.glUniform4fv(textureColorUniform, 1, GlColors.WHITE, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	// Draws text wrapped at spaces, one line per call, each following line lineSp lower.
	public void drawWrappedText(Canvas c, Paint p, int screenWidth, String text, int color, float maxWsize, float size, float cx, float cy, float lineSp) {
		// Prefixes a left-to-right mark, then drops the last word again and again until the bitmap
		// fits within maxWsize times half of screenWidth, draws that line with its top-left at
		// (cx, cy) and recurses on the rest. The cut index found in line is valid in marked, since
		// line is always a prefix of it. With maxWsize 1.8 and a 700-pixel dialog the limit is 630
		// pixels.
		String marked = "\u200e" + text;
		Bitmap bmp = GlUtil.textBitmap(marked, size, color, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);

		int lastSpc = -1;
		String line = marked;
		while ((float) bmp.getWidth() > maxWsize * (float) screenWidth / 2.f) {
			lastSpc = line.lastIndexOf(" ");
			line = line.substring(0, lastSpc);
			bmp = GlUtil.textBitmap(line, size, color, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);
		}

		c.drawBitmap(bmp, cx, cy, p);
		bmp.recycle();

		// lastSpc stays -1 when the text fits at once, which ends the recursion.
		if (lastSpc != -1) {
			drawWrappedText(c, p, screenWidth, marked.substring(lastSpc + 1), color, maxWsize, size, cx, cy + lineSp, lineSp);
		}
	}

	/**
	 * Draws one frame back to front, since depth testing is off: board, labels, roll button, dice,
	 * roll animations, cones, dimmer, checkers, opening dice, resign and undo buttons, countdown
	 * bar, ok button, ring, cube, moving checker, returning checker, spinner and dialog. On the
	 * way it ends finished animations and hands control back to the engine.
	 */
	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		long now = System.currentTimeMillis();

		// Without an orientation there is no layout yet, so only the spinner is drawn.
		if (boardOrientation == -1) {
			drawSpinner(now);
			return;
		}

		// Draw board background
		if (boardOrientation != -1) {
			GLES20.glUseProgram(textureProgram);
			// The board quad spans -1 to 1 and is drawn without the projection, so it fills the
			// viewport; orientation 2 turns it 180 degrees about the y axis, mirroring it left to
			// right.
			if (boardOrientation == 1) {
				GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, identityMatrix, 0);
			} else if (boardOrientation == 2) {
				Matrix.rotateM(transformMatrix, 0, identityMatrix, 0, 180.f, 0.f, 1.f, 0.f);
				GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			}
			GlUtil.bindQuad(boardTexture.vertices, texturePositionAttrib, textureCoordAttrib);
			GlTextures.bind(textureSamplerUniform, textureIds, boardTexture.textureSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, GlColors.WHITE, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}

		drawSprite(leftNameLabel);
		drawSprite(leftPieceIcon);
		drawSprite(leftScoreLabel);
		drawSprite(rightNameLabel);
		drawSprite(rightPieceIcon);
		drawSprite(rightScoreLabel);
		drawSprite(leftPipLabel);
		drawSprite(leftCountLabel);
		drawSprite(rightPipLabel);
		drawSprite(rightCountLabel);

		// The roll button is frame 6 of the button atlas.
		if (rollButton.visible) {
			Checker btnAtlas = buttonAtlas;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, rollButton.position[0], rollButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, 6);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, rollButton.color, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}

		// Doubles draw the same value four times at the four slots, each with its own tint;
		// otherwise two dice at the two positions.
		if (showingMoveDice) {
			if (diceValues[0] == diceValues[1]) {
				drawFixedDie(diceValues[0], leftDiceSlots[0], pieceTint[0]);
				drawFixedDie(diceValues[0], leftDiceSlots[1], pieceTint[1]);
				drawFixedDie(diceValues[0], leftDiceSlots[2], pieceTint[2]);
				drawFixedDie(diceValues[0], leftDiceSlots[3], pieceTint[3]);
			} else {
				drawFixedDie(diceValues[0], leftDicePos[0], pieceTint[0]);
				drawFixedDie(diceValues[1], leftDicePos[1], pieceTint[1]);
			}
		} else if (showingRolledDice) {
			if (diceValues[0] == diceValues[1]) {
				drawFixedDie(diceValues[0], rightDiceSlots[0], pieceTint[0]);
				drawFixedDie(diceValues[0], rightDiceSlots[1], pieceTint[1]);
				drawFixedDie(diceValues[0], rightDiceSlots[2], pieceTint[2]);
				drawFixedDie(diceValues[0], rightDiceSlots[3], pieceTint[3]);
			} else {
				drawFixedDie(diceValues[0], rightDicePos[0], pieceTint[0]);
				drawFixedDie(diceValues[1], rightDicePos[1], pieceTint[1]);
			}
		}

		// Dice roll animations
		dotPhase = (dotPhase + 1) % 5;
		// dotPhase steps once per frame, so rolling dice change frame at the frame rate. A left
		// die rolls for 700 ms, then lands showing rolledDice[0] with startPos null, which arms
		// the slide further down. If the right die has not landed, engine phase 1 becomes 3 and
		// the right die's roll starts, and any other phase calls decideOpeningRoll; with both
		// landed the clock restarts, so the 500 ms pause before the slide counts from here.
		if (leftRolling) {
			if (now - animStartTime < 700) {
				drawRollingDie(dotPhase, leftDicePos[1]);
			} else {
				leftRolling = false;
				leftDie.visible = true;
				leftDie.stackCount = rolledDice[0];
				leftDie.startPos = null;
				pieceTint = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
				if (rightDie == null || !rightDie.visible) {
					GameEngine gameMgr = gameScreen.engine;
					if (gameMgr.phase == 1) {
						GamePresenter view = gameMgr.presenter;
						view.renderer.spinnerEnabled = true;
						gameMgr.phase = 3;
						view.startDieRoll(false, gameMgr.dice[1]);
					} else {
						gameMgr.decideOpeningRoll();
					}
				} else {
					animStartTime = System.currentTimeMillis();
				}
			}
		} else if (rightRolling) {
			// The right die lands the same way; if the left die has not landed, phase 1 becomes 2,
			// the roll button is shown and input is enabled, and any other phase calls
			// decideOpeningRoll.
			if (now - animStartTime < 700) {
				drawRollingDie(dotPhase, rightDicePos[1]);
			} else {
				rightRolling = false;
				rightDie.visible = true;
				rightDie.stackCount = rolledDice[1];
				rightDie.startPos = null;
				pieceTint = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
				if (leftDie == null || !leftDie.visible) {
					GameEngine gameMgr = gameScreen.engine;
					if (gameMgr.phase == 1) {
						gameMgr.phase = 2;
						gameMgr.presenter.showRollButton(true, false);
						GamePresenter view = gameMgr.presenter;
						view.renderer.spinnerEnabled = false;
						view.inputEnabled = true;
					} else {
						gameMgr.decideOpeningRoll();
					}
				} else {
					animStartTime = System.currentTimeMillis();
				}
			}
		} else if (leftRevealing) {
			// A reveal shows two rolling dice for 500 ms, one frame apart so they differ, then
			// shows the move dice at the left positions at full tint and posts ConfirmTask to the
			// engine's handler, so it runs from the handler's queue rather than inside this frame.
			if (now - animStartTime < 500) {
				drawRollingDie(dotPhase, leftDicePos[0]);
				drawRollingDie((dotPhase + 1) % 5, leftDicePos[1]);
			} else {
				leftRevealing = false;
				showingMoveDice = true;
				pieceTint = new float[] { 1, 1, 1, 1 };
				GameEngine gm = gameScreen.engine;
				gm.handler.post(new ConfirmTask(gm));
			}
		} else if (rightRevealing) {
			// Same for the right positions, ending with RetryTask.
			if (now - animStartTime < 500) {
				drawRollingDie(dotPhase, rightDicePos[0]);
				drawRollingDie((dotPhase + 1) % 5, rightDicePos[1]);
			} else {
				rightRevealing = false;
				showingRolledDice = true;
				pieceTint = new float[] { 1, 1, 1, 1 };
				GameEngine gm = gameScreen.engine;
				gm.handler.post(new RetryTask(gm));
			}
		}

		// Cones over the points the selected checker can move to
		if (hoverPoints != null) {
			// Cones above the centre line (positive y) are rotated 180 degrees about z so they
			// point the other way; those below are drawn as loaded.
			Iterator<float[]> it = hoverPoints.iterator();
			while (it.hasNext()) {
				float[] pt = it.next();
				if (pt[1] > 0.f) {
					Checker btnAtlas = coneTexture;
					float[] c = GlColors.HINT;
					float dx = pt[0], dy = pt[1];
					
					FloatBuffer buf = btnAtlas.vertices;
					int texSlot = btnAtlas.textureSlot;
					GLES20.glUseProgram(textureProgram);
					Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, dx, dy, 0.f);
					Matrix.rotateM(transformMatrix, 0, 180.f, 0.f, 0.f, 1.f);
					GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
					GlUtil.bindQuad(buf, texturePositionAttrib, textureCoordAttrib);
					GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
					GLES20.glUniform4fv(textureColorUniform, 1, c, 0);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
				} else {
					drawTextureAt(coneTexture, GlColors.HINT, pt[0], pt[1]);
				}
			}
		}
		// Drawn after the cones, over point 0's area.
		if (showDimmer) {
			drawShapeAt(dimmerShape, 0.f, 0.f);
		}

		// Sprites in flight or suppressed are skipped; movingChecker and pendingChecker are drawn
		// later by their own code.
		for (List<Sprite> point : upperPoints) {
			Iterator<Sprite> j = point.iterator();
			while (j.hasNext()) {
				Sprite spr = j.next();
				if (!spr.animating && !spr.suppressed) {
					if (spr.highlighted) {
						// |cos(2π·now/2000)| repeats every 1000 ms, so alpha pulses between 0.3
						// and 0.8.
						spr.color[3] = (float) Math.abs(Math.cos((double) now * 6.283185307179586D / 2000.0D)) * 0.5f + 0.3f;
					}
					drawSprite(spr);
				}
			}
		}
		// The lower side is drawn the same way.
		for (List<Sprite> point : lowerPoints) {
			Iterator<Sprite> j = point.iterator();
			while (j.hasNext()) {
				Sprite spr = j.next();
				if (!spr.animating && !spr.suppressed) {
					if (spr.highlighted) {
						spr.color[3] = (float) Math.abs(Math.cos((double) now * 6.283185307179586D / 2000.0D)) * 0.5f + 0.3f;
					}
					drawSprite(spr);
				}
			}
		}

		// Opening roll with both dice landed: after a 500 ms pause the die with the lower value
		// slides for 400 ms to the other one, the pair becomes the displayed move dice and the
		// engine decides. Equal values take the second branch.
		if (leftDie != null && leftDie.visible && rightDie != null && rightDie.visible) {
			int topV = leftDie.stackCount;
			int botV = rightDie.stackCount;

			// The left value is lower, so it joins the right side, and the dice are shown at the
			// right positions as {left, right}.
			if (topV < botV) {
				// Right die rolled higher: slide the left die over to the right dice
				if (leftDie.startPos == null) {
					if (now - animStartTime > 500) {
						leftDie.startPos = new float[] { leftDie.position[0], leftDie.position[1] };
						leftDie.targetPos = new float[] { rightDicePos[0], 0.f };
						animStartTime = System.currentTimeMillis();
					}
				} else {
					long passed = now - animStartTime;

					if (passed < 400) {
						double t = passed;
						// easeInOut turns elapsed time into an eased millisecond count, and
						// position is a weighted mix of start and target: at an eased 100 ms it is
						// 25% of the way.
						long elapsed = (long) AppUtil.easeInOut(t, 400.0D);
						leftDie.position[0] = leftDie.targetPos[0] * (float) elapsed / 400.0f
								+ (float) (400 - elapsed) * leftDie.startPos[0] / 400.0f;
						leftDie.position[1] = leftDie.targetPos[1] * (float) elapsed / 400.0f
								+ (float) (400 - elapsed) * leftDie.startPos[1] / 400.0f;
					} else {
						leftDie.position = new float[] { leftDie.targetPos[0], leftDie.targetPos[1] };
						int[] vals = { topV, botV };
						// The dice display takes over, so both opening dice are hidden;
						// decideOpeningRoll runs once, as the dice are no longer both visible in
						// the next frame.
						setDiceDisplay(true, false, vals, new float[] { 1, 1, 1, 1 });
						leftDie.visible = false;
						rightDie.visible = false;
						gameScreen.engine.decideOpeningRoll();
					}
				}
			} else {
				// Otherwise slide the right die over to the left dice
				if (rightDie.startPos == null) {
					// Mirror case: the right die joins the left side, and the dice are shown at
					// the left positions as {right, left}.
					if (now - animStartTime > 500) {
						rightDie.startPos = new float[] { rightDie.position[0], rightDie.position[1] };
						rightDie.targetPos = new float[] { leftDicePos[0], 0.f };
						animStartTime = System.currentTimeMillis();
					}
				} else {
					long passed = now - animStartTime;

					if (passed < 400) {
						double t = passed;
						long elapsed = (long) AppUtil.easeInOut(t, 400.0D);
						rightDie.position[0] = rightDie.targetPos[0] * (float) elapsed / 400.0f
								+ (float) (400 - elapsed) * rightDie.startPos[0] / 400.0f;
						rightDie.position[1] = rightDie.targetPos[1] * (float) elapsed / 400.0f
								+ (float) (400 - elapsed) * rightDie.startPos[1] / 400.0f;

					} else {
						rightDie.position = new float[] { rightDie.targetPos[0], rightDie.targetPos[1] };
						int[] vals = { botV, topV };
						setDiceDisplay(true, true, vals, new float[] { 1, 1, 1, 1 });
						leftDie.visible = false;
						rightDie.visible = false;
						gameScreen.engine.decideOpeningRoll();
					}
				}
			}
			// Both dice are drawn at their current positions, including in the frame the slide
			// ends.
			drawRolledDice(true);
			drawRolledDice(false);
		} else {
			if (leftDie != null && leftDie.visible) {
				drawRolledDice(true);
			}
			if (rightDie != null && rightDie.visible) {
				drawRolledDice(false);
			}
		}
		boolean idle = isIdle();

		if (resignButton != null) {
			Checker btnAtlas = resignButton.texture;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, resignButton.position[0], resignButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindQuad(buf, texturePositionAttrib, textureCoordAttrib);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			// Resign keeps its own colour only when idle with no countdown running; undo below
			// needs only idle.
			float[] textColor = (idle && !spinnerActive) ? resignButton.color : GlColors.DISABLED;
			GLES20.glUniform4fv(textureColorUniform, 1, textColor, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		if (undoButton != null) {
			Checker btnAtlas = undoButton.texture;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, undoButton.position[0], undoButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindQuad(buf, texturePositionAttrib, textureCoordAttrib);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			float[] textColor = idle ? undoButton.color : GlColors.DISABLED;
			GLES20.glUniform4fv(textureColorUniform, 1, textColor, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		if (spinnerActive) {
			long elapsed = now - spinnerStartTime;
			// After 1000 ms the bar ends: input turns off, both buttons go grey and the move is
			// reported through MoveCompleteTask.
			if (elapsed > 1000) {
				// The sprite colours themselves change, not just this frame's draw colour, so both
				// buttons stay grey until game code sets them again.
				gameScreen.inputEnabled = false;
				spinnerActive = false;
				undoButton.color = GlColors.DISABLED;
				resignButton.color = GlColors.DISABLED;
				GameEngine gm = gameScreen.engine;
				gm.handler.post(new MoveCompleteTask(gm));
			} else {
				GLES20.glUseProgram(flatProgram);
				GLES20.glUniformMatrix4fv(flatMatrixUniform, 1, false, projectionMatrix, 0);
				GLES20.glUniform4fv(flatColorUniform, 1, GlColors.WHITE, 0);

				// Bar that shrinks over one second next to the undo button
				float sx = spinnerBase[0] + unitSize * 0.06f;
				// The bar height shrinks from unitSize to 0 over the second, so at 250 ms it is
				// 0.75 unitSize; its width is 0.06 unitSize and it rises from spinnerBase.
				float sy = unitSize * (1000 - elapsed) / 1000.f + spinnerBase[1];
				float x0 = spinnerBase[0], y0 = spinnerBase[1];
				// 36 floats for six vertices, copied into a 144-byte direct buffer each frame.
				float[] square = new float[36];
				int count = 0;
				float[] fill = GlColors.WAVE;
				count = GlUtil.putVertex(square, x0, y0, fill, count);
				count = GlUtil.putVertex(square, sx, y0, fill, count);
				count = GlUtil.putVertex(square, sx, sy, fill, count);
				count = GlUtil.putVertex(square, x0, y0, fill, count);
				count = GlUtil.putVertex(square, sx, sy, fill, count);
				GlUtil.putVertex(square, x0, sy, fill, count);
				FloatBuffer buf = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(144), square);

				GlUtil.bindColored(buf, flatPositionAttrib, flatColorAttrib);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
			}
		}
		// The ok button is frame 5 of the atlas.
		if (okButton.visible) {
			Checker btnAtlas = buttonAtlas;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, okButton.position[0], okButton.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, 5);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, okButton.color, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}

		if (ringMarker.visible) {
			drawSprite(ringMarker);
		}
		// faceIndex stays -1 until placeDoublingCube runs, so the cube is not drawn before its
		// first placement.
		if (doublingEnabled && doublingCube != null && doublingCube.faceIndex != -1) {
			if (doublingCube.animating) {
				double t = now - animStartTime;
				// A 500 ms flight with the same eased mix as the dice.
				long elapsed = (long) AppUtil.easeInOut(t, 500.0D);
				if (elapsed < 500) {
					doublingCube.position[0] = doublingCube.targetPos[0] * (float) elapsed / 500.0f
							+ (float) (500 - elapsed) * doublingCube.startPos[0] / 500.0f;
					doublingCube.position[1] = doublingCube.targetPos[1] * (float) elapsed / 500.0f
							+ (float) (500 - elapsed) * doublingCube.startPos[1] / 500.0f;
				} else {
					doublingCube.position[0] = doublingCube.targetPos[0];
					doublingCube.position[1] = doublingCube.targetPos[1];
					doublingCube.animating = false;

					// On landing the target array decides what follows: home reached from negative
					// x shows the rejected-double dialog and home otherwise posts
					// DoubleTask(false); mid calls cpuAnswerDouble; bar opens the double offer;
					// accept posts DoubleTask(true); anchor calls handleDoubleResponse(true).
					if (doublingCube.targetPos == doubleHomeSlot) {
						if (doublingCube.startPos[0] < 0.f) {
							showDoubleResponse(true, gameScreen.engine.playerNames[1], false);
						} else {
							GameEngine gm = gameScreen.engine;
							gm.handler.post(new DoubleTask(gm, false));
						}
					} else if (doublingCube.targetPos == doubleMidSlot) {
						gameScreen.engine.cpuAnswerDouble();
					} else if (doublingCube.targetPos == doubleBarSlot) {
						showDoubleOffer(true, gameScreen.engine.playerNames[1]);
					} else if (doublingCube.targetPos == doubleAcceptSlot) {
						GameEngine gm = gameScreen.engine;
						gm.handler.post(new DoubleTask(gm, true));
					} else if (doublingCube.targetPos == doubleAnchorSlot) {
						gameScreen.engine.handleDoubleResponse(true);
					}
				}
			}
			Checker btnAtlas = doublingCube.texture;
			FloatBuffer buf = btnAtlas.vertices;
			int texSlot = btnAtlas.textureSlot;
			int fi = doublingCube.faceIndex;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, doublingCube.position[0], doublingCube.position[1], 0.f);
			GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
			GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, fi);
			GlTextures.bind(textureSamplerUniform, textureIds, texSlot);
			GLES20.glUniform4fv(textureColorUniform, 1, doublingCube.color, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		// The forward move lands after 350 ms: the sprite joins the list of the point under its
		// target, then the next step starts, or after the last step the pip counts refresh and the
		// engine is told.
		if (movingChecker != null) {
			double t = now - animStartTime;
			long elapsed = (long) AppUtil.easeInOut(t, 350.0D);
			if (elapsed < 350) {
				movingChecker.position[0] = movingChecker.targetPos[0] * (float) elapsed / 350.0f
						+ (float) (350 - elapsed) * movingChecker.startPos[0] / 350.0f;
				movingChecker.position[1] = movingChecker.targetPos[1] * (float) elapsed / 350.0f
						+ (float) (350 - elapsed) * movingChecker.startPos[1] / 350.0f;
				drawSprite(movingChecker);
			} else {
				movingChecker.animating = false;
				movingChecker.position[0] = movingChecker.targetPos[0];
				movingChecker.position[1] = movingChecker.targetPos[1];
				// findPoint takes layout units, so x is divided by aspectRatio again; position
				// already holds the world value and is left alone.
				movingChecker.targetPos[0] = movingChecker.targetPos[0] / aspectRatio;
				boolean isUpper = true;
				// A checker wearing the lower side's texture goes to the lower lists, with y
				// negated before the lookup.
				if (playerSide == 1 && movingChecker.texture == blackPieceTexture
						|| playerSide == 2 && movingChecker.texture == whitePieceTexture) {
					isUpper = false;
					movingChecker.targetPos[1] = -movingChecker.targetPos[1];
				}
				int point = BoardLayout.findPoint(boardOrientation, movingChecker.targetPos);

				if (isUpper) {
					// Point 0 switches the sprite to the thin stacked texture and never collapses.
					if (point == 0) {
						movingChecker.texture = (playerSide == 1) ? whitePieceStackTexture : blackPieceStackTexture;
						upperPoints.get(point).add(movingChecker);
					} else if (point == 25) {
						List<Sprite> pt = upperPoints.get(point);
						// Point 25: the fourth checker becomes the counted sprite with stackCount
						// 4; after that the counted sprite's total rises, its texture is redrawn
						// and the arriving sprite is dropped.
						if (pt.size() < 3) {
							pt.add(movingChecker);
						} else if (pt.size() == 3) {
							movingChecker.stackCount = 4;
							movingChecker.texture = createCountTexture(movingChecker.texture, 4);
							pt.add(movingChecker);
						} else {
							releaseTexture(pt.get(3).texture);
							pt.get(3).stackCount++;
							pt.get(3).texture = createCountTexture(movingChecker.texture, pt.get(3).stackCount);
						}
					} else {
						List<Sprite> pt = upperPoints.get(point);
						// Other points: the sixth checker becomes counted with 6; a full list with
						// stackCount 7 goes to 8 and stays six long.
						if (pt.size() < 5) {
							pt.add(movingChecker);
						} else if (pt.size() == 5) {
							movingChecker.stackCount = 6;
							movingChecker.texture = createCountTexture(movingChecker.texture, 6);
							pt.add(movingChecker);
						} else {
							releaseTexture(pt.get(5).texture);
							pt.get(5).stackCount++;
							pt.get(5).texture = createCountTexture(movingChecker.texture, pt.get(5).stackCount);
						}
					}
				} else {
					if (point == 0) {
						movingChecker.texture = (playerSide == 1) ? blackPieceStackTexture : whitePieceStackTexture;
						lowerPoints.get(point).add(movingChecker);
					} else if (point == 25) {
						List<Sprite> pt = lowerPoints.get(point);
						if (pt.size() < 3) {
							pt.add(movingChecker);
						} else if (pt.size() == 3) {
							movingChecker.stackCount = 4;
							movingChecker.texture = createCountTexture(movingChecker.texture, 4);
							pt.add(movingChecker);
						} else {
							releaseTexture(pt.get(3).texture);
							pt.get(3).stackCount++;
							pt.get(3).texture = createCountTexture(movingChecker.texture, pt.get(3).stackCount);
						}
					} else {
						List<Sprite> pt = lowerPoints.get(point);
						if (pt.size() < 5) {
							pt.add(movingChecker);
						} else if (pt.size() == 5) {
							movingChecker.stackCount = 6;
							movingChecker.texture = createCountTexture(movingChecker.texture, 6);
							pt.add(movingChecker);
						} else {
							releaseTexture(pt.get(5).texture);
							pt.get(5).stackCount++;
							pt.get(5).texture = createCountTexture(movingChecker.texture, pt.get(5).stackCount);
						}
					}
				}
				// Drawn once more at the landing spot in this frame, since it joined its list
				// after the checker loop had run.
				drawSprite(movingChecker);
				movingChecker = null;

				// After the last step, pips refresh and TouchEventTask is posted unless the engine
				// holds its input lock; otherwise beginMove starts the next step and restarts the
				// shared clock.
				if (moveIndex == rollPath.size() - 1) {
					refreshPipCounts();
					GameEngine gm = gameScreen.engine;
					if (!gm.inputLock) {
						gm.handler.post(new TouchEventTask(gm));
					}
				} else {
					beginMove(rollPath, moveIndex + 1);
				}
			}
		}

		// The returning checker, spinner and dialog come last, on top of the rest.
		animatePendingChecker(now);
		drawSpinner(now);
		drawButtons(now);
	}

	/**
	 * Sets the viewport every time; the one-time block sizes pieces, builds shapes, loads every
	 * texture into slots from 0 upwards and places all fixed positions for the orientation.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);

		// The setup runs once (a new context loads the textures again in onSurfaceCreated); later
		// surface changes only update the viewport. Sizes come from the
		// aspectRatio fixed in the constructor, not from width and height.
		if (!surfaceReady) {
			unitSize = aspectRatio * 0.133333f;
			cubeSize = Math.min(unitSize, 0.22f);
			pieceSize = Math.min(pieceSize, unitSize);

			markerShape = GlUtil.createRing(0.f, 0.f, 0.1f);
			pointerShape = GlUtil.createDot(0.f, 0.f, 0.1f);
			hoverShape = GlUtil.createFrame(1.27f, 0.224f);

			// The backdrop covers the whole visible area, from -aspectRatio to aspectRatio.
			float[] fscreen = { -aspectRatio, -1.f, aspectRatio, 1.f };
			backdropShape = GlUtil.createRect(fscreen, GlColors.BACKDROP);

			// Every slot is marked free before loading, so the loads below take slots in this
			// exact order; the reload in onSurfaceCreated depends on that order.
			for (int i = 0; i < slotInUse.length; i++) {
				slotInUse[i] = true;
			}

			AssetManager mgr = activity.getAssets();
			// An IOException from any asset skips every load after it.
			try {
				boardTexture = loadBoardTexture(mgr.open("zalnovio/zalnovio-board.jpg"));
				whitePieceTexture = loadPieceTexture(mgr.open("zalnovio/white-piece.png"), 0.137388f, 0.137388f);
				whitePieceStackTexture = loadPieceTexture(mgr.open("zalnovio/white-piece2.png"), 0.137388f, 0.0476187f);
				blackPieceTexture = loadPieceTexture(mgr.open("zalnovio/black-piece.png"), 0.137388f, 0.137388f);
				blackPieceStackTexture = loadPieceTexture(mgr.open("zalnovio/black-piece2.png"), 0.137388f, 0.0476187f);
				whiteRingTexture = loadPieceTexture(mgr.open("zalnovio/white-ring.png"), 0.15112682f, 0.15112682f);
				ringMarker = new Sprite(whiteRingTexture, new float[] { 0.f, 0.f }, GlColors.RING);
				// The cone width scales with aspectRatio, like the point spacing along x.
				coneTexture = loadPieceTexture(mgr.open("zalnovio/cone.png"), aspectRatio * 0.138f, 0.69f);

				// All seven button sprites share the atlas and pick their frame when drawn; their
				// positions come from the layout below or the dialog methods.
				buttonAtlas = loadButtonAtlas(mgr.open("zalnovio/wide-buttons.png"));
				yesButton = new Sprite(buttonAtlas, new float[] { 0.f, 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });
				noButton = new Sprite(buttonAtlas, new float[] { 0.f, 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });
				leftChoiceButton = new Sprite(buttonAtlas, new float[] { 0.f, 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });
				rightChoiceButton = new Sprite(buttonAtlas, new float[] { 0.f, 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });
				thirdChoiceButton = new Sprite(buttonAtlas, new float[] { 0.f, 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });
				okButton = new Sprite(buttonAtlas, new float[] { 0.f, 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });
				rollButton = new Sprite(buttonAtlas, new float[] { 0.f, 0.f }, new float[] { 1.f, 1.f, 1.f, 1.f });

				// pieceSize and cubeSize were capped above, before these quads are sized from
				// them.
				diceFixedTexture = loadCubeTexture(mgr.open("zalnovio/dice-fixed.png"), pieceSize);
				diceRandomTexture = loadPieceStackTexture(mgr.open("zalnovio/dice-random.png"));
				doublingCubeTexture = loadCubeTexture(mgr.open("zalnovio/doubling-cubes.png"), cubeSize);
				// The undo and resign icons start grey and without a position, which the layout
				// below supplies.
				Checker tmp = loadIconTexture(mgr.open("common/undo-button.png"));
				undoButton =  new Sprite(tmp, null, GlColors.DISABLED);
				tmp = loadIconTexture(mgr.open("zalnovio/resign-button.png"));
				resignButton = new Sprite(tmp, null, GlColors.DISABLED);
			} catch (IOException e) {}
			int orientation = boardOrientation;
			boardOrientation = orientation;

			float[] bbox = new float[4];
			// Dimmer rectangle over point 0's area, as left, bottom, right, top. Orientation 2
			// negates x and swaps the sides so left stays the smaller: an anchor from 0.8 to 0.95
			// with aspect 2 becomes -1.9 to -1.6.
			float[] anchor = BoardLayout.POINT_RECT_0;
			if (orientation == 1) {
				bbox[0] = anchor[0] * aspectRatio;
				bbox[1] = anchor[1];
				bbox[2] = anchor[2] * aspectRatio;
				bbox[3] = anchor[3];
			} else {
				bbox[0] = -anchor[2] * aspectRatio;
				bbox[1] = anchor[1];
				bbox[2] = -anchor[0] * aspectRatio;
				bbox[3] = anchor[3];
			}
			dimmerShape = GlUtil.createRect(bbox, GlColors.HINT);

			// Orientation 1: resign half an icon left of centre and above it, undo mirrored below,
			// and the countdown bar starting at the undo icon's bottom-left corner. spinnerOffset
			// and rollButton.position become one array.
			if (orientation == 1) {
				float w = unitSize;
				resignButton.position = new float[] { -w / 2.f,  w / 2.f + 0.07f };
				undoButton.position = new float[] { resignButton.position[0] - w * 0.002f, -resignButton.position[1] };
				spinnerBase = new float[] { undoButton.position[0] - w / 2.f,  undoButton.position[1] - w / 2.f };

				spinnerOffset = new float[] { aspectRatio * 0.4f, 0.f };
				rollButton.position = spinnerOffset;

				barOffset = new float[] { spinnerOffset[0], 0.f };
				homeOffset = new float[] { aspectRatio * -0.533333f, 0.f };
				for (int i = 0; i < 2; i++) {
					// Dice and slot positions are BoardLayout values times aspectRatio;
					// orientation 2 negates them and swaps the left and right anchors.
					leftDicePos[i] = BoardLayout.BAR_ANCHOR[i] * aspectRatio;
					rightDicePos[i] = BoardLayout.MIDDLE_ANCHOR[i] * aspectRatio;
				}
				for (int i = 0; i < 4; i++) {
					leftDiceSlots[i] = BoardLayout.DIE_OFFSETS[i] * aspectRatio;
					rightDiceSlots[i] = BoardLayout.BAR_OFFSETS[i] * aspectRatio;
				}

				// The accept and anchor slots sit half a cube from the bottom and top edges: with
				// cubeSize 0.22, at y -0.89 and 0.89.
				doubleHomeSlot = new float[] { 0.9f * aspectRatio, 0.f };
				doubleMidSlot = new float[] { -0.53333f * aspectRatio, 0.f };
				doubleBarSlot = new float[] { 0.4f * aspectRatio, 0.f };
				doubleAcceptSlot = new float[] { aspectRatio * -0.066667f, -1.f + cubeSize / 2.f };
				doubleAnchorSlot = new float[] { aspectRatio * -0.066667f, 1.f - cubeSize / 2.f };
			} else {
				// Orientation 2 mirrors the same layout in x.
				float w = unitSize;
				resignButton.position = new float[] {  w / 2.f,  w  / 2.f + 0.07f };
				undoButton.position = new float[] { resignButton.position[0] - w * 0.002f, -resignButton.position[1] };
				spinnerBase = new float[] { undoButton.position[0] - w / 2.f,  undoButton.position[1] - w / 2.f };

				spinnerOffset = new float[] { 0.533333f * aspectRatio, 0.f };
				rollButton.position = spinnerOffset;

				barOffset = new float[] { spinnerOffset[0], 0.f };
				homeOffset = new float[] { aspectRatio * -0.4f, 0.f };
				for (int i = 0; i < 2; i++) {
					leftDicePos[i] = -BoardLayout.MIDDLE_ANCHOR[i] * aspectRatio;
					rightDicePos[i] = -BoardLayout.BAR_ANCHOR[i] * aspectRatio;
				}
				for (int i = 0; i < 4; i++) {
					leftDiceSlots[i] = -BoardLayout.BAR_OFFSETS[i] * aspectRatio;
					rightDiceSlots[i] = -BoardLayout.DIE_OFFSETS[i] * aspectRatio;
				}

				doubleHomeSlot = new float[] { -0.9f * aspectRatio, 0.f };
				doubleMidSlot = new float[] { -0.4f * aspectRatio, 0.f };
				doubleBarSlot = new float[] { 0.53333f * aspectRatio, 0.f };
				doubleAcceptSlot = new float[] { aspectRatio * 0.066667f, -1.f + cubeSize / 2.f };
				doubleAnchorSlot = new float[] { aspectRatio * 0.066667f, 1.f - cubeSize / 2.f };
			}
			// The dice sprites need the dice positions set above; the cube is then created at a
			// copy of the home slot, so in-place animation writes never change the slot itself.
			createDiceSprites();

			// Place doubling cube
			doublingCube = new Sprite(doublingCubeTexture, new float[] { doubleHomeSlot[0], doubleHomeSlot[1] }, new float[] { 1.f, 1.f, 1.f, 1.f });
			// Set last so this block runs only once.
			surfaceReady = true;
		}
	}

	/**
	 * Runs for each new GL context. Depth testing and culling are off and alpha blending is on, so
	 * draw order alone decides what covers what. The texture program multiplies the sampled texel
	 * by u_Color and the flat program the vertex colour by u_Color; the handle lookups by name
	 * must match these shader sources.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Background clear colour from a packed ARGB constant.
		float[] clear = GlColors.fromArgb(0xFF37624A);
		GLES20.glClearColor(clear[0], clear[1], clear[2], clear[3]);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		textureProgram = GlUtil.createProgram("uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
				"precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
		textureMatrixUniform = GLES20.glGetUniformLocation(textureProgram, "u_Matrix");
		textureColorUniform = GLES20.glGetUniformLocation(textureProgram, "u_Color");
		textureSamplerUniform = GLES20.glGetUniformLocation(textureProgram, "u_TextureUnit");
		texturePositionAttrib = GLES20.glGetAttribLocation(textureProgram, "a_Position");
		textureCoordAttrib = GLES20.glGetAttribLocation(textureProgram, "a_TextureCoordinates");

		flatProgram = GlUtil.createProgram("uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    v_Color = a_Color;\n    gl_Position = u_Matrix * a_Position;\n}",
				"precision mediump float;\n\nuniform vec4 u_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    gl_FragColor = v_Color * u_Color;\n}");
		flatMatrixUniform = GLES20.glGetUniformLocation(flatProgram, "u_Matrix");
		flatColorUniform = GLES20.glGetUniformLocation(flatProgram, "u_Color");
		flatPositionAttrib = GLES20.glGetAttribLocation(flatProgram, "a_Position");
		flatColorAttrib = GLES20.glGetAttribLocation(flatProgram, "a_Color");
		// A later call comes with a new context, which holds none of the textures loaded before.
		// A second renderer loads them again into this one's slots, in the same order, so the
		// Checkers and sprites in use stay as they are and draw the new textures.
		if (surfaceReady) {
			// Only the texture names the loader writes into the shared textureIds array outlive
			// it; its own Checkers, sprites and positions are discarded.
			BoardRenderer loader = new BoardRenderer(activity, gameScreen, matchLength, doublingEnabled, playerSide, boardOrientation);
			loader.textureIds = textureIds;
			loader.onSurfaceChanged(gl, screenWidth, screenHeight);
		}
	}

	/**
	 * Draws frame value, 0 to 4, of the five rolling frames at x dx, y 0.
	 */
	public final void drawRollingDie(int value, float dx) {
		Checker tex = diceRandomTexture;
		FloatBuffer buf = tex.vertices;
		int slot = tex.textureSlot;
		GLES20.glUseProgram(textureProgram);
		Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, dx, 0.f, 0.f);
		GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, transformMatrix, 0);
		GlUtil.bindFrame(buf, texturePositionAttrib, textureCoordAttrib, value);
		GlTextures.bind(textureSamplerUniform, textureIds, slot);
		GLES20.glUniform4fv(textureColorUniform, 1, GlColors.WHITE, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	/**
	 * Centres the bitmap on (cx, cy); the half sizes use integer division before the float add.
	 */
	public void drawCenteredText(Canvas c, Paint p, int screenWidth, String text, int color, float maxWsize, float size, float cx, float cy) {
		Bitmap bmp = renderTextBitmap(text, color, Color.TRANSPARENT, maxWsize, size, screenWidth);
		c.drawBitmap(bmp, -bmp.getWidth() / 2 + cx, -bmp.getHeight() / 2 + cy, p);
		bmp.recycle();
	}

	/**
	 * Left edge at cx, centred vertically on cy.
	 */
	public void drawLeftText(Canvas c, Paint p, int screenWidth, String text, int color, float maxWsize, float size, float cx, float cy) {
		Bitmap bmp = renderTextBitmap(text, color, Color.TRANSPARENT, maxWsize, size, screenWidth);
		c.drawBitmap(bmp, cx, -bmp.getHeight() / 2 + cy, p);
		bmp.recycle();
	}

	/**
	 * Moves the returning checker for 350 ms with the same eased mix as movingChecker, then puts
	 * it in the list of its landing point and either starts the next step back or hands control to
	 * the engine.
	 */
	public final void animatePendingChecker(long now) {
		if (pendingChecker == null) return;
		double elapsedTime = now - animStartTime;
		long elapsed = (long) AppUtil.easeInOut(elapsedTime, 350.0D);

		if (elapsed < 350) {
			pendingChecker.position[0] = pendingChecker.targetPos[0] * (float) elapsed / 350.0f
					+ (float) (350 - elapsed) * pendingChecker.startPos[0] / 350.0f;
			pendingChecker.position[1] = pendingChecker.targetPos[1] * (float) elapsed / 350.0f
					+ (float) (350 - elapsed) * pendingChecker.startPos[1] / 350.0f;
			drawSprite(pendingChecker);
		} else {
			// Cleared before landing, so the point loop draws it from the next frame on.
			pendingChecker.suppressed = false;
			pendingChecker.position[0] = pendingChecker.targetPos[0];
			pendingChecker.position[1] = pendingChecker.targetPos[1];
			// Back to layout units for findPoint, as in the forward landing.
			pendingChecker.targetPos[0] = pendingChecker.targetPos[0] / aspectRatio;
			boolean isUpper = true;
			if (playerSide == 1 && pendingChecker.texture == blackPieceTexture
					|| playerSide == 2 && pendingChecker.texture == whitePieceTexture) {
				isUpper = false;
				pendingChecker.targetPos[1] = -pendingChecker.targetPos[1];
			}
			int tp = BoardLayout.findPoint(boardOrientation, pendingChecker.targetPos);

			// Same collapse rules as the forward landing, except that point 0 has no case of its
			// own and goes through the five-plus-one branch.
			if (isUpper) {
				if (tp == 25) {
					List<Sprite> point = upperPoints.get(tp);
					if (point.size() < 3) {
						point.add(pendingChecker);
					} else if (point.size() == 3) {
						pendingChecker.stackCount = 4;
						pendingChecker.texture = createCountTexture(pendingChecker.texture, 4);
						point.add(pendingChecker);
					} else {
						releaseTexture(point.get(3).texture);
						point.get(3).stackCount++;
						point.get(3).texture = createCountTexture(pendingChecker.texture, point.get(3).stackCount);
					}
				} else {
					List<Sprite> point = upperPoints.get(tp);
					if (point.size() < 5) {
						point.add(pendingChecker);
					} else if (point.size() == 5) {
						pendingChecker.stackCount = 6;
						pendingChecker.texture = createCountTexture(pendingChecker.texture, 6);
						point.add(pendingChecker);
					} else {
						releaseTexture(point.get(5).texture);
						point.get(5).stackCount++;
						point.get(5).texture = createCountTexture(pendingChecker.texture, point.get(5).stackCount);
					}
				}
			} else if (tp == 25) {
				List<Sprite> point = lowerPoints.get(tp);
				if (point.size() < 3) {
					point.add(pendingChecker);
				} else if (point.size() == 3) {
					pendingChecker.stackCount = 4;
					pendingChecker.texture = createCountTexture(pendingChecker.texture, 4);
					point.add(pendingChecker);
				} else {
					releaseTexture(point.get(3).texture);
					point.get(3).stackCount++;
					point.get(3).texture = createCountTexture(pendingChecker.texture, point.get(3).stackCount);
				}
			} else {
				List<Sprite> point = lowerPoints.get(tp);
				if (point.size() < 5) {
					point.add(pendingChecker);
				} else if (point.size() == 5) {
					pendingChecker.stackCount = 6;
					pendingChecker.texture = createCountTexture(pendingChecker.texture, 6);
					point.add(pendingChecker);
				} else {
					releaseTexture(point.get(5).texture);
					point.get(5).stackCount++;
					point.get(5).texture = createCountTexture(pendingChecker.texture, point.get(5).stackCount);
				}
			}
			drawSprite(pendingChecker);
			pendingChecker = null;

			// The entry just finished is still last in rollPath; when its side equals the first
			// entry's, the step undone is the one that began the move.
			if (((int[]) AppUtil.getFromEnd(rollPath, 1))[0] == rollPath.get(0)[0]) {
				// Last step of the undone move: hand control back to the engine
				rollPath.remove(rollPath.size() - 1);
				if (rollPath.isEmpty() || rollPath.get(0)[0] != 2) {
					undoButton.color = GlColors.DISABLED;
				} else {
					undoButton.color = GlColors.WHITE;
				}
				refreshPipCounts();
				GameEngine gm = gameScreen.engine;
				// The engine goes back to phase 5 with its legal source points worked out again
				// and highlighted, resign enabled, undo enabled only if moveHistory holds moves,
				// and the input lock released.
				int[] moves = gm.getExpandedMoves();
				gm.phase = 5;
				int[] combo = gm.board.board.makeDiceCombo(gm.dice[0], gm.dice[1], moves);
				gm.legalSources = gm.board.board.collectScoringTotals(gm.turnMoves, combo, moves);
				gm.presenter.highlightCells(gm.legalSources);
				float[] enabled = GlColors.WHITE;
				gm.presenter.renderer.resignButton.color = enabled;
				if (gm.moveHistory.isEmpty()) {
					gm.presenter.renderer.undoButton.color = GlColors.DISABLED;
				} else {
					gm.presenter.renderer.undoButton.color = enabled;
				}
				gm.inputLock = false;
			} else {
				// Start animation of next move
				rollPath.remove(rollPath.size() - 1);
				// Other steps are unwound one after another, each starting as soon as the previous
				// one lands.
				beginPendingMove();
			}
		}
	}

	/**
	 * Draws a ring-shaped arc at spinnerOffset whose start angle and length both change with time:
	 * each angle follows a cosine-modulated clock, the end taken from a clock 562 ms ahead. It is
	 * built from 40 segments of two triangles between radius 0.119 (0.14 × 0.85) and 0.14, 240
	 * vertices in all.
	 */
	public final void drawSpinner(long now) {
		// Nothing is drawn while the spinner is disabled, input is enabled or a dialog is open.
		if (!spinnerEnabled  || gameScreen.inputEnabled || dialogOpen) return;

		GLES20.glUseProgram(flatProgram);
		Matrix.translateM(transformMatrix, 0, projectionMatrix, 0, spinnerOffset[0], spinnerOffset[1], 0.f);
		GLES20.glUniformMatrix4fv(flatMatrixUniform, 1, false, transformMatrix, 0);
		GLES20.glUniform4fv(flatColorUniform, 1, GlColors.WHITE, 0);

		// Arc whose start and end run around the circle at a varying speed
		double a1 = (double) (now * 2L);
		double t1 = (double) now - Math.cos(a1 * Math.PI / 1500.0D) * 238.73241463784302D;
		double a2 = t1 * 1.8D * Math.PI / 1500.0D;
		long later = now + 562L;
		double a3 = (double) (later * 2L);
		t1 = (double) later - Math.cos(a3 * Math.PI / 1500.0D) * 238.73241463784302D;
		double z = t1 * 1.8D * Math.PI / 1500.0D - a2;

		// 1440 floats, six per vertex, filling a 5760-byte direct buffer.
		float[] verts = new float[1440];
		int length = 0;

		for (int i = 0; i < 40; i++) {
			double a = (double) i * z / 40.0D + a2;
			double anext = (double) (i + 1) * z / 40.0D + a2;

			float x = (float) Math.cos(a) * 0.14F * 0.85F;
			float y2 = (float) Math.sin(a) * 0.14F * 0.85F;
			float dx = (float) Math.cos(a) * 0.14F;
			float dy = (float) Math.sin(a) * 0.14F;
			float xnext = (float) Math.cos(anext) * 0.14F * 0.85F;
			float y1 = (float) Math.sin(anext) * 0.14F * 0.85F;
			float eax = (float) Math.cos(anext) * 0.14F;
			float eany = (float) Math.sin(anext) * 0.14F;
			float[] factor = GlColors.RING;
			// The nested calls run innermost first, giving each segment the triangles inner-start,
			// outer-start, outer-end and inner-start, outer-end, inner-end.
			length = GlUtil.putVertex(verts, xnext, y1, factor, GlUtil.putVertex(verts, eax, eany, factor, 
					GlUtil.putVertex(verts, x, y2, factor, GlUtil.putVertex(verts, eax, eany, factor, GlUtil.putVertex(verts, dx, dy, factor, GlUtil.putVertex(verts, x, y2, factor, length))))));
		}
		GlUtil.bindColored(AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(5760), verts), flatPositionAttrib, flatColorAttrib);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 240);
	}

	// Six square faces laid out 2 x 3 in the atlas.
	public final Checker loadCubeTexture(InputStream in, float size) throws IOException {
		// Six square faces of side size, two triangles each; face n uses column n % 2 and row n /
		// 2 of thirds, so face 3 covers u 0.5 to 1 and v 1/3 to 2/3. 576 bytes hold 36 vertices of
		// four floats, and bindFrame is later given a face number.
		Checker result = new Checker();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		float lo = -size / 2.0f;
		float hi = size / 2.0f;
		float[] verts = {
				lo, lo, 0.f, 0.333333f,  hi, lo, 0.5f, 0.333333f,  hi, hi, 0.5f, 0.f,
				lo, lo, 0.f, 0.333333f,  hi, hi, 0.5f, 0.f,  lo, hi, 0.f, 0.f,
				lo, lo, 0.5f, 0.333333f,  hi, lo, 1.f, 0.333333f,  hi, hi, 1.f, 0.f,
				lo, lo, 0.5f, 0.333333f,  hi, hi, 1.f, 0.f,  lo, hi, 0.5f, 0.f,
				lo, lo, 0.f, 0.666667f,  hi, lo, 0.5f, 0.666667f,  hi, hi, 0.5f, 0.333333f,
				lo, lo, 0.f, 0.666667f,  hi, hi, 0.5f, 0.333333f,  lo, hi, 0.f, 0.333333f,
				lo, lo, 0.5f, 0.666667f,  hi, lo, 1.f, 0.666667f,  hi, hi, 1.f, 0.333333f,
				lo, lo, 0.5f, 0.666667f,  hi, hi, 1.f, 0.333333f,  lo, hi, 0.5f, 0.333333f,
				lo, lo, 0.f, 1.f,  hi, lo, 0.5f, 1.f,  hi, hi, 0.5f, 0.666667f,
				lo, lo, 0.f, 1.f,  hi, hi, 0.5f, 0.666667f,  lo, hi, 0.f, 0.666667f,
				lo, lo, 0.5f, 1.f,  hi, lo, 1.f, 1.f,  hi, hi, 1.f, 0.666667f,
				lo, lo, 0.5f, 1.f,  hi, hi, 1.f, 0.666667f,  lo, hi, 0.5f, 0.666667f
			};
		result.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(576), verts);
		result.textureSlot = freeSlot();
		textureIds[result.textureSlot] = GlTextures.uploadTexture(bmp, result.textureSlot);
		bmp.recycle();
		return result;
	}

	/**
	 * One quad of the given size around the origin; width and height are recorded, which
	 * showScores uses for spacing.
	 */
	public final Checker loadPieceTexture(InputStream in, float width, float height) throws IOException {
		Checker result = new Checker();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		float left = -width / 2.0f;
		float bottom = -height / 2.0f;
		float right = width / 2.0f;
		float top = height / 2.0f;
		float[] verts = {
				left, bottom, 0.f, 1.f,
				right, bottom, 1.f, 1.f,
				right, top, 1.f, 0.f,
				left, bottom, 0.f, 1.f,
				right, top, 1.f, 0.f,
				left, top, 0.f, 0.f
			};
		result.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(96), verts);
		result.width = width;
		result.height = height;
		result.textureSlot = freeSlot();
		textureIds[result.textureSlot] = GlTextures.uploadTexture(bmp, result.textureSlot);
		bmp.recycle();
		return result;
	}

	// Five rolling-die frames of differing sizes, scaled by the die size.
	public final Checker loadPieceStackTexture(InputStream in) throws IOException {
		// Five frames, each with its own region of the atlas and its own size relative to
		// pieceSize, 30 vertices in 480 bytes; pieceSize must already be capped when this runs.
		Checker result = new Checker();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		float scale = pieceSize;
		float w0 = 1.3911111f * scale, h0 = 1.4022223f * scale;
		float w1 = 1.4266666f * scale, h1 = 1.2688888f * scale;
		float w2 = 1.32f * scale, h2 = 1.4488889f * scale;
		float w3 = 1.3755555f * scale, h3 = 1.1777778f * scale;
		float w4 = 1.2911111f * scale, h4 = scale * 1.2977778f;
		float[] verts = {
				-w0 / 2.0f, -h0 / 2.0f, 0.f, 0.365162f,  w0 / 2.0f, -h0 / 2.0f, 0.493691f, 0.365162f,  w0 / 2.0f, h0 / 2.0f, 0.493691f, 0.f,
				-w0 / 2.0f, -h0 / 2.0f, 0.f, 0.365162f,  w0 / 2.0f, h0 / 2.0f, 0.493691f, 0.f,  -w0 / 2.0f, h0 / 2.0f, 0.f, 0.f,
				-w1 / 2.0f, -h1 / 2.0f, 0.493691f, 0.33044f,  w1 / 2.0f, -h1 / 2.0f, 1.f, 0.33044f,  w1 / 2.0f, h1 / 2.0f, 1.f, 0.f,
				-w1 / 2.0f, -h1 / 2.0f, 0.493691f, 0.33044f,  w1 / 2.0f, h1 / 2.0f, 1.f, 0.f,  -w1 / 2.0f, h1 / 2.0f, 0.493691f, 0.f,
				-w2 / 2.0f, -h2 / 2.0f, 0.f, 1.f,  w2 / 2.0f, -h2 / 2.0f, 0.468454f, 1.f,  w2 / 2.0f, h2 / 2.0f, 0.468454f, 0.622685f,
				-w2 / 2.0f, -h2 / 2.0f, 0.f, 1.f,  w2 / 2.0f, h2 / 2.0f, 0.468454f, 0.622685f,  -w2 / 2.0f, h2 / 2.0f, 0.f, 0.622685f,
				-w3 / 2.0f, -h3 / 2.0f, 0.51183f, 0.649884f,  w3 / 2.0f, -h3 / 2.0f, 1.f, 0.649884f,  w3 / 2.0f, h3 / 2.0f, 1.f, 0.343171f,
				-w3 / 2.0f, -h3 / 2.0f, 0.51183f, 0.649884f,  w3 / 2.0f, h3 / 2.0f, 1.f, 0.343171f,  -w3 / 2.0f, h3 / 2.0f, 0.51183f, 0.343171f,
				-w4 / 2.0f, -h4 / 2.0f, 0.541798f, 1.f,  w4 / 2.0f, -h4 / 2.0f, 1.f, 1.f,  w4 / 2.0f, h4 / 2.0f, 1.f, 0.662037f,
				-w4 / 2.0f, -h4 / 2.0f, 0.541798f, 1.f,  w4 / 2.0f, h4 / 2.0f, 1.f, 0.662037f,  -w4 / 2.0f, h4 / 2.0f, 0.541798f, 0.662037f
			};
		result.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(480), verts);
		result.textureSlot = freeSlot();
		textureIds[result.textureSlot] = GlTextures.uploadTexture(bmp, result.textureSlot);
		bmp.recycle();
		return result;
	}

	/**
	 * A square quad of side unitSize, so it must run after unitSize is set; width and height are
	 * left unset.
	 */
	public final Checker loadIconTexture(InputStream in) throws IOException {
		Checker result = new Checker();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		float w = unitSize;
		float[] verts = {
				-w / 2.0f, -w / 2.0f, 0.f, 1.f,
				w / 2.0f, -w / 2.0f, 1.f, 1.f,
				w / 2.0f, w / 2.0f, 1.f, 0.f,
				-w / 2.0f, -w / 2.0f, 0.f, 1.f,
				w / 2.0f, w / 2.0f, 1.f, 0.f,
				-w / 2.0f, w / 2.0f, 0.f, 0.f
			};
		result.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(96), verts);
		result.textureSlot = freeSlot();
		textureIds[result.textureSlot] = GlTextures.uploadTexture(bmp, result.textureSlot);
		bmp.recycle();
		return result;
	}

	/**
	 * A full -1 to 1 quad drawn with the identity or a rotation rather than the projection, so it
	 * stretches over the whole viewport.
	 */
	public final Checker loadBoardTexture(InputStream in) throws IOException {
		Checker result = new Checker();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		result.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(96),
				new float[] {
					-1.f, -1.f, 0.f, 1.f,
					1.f, -1.f, 1.f, 1.f,
					1.f, 1.f, 1.f, 0.f,
					-1.f, -1.f, 0.f, 1.f,
					1.f, 1.f, 1.f, 0.f,
					-1.f, 1.f, 0.f, 0.f
				});
		result.textureSlot = freeSlot();
		textureIds[result.textureSlot] = GlTextures.uploadTexture(bmp, result.textureSlot);
		bmp.recycle();
		return result;
	}

	// Seven buttons in a 2 x 4 atlas; the last two are slightly smaller.
	public final Checker loadButtonAtlas(InputStream in) throws IOException {
		// Frame n sits in column n % 2 and row n / 2 of quarter-height rows; frames 0 to 4 are 0.6
		// by 0.3 and frames 5 and 6 are 0.56 by 0.28. 672 bytes hold 42 vertices of four floats.
		Checker result = new Checker();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		float[] verts = {
				-0.3f, -0.15f, 0.f, 0.25f,  0.3f, -0.15f, 0.5f, 0.25f,  0.3f, 0.15f, 0.5f, 0.f,
				-0.3f, -0.15f, 0.f, 0.25f,  0.3f, 0.15f, 0.5f, 0.f,  -0.3f, 0.15f, 0.f, 0.f,
				-0.3f, -0.15f, 0.5f, 0.25f,  0.3f, -0.15f, 1.f, 0.25f,  0.3f, 0.15f, 1.f, 0.f,
				-0.3f, -0.15f, 0.5f, 0.25f,  0.3f, 0.15f, 1.f, 0.f,  -0.3f, 0.15f, 0.5f, 0.f,
				-0.3f, -0.15f, 0.f, 0.5f,  0.3f, -0.15f, 0.5f, 0.5f,  0.3f, 0.15f, 0.5f, 0.25f,
				-0.3f, -0.15f, 0.f, 0.5f,  0.3f, 0.15f, 0.5f, 0.25f,  -0.3f, 0.15f, 0.f, 0.25f,
				-0.3f, -0.15f, 0.5f, 0.5f,  0.3f, -0.15f, 1.f, 0.5f,  0.3f, 0.15f, 1.f, 0.25f,
				-0.3f, -0.15f, 0.5f, 0.5f,  0.3f, 0.15f, 1.f, 0.25f,  -0.3f, 0.15f, 0.5f, 0.25f,
				-0.3f, -0.15f, 0.f, 0.75f,  0.3f, -0.15f, 0.5f, 0.75f,  0.3f, 0.15f, 0.5f, 0.5f,
				-0.3f, -0.15f, 0.f, 0.75f,  0.3f, 0.15f, 0.5f, 0.5f,  -0.3f, 0.15f, 0.f, 0.5f,
				-0.28f, -0.14f, 0.5f, 0.75f,  0.28f, -0.14f, 1.f, 0.75f,  0.28f, 0.14f, 1.f, 0.5f,
				-0.28f, -0.14f, 0.5f, 0.75f,  0.28f, 0.14f, 1.f, 0.5f,  -0.28f, 0.14f, 0.5f, 0.5f,
				-0.28f, -0.14f, 0.f, 1.f,  0.28f, -0.14f, 0.5f, 1.f,  0.28f, 0.14f, 0.5f, 0.75f,
				-0.28f, -0.14f, 0.f, 1.f,  0.28f, 0.14f, 0.5f, 0.75f,  -0.28f, 0.14f, 0.f, 0.75f
			};
		result.vertices = AppUtil.toFloatBuffer(ByteBuffer.allocateDirect(672), verts);
		result.textureSlot = freeSlot();
		textureIds[result.textureSlot] = GlTextures.uploadTexture(bmp, result.textureSlot);
		bmp.recycle();
		return result;
	}

	/**
	 * Mutable drawing record shared by checkers, dice, labels, buttons and the cube. Animations
	 * write position in place, so a position array must not be shared with anything that should
	 * stay put.
	 */
	public static class Sprite {
		public float[] startPos;
		public float[] targetPos;
		/**
		 * Doubling cube face; -1 means not yet placed.
		 */
		public int faceIndex = -1;
		public boolean visible = false;
		public boolean animating = false;
		public boolean suppressed = false;
		public boolean highlighted = false;
		/**
		 * Total on a collapsed stack's top sprite, or the face value of a landed opening die; -1
		 * otherwise.
		 */
		public int stackCount = -1;
		public Checker texture;
		public float[] position;
		public float[] color;

		public Sprite(Checker texture, float[] position, float[] color) {
			this.texture = texture;
			this.position = position;
			this.color = color;
		}
	}
}
