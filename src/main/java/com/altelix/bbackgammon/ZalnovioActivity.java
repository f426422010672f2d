/*
 * Shows a pre-game settings screen drawn with OpenGL ES 2.0 and starts the Bluetooth game with the
 * chosen values. onCreate reads four stored settings, passes them to ZalnovioRenderer and attaches
 * a GLSurfaceView. That view's touch listener turns taps into normalized positions and hands them
 * to the GL thread with queueEvent. The renderer builds textures and a layout in world units on
 * the first surface change of each context. It draws every frame from fields (settings, tints,
 * positions) that the touch runnables change, and pressing Start saves the settings, starts
 * BluetoothGameActivity with them and finishes this screen.
 */
package com.altelix.bbackgammon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;


import lib.gl.GlUtil;
import app.coeffs.RenderBatch;
import app.graphics.Checker;
import app.graphics.GlColors;
import app.graphics.GlTextures;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * Settings screen shown before a game. It displays match length, doubling, piece color and board
 * direction, lets the player change them by touch, then starts BluetoothGameActivity with them.
 */
public class ZalnovioActivity extends Activity {
    /**
     * False until onResume; the queued touch runnables do nothing while it is false.
     */
    public boolean resumed = false;
    public GLSurfaceView glView;
    /**
     * Created in onCreate with the stored settings; its public fields are the state that touch
     * handling changes and drawing reads.
     */
    public ZalnovioRenderer renderer;
    public TouchListener touchListener;
    public FrameLayout gameLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        gameLayout = findViewById(R.id.gameFrameLayout);
        /* OpenGL */
        glView = new GLSurfaceView(this);
        // Version 2 is needed because the renderer uses GLES20 shader programs, and it has to be
        // set before setRenderer.
        glView.setEGLContextClientVersion(2);

        // The Start handler writes the same file and keys, so the screen reopens with the last
        // values used; when a key is absent the defaults are match length 1, no doubling, color 1
        // and direction 1.
        SharedPreferences settings = getSharedPreferences("sharedPreferences_zalnovio", MODE_PRIVATE);

        // Order matters: the renderer constructor reads index 0 as match length, 1 as the doubling
        // flag (nonzero means on), 2 as piece color and 3 as board direction.
        int[] renderSettings = new int[]{
                settings.getInt("sharedPreferences_zalnovio_match_length", 1),
                settings.getInt("sharedPreferences_zalnovio_doubling_cube_used", 0),
                settings.getInt("sharedPreferences_zalnovio_color_for_pieces", 1),
                settings.getInt("sharedPreferences_zalnovio_board_direction", 1)
                                 };

        renderer = new ZalnovioRenderer(this, renderSettings);

        glView.setRenderer(renderer);
        // Keeps the context and its uploaded textures across pause; layout and textures are built
        // once per context, guarded by layoutDone.
        glView.setPreserveEGLContextOnPause(true);

        // Clears whatever the layout placed in the frame, so the GL view is its only child and
        // fills it.
        gameLayout.removeAllViews();
        gameLayout.addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        touchListener = new TouchListener();
        // The listener turns touches into runnables that run on the GL thread.
        glView.setOnTouchListener(touchListener);
    }


    @Override
    public void onPause() {

        // Forwarding pause and resume to GLSurfaceView stops and restarts its render thread.
        if (glView != null) glView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Set before the view resumes, so touch runnables queued from here on are handled.
        resumed = true;
        if (glView != null) glView.onResume();
    }

    public class TouchListener implements View.OnTouchListener {

        /**
         * INVALID_POINTER_ID until the first ACTION_DOWN; after that, the id of the pointer that
         * began the current gesture.
         */
        public int pointerId = MotionEvent.INVALID_POINTER_ID;


        /**
         * Clears every pressed look, so after each event at most one control shows pressed: the
         * one the handler sets next. The method is static and reaches the outer activity's
         * renderer through outer().
         */
        public static void resetTints(TouchListener touchListener) {
            touchListener.outer().renderer.matchDownTint = GlColors.WHITE;
            touchListener.outer().renderer.matchUpTint = GlColors.WHITE;
            touchListener.outer().renderer.doublingPressed = false;
            touchListener.outer().renderer.colorLeftTint = GlColors.WHITE;
            touchListener.outer().renderer.colorRightTint = GlColors.WHITE;
            touchListener.outer().renderer.directionTint = GlColors.WHITE;
            touchListener.outer().renderer.directionAltTint = GlColors.WHITE;
            touchListener.outer().renderer.startTint = GlColors.WHITE;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event == null) return false;
            // getActionIndex names the pointer behind a down or up event; for a move it is 0, so
            // moves are read from the first pointer.
            int pointerIndex = event.getActionIndex();
            // Maps pixels to the renderer's orthographic space, with x going from 0..width to
            // -1..1; on a 1080x1920 view a tap at (540, 480) gives x = 0.
            final float x = (event.getX(pointerIndex) / glView.getWidth()) * 2 - 1f;

            // y is flipped so up is positive, then scaled to -aspectRatio..aspectRatio to match
            // the projection; in the same example, (480/1920)*2-1 = -0.5, negated to 0.5, times
            // 1.778 gives y = 0.889.
            final float y = (-((event.getY(pointerIndex) / glView.getHeight()) * 2 - 1f)) * renderer.aspectRatio;

            final int action = event.getActionMasked();

            // A new gesture adopts the pointer that started it.
            if (action == MotionEvent.ACTION_DOWN) pointerId = event.getPointerId(event.getActionIndex());

            // Events from any other pointer are consumed but ignored, so a second finger can
            // neither press nor release a control.
            if (event.getPointerId(event.getActionIndex()) != pointerId) return true;
            // handle the touch on the GL thread

            glView.queueEvent(new Runnable() {

                // Runs on the GL thread, where the GL context is current, so makeTextTexture can
                // upload and the renderer fields change on the same thread that draws them; x, y
                // and action were copied to finals so the runnable does not need the event.
                @Override
                public void run() {

                    // resumed becomes false once Start is handled, so runnables already queued
                    // behind it do nothing and BluetoothGameActivity cannot be started twice.
                    if (!resumed) return;
                    // Down and move only change how controls look and the action itself happens on
                    // up, so sliding off a control before lifting cancels it.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // Each event rechecks which control lies under the finger, so the
                            // pressed look follows a move and clears when the finger leaves.
                            resetTints(TouchListener.this);
                            if (renderer.hitsMatchDownButton(x, y)) {
                                renderer.matchDownTint = GlColors.PRESSED_TINT;
                            } else if (renderer.hitsMatchUpButton(x, y)) {
                                renderer.matchUpTint = GlColors.PRESSED_TINT;
                            } else if (renderer.hitsDoublingToggle(x, y)) {
                                // match length 1 means doubling cube is not allowed
                                if (renderer.matchLength > 1) {
                                    // While true, onDrawFrame draws the highlight mesh behind the
                                    // toggle frame.
                                    renderer.doublingPressed = true;
                                }
                            } else if (renderer.hitsColorButton(x, y)) {
                                renderer.colorLeftTint = GlColors.PRESSED_TINT;
                            } else if (renderer.hitsAltColorButton(x, y)) {
                                renderer.colorRightTint = GlColors.PRESSED_TINT;
                            } else if (renderer.hitsDirectionButton(x, y)) {
                                renderer.directionTint = GlColors.PRESSED_TINT;
                            } else if (renderer.hitsSecondDirectionButton(x, y)) {
                                renderer.directionAltTint = GlColors.PRESSED_TINT;
                            } else if (renderer.hitsStartButton(x, y)) {
                                renderer.startTint = GlColors.PRESSED_TINT;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            // Clears the pressed look before acting, so the released control looks
                            // normal again on the next frame.
                            resetTints(TouchListener.this);
                            if (renderer.hitsMatchDownButton(x, y)) {
                                //Decrease match length (if > 1)
                                if (outer().renderer.matchLength > 1) {
                                    // The length stays within 1 to 7: this branch stops at 1 and
                                    // the increase branch stops at 7.
                                    outer().renderer.matchLength--;
                                    if (outer().renderer.matchValueTexture != null) {
                                        // Frees the old value texture's slot before the new one is
                                        // built; allocateTextureId takes the lowest free slot, so
                                        // with the layout's load order (background 0, title 1,
                                        // match label 2, value 3) the new texture lands back in
                                        // slot 3.
                                        outer().renderer.freeTextureSlots[outer().renderer.matchValueTexture.textureSlot] = true;
                                    }
                                    // The number is drawn from a text bitmap, so a new value needs
                                    // a new texture.
                                    String matchValue = "" + outer().renderer.matchLength;
                                    outer().renderer.matchValueTexture = outer().renderer.makeTextTexture(matchValue, 20.0f, ZalnovioRenderer.valueMaxWidth, ZalnovioRenderer.labelMaxHeight);
                                    //Turn off "doubling cube used" if have match length of 1
                                    if (outer().renderer.matchLength == 1) {
                                        // Clearing it here keeps the stored flag false whenever
                                        // the match length is 1, because at that length the toggle
                                        // below ignores taps.
                                        outer().renderer.doublingCubeUsed = false;
                                    }
                                }
                            } else if (renderer.hitsMatchUpButton(x, y)) {
                                //Increase match length (if < 7)
                                if (outer().renderer.matchLength < 7) {
                                    // Raising the length never turns doubling back on; the player
                                    // has to tap the toggle again.
                                    outer().renderer.matchLength++;
                                    if (outer().renderer.matchValueTexture != null) {
                                        outer().renderer.freeTextureSlots[outer().renderer.matchValueTexture.textureSlot] = true;
                                    }
                                    String matchValue = "" + outer().renderer.matchLength;
                                    outer().renderer.matchValueTexture = outer().renderer.makeTextTexture(matchValue, 20.0f, ZalnovioRenderer.valueMaxWidth, ZalnovioRenderer.labelMaxHeight);
                                }
                            } else if (renderer.hitsDoublingToggle(x, y)) {
                                //make doublingCubeUsed value the opposite
                                if (renderer.matchLength > 1) {
                                    // Uses the same length check as the down branch, so at length
                                    // 1 the toggle neither highlights nor flips.
                                    renderer.doublingCubeUsed = !renderer.doublingCubeUsed;
                                }
                            } else if (renderer.hitsColorButton(x, y)) {
                                //make color toggle
                                if (renderer.pieceColor == 1) {
                                    // Both color arrows flip between 1 and 2, so either arrow
                                    // gives the same result; 1 draws the white piece and any other
                                    // value the black one.
                                    renderer.pieceColor = 2;
                                } else {
                                    renderer.pieceColor = 1;
                                }
                            } else if (renderer.hitsAltColorButton(x, y)) {
                                //make color toggle
                                if (renderer.pieceColor == 1) {
                                    renderer.pieceColor = 2;
                                } else {
                                    renderer.pieceColor = 1;
                                }
                            } else if (renderer.hitsDirectionButton(x, y)) {
                                //make direction toggle
                                if (renderer.boardDirection == 1) {
                                    // Both direction arrows flip the same two states: 1 draws the
                                    // board as loaded and 2 draws it mirrored.
                                    renderer.boardDirection = 2;
                                } else {
                                    renderer.boardDirection = 1;
                                }
                            } else if (renderer.hitsSecondDirectionButton(x, y)) {
                                //make direction toggle
                                if (renderer.boardDirection == 1) {
                                    renderer.boardDirection = 2;
                                } else {
                                    renderer.boardDirection = 1;
                                }
                            } else if (renderer.hitsStartButton(x, y)) {
                                //start game
                                resumed = false; // ignore further touches
                                // Uses the keys onCreate reads, so the next visit starts from
                                // these values.
                                SharedPreferences settings = getSharedPreferences("sharedPreferences_zalnovio", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("sharedPreferences_zalnovio_match_length", renderer.matchLength);
                                // Preferences store doubling as 0 or 1, while the intent extra
                                // below carries it as a boolean.
                                editor.putInt("sharedPreferences_zalnovio_doubling_cube_used", renderer.doublingCubeUsed ? 1 : 0);
                                editor.putInt("sharedPreferences_zalnovio_color_for_pieces", renderer.pieceColor);
                                editor.putInt("sharedPreferences_zalnovio_board_direction", renderer.boardDirection);
                                // commit writes synchronously, so the values are stored before the
                                // next activity starts.
                                editor.commit();
                                // isThisTheGroupOwner is always true from this screen; the other
                                // four extras repeat the chosen settings.
                                startActivity(new Intent(outer(), BluetoothGameActivity.class).putExtra("isThisTheGroupOwner", true).putExtra("match_length", renderer.matchLength).putExtra("doubling_cube_used", renderer.doublingCubeUsed).putExtra("color_for_pieces", renderer.pieceColor).putExtra("board_direction", renderer.boardDirection));
                                // Finishing takes this screen off the back stack, so going back
                                // from the game does not return here.
                                finish();
                            }


                    }
                }
            });
            // Returning true claims the gesture, so its later move and up events keep arriving
            // here.
            return true;
        }

        /**
         * Gives the static resetTints and the queued runnables a way to reach the enclosing
         * activity's fields.
         */
        private ZalnovioActivity outer() {

            return ZalnovioActivity.this;
        }
    }

    /**
     * Draws the settings screen in an orthographic space where x runs from -1 to 1 and y from
     * -aspectRatio to aspectRatio, so one world unit is half the screen width in both directions.
     * onSurfaceCreated compiles two shader programs, onSurfaceChanged builds textures and
     * positions once per context, and onDrawFrame draws them with the current settings and tints.
     */
    public static class ZalnovioRenderer implements GLSurfaceView.Renderer {

        /**
         * These names must match the variables in the shader sources below; a name that does not
         * match makes the location lookup return -1.
         */
        private static final String U_MATRIX = "u_Matrix";

        private static final String U_TEXTURE_UNIT = "u_TextureUnit";

        private static final String U_COLOR = "u_Color";

        private static final String A_POSITION = "a_Position";

        private static final String A_TEXTURE_COORDINATES = "a_TextureCoordinates";

        private static final String A_COLOR = "a_Color";

        /**
         * Angles for drawRotatedQuad; positive values turn counterclockwise about the given axis.
         */
        private static final float TEXTURE_ANGLE_90_DEG = 90.0f;

        private static final float TEXTURE_ANGLE_180_DEG = 180.0f;

        private static final float TEXTURE_ANGLE_NEG_90_DEG = -90.0f;

        /**
         * Layout sizes in world units. onSurfaceChanged overwrites these defaults, and because
         * they are static every renderer instance shares them.
         */
        public static float titleHeight = 0.2f;

        public static float rowSpacing = 0.05f;

        public static float buttonSpacing = 0.05f;

        public static float labelMaxHeight = 0.2f;

        public static float labelMaxWidth = 0.55f;

        /**
         * The middle column is 0.7 wide; the value text and the board fit within 0.63 of it.
         */
        public static float valueMaxWidth = 0.7f * 0.9f;

        /**
         * loadBoardTexture overwrites this with the board image's height at width valueMaxWidth,
         * and the direction row and start button are placed from it.
         */
        public static float valueHeight = 0.7f * 0.9f * 0.5f;

        public final float[] viewMatrix = new float[16];

        /**
         * Scratch matrix: each draw call writes projection times translation (and rotation) into
         * it, so it holds the transform of the quad being drawn only.
         */
        public final float[] modelMatrix = new float[16];

        /**
         * Set once in the constructor from aspectRatio.
         */
        public final float[] projectionMatrix = new float[16];

        /**
         * Built at the toggle's world position, so drawSolid applies only the projection.
         */
        public RenderBatch doublingCheckMesh;

        public RenderBatch doublingPressedMesh;

        public Activity activity;

        // OpenGL
        public int textProgram;

        /**
         * Vertex-colored program for the doubling toggle meshes; textProgram instead samples a
         * texture and multiplies it by a tint.
         */
        public int solidProgram;

        /**
         * All uniform and attribute locations are looked up once per context in onSurfaceCreated.
         */
        public int textMatrixLoc;

        public int textColorLoc;

        public int textSamplerLoc;

        public int solidMatrixLoc;

        public int solidColorLoc;

        public int textPositionLoc;

        public int solidPositionLoc;

        public int textCoordLoc;

        public int solidColorAttrLoc;

        // Textures
        public boolean[] freeTextureSlots = new boolean[32];

        /**
         * GL texture ids indexed by slot, with freeTextureSlots[i] true meaning slot i can be
         * handed out; both hold 32 entries. Java starts the free flags all false, and
         * onSurfaceChanged marks every slot free before loading.
         */
        public int[] textureIds = new int[32];

        // Screen
        public float aspectRatio = 1.0f;

        // Layout
        public boolean layoutDone = false;

        /**
         * Set by touch handling while a finger rests on the toggle and the match length is above
         * 1.
         */
        public boolean doublingPressed = false;

        // Live settings
        public int matchLength = 1;

        /**
         * These four settings start from the constructor's renderSettings and are changed by touch
         * runnables; onDrawFrame reads them each frame and Start saves them.
         */
        public boolean doublingCubeUsed = false;

        /**
         * 1 draws the white piece and any other value the black one.
         */
        public int pieceColor = 1;

        /**
         * 1 draws the board as loaded; any other value draws it turned 180 degrees about the y
         * axis.
         */
        public int boardDirection = 1;

        public float[] disabledTint = GlColors.DISABLED;

        /**
         * Tints multiply the texture color in the text shader: WHITE leaves the image unchanged
         * and PRESSED_TINT marks the control under the finger.
         */
        public float[] matchDownTint = GlColors.WHITE;

        public float[] matchUpTint = GlColors.WHITE;

        public float[] colorLeftTint = GlColors.WHITE;

        public float[] colorRightTint = GlColors.WHITE;

        public float[] directionTint = GlColors.WHITE;

        public float[] directionAltTint = GlColors.WHITE;

        public float[] startTint = GlColors.WHITE;

        /**
         * Control centers as [x, y] in world units, filled in by onSurfaceChanged.
         */
        public float[] titlePos;

        public float[] startButtonPos;

        public float[] matchLabelPos;

        public float[] matchDownPos;

        public float[] doublingLabelPos;

        public float[] doublingTogglePos;

        public float[] matchValuePos;

        public float[] matchUpPos;

        public float[] directionRightPos;

        public float[] directionLeftPos;

        public float[] colorLabelPos;

        public float[] piecePos;

        public float[] colorRightPos;

        public float[] colorLeftPos;

        public float[] directionLabelPos;

        public float[] boardPos;

        public RenderBatch doublingBoxMesh;

        /**
         * Screen size in pixels from the application object; text bitmaps are sized against the
         * width.
         */
        public int screenWidthPx;

        public int screenHeightPx;

        /**
         * Base size derived from aspectRatio; the arrow width, title height, piece size and start
         * button size all scale with it.
         */
        public float buttonScale;

        public float arrowWidth;

        /**
         * Taken from the loaded arrow texture's height and used by the hit tests.
         */
        public float arrowHeight;

        // Textures
        public Checker backgroundTexture;

        /**
         * Each Checker holds a vertex buffer centered on the origin, a texture slot and its size
         * in world units (loadBackground leaves the size unset); draw calls move it into place.
         */
        public Checker titleTexture;

        public Checker matchLabelTexture;

        /**
         * Touch runnables replace it whenever the match length changes.
         */
        public Checker matchValueTexture;

        public Checker cubeLabelTexture;

        public Checker colorLabelTexture;

        public Checker whitePieceTexture;

        public Checker blackPieceTexture;

        public Checker directionLabelTexture;

        public Checker boardTexture;

        public Checker arrowButtonTexture;

        public Checker startButtonTexture;

        /**
         * Copies the settings and sets up the projection, taking the screen size from ThisApp's
         * screenSize rather than from the surface; for example 1080x1920 gives aspectRatio 1.778,
         * so the visible y range is -1.778 to 1.778.
         */
        public ZalnovioRenderer(Activity activity, int[] renderSettings) {

            this.activity = activity;
            matchLength = renderSettings[0];
            doublingCubeUsed = renderSettings[1] != 0;
            pieceColor = renderSettings[2];
            boardDirection = renderSettings[3];

            screenWidthPx = ((ThisApp) activity.getApplicationContext()).screenSize[0];
            screenHeightPx = ((ThisApp) activity.getApplicationContext()).screenSize[1];
            // Height over width, so a tall portrait screen gives a value above 1.
            aspectRatio = (float) screenHeightPx / screenWidthPx;

            Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -aspectRatio, aspectRatio, -1f, 1f);

            Matrix.setIdentityM(viewMatrix, 0);
        }

        /**
         * Runs for each new GL context: it resets layoutDone, sets up blending and compiles both
         * shader programs, looking up their variables by the names above.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new context has none of the old textures, so the next surface change builds them.
            layoutDone = false;

            glClearColor(0, 0, 0, 0);
            // Culling is off, so quads draw whatever their winding, including the board mirrored
            // about the y axis; depth testing is off, so draw order alone decides what lies on
            // top.
            glDisable(GL_CULL_FACE);
            glDisable(GL_DEPTH_TEST);
            glEnable(GL_BLEND);
            // Alpha blending lets transparent text backgrounds and half-transparent tints such as
            // disabledTint show what lies below.
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

            // textured shader
            final String vertexShaderCode =
                    "uniform mat4 u_Matrix;\n" + "\n" + "attribute vec4 a_Position;  \n" + "attribute vec2 a_TextureCoordinates;\n" + "\n" +
                    "varying vec2 v_TextureCoordinates;\n" + "\n" + "void main()                    \n" + "{                            \n" +
                    "    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n" + "    gl_Position = u_Matrix * a_Position;    \n" + "}";
            // The sampled texel is multiplied by u_Color, which is how a tint darkens or fades a
            // control.
            final String fragmentShaderCode =
                    "precision mediump float; \n" +
                    "      \t \t\t\t\t\n" +
                    "uniform sampler2D u_TextureUnit;\n" +
                    "uniform vec4 u_Color;\n" +
                    "\n" +
                    "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  " +
                    "\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n" +
                    "}";

            // GlUtil.createProgram builds the program, and the locations below are read from it.
            textProgram = GlUtil.createProgram(vertexShaderCode, fragmentShaderCode);
            textMatrixLoc = glGetUniformLocation(textProgram, U_MATRIX);
            textColorLoc = glGetUniformLocation(textProgram, U_COLOR);
            textSamplerLoc = glGetUniformLocation(textProgram, U_TEXTURE_UNIT);
            textPositionLoc = glGetAttribLocation(textProgram, A_POSITION);
            textCoordLoc = glGetAttribLocation(textProgram, A_TEXTURE_COORDINATES);

            // solid shader
            final String solidVertexShaderCode =
                    "uniform mat4 u_Matrix;\n" + "\n" + "attribute vec4 a_Position;\n" + "attribute vec4 a_Color;\n" + "\n" +
                    "varying vec4 v_Color;\n" + "\n" + "void main() {\n" + "    v_Color = a_Color;\n" + "    gl_Position = u_Matrix * a_Position;\n" + "}";
            // Each vertex carries its own color, and drawSolid sets u_Color to white, which leaves
            // that color unchanged.
            final String solidFragmentShaderCode =
                    "precision mediump float;\n" + "\n" + "uniform vec4 u_Color;\n" + "\n" + "varying vec4 v_Color;\n" + "\n" +
                    "void main() {\n" + "    gl_FragColor = v_Color * u_Color;\n" + "}";

            solidProgram = GlUtil.createProgram(solidVertexShaderCode, solidFragmentShaderCode);
            solidMatrixLoc = glGetUniformLocation(solidProgram, U_MATRIX);
            solidColorLoc = glGetUniformLocation(solidProgram, U_COLOR);
            solidPositionLoc = glGetAttribLocation(solidProgram, A_POSITION);
            solidColorAttrLoc = glGetAttribLocation(solidProgram, A_COLOR);
        }

        /**
         * Sets the viewport on every call; on a context's first call it also derives sizes from
         * aspectRatio, loads every texture into fresh slots and places all controls. Sizes have to
         * come before textures, because text limits and image widths use them, and textures before
         * positions, because positions use texture sizes.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            // The viewport covers the whole surface; the projection takes care of the aspect
            // ratio.
            glViewport(0, 0, width, height);

            // Layout and textures are built only on a context's first surface change; later changes only
            // update the viewport.
            if (!layoutDone) {
                //button scale
                if (aspectRatio <= 1f) {
                    // buttonScale rises linearly from 0.5 at aspectRatio 1 to 0.65 at aspectRatio
                    // 2 and is clamped outside that range. For example, 1.778 gives 0.617, so
                    // arrowWidth is 0.203, titleHeight 0.216 and labelMaxWidth 1.875 - 0.407 - 0.7
                    // = 0.768.
                    buttonScale = 0.5f;
                } else if (aspectRatio > 2f) {
                    buttonScale = 0.65f;
                } else {
                    buttonScale = aspectRatio * 0.15f + 0.35f;
                }

                //arrow width
                arrowWidth = 0.33f * buttonScale;

                //title height
                titleHeight = buttonScale * 0.35f;

                //label width
                labelMaxWidth = 1.875f - arrowWidth * 2f - 0.7f;

                //label height
                if (aspectRatio <= 1f) {
                    labelMaxHeight = 0.2f;
                } else if (aspectRatio > 2f) {
                    labelMaxHeight = 0.35f;
                } else {
                    // Same clamped linear shape as buttonScale, from 0.2 at aspectRatio 1 to 0.35
                    // at 2; 1.778 gives 0.317, so rowSpacing is 0.079 and buttonSpacing 0.127.
                    labelMaxHeight = aspectRatio * 0.15f + 0.05f;
                }
                //row spacing
                rowSpacing = 0.25f * labelMaxHeight;

                //button spacing
                buttonSpacing = labelMaxHeight * 0.4f;

                //mark all texture slots as free
                for (int i = 0; i < freeTextureSlots.length; i++) {
                    // Reset before loading so a new context reuses slots from 0; the twelve loads
                    // below take slots 0 to 11 in the order written.
                    freeTextureSlots[i] = true;
                }

                // Load textures
                AssetManager am = activity.getAssets();
                try {
                    // Each loader closes its asset stream once the image is decoded.
                    backgroundTexture = loadBackground(am.open("common/wooden-background.jpg"));
                    titleTexture = makeTitleTexture();
                    // Labels use text size 26 and the value uses 20; each is shrunk until it fits
                    // its width limit and labelMaxHeight.
                    matchLabelTexture = makeTextTexture("Match Up To:", 26f, labelMaxWidth, labelMaxHeight);
                    matchValueTexture = makeTextTexture("" + matchLength, 20f, valueMaxWidth, labelMaxHeight);

                    cubeLabelTexture = makeTextTexture("Doubling Used:", 26f, labelMaxWidth, labelMaxHeight);

                    colorLabelTexture = makeTextTexture("Your Color:", 26f, labelMaxWidth, labelMaxHeight);
                    whitePieceTexture = loadPieceTexture(am.open("zalnovio/white-piece.png"));
                    blackPieceTexture = loadPieceTexture(am.open("zalnovio/black-piece.png"));

                    directionLabelTexture = makeTextTexture("Direction:", 26f, labelMaxWidth, labelMaxHeight);
                    // loadBoardTexture also sets valueHeight, which the direction row and start
                    // button positions below depend on.
                    boardTexture = this.loadBoardTexture(am.open("zalnovio/zalnovio-board-light.jpg"));
                    // The arrow is arrowWidth wide and the start button buttonScale wide, each as
                    // tall as its image's proportions give.
                    arrowButtonTexture = loadScaledImage(am.open("common/arrow-button.png"), arrowWidth);
                    startButtonTexture = loadScaledImage(am.open("common/start-button.png"), buttonScale);

                } catch (IOException ignoredException) {
                }
                // The hit tests use this height, so it can only be set after the arrow texture is
                // loaded.
                arrowHeight = arrowButtonTexture.height;
                // The title sits against the top edge: its center is half its height below y =
                // aspectRatio.
                titlePos = new float[]{0f, aspectRatio - titleTexture.height / 2f};

                //  Position calculations
                matchLabelPos = new float[]{-0.95f + matchLabelTexture.width / 2f, aspectRatio - titleTexture.height - rowSpacing - labelMaxHeight / 2f};

                // Columns are measured from the right margin at 0.95: a right arrow arrowWidth
                // wide, a middle column 0.7 wide that fits valueMaxWidth 0.63, then a left arrow
                // arrowWidth wide.
                matchDownPos = new float[]{0.95f - 3 * arrowWidth / 2f - 0.7f, matchLabelPos[1]};

                // Middle column center, 0.35 in from its right edge at 0.95 - arrowWidth; with
                // arrowWidth 0.203 this is 0.397, with the down arrow at -0.055 and the up arrow
                // at 0.848.
                matchValuePos = new float[]{0.95f - arrowWidth - 0.35f, matchLabelPos[1]};

                matchUpPos = new float[]{0.95f - arrowWidth / 2f, matchLabelPos[1]};

                // This is the second row, one labelMaxHeight below the first. The doubling label
                // (cubeLabelTexture) starts it.
                doublingLabelPos = new float[]{-0.95f + cubeLabelTexture.width / 2f, matchLabelPos[1] - labelMaxHeight};

                // The toggle sits in the middle column of the second row.
                doublingTogglePos = new float[]{matchValuePos[0], doublingLabelPos[1]};

                // The frame and the check mark share size arrowWidth*0.55 and the highlight uses
                // arrowWidth*0.5; all three are built at the toggle's center, so drawSolid needs
                // no translation.
                doublingBoxMesh = GlUtil.makeToggleFrame(doublingTogglePos[0], doublingTogglePos[1], arrowWidth * 0.55f);
                doublingCheckMesh = GlUtil.makeToggleMark(doublingTogglePos[0], doublingTogglePos[1], arrowWidth * 0.55f);
                doublingPressedMesh = GlUtil.makeToggleHighlight(doublingTogglePos[0], doublingTogglePos[1], arrowWidth * 0.5f);

                // Third row; colorLeftPos, piecePos and colorRightPos reuse the first row's three
                // column x values.
                colorLabelPos = new float[]{-0.95f + colorLabelTexture.width / 2f, doublingLabelPos[1] - labelMaxHeight};

                colorLeftPos = new float[]{matchDownPos[0], colorLabelPos[1]};

                piecePos = new float[]{matchValuePos[0], colorLabelPos[1]};

                colorRightPos = new float[]{matchUpPos[0], colorLabelPos[1]};

                // The fourth row is lowered by a further 0.75 labelMaxHeight plus half of
                // valueHeight, because the board image is drawn centered on this row.
                directionLabelPos = new float[]{-0.95f + directionLabelTexture.width / 2f, colorLabelPos[1] - labelMaxHeight * 0.75f - valueHeight / 2f};

                directionLeftPos = new float[]{matchDownPos[0], directionLabelPos[1]};

                boardPos = new float[]{matchValuePos[0], directionLabelPos[1]};

                directionRightPos = new float[]{matchUpPos[0], directionLabelPos[1]};

                // The start button is centered below the board's bottom edge (directionLabelPos
                // minus valueHeight/2), by buttonSpacing plus buttonScale/4, which is half the
                // height hitsStartButton uses.
                startButtonPos = new float[]{0f, directionLabelPos[1] - valueHeight / 2f - buttonSpacing - buttonScale / 4f};

                // Set last, so a context with a complete layout skips this block on later size
                // changes.
                layoutDone = true;

            }
        }

        /**
         * Clears and redraws everything each frame in back-to-front order, since depth testing is
         * off: background and title first, then each control with its current tint or state, then
         * the start button.
         */
        @Override
        public void onDrawFrame(GL10 gl) {

            glClear(GL_COLOR_BUFFER_BIT);
            drawTexturedQuad(backgroundTexture, GlColors.WHITE, 0f, 0f);
            drawTexturedQuad(titleTexture, GlColors.WHITE, titlePos[0], titlePos[1]);

            // At match length 1 the doubling label is drawn with disabledTint at half alpha,
            // showing that the toggle is inactive.
            float[] textTint = matchLength > 1 ? GlColors.WHITE : disabledTint;
            drawTexturedQuad(cubeLabelTexture, textTint, doublingLabelPos[0], doublingLabelPos[1]);

            // Highlight first, then frame, then mark, so the frame and the mark lie over the
            // highlight.
            if (doublingPressed) drawSolid(doublingPressedMesh);
            drawSolid(doublingBoxMesh);
            if (doublingCubeUsed) drawSolid(doublingCheckMesh);

            drawTexturedQuad(matchLabelTexture, GlColors.WHITE, matchLabelPos[0], matchLabelPos[1]);
            drawTexturedQuad(matchValueTexture, GlColors.WHITE, matchValuePos[0], matchValuePos[1]);
            // One arrow texture serves all six arrows: drawn as loaded for match up, turned 180
            // degrees for match down, and turned 90 and -90 degrees for the left and right arrows
            // of the color and direction rows.
            drawRotatedQuad(arrowButtonTexture, matchDownTint, matchDownPos[0], matchDownPos[1], TEXTURE_ANGLE_180_DEG, 0f, 0f, 1f);
            drawTexturedQuad(arrowButtonTexture, matchUpTint, matchUpPos[0], matchUpPos[1]);
            drawTexturedQuad(colorLabelTexture, GlColors.WHITE, colorLabelPos[0], colorLabelPos[1]);

            if (pieceColor == 1) {
                drawTexturedQuad(whitePieceTexture, GlColors.WHITE, piecePos[0], piecePos[1]);
            } else {
                drawTexturedQuad(blackPieceTexture, GlColors.WHITE, piecePos[0], piecePos[1]);
            }
            drawRotatedQuad(arrowButtonTexture, colorLeftTint, colorLeftPos[0], colorLeftPos[1], TEXTURE_ANGLE_90_DEG, 0f, 0f, 1f);
            drawRotatedQuad(arrowButtonTexture, colorRightTint, colorRightPos[0], colorRightPos[1], TEXTURE_ANGLE_NEG_90_DEG, 0f, 0f, 1f);

            drawTexturedQuad(directionLabelTexture, GlColors.WHITE, directionLabelPos[0], directionLabelPos[1]);

            if (boardDirection == 1) {
                drawTexturedQuad(boardTexture, GlColors.WHITE, boardPos[0], boardPos[1]);
            } else {
                // A 180 degree turn about the y axis mirrors the board left to right, and with
                // culling off it still draws.
                drawRotatedQuad(boardTexture, GlColors.WHITE, boardPos[0], boardPos[1], TEXTURE_ANGLE_180_DEG, 0f, 1f, 0f);
            }

            drawRotatedQuad(arrowButtonTexture, directionTint, directionLeftPos[0], directionLeftPos[1], TEXTURE_ANGLE_90_DEG, 0f, 0f, 1f);
            drawRotatedQuad(arrowButtonTexture, directionAltTint, directionRightPos[0], directionRightPos[1], TEXTURE_ANGLE_NEG_90_DEG, 0f, 0f, 1f);

            // startTint becomes PRESSED_TINT while a finger rests on the button.
            drawTexturedQuad(startButtonTexture, startTint, startButtonPos[0], startButtonPos[1]);
        }

        /**
         * Decodes the image and maps it onto a quad filling the whole view, -1 to 1 by
         * -aspectRatio to aspectRatio, stretching it to the screen's shape.
         */
        public final Checker loadBackground(InputStream is) throws IOException {

            Checker out = new Checker();

            BitmapFactory.Options opts = new BitmapFactory.Options();

            // With inScaled false the bitmap keeps the file's pixel size instead of being scaled
            // for screen density.
            opts.inScaled = false;

            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
            is.close();

            // Six vertices form two triangles, each vertex as x, y, u, v; v is 1 at the bottom and
            // 0 at the top, so the bitmap's first row shows at the top.
            final float[] data = new float[]{-1f, -aspectRatio, 0f, 1f, 1f, -aspectRatio, 1f, 1f, 1f, aspectRatio, 1f, 0f, -1f, -aspectRatio, 0f, 1f, 1f, aspectRatio, 1f, 0f, -1f, aspectRatio, 0f, 0f};

            // GL reads vertex data from a direct buffer in native byte order, at 4 bytes per
            // float.
            FloatBuffer buf = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(data).position(0);

            out.vertices = buf;

            // The slot is taken only after decoding, and the returned GL id is stored under it so
            // draw calls can bind it.
            final int texSlot = allocateTextureId();
            out.textureSlot = texSlot;

            textureIds[texSlot] = GlTextures.uploadTexture(bmp, texSlot);
            bmp.recycle();
            return out;
        }

        /**
         * Same steps as loadBackground, but the quad is valueMaxWidth (0.63) wide, as tall as the
         * image's ratio gives and centered on the origin; for example a 400x300 image gives h =
         * 0.4725. It also writes the static valueHeight, which the layout uses.
         */
        public Checker loadBoardTexture(InputStream is) throws IOException {

            Checker out = new Checker();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            float w = valueMaxWidth, h = w * bmp.getHeight() / bmp.getWidth();

            valueHeight = h;
            final float[] verts = new float[]{-w / 2f, -h / 2f, 0f, 1f, w / 2f, -h / 2f, 1f, 1f, w / 2f, h / 2f, 1f, 0f, -w / 2f, -h / 2f, 0f, 1f, w / 2f, h / 2f, 1f, 0f, -w / 2f, h / 2f, 0f, 0f};

            FloatBuffer buf = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(verts).position(0);

            out.width = w;
            out.height = h;
            out.vertices = buf;

            final int texSlot = allocateTextureId();
            out.textureSlot = texSlot;

            textureIds[texSlot] = GlTextures.uploadTexture(bmp, texSlot);
            bmp.recycle();

            return out;
        }

        /**
         * Builds a square quad buttonScale*0.3 on each side whatever the image's shape; at
         * buttonScale 0.617 that is 0.185.
         */
        public Checker loadPieceTexture(InputStream is) throws IOException {

            Checker out = new Checker();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            float w = buttonScale * 0.3f, h = w;

            final float[] verts = new float[]{-w / 2f, -w / 2f, 0f, 1f, w / 2f, -w / 2f, 1f, 1f, w / 2f, w / 2f, 1f, 0f, -w / 2f, -w / 2f, 0f, 1f, w / 2f, w / 2f, 1f, 0f, -w / 2f, w / 2f, 0f, 0f};

            FloatBuffer buf = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(verts).position(0);

            out.width = w;
            out.height = h;
            out.vertices = buf;

            final int texSlot = allocateTextureId();
            out.textureSlot = texSlot;

            textureIds[texSlot] = GlTextures.uploadTexture(bmp, texSlot);
            bmp.recycle();

            return out;
        }

        /**
         * Draws the title text centered on an opaque band that is the full screen width and
         * titleHeight world units tall, then maps it onto a quad 2 units wide, the full view
         * width. For example, 1080 px and titleHeight 0.216 give a 116 px band and h = 2*116/1080
         * = 0.215.
         */
        public final Checker makeTitleTexture() {

            Checker out = new Checker();
            String s = "Game Settings";

            float txtSize = 20f;
            Bitmap textBitmap = GlUtil.textBitmap(s, txtSize, Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidthPx);
            Bitmap bgBitmap = Bitmap.createBitmap(screenWidthPx, (int) (screenWidthPx * titleHeight / 2f), textBitmap.getConfig());
            Canvas canvas = new Canvas(bgBitmap);

            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

            canvas.drawColor(0xFF495252);
            canvas.drawBitmap(textBitmap, null,
                              new Rect(bgBitmap.getWidth() / 2 - textBitmap.getWidth() / 2, bgBitmap.getHeight() / 2 - textBitmap.getHeight() / 2, bgBitmap.getWidth() / 2 + textBitmap.getWidth() / 2, bgBitmap.getHeight() / 2 + textBitmap.getHeight() / 2), p);

            // Pixels become world units through 2/screenWidthPx, since the screen width spans 2
            // units.
            float h = 2 * bgBitmap.getHeight() / (float) screenWidthPx, w = 2;
            final float[] verts = new float[]{-1f, -h / 2f, 0f, 1f, 1f, -h / 2f, 1f, 1f, 1f, h / 2f, 1f, 0f, -1f, -h / 2f, 0f, 1f, 1f, h / 2f, 1f, 0f, -1f, h / 2f, 0f, 0f};

            FloatBuffer buf = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(verts).position(0);

            out.width = w;
            out.height = h;
            out.vertices = buf;

            final int texSlot = allocateTextureId();
            out.textureSlot = texSlot;

            textureIds[texSlot] = GlTextures.uploadTexture(bgBitmap, texSlot);
            // The canvas has already drawn textBitmap onto the band, so it is no longer needed.
            textBitmap.recycle();

            return out;
        }

        /**
         * Returns the lowest free slot and marks it used, or -1 when all 32 slots are taken.
         */
        public final int allocateTextureId() {

            for (int i = 0; i < freeTextureSlots.length; i++) {
                if (freeTextureSlots[i]) {
                    freeTextureSlots[i] = false;
                    return i;
                }
            }
            return -1;
        }

        /**
         * Renders black text on a transparent background and shrinks it when it exceeds either
         * limit; limits are world units and become pixels when multiplied by screenWidthPx/2. For
         * example, on a 1080 px screen a 500x60 px label with limits 0.768 and 0.317 (414.7 and
         * 171.2 px) gets the factor max(1.206, 0.351) = 1.206. It becomes 414x49 px, so w = 0.767
         * and h = 0.091.
         */
        public final Checker makeTextTexture(String s, float txtSize, float widthLimitRatio, float heightLimitRatio) {

            Checker out = new Checker();

            Bitmap bmp = GlUtil.textBitmap(s, txtSize, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidthPx);
            float w, h;

            if (bmp.getWidth() > widthLimitRatio * screenWidthPx / 2f || bmp.getHeight() > heightLimitRatio * screenWidthPx / 2f) {
                // A single factor, the larger ratio, scales both sides and keeps the text's
                // proportions; text already inside the limits is never enlarged.
                float shrinkFactor = Math.max(bmp.getWidth() / (widthLimitRatio * screenWidthPx / 2f), bmp.getHeight() / (heightLimitRatio * screenWidthPx / 2f));
                bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() / shrinkFactor), (int) (bmp.getHeight() / shrinkFactor), true);
                w = 2 * bmp.getWidth() / (float) screenWidthPx;
                h = 2 * bmp.getHeight() / (float) screenWidthPx;
            } else {
                w = 2 * bmp.getWidth() / (float) screenWidthPx;
                h = 2 * bmp.getHeight() / (float) screenWidthPx;
            }

            final float[] verts = new float[]{-w / 2f, -h / 2f, 0f, 1f, w / 2f, -h / 2f, 1f, 1f, w / 2f, h / 2f, 1f, 0f, -w / 2f, -h / 2f, 0f, 1f, w / 2f, h / 2f, 1f, 0f, -w / 2f, h / 2f, 0f, 0f};

            FloatBuffer buf = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(verts).position(0);

            out.width = w;
            out.height = h;
            out.vertices = buf;

            final int texSlot = allocateTextureId();
            out.textureSlot = texSlot;

            textureIds[texSlot] = GlTextures.uploadTexture(bmp, texSlot);
            bmp.recycle();

            return out;
        }

        /**
         * The width is given in world units and the height keeps the image's ratio; for example,
         * arrowWidth 0.203 with a 128x96 image gives height 0.152.
         */
        public final Checker loadScaledImage(InputStream is, float width) throws IOException {

            Checker out = new Checker();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            float w = width, h = w * bmp.getHeight() / bmp.getWidth();

            final float[] data = new float[]{-w / 2f, -h / 2f, 0f, 1f, w / 2f, -h / 2f, 1f, 1f, w / 2f, h / 2f, 1f, 0f, -w / 2f, -h / 2f, 0f, 1f, w / 2f, h / 2f, 1f, 0f, -w / 2f, h / 2f, 0f, 0f};

            FloatBuffer buf = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buf.put(data).position(0);

            out.width = w;
            out.height = h;
            out.vertices = buf;

            final int texSlot = allocateTextureId();
            out.textureSlot = texSlot;

            textureIds[texSlot] = GlTextures.uploadTexture(bmp, texSlot);
            bmp.recycle();

            return out;
        }


        /**
         * The null checks keep every hit test false until the layout has loaded textures and set
         * positions.
         */
        public boolean hitsMatchDownButton(float x, float y) {

            if (arrowButtonTexture == null || matchDownPos == null) return false;
            // Unrotated arrow: half extent arrowWidth/2 horizontally and arrowHeight/2 vertically.
            return Math.abs(x - matchDownPos[0]) < arrowWidth / 2 && Math.abs(y - matchDownPos[1]) < arrowHeight / 2;
        }

        public boolean hitsMatchUpButton(float x, float y) {

            if (arrowButtonTexture == null || matchUpPos == null) return false;
            return Math.abs(x - matchUpPos[0]) < arrowWidth / 2 && Math.abs(y - matchUpPos[1]) < arrowHeight / 2;
        }

        /**
         * Accepts taps in a square labelMaxHeight on a side around the toggle center, for example
         * within ±0.158 at labelMaxHeight 0.317.
         */
        public boolean hitsDoublingToggle(float x, float y) {

            if (doublingCheckMesh == null || doublingTogglePos == null) return false;
            return Math.abs(x - doublingTogglePos[0]) < labelMaxHeight / 2 && Math.abs(y - doublingTogglePos[1]) < labelMaxHeight / 2;
        }

        public boolean hitsColorButton(float x, float y) {

            if (arrowButtonTexture == null || colorLeftPos == null) return false;
            // This arrow is drawn turned 90 degrees, so the horizontal half extent is
            // arrowHeight/2 and the vertical one is arrowWidth/2.
            return Math.abs(x - colorLeftPos[0]) < arrowHeight / 2 && Math.abs(y - colorLeftPos[1]) < arrowWidth / 2;
        }

        /**
         * Uses the same turned extents as the left color arrow.
         */
        public boolean hitsAltColorButton(float x, float y) {

            if (arrowButtonTexture == null || colorRightPos == null) return false;
            return Math.abs(x - colorRightPos[0]) < arrowHeight / 2 && Math.abs(y - colorRightPos[1]) < arrowWidth / 2;
        }

        public boolean hitsDirectionButton(float x, float y) {

            if (arrowButtonTexture == null || directionLeftPos == null) return false;
            return Math.abs(x - directionLeftPos[0]) < arrowHeight / 2 && Math.abs(y - directionLeftPos[1]) < arrowWidth / 2;
        }

        public boolean hitsSecondDirectionButton(float x, float y) {

            if (arrowButtonTexture == null || directionRightPos == null) return false;
            return Math.abs(x - directionRightPos[0]) < arrowHeight / 2 && Math.abs(y - directionRightPos[1]) < arrowWidth / 2;
        }

        /**
         * The tappable area is buttonScale wide and buttonScale/2 tall around the button's center.
         */
        public boolean hitsStartButton(float x, float y) {

            if (startButtonTexture == null || startButtonPos == null) return false;
            return Math.abs(x - startButtonPos[0]) < buttonScale / 2 && Math.abs(y - startButtonPos[1]) < buttonScale / 4;
        }

        /**
         * translateM with projectionMatrix as its source stores projection times translation in
         * modelMatrix, moving the origin-centered quad to (cx, cy); the six vertices draw as two
         * triangles with the tint multiplied in.
         */
        public final void drawTexturedQuad(Checker tex, float[] tint, float cx, float cy) {

            FloatBuffer vertexBuffer = tex.vertices;
            int texSlot = tex.textureSlot;

            glUseProgram(textProgram);

            Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, cx, cy, 0f);
            glUniformMatrix4fv(textMatrixLoc, 1, false, modelMatrix, 0);

            GlUtil.bindQuad(vertexBuffer, textPositionLoc, textCoordLoc);

            // bind texture
            GlTextures.bind(textSamplerLoc, textureIds, texSlot);

            // color uniform
            glUniform4fv(textColorLoc, 1, tint, 0);

            glDrawArrays(GL_TRIANGLES, 0, 6);
        }

        /**
         * rotateM applied after translateM gives projection times translation times rotation, so
         * the quad turns about its own center before it is moved.
         */
        public final void drawRotatedQuad(Checker tex, float[] tint, float cx, float cy, float ccwAngleDeg, float axisX, float axisY, float axisZ) {

            FloatBuffer vertexBuffer = tex.vertices;
            int texSlot = tex.textureSlot;

            glUseProgram(textProgram);

            Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, cx, cy, 0f);
            Matrix.rotateM(modelMatrix, 0, ccwAngleDeg, axisX, axisY, axisZ);
            glUniformMatrix4fv(textMatrixLoc, 1, false, modelMatrix, 0);

            GlUtil.bindQuad(vertexBuffer, textPositionLoc, textCoordLoc);

            // bind texture
            GlTextures.bind(textSamplerLoc, textureIds, texSlot);

            // color uniform
            glUniform4fv(textColorLoc, 1, tint, 0);

            glDrawArrays(GL_TRIANGLES, 0, 6);
        }

        /**
         * The meshes are built at world positions, so only the projection is applied, and the
         * white uniform leaves their vertex colors unchanged; the actual draw call is left to the
         * batch's drawer.
         */
        public final void drawSolid(RenderBatch b) {

            glUseProgram(solidProgram);
            glUniformMatrix4fv(solidMatrixLoc, 1, false, projectionMatrix, 0);
            glUniform4fv(solidColorLoc, 1, GlColors.WHITE, 0);
            GlUtil.bindColored(b.vertices, solidPositionLoc, solidColorAttrLoc);
            b.drawer.draw();
        }
    }
}
