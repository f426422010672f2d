/*
 * Shows a game settings screen drawn with OpenGL ES 2.0, where the player picks difficulty, match
 * length, doubling cube use, piece colour and board direction, then starts a match or opens
 * statistics. onCreate passes the five saved preference values to GameRenderer, which holds the
 * setting state, textures, layout and tints. BoardTouchListener converts touches to the renderer's
 * coordinates and queues the work onto the GL thread. There a press tints the button under the
 * finger and a release changes its setting. onSurfaceCreated compiles shaders, the next
 * onSurfaceChanged builds layout and textures, and onDrawFrame draws from that state. The resumed
 * flag gates the queued touch work.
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
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import lib.gl.GlUtil;
import app.util.AppUtil;

import app.graphics.Checker;
import app.graphics.GlColors;
import app.graphics.GlTextures;
import app.coeffs.RenderBatch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameActivity2 extends Activity
{

    /**
     * The surface the renderer draws into; BoardTouchListener reads its pixel size to convert
     * touches and uses it to queue work onto the GL thread.
     */
    public GLSurfaceView glView;
    public GameActivity2.GameRenderer renderer;
    public FrameLayout container;
    public GameActivity2.BoardTouchListener touchListener;

    /**
     * Gates the touch work queued on the GL thread. onResume sets it, and releasing Start or Stats
     * clears it, so touches still queued do nothing until this activity resumes.
     */
    public boolean resumed = false;

    /**
     * Builds the GL view, creates the renderer from the saved settings and installs the touch
     * listener. The renderer must exist before any touch arrives, since the listener reads it
     * directly.
     */
    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_game );

        container = findViewById( R.id.gameFrameLayout );

        glView = new GLSurfaceView( this );
        // Requests an ES 2.0 context, which the renderer's GLES20 shader calls need; it has to be
        // set before setRenderer.
        glView.setEGLContextClientVersion( 2 );

        // The five saved settings come from one preferences file, with first-run defaults of level
        // 1, match length 1, doubling off (0), piece colour 1 and board direction 1. The index
        // order here is the order the GameRenderer constructor reads them, and the same keys are
        // written back when Start is released.
        int[]
                savedSettings =   {
                getSharedPreferences( "sharedPreferences_zalnovio", MODE_PRIVATE ).getInt ( "sharedPreferences_zalnovio_level",               1 ),
                getSharedPreferences( "sharedPreferences_zalnovio", MODE_PRIVATE ).getInt ( "sharedPreferences_zalnovio_match_length",         1 ),
                getSharedPreferences( "sharedPreferences_zalnovio", MODE_PRIVATE ).getInt ( "sharedPreferences_zalnovio_doubling_cube_used",    0 ),
                getSharedPreferences( "sharedPreferences_zalnovio", MODE_PRIVATE ).getInt ( "sharedPreferences_zalnovio_color_for_pieces",      1 ),
                getSharedPreferences( "sharedPreferences_zalnovio", MODE_PRIVATE ).getInt ( "sharedPreferences_zalnovio_board_direction",        1 ),
                                          };

        // Assigning renderer inside the call keeps the field set for the touch listener.
        // setRenderer also starts the GL thread that later calls onSurfaceCreated and
        // onSurfaceChanged.
        glView.setRenderer( renderer = new GameActivity2.GameRenderer( this, savedSettings ) );

        // Asks to keep the GL context across pauses, since the renderer creates its textures only
        // on the first surface change of a context.
        glView.setPreserveEGLContextOnPause( true );
        // Clears whatever the layout put into the frame, so the GL view, added at full width and
        // height, is its only child.
        container.removeAllViews();
        container.addView( glView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );

        touchListener = new GameActivity2.BoardTouchListener();
        glView.setOnTouchListener( touchListener );
    }

    /**
     * Pauses the GL thread before the activity itself pauses; the null check covers a pause with
     * no view built.
     */
    @Override
    public void onPause()
    {
        if ( glView != null )
        glView.onPause();
        super.onPause();
    }

    /**
     * resumed is set before the GL view resumes. After returning from Stats, which cleared the
     * flag, touches are handled again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
        if ( glView != null )
        glView.onResume();
    }

    /**
     * Maps levels 1, 2 and 3 to their shown names; any other value gives an empty string. Used
     * both for the first level texture and each time the level changes.
     */
    public static String difficultyName( int difficultyLevel )
    {
        switch ( difficultyLevel )
        {
            case 1: return "Easy";
            case 2: return "Medium";
            case 3: return "Hard";
        }
        return "";
    }

    /**
     * Owns every setting value and draws the whole screen. Touch handling is queued onto the GL
     * thread, so this state is read and changed there. Coordinates are view units: x runs from -1
     * to 1 and y from -aspectRatio to aspectRatio.
     */
    public static class GameRenderer implements GLSurfaceView.Renderer
    {
        /**
         * Static sizes in view units, shared by all renderers; onSurfaceChanged also recomputes
         * labelWidth. The touch listener reads labelHeight and valueWidth through the class when
         * it rebuilds value textures.
         */
        public static float titleHeightRatio = 0.2f;

        public static float rowGap = 0.04f;
        public static float columnGap = 0.04f;

        public static float labelHeight = 0.19f;
        public static float labelWidth = 0.55f;

        public static float buttonGap = 0.03f;
        /**
         * Width of the value text and the board image: 90% of the 0.7 wide middle column that sits
         * between each row's two arrows. It is never reassigned, so it stays 0.63.
         */
        public static float valueWidth = 0.7f * 0.9f;
        /**
         * Starting guess for a 2:1 board image. createBoardTexture replaces it with the real
         * height before the rows below the board are laid out.
         */
        public static float boardImageHeight = valueWidth * 0.5f;

        /**
         * Centre points {x, y} of each drawn item in view units, all set in onSurfaceChanged.
         * onDrawFrame and the hit tests read them, and the hit tests treat null as not yet laid
         * out.
         */
        public float[]
                titlePos,
                levelLabelPos,
                levelValuePos,
                levelNextPos,
                levelPrevPos,
                matchLabelPos,
                matchValuePos,
                matchIncPos,
                matchDecPos,
                doublingRowPos,
                doublingTogglePos,
                colorLabelPos,
                piecePos,
                colorToggleRightPos,
                colorToggleLeftPos,
                directionLabelPos,
                boardPos,
                directionNextPos,
                directionPrevPos,
                startButtonPos,
                statsButtonPos;

        /**
         * arrowWidth is a third of buttonWidth, and arrowHeight comes from the arrow image's
         * proportions. buttonWidth is the width of the Start and Stats buttons; their hit tests
         * assume those images are half as tall as wide.
         */
        public float arrowWidth, arrowHeight, buttonWidth;

        /**
         * Program handles with their uniform and attribute locations, looked up again each time
         * onSurfaceCreated builds the programs in a new context.
         */
        public int
                textureProgram,
                textureMatrixLocation,
                textureColorLocation,
                textureUnitLocation,
                texturePositionLocation,
                textureCoordLocation,
                colorProgram,
                colorMatrixLocation,
                colorUniformLocation,
                colorPositionLocation,
                colorAttributeLocation;

        /**
         * Textured quads; each carries its vertex buffer, its size in view units and the texture
         * slot its image was uploaded to.
         */
        public Checker
                backgroundTexture,  titleTexture,
                levelLabelTexture,  levelValueTexture,
                matchLabelTexture,  matchValueTexture,
                doublingLabelTexture,
                colorLabelTexture,
                whitePieceTexture,
                blackPieceTexture,  directionLabelTexture,
                boardTexture,
                arrowButtonTexture,
                startButtonTexture, statsButtonTexture;

        /**
         * Coloured meshes for the doubling checkbox, built at the toggle's absolute position so
         * drawMesh needs no translation.
         */
        public RenderBatch
                doublingBoxMesh,
                doublingCheckMesh,
                doublingPressedMesh;

        /**
         * mvpMatrix is rebuilt from projectionMatrix for every textured draw.
         */
        public final float[]
                viewMatrix = new float[ 16 ],
                mvpMatrix = new float[ 16 ],
                projectionMatrix = new float[ 16 ];

        /**
         * Screen height divided by width; it sets the vertical extent of the view and scales touch
         * y.
         */
        public float aspectRatio = 1f;

        /**
         * Setting values: level 1 to 3, match length 1 to 7, and piece colour and board direction
         * each 1 or 2. The touch handler keeps them within these ranges.
         */
        public int difficultyLevel = 1;
        public int matchLength = 1;
        public int pieceColor  = 1;
        public int boardDirection = 1;

        /**
         * Marks which of the 32 texture slots are taken. onSurfaceChanged frees all of them before
         * building textures, and a value change frees the old texture's slot before taking a new
         * one.
         */
        public boolean[]
                textureSlotFree = new boolean[ 32 ];

        /**
         * GL texture id for each slot, written when a bitmap is uploaded and looked up by slot at
         * draw time.
         */
        public int[]
                textureIds = new int[ 32 ];

        /**
         * layoutDone marks that this context's textures and positions exist. doublingPressed draws
         * the press highlight on the checkbox. doublingUsed is the doubling setting itself.
         */
        public boolean layoutDone      = false,
                doublingPressed = false,
                doublingUsed    = false;

        // Tint of the doubling label while the match is too short to use the cube.
        public float[]
                disabledTint = GlColors.DISABLED;

        /**
         * Tint for each button: WHITE normally and PRESSED_TINT while pressed. The texture shader
         * multiplies each sample by it.
         */
        public float[]
                levelPrevTint,
                levelNextTint,
                matchDecTint,
                matchIncTint,
                colorLeftTint,
                colorRightTint,
                directionPrevTint,
                directionNextTint,
                startTint,
                statsTint;

        /**
         * Used to open assets in onSurfaceChanged and to reach the application's screen size.
         */
        public Activity activity;

        /**
         * Screen size in pixels from the application; pixel sizes become view units by multiplying
         * by 2 / screenWidth.
         */
        public int screenWidth;
        public int screenHeight;

        /**
         * savedSettings holds the five saved settings in the order onCreate builds them.
         */
        public GameRenderer( Activity activity, int[] savedSettings )
        {
            // All buttons start unpressed, the same state resetTints restores.
            float[] normalTint  = GlColors.WHITE;
            levelPrevTint       = normalTint;
            levelNextTint       = normalTint;
            matchDecTint        = normalTint;
            matchIncTint        = normalTint;
            colorLeftTint       = normalTint;
            colorRightTint      = normalTint;
            directionPrevTint   = normalTint;
            directionNextTint   = normalTint;
            startTint           = normalTint;
            statsTint           = normalTint;

            this.activity = activity;
            // Indices follow the array built in onCreate; a nonzero third value means the doubling
            // cube is used.
            difficultyLevel     = savedSettings[ 0 ];
            matchLength         = savedSettings[ 1 ];
            doublingUsed        = savedSettings[ 2 ] != 0;
            pieceColor          = savedSettings[ 3 ];
            boardDirection      = savedSettings[ 4 ];

            // Requires the application context to be ThisApp, whose screenSize holds the width and
            // then the height.
            int[] screenSize = ( (ThisApp) activity.getApplicationContext() ).screenSize;
            screenWidth = screenSize[ 0 ];
            screenHeight = screenSize[ 1 ];
            // For a 1080 by 2160 screen the ratio is 2.0, so the view spans x from -1 to 1 and y
            // from -2 to 2, keeping units square on a surface of that shape.
            float ratio = (float) screenHeight / screenWidth;
            aspectRatio = ratio;
            // Near and far at -1 and 1 keep the quads, which lie at z = 0, inside the clip volume.
            Matrix.orthoM( projectionMatrix, 0, -1f, 1f, -ratio, ratio, -1f, 1f );
            Matrix.setIdentityM( viewMatrix, 0 );
        }

        // Hit tests work in normalized view coordinates; the arrows turned by 90 degrees swap width and height.

        public boolean isDirectionPrevHit( float tx, float ty )
        {
            // Each test checks a box of half the button's extents around its centre. It fails
            // while the texture or position is still null, that is, before the first layout.
            // Example: with arrowHeight 0.2, a touch 0.09 left of the centre hits and one 0.11
            // left does not.
            return arrowButtonTexture != null && directionPrevPos != null
                    && Math.abs( tx - directionPrevPos[ 0 ] ) < arrowHeight / 2f
                    && Math.abs( ty - directionPrevPos[ 1 ] ) < arrowWidth / 2f;
        }

        /**
         * Same rotated box as the previous arrow, centred on the other direction arrow.
         */
        public boolean isDirectionNextHit( float tx, float ty )
        {
            return arrowButtonTexture != null && directionNextPos != null
                    && Math.abs( tx - directionNextPos[ 0 ] ) < arrowHeight / 2f
                    && Math.abs( ty - directionNextPos[ 1 ] ) < arrowWidth / 2f;
        }

        /**
         * The colour arrows are drawn turned by 90 degrees like the direction arrows, so they use
         * the same swapped box.
         */
        public boolean isColorLeftHit( float tx, float ty )
        {
            return arrowButtonTexture != null && colorToggleLeftPos != null
                    && Math.abs( tx - colorToggleLeftPos[ 0 ] ) < arrowHeight / 2f
                    && Math.abs( ty - colorToggleLeftPos[ 1 ] ) < arrowWidth / 2f;
        }

        public boolean isColorRightHit( float tx, float ty )
        {
            return arrowButtonTexture != null && colorToggleRightPos != null
                    && Math.abs( tx - colorToggleRightPos[ 0 ] ) < arrowHeight / 2f
                    && Math.abs( ty - colorToggleRightPos[ 1 ] ) < arrowWidth / 2f;
        }

        /**
         * A square box with sides of labelHeight around the checkbox centre; it needs the mark
         * mesh to exist.
         */
        public boolean isDoublingHit( float tx, float ty )
        {
            return doublingCheckMesh != null && doublingTogglePos != null
                    && Math.abs( tx - doublingTogglePos[ 0 ] ) < labelHeight / 2f
                    && Math.abs( ty - doublingTogglePos[ 1 ] ) < labelHeight / 2f;
        }

        /**
         * Level and match arrows are drawn either unrotated or turned 180 degrees, so their box
         * keeps the arrow's own width and height.
         */
        public boolean isLevelPrevHit( float tx, float ty )
        {
            return arrowButtonTexture != null && levelPrevPos != null
                    && Math.abs( tx - levelPrevPos[ 0 ] ) < arrowWidth / 2f
                    && Math.abs( ty - levelPrevPos[ 1 ] ) < arrowHeight / 2f;
        }

        public boolean isLevelNextHit( float tx, float ty )
        {
            return arrowButtonTexture != null && levelNextPos != null
                    && Math.abs( tx - levelNextPos[ 0 ] ) < arrowWidth / 2f
                    && Math.abs( ty - levelNextPos[ 1 ] ) < arrowHeight / 2f;
        }

        public boolean isMatchDecHit( float tx, float ty )
        {
            return arrowButtonTexture != null && matchDecPos != null
                    && Math.abs( tx - matchDecPos[ 0 ] ) < arrowWidth / 2f
                    && Math.abs( ty - matchDecPos[ 1 ] ) < arrowHeight / 2f;
        }

        public boolean isMatchIncHit( float tx, float ty )
        {
            return arrowButtonTexture != null && matchIncPos != null
                    && Math.abs( tx - matchIncPos[ 0 ] ) < arrowWidth / 2f
                    && Math.abs( ty - matchIncPos[ 1 ] ) < arrowHeight / 2f;
        }

        /**
         * The Start and Stats boxes use buttonWidth across and half of it vertically, which
         * assumes an image half as tall as wide. Example: buttonWidth 0.65 accepts touches within
         * 0.325 horizontally and 0.1625 vertically of the centre.
         */
        public boolean isStartHit( float tx, float ty )
        {
            return startButtonTexture != null && startButtonPos != null
                    && Math.abs( tx - startButtonPos[ 0 ] ) < buttonWidth / 2f
                    && Math.abs( ty - startButtonPos[ 1 ] ) < buttonWidth / 4f;
        }

        public boolean isStatsHit( float tx, float ty )
        {
            return statsButtonTexture != null && statsButtonPos != null
                    && Math.abs( tx - statsButtonPos[ 0 ] ) < buttonWidth / 2f
                    && Math.abs( ty - statsButtonPos[ 1 ] ) < buttonWidth / 4f;
        }

        /**
         * Draws a coloured mesh with the bare projection, since its vertices already sit at screen
         * positions. The colour shader multiplies the vertex colours by the uniform set here.
         */
        public final void drawMesh( RenderBatch mesh )
        {
            GLES20.glUseProgram( colorProgram );
            GLES20.glUniformMatrix4fv( colorMatrixLocation, 1, false, projectionMatrix, 0 );
            GLES20.glUniform4fv( colorUniformLocation, 1, GlColors.WHITE, 0 );
            // Binds the mesh's positions and colours to this program's attributes before
            // mesh.drawer draws it.
            GlUtil.bindColored( mesh.vertices, colorPositionLocation, colorAttributeLocation );
            mesh.drawer.draw();
        }

        // Renders text into a texture, scaled down to fit into the given size.
        public final Checker createTextTexture( String text, float textSize, float maxWidth, float maxHeight )
        {
            Checker texture = new Checker();
            // The text is rendered black on transparent, and the bitmap's pixel size decides the
            // quad's size below.
            Bitmap bitmap = GlUtil.textBitmap( text, textSize, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth );
            // The limits are compared in pixels: a view unit is screenWidth / 2 pixels, so
            // maxWidth units allow screenWidth * maxWidth / 2 pixels.
            if ( bitmap.getWidth() > screenWidth * maxWidth / 2f || bitmap.getHeight() > screenWidth * maxHeight / 2f )
            {
                // The larger overflow ratio wins, so both sides fit while the proportions are
                // kept. Example: screenWidth 1080 with limits of 0.746 by 0.33 allows about 402.8
                // by 178.2 pixels. A 500 by 100 bitmap gives scale max(1.241, 0.561) = 1.241 and
                // becomes 402 by 80.
                float scale = Math.max( bitmap.getWidth() / ( maxWidth * screenWidth / 2f ), bitmap.getHeight() / ( maxHeight * screenWidth / 2f ) );
                bitmap = Bitmap.createScaledBitmap( bitmap, (int) ( bitmap.getWidth() / scale ),
                        (int) ( bitmap.getHeight() / scale ), true );
            }
            // Converts back to view units: 402 pixels on a 1080 wide screen give 402 * 2 / 1080 =
            // 0.744.
            float width = bitmap.getWidth() * 2f / screenWidth;
            float height = bitmap.getHeight() * 2f / screenWidth;
            float left = -width / 2f;
            float bottom = -height / 2f;
            float right = width / 2f;
            float top = height / 2f;
            // Two triangles centred on the origin, each vertex as x, y, s, t. t is 1 at the bottom
            // because bitmap rows run top down, and drawTexture moves the quad into place.
            float[] vertices = {
                    left,  bottom, 0f, 1f,
                    right, bottom, 1f, 1f,
                    right, top,    1f, 0f,
                    left,  bottom, 0f, 1f,
                    right, top,    1f, 0f,
                    left,  top,    0f, 0f
            };
            // Six vertices of four floats at four bytes each need exactly 96 bytes.
            texture.vertices = AppUtil.toFloatBuffer( ByteBuffer.allocateDirect( 96 ), vertices );
            texture.width = width;
            texture.height = height;
            // The slot index picks the entry in textureIds and is also passed to the upload; after
            // the upload the bitmap is no longer needed.
            int slot = allocateTextureSlot();
            texture.textureSlot = slot;
            textureIds[ slot ] = GlTextures.uploadTexture( bitmap, slot );
            bitmap.recycle();
            return texture;
        }

        // Full screen quad.
        public final Checker createBackgroundTexture( InputStream stream ) throws IOException
        {
            Checker texture = new Checker();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled false, the image decodes at the file's own pixel size with no density
            // scaling.
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream( stream, null, options );
            stream.close();
            // The quad covers the whole view, -1 to 1 across and -aspectRatio to aspectRatio
            // vertically, stretching the image to the screen. It is drawn at offset 0, 0, so no
            // width or height is set.
            float ratio = aspectRatio;
            float[] vertices = {
                    -1f, -ratio, 0f, 1f,
                     1f, -ratio, 1f, 1f,
                     1f,  ratio, 1f, 0f,
                    -1f, -ratio, 0f, 1f,
                     1f,  ratio, 1f, 0f,
                    -1f,  ratio, 0f, 0f
            };
            texture.vertices = AppUtil.toFloatBuffer( ByteBuffer.allocateDirect( 96 ), vertices );
            int slot = allocateTextureSlot();
            texture.textureSlot = slot;
            textureIds[ slot ] = GlTextures.uploadTexture( bitmap, slot );
            bitmap.recycle();
            return texture;
        }

        // Quad of the given width; the height follows the image's proportions.
        public final Checker createImageTexture( InputStream stream, float width ) throws IOException
        {
            Checker texture = new Checker();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream( stream, null, options );
            stream.close();
            // Example: a 200 by 100 pixel image at width 0.65 gets height 0.325.
            float height = bitmap.getHeight() * width / bitmap.getWidth();
            float left = -width / 2f;
            float bottom = -height / 2f;
            float right = width / 2f;
            float top = height / 2f;
            float[] vertices = {
                    left,  bottom, 0f, 1f,
                    right, bottom, 1f, 1f,
                    right, top,    1f, 0f,
                    left,  bottom, 0f, 1f,
                    right, top,    1f, 0f,
                    left,  top,    0f, 0f
            };
            texture.vertices = AppUtil.toFloatBuffer( ByteBuffer.allocateDirect( 96 ), vertices );
            texture.width = width;
            texture.height = height;
            int slot = allocateTextureSlot();
            texture.textureSlot = slot;
            textureIds[ slot ] = GlTextures.uploadTexture( bitmap, slot );
            bitmap.recycle();
            return texture;
        }

        /**
         * Draws one frame in a fixed order. With depth testing off, later draws cover earlier
         * ones, so the background goes first and the labels, values and buttons sit on it. It
         * reads every texture and position that onSurfaceChanged fills.
         */
        @Override
        public void onDrawFrame( GL10 gl )
        {
            GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
            float[] normalTint = GlColors.WHITE;
            drawTexture( backgroundTexture, normalTint, 0f, 0f );
            drawTexture( titleTexture, normalTint, titlePos[ 0 ], titlePos[ 1 ] );
            // The doubling label is dimmed while matchLength is 1, matching the touch handler,
            // which then ignores the checkbox.
            drawTexture( doublingLabelTexture, matchLength > 1 ? normalTint : disabledTint, doublingRowPos[ 0 ], doublingRowPos[ 1 ] );
            // The press highlight is drawn before the box and mark, so they stay visible on top of
            // it.
            if ( doublingPressed )
                drawMesh( doublingPressedMesh );
            drawMesh( doublingBoxMesh );
            if ( doublingUsed )
                drawMesh( doublingCheckMesh );
            drawTexture( levelLabelTexture, normalTint, levelLabelPos[ 0 ], levelLabelPos[ 1 ] );
            drawTexture( levelValueTexture, normalTint, levelValuePos[ 0 ], levelValuePos[ 1 ] );
            // The previous arrow is the same image as the next arrow, turned 180 degrees about the
            // z axis; the match row does the same.
            drawRotatedTexture( arrowButtonTexture, levelPrevTint, levelPrevPos[ 0 ], levelPrevPos[ 1 ], 180f, 0f, 0f, 1f );
            drawTexture( arrowButtonTexture, levelNextTint, levelNextPos[ 0 ], levelNextPos[ 1 ] );
            drawTexture( matchLabelTexture, normalTint, matchLabelPos[ 0 ], matchLabelPos[ 1 ] );
            drawTexture( matchValueTexture, normalTint, matchValuePos[ 0 ], matchValuePos[ 1 ] );
            drawRotatedTexture( arrowButtonTexture, matchDecTint, matchDecPos[ 0 ], matchDecPos[ 1 ], 180f, 0f, 0f, 1f );
            drawTexture( arrowButtonTexture, matchIncTint, matchIncPos[ 0 ], matchIncPos[ 1 ] );
            drawTexture( colorLabelTexture, normalTint, colorLabelPos[ 0 ], colorLabelPos[ 1 ] );
            // Colour 1 shows the white piece image; any other value shows the black one.
            if ( pieceColor == 1 )
                drawTexture( whitePieceTexture, normalTint, piecePos[ 0 ], piecePos[ 1 ] );
            else
                drawTexture( blackPieceTexture, normalTint, piecePos[ 0 ], piecePos[ 1 ] );
            // The colour and direction arrows are the same image turned by 90 and -90 degrees,
            // which is why their hit boxes swap width and height.
            drawRotatedTexture( arrowButtonTexture, colorLeftTint, colorToggleLeftPos[ 0 ], colorToggleLeftPos[ 1 ], 90f, 0f, 0f, 1f );
            drawRotatedTexture( arrowButtonTexture, colorRightTint, colorToggleRightPos[ 0 ], colorToggleRightPos[ 1 ], -90f, 0f, 0f, 1f );
            drawTexture( directionLabelTexture, normalTint, directionLabelPos[ 0 ], directionLabelPos[ 1 ] );
            // Direction 2 draws the board turned 180 degrees about the y axis, which mirrors the
            // image left to right. Face culling is off, so the flipped quad still shows.
            if ( boardDirection == 1 )
                drawTexture( boardTexture, normalTint, boardPos[ 0 ], boardPos[ 1 ] );
            else
                drawRotatedTexture( boardTexture, normalTint, boardPos[ 0 ], boardPos[ 1 ], 180f, 0f, 1f, 0f );
            drawRotatedTexture( arrowButtonTexture, directionPrevTint, directionPrevPos[ 0 ], directionPrevPos[ 1 ], 90f, 0f, 0f, 1f );
            drawRotatedTexture( arrowButtonTexture, directionNextTint, directionNextPos[ 0 ], directionNextPos[ 1 ], -90f, 0f, 0f, 1f );
            drawTexture( startButtonTexture, startTint, startButtonPos[ 0 ], startButtonPos[ 1 ] );
            drawTexture( statsButtonTexture, statsTint, statsButtonPos[ 0 ], statsButtonPos[ 1 ] );
        }

        @Override
        public void onSurfaceChanged( GL10 gl, int width, int height )
        {
            // Resets the viewport to the surface on every change; the ortho projection from the
            // constructor stays as it is.
            GLES20.glViewport( 0, 0, width, height );
            // Layout and textures are built only on a context's first surface change; later calls only
            // reset the viewport. The statics set here replace their initial values, which only
            // apply before this runs.
            if ( !layoutDone )
            {
                float ratio = aspectRatio;
                // buttonWidth grows with the ratio between 1 and 2 and is held at 0.5 and 0.65
                // outside that range. The middle formula meets both ends: 0.5 at ratio 1, 0.575 at
                // 1.5 and 0.65 at 2.
                if ( ratio <= 1f )
                    buttonWidth = 0.5f;
                else if ( ratio > 2f )
                    buttonWidth = 0.65f;
                else
                    buttonWidth = ratio * 0.15f + 0.35f;
                // Example at ratio 2: a buttonWidth of 0.65 gives an arrowWidth of 0.2145 and a
                // title bar 0.2275 high.
                arrowWidth = buttonWidth * 0.33f;
                titleHeightRatio = buttonWidth * 0.35f;
                // The label column gets what is left of 1.875 after two arrows and the 0.7 value
                // column; at arrowWidth 0.2145 that is 0.746.
                labelWidth = 1.875f - arrowWidth * 2f - 0.7f;
                // labelHeight follows the same clamped pattern: 0.165 up to ratio 1, ratio * 0.165
                // up to 2, then 0.33. Each settings row is one labelHeight tall.
                if ( ratio <= 1f )
                    labelHeight = 0.165f;
                else if ( ratio > 2f )
                    labelHeight = 0.33f;
                else
                    labelHeight = ratio * 0.165f;
                // The gaps scale with the row height; at labelHeight 0.33 they are 0.0495, 0.1155
                // and 0.066.
                rowGap = 0.15f * labelHeight;
                columnGap = labelHeight * 0.35f;
                buttonGap = labelHeight * 0.2f;
                // Frees every slot first, since a new context holds none of the old textures; the
                // 15 textures created below then take slots from the start.
                for ( int i = 0; i < textureSlotFree.length; i++ )
                    textureSlotFree[ i ] = true;
                // The creation order matters: the board texture sets boardImageHeight and the
                // arrow texture gives arrowHeight, and the positions computed after this block use
                // both.
                AssetManager assets = activity.getAssets();
                try
                {
                    backgroundTexture = createBackgroundTexture( assets.open( "common/wooden-background.jpg" ) );
                    titleTexture = createTitleTexture();
                    levelLabelTexture = createTextTexture( "Level:", 26f, labelWidth, labelHeight );
                    levelValueTexture = createTextTexture( difficultyName( difficultyLevel ), 24f, valueWidth, labelHeight );
                    matchLabelTexture = createTextTexture( "Match Up To:", 26f, labelWidth, labelHeight );
                    matchValueTexture = createTextTexture( "" + matchLength, 20f, valueWidth, labelHeight );
                    doublingLabelTexture = createTextTexture( "Doubling Used:", 26f, labelWidth, labelHeight );
                    colorLabelTexture = createTextTexture( "Your Color:", 26f, labelWidth, labelHeight );
                    whitePieceTexture = createPieceTexture( assets.open( "zalnovio/white-piece.png" ) );
                    blackPieceTexture = createPieceTexture( assets.open( "zalnovio/black-piece.png" ) );
                    directionLabelTexture = createTextTexture( "Direction:", 26f, labelWidth, labelHeight );
                    boardTexture = createBoardTexture( assets.open( "zalnovio/zalnovio-board-light.jpg" ) );
                    arrowButtonTexture = createImageTexture( assets.open( "common/arrow-button.png" ), arrowWidth );
                    startButtonTexture = createImageTexture( assets.open( "common/start-button.png" ), buttonWidth );
                    statsButtonTexture = createImageTexture( assets.open( "common/statistics-button.png" ), buttonWidth );
                }
                catch ( IOException e ) {}
                // arrowHeight follows the arrow image's proportions, because createImageTexture
                // derived it from the given arrowWidth.
                arrowHeight = arrowButtonTexture.height;
                float top = aspectRatio;
                float titleHeight = titleTexture.height;
                // Positions run from the top (y = aspectRatio) downward. Example at ratio 2 with a
                // title 0.226 high: the title centre is at 2 - 0.113 = 1.887, and the level row
                // centre at 2 - 0.226 - 0.0495 - 0.165 = 1.5595.
                titlePos = new float[]{ 0f, top - titleHeight / 2f };
                // A centre x of width / 2 - 0.95 puts each label's left edge at -0.95.
                levelLabelPos = new float[]{ levelLabelTexture.width / 2f - 0.95f, top - titleHeight - rowGap - labelHeight / 2f };
                // The right side of each row runs inward from the right edge at 0.95: next arrow,
                // 0.7 wide value column, previous arrow. At arrowWidth 0.2145 their centres are
                // 0.84275, 0.3855 and -0.07175, and neighbouring edges meet at 0.7355 and 0.0355.
                levelPrevPos = new float[]{ 0.95f - 3f * arrowWidth / 2f - 0.7f, levelLabelPos[ 1 ] };
                levelValuePos = new float[]{ 0.95f - arrowWidth - 0.35f, levelLabelPos[ 1 ] };
                levelNextPos = new float[]{ 0.95f - arrowWidth / 2f, levelLabelPos[ 1 ] };
                // Each further row sits one labelHeight lower and reuses the level row's column
                // centres.
                matchLabelPos = new float[]{ matchLabelTexture.width / 2f - 0.95f, levelLabelPos[ 1 ] - labelHeight };
                matchDecPos = new float[]{ levelPrevPos[ 0 ], matchLabelPos[ 1 ] };
                matchValuePos = new float[]{ levelValuePos[ 0 ], matchLabelPos[ 1 ] };
                matchIncPos = new float[]{ levelNextPos[ 0 ], matchLabelPos[ 1 ] };
                doublingRowPos = new float[]{ doublingLabelTexture.width / 2f - 0.95f, matchLabelPos[ 1 ] - labelHeight };
                // The checkbox sits in the value column, and its three meshes are built around
                // that point.
                doublingTogglePos = new float[]{ levelValuePos[ 0 ], doublingRowPos[ 1 ] };
                doublingBoxMesh = GlUtil.makeToggleFrame( doublingTogglePos[ 0 ], doublingTogglePos[ 1 ], arrowWidth * 0.55f );
                doublingCheckMesh = GlUtil.makeToggleMark( doublingTogglePos[ 0 ], doublingTogglePos[ 1 ], arrowWidth * 0.55f );
                doublingPressedMesh = GlUtil.makeToggleHighlight( doublingTogglePos[ 0 ], doublingTogglePos[ 1 ], arrowWidth * 0.5f );
                colorLabelPos = new float[]{ colorLabelTexture.width / 2f - 0.95f, doublingRowPos[ 1 ] - labelHeight };
                colorToggleLeftPos = new float[]{ levelPrevPos[ 0 ], colorLabelPos[ 1 ] };
                piecePos = new float[]{ levelValuePos[ 0 ], colorLabelPos[ 1 ] };
                colorToggleRightPos = new float[]{ levelNextPos[ 0 ], colorLabelPos[ 1 ] };
                // The direction row holds the board image. Its centre sits 0.75 labelHeight plus
                // half the board height below the colour row, so the board image clears that row.
                directionLabelPos = new float[]{ directionLabelTexture.width / 2f - 0.95f, colorLabelPos[ 1 ] - labelHeight * 0.75f - boardImageHeight / 2f };
                directionPrevPos = new float[]{ levelPrevPos[ 0 ], directionLabelPos[ 1 ] };
                boardPos = new float[]{ levelValuePos[ 0 ], directionLabelPos[ 1 ] };
                directionNextPos = new float[]{ levelNextPos[ 0 ], directionLabelPos[ 1 ] };
                // Start goes below the board, leaving a gap of columnGap. Its centre is a quarter
                // of buttonWidth lower still, which is half of a button that is half as tall as
                // wide. Stats follows one button height plus buttonGap lower.
                startButtonPos = new float[]{ 0f, directionLabelPos[ 1 ] - boardImageHeight / 2f - columnGap - buttonWidth / 4f };
                statsButtonPos = new float[]{ 0f, startButtonPos[ 1 ] - buttonWidth / 2f - buttonGap };
                layoutDone = true;
            }
        }

        /**
         * Runs for each new GL context, before the surface change that builds textures.
         */
        @Override
        public void onSurfaceCreated( GL10 gl, EGLConfig config )
        {
            // A new context has none of the old textures, so the next surface change builds them.
            layoutDone = false;
            // Clears to transparent black; the background quad covers it each frame.
            GLES20.glClearColor( 0f, 0f, 0f, 0f );
            // With no culling and no depth test, mirrored or rotated quads always draw, and draw
            // order alone settles what overlaps.
            GLES20.glDisable( GLES20.GL_CULL_FACE );
            GLES20.glDisable( GLES20.GL_DEPTH_TEST );
            // Alpha blending, so transparent text and image edges show what lies below them.
            GLES20.glEnable( GLES20.GL_BLEND );
            GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
            // The texture program multiplies each sampled texel by the u_Color tint, which is how
            // pressed and disabled items are shown.
            textureProgram = GlUtil.createProgram( "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
                    "precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}" );
            textureMatrixLocation = GLES20.glGetUniformLocation( textureProgram, "u_Matrix" );
            textureColorLocation = GLES20.glGetUniformLocation( textureProgram, "u_Color" );
            textureUnitLocation = GLES20.glGetUniformLocation( textureProgram, "u_TextureUnit" );
            texturePositionLocation = GLES20.glGetAttribLocation( textureProgram, "a_Position" );
            textureCoordLocation = GLES20.glGetAttribLocation( textureProgram, "a_TextureCoordinates" );
            // The colour program multiplies each vertex colour by u_Color; drawMesh uses it for
            // the checkbox.
            colorProgram = GlUtil.createProgram( "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    v_Color = a_Color;\n    gl_Position = u_Matrix * a_Position;\n}",
                    "precision mediump float;\n\nuniform vec4 u_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    gl_FragColor = v_Color * u_Color;\n}" );
            colorMatrixLocation = GLES20.glGetUniformLocation( colorProgram, "u_Matrix" );
            colorUniformLocation = GLES20.glGetUniformLocation( colorProgram, "u_Color" );
            colorPositionLocation = GLES20.glGetAttribLocation( colorProgram, "a_Position" );
            colorAttributeLocation = GLES20.glGetAttribLocation( colorProgram, "a_Color" );
        }

        // Full width title bar with the caption centred on a solid background.
        public final Checker createTitleTexture()
        {
            Checker texture = new Checker();
            // White caption, rendered at a fixed size of 20.
            Bitmap textBitmap = GlUtil.textBitmap( "Game Settings", 20f, Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth );
            int width = screenWidth;
            // The bar is screenWidth pixels wide and screenWidth * titleHeightRatio / 2 pixels
            // high, so in view units it is 2 wide and about titleHeightRatio high. Example: 1080
            // and 0.2275 give 122 pixels, or 0.226 units.
            Bitmap titleBitmap = Bitmap.createBitmap( width, (int) ( width * titleHeightRatio / 2f ), textBitmap.getConfig() );
            Canvas canvas = new Canvas( titleBitmap );
            Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG );
            // Opaque fill, so the background does not show through the bar.
            canvas.drawColor( 0xFF495252 );
            // The destination rectangle is the caption's own size centred in the bar, so the
            // caption is copied without scaling.
            int left = titleBitmap.getWidth() / 2 - textBitmap.getWidth() / 2;
            int top = titleBitmap.getHeight() / 2 - textBitmap.getHeight() / 2;
            int right = textBitmap.getWidth() / 2 + titleBitmap.getWidth() / 2;
            int bottom = textBitmap.getHeight() / 2 + titleBitmap.getHeight() / 2;
            canvas.drawBitmap( textBitmap, null, new Rect( left, top, right, bottom ), paint );
            float height = titleBitmap.getHeight() * 2f / screenWidth;
            float lower = -height / 2f;
            float upper = height / 2f;
            float[] vertices = {
                    -1f, lower, 0f, 1f,
                     1f, lower, 1f, 1f,
                     1f, upper, 1f, 0f,
                    -1f, lower, 0f, 1f,
                     1f, upper, 1f, 0f,
                    -1f, upper, 0f, 0f
            };
            texture.vertices = AppUtil.toFloatBuffer( ByteBuffer.allocateDirect( 96 ), vertices );
            // Full view width: the quad runs from -1 to 1.
            texture.width = 2f;
            texture.height = height;
            int slot = allocateTextureSlot();
            texture.textureSlot = slot;
            textureIds[ slot ] = GlTextures.uploadTexture( titleBitmap, slot );
            textBitmap.recycle();
            return texture;
        }

        // Takes the first free texture slot, or -1 when all are in use.
        public final int allocateTextureSlot()
        {
            // Scans from slot 0, so the lowest free slot is taken first.
            for ( int i = 0; i < textureSlotFree.length; i++ )
            {
                if ( textureSlotFree[ i ] )
                {
                    textureSlotFree[ i ] = false;
                    return i;
                }
            }
            return -1;
        }

        public Checker createBoardTexture( InputStream stream ) throws IOException
        {
            Checker texture = new Checker();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream( stream, null, options );
            stream.close();
            // The board is as wide as the value text, and its height follows the image's
            // proportions.
            float width = valueWidth;
            float height = bitmap.getHeight() * width / bitmap.getWidth();
            // Updates the shared static that the direction row and the buttons below it are laid
            // out with, so this must run before those positions are computed.
            boardImageHeight = height;
            float left = -width / 2f;
            float bottom = -height / 2f;
            float right = width / 2f;
            float top = height / 2f;
            float[] vertices = {
                    left,  bottom, 0f, 1f,
                    right, bottom, 1f, 1f,
                    right, top,    1f, 0f,
                    left,  bottom, 0f, 1f,
                    right, top,    1f, 0f,
                    left,  top,    0f, 0f
            };
            FloatBuffer buffer = AppUtil.toFloatBuffer( ByteBuffer.allocateDirect( 96 ), vertices );
            texture.width = width;
            texture.height = height;
            texture.vertices = buffer;
            int slot = allocateTextureSlot();
            texture.textureSlot = slot;
            textureIds[ slot ] = GlTextures.uploadTexture( bitmap, slot );
            bitmap.recycle();
            return texture;
        }

        public Checker createPieceTexture( InputStream stream ) throws IOException
        {
            Checker texture = new Checker();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream( stream, null, options );
            stream.close();
            // The quad is square whatever the image's shape; at buttonWidth 0.65 each side is
            // 0.195.
            float size = buttonWidth * 0.3f;
            float low = -size / 2f;
            float high = size / 2f;
            float[] vertices = {
                    low,  low,  0f, 1f,
                    high, low,  1f, 1f,
                    high, high, 1f, 0f,
                    low,  low,  0f, 1f,
                    high, high, 1f, 0f,
                    low,  high, 0f, 0f
            };
            FloatBuffer buffer = AppUtil.toFloatBuffer( ByteBuffer.allocateDirect( 96 ), vertices );
            texture.width = size;
            texture.height = size;
            texture.vertices = buffer;
            int slot = allocateTextureSlot();
            texture.textureSlot = slot;
            textureIds[ slot ] = GlTextures.uploadTexture( bitmap, slot );
            bitmap.recycle();
            return texture;
        }

        /**
         * Draws a quad centred at (x, y). mvpMatrix becomes the projection times a translation,
         * then the quad's vertices, texture and tint are bound and its six vertices drawn. The
         * texture program is selected on every call because drawMesh may have switched to the
         * colour program.
         */
        public final void drawTexture( Checker texture, float[] tint, float x, float y )
        {
            FloatBuffer vertices = texture.vertices;
            int slot = texture.textureSlot;
            GLES20.glUseProgram( textureProgram );
            Matrix.translateM( mvpMatrix, 0, projectionMatrix, 0, x, y, 0f );
            GLES20.glUniformMatrix4fv( textureMatrixLocation, 1, false, mvpMatrix, 0 );
            GlUtil.bindQuad( vertices, texturePositionLocation, textureCoordLocation );
            GlTextures.bind( textureUnitLocation, textureIds, slot );
            GLES20.glUniform4fv( textureColorLocation, 1, tint, 0 );
            GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6 );
        }

        /**
         * Like drawTexture, with a rotation applied after the translation, so the quad turns about
         * its own centre before it is placed at (x, y).
         */
        public final void drawRotatedTexture( Checker texture, float[] tint, float x, float y, float angle, float axisX, float axisY, float axisZ )
        {
            FloatBuffer vertices = texture.vertices;
            int slot = texture.textureSlot;
            GLES20.glUseProgram( textureProgram );
            Matrix.translateM( mvpMatrix, 0, projectionMatrix, 0, x, y, 0f );
            Matrix.rotateM( mvpMatrix, 0, angle, axisX, axisY, axisZ );
            GLES20.glUniformMatrix4fv( textureMatrixLocation, 1, false, mvpMatrix, 0 );
            GlUtil.bindQuad( vertices, texturePositionLocation, textureCoordLocation );
            GlTextures.bind( textureUnitLocation, textureIds, slot );
            GLES20.glUniform4fv( textureColorLocation, 1, tint, 0 );
            GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6 );
        }
    }

    /**
     * An inner class, so it can reach the activity's renderer, glView, resumed flag, preferences
     * and startActivity.
     */
    public class BoardTouchListener implements View.OnTouchListener
    {
        /**
         * Pointer id of the finger that began the current gesture.
         */
        public int
                activePointerId = MotionEvent.INVALID_POINTER_ID;

        /**
         * Returns every button to its normal tint and removes the checkbox highlight. It runs
         * before each press or release is handled, so at most one button shows as pressed.
         */
        void resetTints()
        {
            float[] normalTint = GlColors.WHITE;
            renderer.levelPrevTint       = normalTint;
            renderer.levelNextTint       = normalTint;
            renderer.matchDecTint        = normalTint;
            renderer.matchIncTint        = normalTint;
            renderer.doublingPressed     = false;
            renderer.colorLeftTint       = normalTint;
            renderer.colorRightTint      = normalTint;
            renderer.directionPrevTint   = normalTint;
            renderer.directionNextTint   = normalTint;
            renderer.startTint           = normalTint;
            renderer.statsTint           = normalTint;
        }

        @Override
        public boolean onTouch( final View v, MotionEvent event )
        {
            if ( event != null )
            {
                final int pointerIndex = event.getActionIndex();
                // Touch position in the renderer's coordinates: x from -1 to 1, y scaled by the aspect ratio.
                final float x = event.getX( pointerIndex ) / glView.getWidth() * 2f - 1f;
                // y is flipped because screen y grows downward. Example: on a 1080 by 2160 view
                // with aspectRatio 2, pixel (540, 0) maps to (0, 2), the top centre, and (1080,
                // 2160) maps to (1, -2).
                final float y = - ( event.getY( pointerIndex ) / glView.getHeight() * 2f - 1f ) * renderer.aspectRatio;

                final int action = event.getActionMasked();

                // A new gesture adopts the finger that touched down.
                if ( action == MotionEvent.ACTION_DOWN )
                    activePointerId = event.getPointerId( event.getActionIndex() );

                // Events whose acting pointer is not the gesture's first finger are consumed
                // without effect, so extra fingers cannot press or release buttons.
                if ( event.getPointerId( event.getActionIndex() ) != activePointerId ) return true;

                // Handled on the GL thread, where the renderer's state lives.
                glView.queueEvent
                ( new Runnable (){ @Override public void run (){
                    // Skips queued touches after Start or Stats, and any that arrive before
                    // onResume has run.
                    if ( !resumed ) return;
                    switch ( action )
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_MOVE:
                        {
                            // On a press or drag, the first button in this chain whose box holds
                            // the point shows as pressed, so sliding off a button clears its tint.
                            resetTints();
                            if ( renderer.isLevelPrevHit( x, y ) )
                            {
                                renderer.levelPrevTint       = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isLevelNextHit( x, y ) )
                            {
                                renderer.levelNextTint       = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isMatchDecHit( x, y ) )
                            {
                                renderer.matchDecTint        = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isMatchIncHit( x, y ) )
                            {
                                renderer.matchIncTint        = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isDoublingHit( x, y ) )
                            {
                                // The checkbox shows as pressed only when matchLength is above 1,
                                // the same rule the release uses.
                                if ( renderer.matchLength > 1 )
                                renderer.doublingPressed     = true;
                            }
                            else if ( renderer.isColorLeftHit( x, y ) )
                            {
                                renderer.colorLeftTint       = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isColorRightHit( x, y ) )
                            {
                                renderer.colorRightTint      = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isDirectionPrevHit( x, y ) )
                            {
                                renderer.directionPrevTint   = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isDirectionNextHit( x, y ) )
                            {
                                renderer.directionNextTint   = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isStartHit( x, y ) )
                            {
                                renderer.startTint           = GlColors.PRESSED_TINT;
                            }
                            else if ( renderer.isStatsHit( x, y ) )
                            {
                                renderer.statsTint           = GlColors.PRESSED_TINT;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                        {
                            // On release, the button under the finger acts, so lifting elsewhere
                            // cancels the press. Each level or match change frees the old text
                            // texture's slot before creating the new one, so the number of slots
                            // in use stays the same.
                            resetTints();
                            if ( renderer.isLevelPrevHit( x, y ) )
                            {
                                // The level steps down by one and stops at 1; the text texture is
                                // rebuilt only when the value changes.
                                if ( renderer.difficultyLevel != 1 )
                                {
                                    switch ( renderer.difficultyLevel )
                                    {
                                        case 2: renderer.difficultyLevel = 1; break;
                                        case 3: renderer.difficultyLevel = 2; break;
                                    }
                                    if ( renderer.levelValueTexture != null )
                                        renderer.textureSlotFree[ renderer.levelValueTexture.textureSlot ] = true;
                                    renderer.levelValueTexture = renderer.createTextTexture( difficultyName( renderer.difficultyLevel ), 24f, GameRenderer.valueWidth, GameRenderer.labelHeight );
                                }
                            }
                            else if ( renderer.isLevelNextHit( x, y ) )
                            {
                                // The level steps up by one and stops at 3.
                                if ( renderer.difficultyLevel != 3 )
                                {
                                    switch ( renderer.difficultyLevel )
                                    {
                                        case 2: renderer.difficultyLevel = 3; break;
                                        case 1: renderer.difficultyLevel = 2; break;
                                    }
                                    if ( renderer.levelValueTexture != null )
                                        renderer.textureSlotFree[ renderer.levelValueTexture.textureSlot ] = true;
                                    renderer.levelValueTexture = renderer.createTextTexture( difficultyName( renderer.difficultyLevel ), 24f, GameRenderer.valueWidth, GameRenderer.labelHeight );
                                }
                            }
                            else if ( renderer.isMatchDecHit( x, y ) )
                            {
                                // The match length steps down to no less than 1. Reaching 1 also
                                // turns doubling off, since the checkbox is disabled at that
                                // length.
                                if ( renderer.matchLength > 1 )
                                {
                                    renderer.matchLength -= 1;
                                    if ( renderer.matchValueTexture != null )
                                        renderer.textureSlotFree[ renderer.matchValueTexture.textureSlot ] = true;
                                    renderer.matchValueTexture = renderer.createTextTexture( "" + renderer.matchLength, 20f, GameRenderer.valueWidth, GameRenderer.labelHeight );
                                    if ( renderer.matchLength == 1 ) renderer.doublingUsed = false;
                                }
                            }
                            else if ( renderer.isMatchIncHit( x, y ) )
                            {
                                // The match length stops at 7.
                                if ( renderer.matchLength < 7 )
                                {
                                    renderer.matchLength += 1;
                                    if ( renderer.matchValueTexture != null )
                                        renderer.textureSlotFree[ renderer.matchValueTexture.textureSlot ] = true;
                                    renderer.matchValueTexture = renderer.createTextTexture( "" + renderer.matchLength, 20f, GameRenderer.valueWidth, GameRenderer.labelHeight );
                                }
                            }
                            else if ( renderer.isDoublingHit( x, y ) )
                            {
                                // Doubling toggles only when matchLength is above 1.
                                if ( renderer.matchLength > 1 )
                                renderer.doublingUsed = !renderer.doublingUsed;
                            }
                            else if ( renderer.isColorLeftHit( x, y ) )
                            {
                                // Both colour arrows flip the colour between 1 and 2, as there are
                                // only two values.
                                renderer.pieceColor = renderer.pieceColor == 1 ? 2 : 1;
                            }
                            else if ( renderer.isColorRightHit( x, y ) )
                            {
                                renderer.pieceColor = renderer.pieceColor == 1 ? 2 : 1;
                            }
                            else if ( renderer.isDirectionPrevHit( x, y ) )
                            {
                                // Both direction arrows flip between 1 and 2.
                                renderer.boardDirection = renderer.boardDirection == 1 ? 2 : 1;
                            }
                            else if ( renderer.isDirectionNextHit( x, y ) )
                            {
                                renderer.boardDirection = renderer.boardDirection == 1 ? 2 : 1;
                            }
                            else if ( renderer.isStartHit( x, y ) )
                            {
                                // Clearing resumed first makes any touches still queued do nothing
                                // while this activity is closing.
                                resumed = false;
                                final SharedPreferences.Editor sharedPreferences = getSharedPreferences( "sharedPreferences_zalnovio", MODE_PRIVATE ).edit();
                                sharedPreferences.putInt ( "sharedPreferences_zalnovio_level",                renderer.difficultyLevel    );
                                sharedPreferences.putInt ( "sharedPreferences_zalnovio_match_length",          renderer.matchLength        );
                                sharedPreferences.putInt ( "sharedPreferences_zalnovio_doubling_cube_used",    renderer.doublingUsed    ? 1 : 0 );
                                sharedPreferences.putInt ( "sharedPreferences_zalnovio_color_for_pieces",      renderer.pieceColor         );
                                sharedPreferences.putInt ( "sharedPreferences_zalnovio_board_direction",       renderer.boardDirection     );
                                // commit writes synchronously, so the values are stored before the
                                // match activity starts; the same values also travel as intent
                                // extras.
                                sharedPreferences.commit();
                                final Intent intent = new Intent( GameActivity2.this, MatchActivity.class );
                                intent.putExtra( "difficulty_level",    renderer.difficultyLevel );
                                intent.putExtra( "match_length",        renderer.matchLength );
                                intent.putExtra( "doubling_cube_used",  renderer.doublingUsed );
                                intent.putExtra( "color_for_pieces",    renderer.pieceColor );
                                intent.putExtra( "board_direction",     renderer.boardDirection );
                                startActivity( intent );
                                // Closes the settings screen once the match activity has been
                                // started.
                                finish();
                            }
                            else if ( renderer.isStatsHit( x, y ) )
                            {
                                // Stats does not finish this activity; resumed stays false until
                                // onResume runs on return.
                                resumed = false;
                                startActivity( new Intent( GameActivity2.this, GameActivity.class ) );
                            }
                            break;
                        }
                    }
                }} );

                // Every non-null event is consumed, including those from ignored fingers, so the
                // listener keeps receiving the rest of the gesture.
                return true;
            }
            return false;
        }
    }
}
