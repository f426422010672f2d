/*
 * Shows a statistics screen: it reads win, loss and game counts for the Easy, Medium and Hard
 * levels from the database, draws them as a table with OpenGL ES 2.0, and offers a reset button.
 * onCreate reads one row per level, derives a rounded win percentage, and hands the three
 * four-number rows to BoardRenderer. The renderer builds every texture and position once per GL
 * context in onSurfaceChanged, then redraws the whole table each frame. TouchHandler converts
 * touches to the renderer's coordinates and queues them onto the GL thread, where they change the
 * button tint and, on release over the button, post a ResetAction to the main thread. The
 * renderer's tint field is shared state: it colors the button and, when disabled, blocks touches.
 */
package com.altelix.bbackgammon;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lib.gl.GlUtil;

import app.zalnovio.core.ResetAction;
import app.zalnovio.db.StatisticsDatabase;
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

/**
 * Holds the views, the database helper and the renderer that the inner TouchHandler reaches
 * through GameActivity.this. The resumed flag decides whether queued touches are acted on.
 */
public class GameActivity extends Activity
{
    public StatisticsDatabase dbHelper;
    public Handler handler;
    public FrameLayout container;
    public GLSurfaceView glView;
    public TouchHandler touchHandler;
    /**
     * Set true in onResume and set false when a reset is posted; touches that run while it is
     * false are dropped.
     */
    public boolean resumed = false;
    public BoardRenderer renderer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        this.dbHelper = new StatisticsDatabase(this);
        handler = new Handler();
        container = findViewById(R.id.gameFrameLayout);
        glView =  new GLSurfaceView(this);
        // Requests an ES 2.0 context, which the shader program built in BoardRenderer needs.
        glView.setEGLContextClientVersion(2);
        // One row per level (0 Easy, 1 Medium, 2 Hard), with columns wins, losses, games and win
        // percentage.
        int[][] statistics = new int[3][4];

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each query moves to the first row matching one level name, which is written into the SQL
        // text.
        Cursor cursor = db.rawQuery("SELECT * FROM " + dbHelper.statisticsTableName + " WHERE " + "Level" + " = '" +
                "Easy" + "'",null);
        cursor.moveToFirst();
        statistics[0][0] = cursor.getInt(cursor.getColumnIndex("NumberOfWins"));
        statistics[0][1] = cursor.getInt(cursor.getColumnIndex("NumberOfLosses"));
        statistics[0][2] = cursor.getInt(cursor.getColumnIndex("NumberOfGames"));
        // The rate rounds 100*wins/games, so 3 wins in 7 games gives 42.857 and stores 43; zero
        // games stores 0 instead of dividing.
        statistics[0][3] = statistics[0][2] == 0?0:Math.round((float)100*statistics[0][0]/statistics[0][2]);
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM " + dbHelper.statisticsTableName + " WHERE " + "Level" + " = '" +
                "Medium" + "'",null);
        cursor.moveToFirst();
        statistics[1][0] = cursor.getInt(cursor.getColumnIndex("NumberOfWins"));
        statistics[1][1] = cursor.getInt(cursor.getColumnIndex("NumberOfLosses"));
        statistics[1][2] = cursor.getInt(cursor.getColumnIndex("NumberOfGames"));
        statistics[1][3] = statistics[1][2] == 0?0:Math.round((float)100*statistics[1][0]/statistics[1][2]);
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM " + dbHelper.statisticsTableName + " WHERE " + "Level" + " = '" +
                "Hard" + "'",null);
        cursor.moveToFirst();
        statistics[2][0] = cursor.getInt(cursor.getColumnIndex("NumberOfWins"));
        statistics[2][1] = cursor.getInt(cursor.getColumnIndex("NumberOfLosses"));
        statistics[2][2] = cursor.getInt(cursor.getColumnIndex("NumberOfGames"));
        statistics[2][3] = statistics[2][2] == 0?0:Math.round((float)100*statistics[2][0]/statistics[2][2]);
        cursor.close();

        // The counts were copied into the array, so the database can be closed before the renderer
        // exists.
        db.close();

        // Each level's row is passed as one of the three arrays. The parameters named wins, losses
        // and games therefore hold the Easy, Medium and Hard rows, each as [wins, losses, games,
        // rate].
        renderer = new BoardRenderer(this, statistics[0], statistics[1], statistics[2]);
        glView.setRenderer(renderer);
        // Keeps the EGL context across pauses so the textures built in onSurfaceChanged stay
        // usable.
        glView.setPreserveEGLContextOnPause(true);

        // Replaces whatever the layout placed in the frame with the GL view, sized to fill it.
        container.removeAllViews();
        container.addView(glView, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        touchHandler = new TouchHandler();
        glView.setOnTouchListener(touchHandler);
    }

    @Override
    public void onPause() {
        if (glView != null) {
            // Pauses the GL thread before the activity's own pause.
            glView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Touches are acted on only from this point, because the queued runnable checks this flag.
        resumed = true;
        if (glView != null) {
            glView.onResume();
        }
    }

    /**
     * Turns touches on the GL view into button presses. Only one pointer per gesture is followed,
     * and the real work is moved onto the GL thread.
     */
    public class TouchHandler implements View.OnTouchListener
    {
        /**
         * Id of the pointer that started the current gesture; events whose action pointer differs
         * are ignored.
         */
        public int activePointerId = MotionEvent.INVALID_POINTER_ID;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event == null)
                return false;

            final int pointerIndex = event.getActionIndex();
            // Maps view pixels to GL units, matching the renderer's projection: x runs from -1 to
            // 1 left to right, and y runs from aspectRatio at the top to -aspectRatio at the
            // bottom. On a 1080x1920 view with aspectRatio 1.778, a tap at (540, 480) gives (0,
            // 0.889).
            final float x = 2.0f*event.getX(pointerIndex)/GameActivity.this.glView.getWidth()-1.0f;
            final float y = -(2.0f*event.getY(pointerIndex)/GameActivity.this.glView.getHeight()-1.0f)*GameActivity.this.renderer.aspectRatio;
            final int action = event.getActionMasked();
            // Only the pointer that went down first is tracked.
            if (action == MotionEvent.ACTION_DOWN){activePointerId = event.getPointerId(event.getActionIndex());}

            // For ACTION_MOVE the action index is 0, so moves are located and filtered by the
            // first pointer in the event.
            final int id = event.getPointerId(event.getActionIndex());
            // Returning true still consumes the event, so the rest of the gesture keeps arriving
            // here.
            if (id != activePointerId) return true;

            // Runs on the GL thread, the same thread that draws with tint in onDrawFrame and fills
            // the positions that isResetHit reads.
            GameActivity.this.glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Nothing reacts before onResume, after a reset has been posted, or while the
                    // button is disabled because no level has any games.
                    if (!GameActivity.this.resumed||GameActivity.this.renderer.tint==GlColors.DISABLED)
                        return;

                    switch (action)
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // The pressed tint shows only while the finger is over the button;
                            // dragging off restores white.
                            if(GameActivity.this.renderer.isResetHit(x, y)) {
                                GameActivity.this.renderer.tint = GlColors.PRESSED_TINT;
                            }
                            else
                                GameActivity.this.renderer.tint = GlColors.WHITE;
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            // Releasing always restores white, and the reset fires only if the
                            // finger is still over the button.
                            GameActivity.this.renderer.tint = GlColors.WHITE;
                            boolean resetHit = GameActivity.this.renderer.isResetHit(x, y);
                            if(resetHit) {
                                // Clearing resumed makes later queued touches return early until
                                // the next onResume, so one release posts one reset.
                                GameActivity.this.resumed = false;
                                // The handler created in onCreate runs the action on the main
                                // thread.
                                handler.post(new ResetAction(GameActivity.this));
                            }
                    }
                }
            });

            return true;
        }
    }

    /**
     * Draws the statistics table in a space where x spans -1 to 1 and y spans -aspectRatio to
     * aspectRatio. Each quad is built around the origin and placed by translating the projection.
     */
    public static class BoardRenderer implements GLSurfaceView.Renderer {

        // Rendering objects...
        public final float[] viewMatrix = new float[16];
        public final float[] mvpMatrix = new float[16];
        public final float[] projectionMatrix = new float[16];
        /**
         * Color applied to the reset button. It doubles as its state: DISABLED blocks all touches,
         * and PRESSED_TINT shows while the finger is over it.
         */
        public float[] tint = GlColors.WHITE;
        /**
         * Screen height over width; it is also the top y of the projection.
         */
        public float aspectRatio = 1.0f;
        public int positionLocation, texCoordLocation, colorLocation, textureUnitLocation;
        /**
         * Flags for 32 texture slots. All start false and are marked free only in
         * onSurfaceChanged.
         */
        public boolean[] slotFree = new boolean[32];
        /**
         * GL texture id for each slot, filled when a texture is uploaded into that slot.
         */
        public int[] textureIds = new int[32];
        public int programId;
        public int mvpLocation;
        public Activity activity;
        public int screenWidth, screenHeight;
        /**
         * True once the current context's textures and positions are built; onSurfaceCreated
         * clears it.
         */
        public boolean initialized = false;

        public Checker backgroundTexture;
        public Checker statsTitleTexture;
        public float[] titlePos;
        public Checker easyTexture;
        public float[] easyLabelPos;
        public Checker mediumTexture;
        public float[] mediumLabelPos;
        public Checker hardTexture;
        public float[] hardLabelPos;
        public Checker winsTexture;
        public float[] winsLabelPos;
        public Checker lossesTexture;
        public float[] lossesPos;
        public Checker gamesTexture;
        public float[] gamesPos;
        public Checker winRateTexture;
        public float[] winRatePos;
        /**
         * The number textures are named by index, not by meaning. Each array is one level's row,
         * so easyWins, mediumWins and hardWins hold the Easy level's wins, losses and games, and
         * easyRate holds its rate.
         */
        public Checker easyWinsTexture;
        public float[] easyWinsPos;
        public Checker mediumWinsTexture;
        public float[] mediumWinsPos;
        public Checker hardWinsTexture;
        public float[] hardWinsPos;
        public Checker easyRateTexture;
        public float[] easyRatePos;
        /**
         * easyLosses, mediumLosses, hardLosses and lossRate hold the Medium level's wins, losses,
         * games and rate; lossesLabelPos is the position of the Medium wins cell.
         */
        public Checker easyLossesTexture;
        public float[] lossesLabelPos;
        public Checker mediumLossesTexture;
        public float[] mediumLossesPos;
        public Checker hardLossesTexture;
        public float[] hardLossesPos;
        public Checker lossRateTexture;
        public float[] lossRatePos;
        /**
         * easyGames, mediumGames, hardGames and hardRate hold the Hard level's four values;
         * gamesLabelPos is the position of the Hard wins cell.
         */
        public Checker easyGamesTexture;
        public float[] gamesLabelPos;
        public Checker mediumGamesTexture;
        public float[] mediumGamesPos;
        public Checker hardGamesTexture;
        public float[] hardGamesPos;
        public Checker hardRateTexture;
        public float[] hardRatePos;
        public Checker resetButtonTexture;
        public float[] resetButtonPos;

        /**
         * Layout sizes in GL units. They are static, so they are shared by every renderer
         * instance, and onSurfaceChanged overwrites all of them except numberBoxSize from the
         * aspect ratio.
         */
        public static float rowGap = 0.2f;
        public static float columnGap = 0.05f;
        public static float bottomGap = 0.05f;
        public static float rowHeight = 0.2f;
        public static float labelWidth = 1.1f;
        /**
         * Maximum width in GL units for each number cell's text.
         */
        public static float numberBoxSize = 0.35f*0.9f;

        // Data...
        public int[] wins;
        public int[] losses;
        public int[] games;
        /**
         * Width of the reset button in GL units; isResetHit derives its hit box from the same
         * value.
         */
        public float buttonScale;

        public BoardRenderer(Activity activity, int[] wins, int[] losses, int[] games){
            this.activity = activity;
            this.wins = wins;
            this.losses = losses;
            this.games = games;
            // The screen size comes from the application object, not from the GL surface's width
            // and height.
            int[] screenSize = ((ThisApp)activity.getApplicationContext()).screenSize;
            screenWidth = screenSize[0];
            screenHeight = screenSize[1];
            aspectRatio = ((float)screenHeight)/screenWidth;

            // Orthographic projection with x from -1 to 1 and y from -aspectRatio to aspectRatio,
            // so one unit covers screenWidth/2 pixels on both axes. A 1080x1920 screen gives y
            // from -1.778 to 1.778.
            Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -aspectRatio, aspectRatio, -1.0f, 1.0f);
            Matrix.setIdentityM(viewMatrix, 0);
        }

        /**
         * The hit box is centered on resetButtonPos, buttonScale wide and buttonScale/2 tall, with
         * strict bounds so a point on the edge misses. It returns false until the button has been
         * built.
         */
        public boolean isResetHit(float xPos, float yPos)
        {
            return resetButtonTexture != null && resetButtonPos != null &&
                    Math.abs(xPos - resetButtonPos[0]) < buttonScale/2 &&
                    Math.abs(yPos - resetButtonPos[1]) < buttonScale/4;
        }

        /**
         * Renders a label to a bitmap, shrinks it to fit a box of maxWidthCoef by maxHeightCoef GL
         * units, and uploads it to a free slot as a quad centered on the origin.
         */
        public final Checker createTextTexture(String label, float fontSize, float maxWidthCoef, float maxHeightCoef){
            Checker result =new Checker();

            Bitmap bitmap = GlUtil.textBitmap(label, fontSize, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);

            // A size of c GL units equals c*screenWidth/2 pixels, so with screenWidth 1080 and
            // maxWidthCoef 0.7 the width limit is 378 px.
            if (bitmap.getWidth() > maxWidthCoef*screenWidth/2 || bitmap.getHeight() > maxHeightCoef*screenWidth/2 )
            {
                // The larger overshoot sets the scale, so both sides fit and the proportions stay.
                // A 450x100 bitmap against limits of 378x127 gets coef 1.19 and becomes 378x84.
                float coef = Math.max(bitmap.getWidth()/(maxWidthCoef*screenWidth/2),
                                        bitmap.getHeight()/(maxHeightCoef*screenWidth/2));
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()/coef),(int)(bitmap.getHeight()/coef), true);
            }

            // Converts pixels back to GL units with the same screenWidth/2 factor, so 378 px
            // becomes 0.7 units.
            float width = 2f*bitmap.getWidth()/screenWidth;
            float height = 2f*bitmap.getHeight()/screenWidth;
            // T is 1 at the bottom vertices and 0 at the top because bitmap rows run from the top
            // down.
            float[] tableVertices = {
                    // Order of coordinates: X, Y, S, T
                    -width/2,  -height/2, 0f, 1f,
                         width/2,  -height/2, 1f, 1f,
                         width/2,   height/2, 1f, 0f,
                     -width/2,  -height/2, 0f, 1f,
                         width/2,   height/2, 1f, 0f,
                     -width/2,   height/2, 0f, 0f,
            };

            // A direct buffer in native byte order, four bytes per float, because GL reads vertex
            // data from outside the Java heap.
            result.vertices = ByteBuffer.allocateDirect(tableVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(tableVertices);
            result.width = width;
            result.height = height;

            // The slot index is both the key into textureIds and the value that drawTexture later
            // binds by.
            result.textureSlot = allocTextureSlot();
            textureIds[result.textureSlot] = GlTextures.uploadTexture(bitmap, result.textureSlot);

            // The bitmap is recycled once its pixels have been uploaded.
            bitmap.recycle();

            return result;
        }

        /**
         * Decodes an image and maps it onto a quad that covers the whole projection, from -1 to 1
         * across and -aspectRatio to aspectRatio down, so it stretches to the screen. The stream
         * is closed here.
         */
        public final Checker createBackgroundTexture(InputStream is) throws IOException{

            Checker result =new Checker();

            // Decode bitmap...
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false; // No pre-scaling
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            float[] tableVertices = {
                    // Order of coordinates: X, Y, S, T
                    -1f,  -aspectRatio, 0f, 1f,
                        1f,  -aspectRatio, 1f, 1f,
                        1f,   aspectRatio, 1f, 0f,
                    -1f,  -aspectRatio, 0f, 1f,
                        1f,   aspectRatio, 1f, 0f,
                    -1f,   aspectRatio, 0f, 0f,
            };

            result.vertices = ByteBuffer.allocateDirect(tableVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(tableVertices);

            result.textureSlot = allocTextureSlot();
            textureIds[result.textureSlot] = GlTextures.uploadTexture(bitmap, result.textureSlot);

            bitmap.recycle();

            return result;
        }

        /**
         * Builds the title bar: a full-width box rowGap GL units tall, filled with opaque dark
         * gray, with the white title text centered on it. It reads the static rowGap, so
         * onSurfaceChanged must set rowGap before calling it.
         */
        public final Checker createTitleTexture(){
            Checker result =new Checker();

            Bitmap bitmap = GlUtil.textBitmap("Statistics of Zalnovio", 20.0f, Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);

            float boxWidth = screenWidth;
            // rowGap units equal screenWidth*rowGap/2 pixels, so with screenWidth 1080 and rowGap
            // 0.216 the box is 116 px tall.
            float boxHeight = screenWidth*rowGap/2;

            Bitmap res = Bitmap.createBitmap((int)boxWidth, (int)boxHeight, bitmap.getConfig());
            Canvas canvas = new Canvas(res);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            canvas.drawColor(0xFF495252);

            // Center the text in the box
            int x = res.getWidth()/2 - bitmap.getWidth()/2;
            int y = res.getHeight()/2 - bitmap.getHeight()/2;

            // The text is drawn at its own size, so any part wider or taller than the box is cut
            // off.
            Rect dst = new Rect(x, y,
                    res.getWidth()/2 + bitmap.getWidth()/2, res.getHeight()/2 + bitmap.getHeight()/2);

            canvas.drawBitmap(bitmap, null, dst, paint);

            float d = res.getHeight();

            // Height over width of the box, so a quad from -1 to 1 across spans ±aspectRatio1
            // vertically and keeps the box's proportions. 116/1080 gives about 0.107, which makes
            // a bar 0.215 units tall.
            float aspectRatio1 = d / res.getWidth();

            float[] tableVertices = {
                    // Order of coordinates: X, Y, S, T
                    -1f, -aspectRatio1, 0f, 1f,
                    1f, -aspectRatio1, 1f, 1f,
                    1f, aspectRatio1, 1f, 0f,
                    -1f, -aspectRatio1, 0f, 1f,
                    1f, aspectRatio1, 1f, 0f,
                    -1f, aspectRatio1, 0f, 0f,
            };

            result.vertices = ByteBuffer.allocateDirect(tableVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(tableVertices);
            result.width = 2.0f;
            result.height = 2.0f * aspectRatio1;

            result.textureSlot = allocTextureSlot();
            textureIds[result.textureSlot] = GlTextures.uploadTexture(res, result.textureSlot);

            bitmap.recycle();

            return result;
        }

        /**
         * Decodes an image into a quad that is width units wide and closes the stream.
         */
        public final Checker createImageTexture(InputStream inputStream, float width) throws IOException{
            Checker result =new Checker();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false; // No pre-scaling
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // The height keeps the image's proportions, so a 400x200 image at width 0.5
            // becomes 0.5 by 0.25 units.
            float height = bitmap.getHeight()*width/bitmap.getWidth();

            float[] tableVertices = {
                    // Order of coordinates: X, Y, S, T
                    -width/2,  -height/2, 0f, 1f,
                     width/2,  -height/2, 1f, 1f,
                     width/2,   height/2, 1f, 0f,
                    -width/2,  -height/2, 0f, 1f,
                     width/2,   height/2, 1f, 0f,
                    -width/2,   height/2, 0f, 0f,
            };

            result.vertices = ByteBuffer.allocateDirect(tableVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(tableVertices);
            result.width = width;
            result.height = height;

            result.textureSlot = allocTextureSlot();
            textureIds[result.textureSlot] = GlTextures.uploadTexture(bitmap, result.textureSlot);

            bitmap.recycle();

            return result;
        }

        /**
         * Takes the lowest free slot. It returns -1 when all 32 are taken, or before
         * onSurfaceChanged has marked them free.
         */
        public final int allocTextureSlot(){
            for (int i = 0; i<slotFree.length; i++)
                if (slotFree[i])
                {
                    slotFree[i] = false;
                    return i;
                }

            return -1;
        }

        /**
         * Draws one quad with its center moved to (x, y). The view matrix is not used, so
         * mvpMatrix is just the projection translated.
         */
        public final void drawTexture(Checker checker, float[] tint, float x, float y){
            FloatBuffer vertexData = checker.vertices;
            // This holds the slot index, which GlTextures.bind resolves through textureIds.
            int textureId = checker.textureSlot;

            GLES20.glUseProgram(programId);

            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0f);
            GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

            GlUtil.bindQuad(vertexData, positionLocation, texCoordLocation);

            GlTextures.bind(textureUnitLocation, textureIds, textureId);

            // The fragment shader multiplies each texel by this color, so white leaves the texture
            // unchanged.
            GLES20.glUniform4fv(colorLocation, 1, tint, 0);

            // Six vertices, the two triangles laid out by the create methods.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        /**
         * Only the slot flag is released; this method makes no GL call.
         */
        public final void freeTexture(Checker checker){
            if (checker != null) {
                slotFree[checker.textureSlot] = true;
            }
        }

        /**
         * Turns each level's four values into number textures. The rate cell shows "-" when that
         * level's games count at index 2 is zero; otherwise it shows the stored percentage with a
         * percent sign.
         */
        public final void createStatTextures(){
            easyWinsTexture = createTextTexture(new StringBuilder().append("").append(wins[0]).toString(),23f,numberBoxSize,rowHeight);
            mediumWinsTexture = createTextTexture(new StringBuilder().append("").append(wins[1]).toString(),23f,numberBoxSize,rowHeight);
            hardWinsTexture = createTextTexture(new StringBuilder().append("").append(wins[2]).toString(),23f,numberBoxSize,rowHeight);
            easyRateTexture = createTextTexture(wins[2] == 0?"-":new StringBuilder().append("").append(wins[3]).append("%").toString(),23f,numberBoxSize,rowHeight);

            easyLossesTexture = createTextTexture(new StringBuilder().append("").append(losses[0]).toString(),23f,numberBoxSize,rowHeight);
            mediumLossesTexture = createTextTexture(new StringBuilder().append("").append(losses[1]).toString(),23f,numberBoxSize,rowHeight);
            hardLossesTexture = createTextTexture(new StringBuilder().append("").append(losses[2]).toString(),23f,numberBoxSize,rowHeight);
            lossRateTexture = createTextTexture(losses[2] == 0?"-":new StringBuilder().append("").append(losses[3]).append("%").toString(),23f,numberBoxSize,rowHeight);

            easyGamesTexture = createTextTexture(new StringBuilder().append("").append(games[0]).toString(),23f,numberBoxSize,rowHeight);
            mediumGamesTexture = createTextTexture(new StringBuilder().append("").append(games[1]).toString(),23f,numberBoxSize,rowHeight);
            hardGamesTexture = createTextTexture(new StringBuilder().append("").append(games[2]).toString(),23f,numberBoxSize,rowHeight);
            hardRateTexture = createTextTexture(games[2] == 0?"-":new StringBuilder().append("").append(games[3]).append("%").toString(),23f,numberBoxSize,rowHeight);

        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            // A new context has none of the old textures, so the next surface change builds them.
            initialized = false;
            // Transparent clear color
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            // Depth and culling are off, so layering comes only from the order of calls in
            // onDrawFrame.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);

            // Alpha blending lets the transparent background of the text bitmaps show whatever was
            // drawn before.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // The vertex shader applies u_Matrix to each position; the fragment shader multiplies
            // the sampled texel by u_Color.
            String vertexShader = "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}";
            String fragmentShader = "precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}";

            programId = GlUtil.createProgram(vertexShader, fragmentShader);

            // Locations are looked up once per program and reused by every drawTexture call.
            mvpLocation = GLES20.glGetUniformLocation(programId, "u_Matrix");
            colorLocation = GLES20.glGetUniformLocation(programId, "u_Color");
            textureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");
            positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
            texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TextureCoordinates");
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The viewport follows the surface size on every change.
            GLES20.glViewport(0, 0, width, height);

            // Textures and positions are built only on a context's first surface change; later changes
            // only update the viewport. The layout uses aspectRatio from the constructor, not
            // width and height.
            if (!initialized) {

                // buttonScale rises linearly from 0.5 at aspectRatio 1 to 0.65 at 2 and is held at
                // those values outside that range. A 1080x1920 screen (1.778) gives 0.617.
                if (aspectRatio <= 1) {
                    buttonScale = 0.5f;
                } else if (aspectRatio > 2) {
                    buttonScale = 0.65f;
                } else
                    buttonScale = 0.15f * aspectRatio + 0.35f;

                // Sets the static rowGap that createTitleTexture reads for the title height, so
                // this must come before that call; a buttonScale of 0.617 gives 0.216.
                rowGap = buttonScale*0.35f;
                labelWidth = 0.70f;

                // rowHeight rises from 0.18 at aspectRatio 1 to 0.25 at 2 and is held outside that
                // range. 1.778 gives 0.234, and both gaps are a quarter of it, 0.059.
                if (aspectRatio <= 1) {
                    rowHeight = 0.18f;
                } else if (aspectRatio > 2) {
                    rowHeight = 0.25f;
                } else
                    rowHeight = aspectRatio * 0.07f + 0.11f;

                columnGap = rowHeight*0.25f;
                bottomGap = rowHeight*0.25f;

                // Frees all 32 slots before any texture is created, so earlier slot assignments
                // are forgotten.
                for (int i = 0; i<slotFree.length; i++)
                    slotFree[i] = true;

                AssetManager am = activity.getAssets();

                // Textures are created in this order, each taking the next free slot.
                try {
                    backgroundTexture = createBackgroundTexture(am.open("common/wooden-background.jpg"));
                    statsTitleTexture = createTitleTexture();
                    easyTexture = createTextTexture("Easy", 24.0f, labelWidth, rowHeight);
                    mediumTexture = createTextTexture("Medium", 24.0f, labelWidth, rowHeight);
                    hardTexture = createTextTexture("Hard", 24.0f, labelWidth, rowHeight);
                    winsTexture = createTextTexture("Wins", 24.0f, labelWidth, rowHeight);
                    lossesTexture = createTextTexture("Losses", 24.0f, labelWidth, rowHeight);
                    gamesTexture = createTextTexture("Games", 24.0f, labelWidth, rowHeight);
                    winRateTexture = createTextTexture("Win Rate", 24.0f, labelWidth, rowHeight);
                    // Number textures use a smaller font and the numberBoxSize width limit.
                    createStatTextures();
                    // The reset button is buttonScale units wide, the same width that isResetHit
                    // tests against.
                    resetButtonTexture = createImageTexture(am.open("common/reset-button.png"), buttonScale);
                } catch (IOException e) {}

                initialized = true;
                // Layout starts at the top edge, y = aspectRatio, and works downward.
                float position = aspectRatio;
                titlePos = new float[2];
                titlePos[0] = 0.0f;
                // The title's top edge touches the top of the screen.
                titlePos[1] = position - statsTitleTexture.height/2;
                hardLabelPos = new float[2];
                // Column headers are placed right to left: Hard ends at x 0.92, and each next
                // header ends 0.08 left of the previous one. With widths of 0.2, 0.3 and 0.2 for
                // Hard, Medium and Easy, their centers fall at 0.82, 0.49 and 0.16.
                hardLabelPos[0] = -0.92f+1.84f-hardTexture.width/2;
                // The header row sits below the rowGap-tall title plus a columnGap space. With
                // aspectRatio 1.778, rowGap 0.216, columnGap 0.059 and rowHeight 0.234, its center
                // is at 1.386, and each later row is one rowHeight lower.
                hardLabelPos[1] = position-rowGap- columnGap - rowHeight/2;
                mediumLabelPos = new float[2];
                mediumLabelPos[0] = 0.84000003f-hardTexture.width-mediumTexture.width/2;
                mediumLabelPos[1] = hardLabelPos[1];
                easyLabelPos = new float[2];
                easyLabelPos[0] = 0.76f-hardTexture.width-mediumTexture.width-easyTexture.width/2;
                easyLabelPos[1] = hardLabelPos[1];
                winsLabelPos = new float[2];
                // Row labels are left-aligned at x -0.92, and the rows run Wins, Losses, Games,
                // Win Rate from top to bottom.
                winsLabelPos[0] = -0.92f+winsTexture.width/2;
                winsLabelPos[1] = easyLabelPos[1] - rowHeight;
                easyWinsPos = new float[2];
                // Number cells share their column header's x, so each value is centered under its
                // level's header.
                easyWinsPos[0] = easyLabelPos[0];
                easyWinsPos[1] = easyLabelPos[1] - rowHeight;
                lossesLabelPos = new float[2];
                lossesLabelPos[0] = mediumLabelPos[0];
                lossesLabelPos[1] = mediumLabelPos[1] - rowHeight;
                gamesLabelPos = new float[2];
                // The Hard column's x is recomputed with the same formula as hardLabelPos.
                gamesLabelPos[0] = -0.92f+1.84f-hardTexture.width/2;
                gamesLabelPos[1] = hardLabelPos[1] - rowHeight;
                lossesPos = new float[2];
                lossesPos[0] = -0.92f+lossesTexture.width/2;
                lossesPos[1] = winsLabelPos[1] - rowHeight;
                mediumWinsPos = new float[2];
                mediumWinsPos[0] = easyLabelPos[0];
                mediumWinsPos[1] = easyWinsPos[1] - rowHeight;
                mediumLossesPos = new float[2];
                mediumLossesPos[0] = mediumLabelPos[0];
                mediumLossesPos[1] = lossesLabelPos[1] - rowHeight;
                mediumGamesPos = new float[2];
                mediumGamesPos[0] = -0.92f+1.84f-hardTexture.width/2;
                mediumGamesPos[1] = gamesLabelPos[1] - rowHeight;
                gamesPos = new float[2];
                gamesPos[0] = -0.92f+gamesTexture.width/2;
                gamesPos[1] = lossesPos[1] - rowHeight;
                hardWinsPos = new float[2];
                hardWinsPos[0] = easyLabelPos[0];
                hardWinsPos[1] = mediumWinsPos[1] - rowHeight;
                hardLossesPos = new float[2];
                hardLossesPos[0] = mediumLabelPos[0];
                hardLossesPos[1] = mediumLossesPos[1] - rowHeight;
                hardGamesPos = new float[2];
                hardGamesPos[0] = -0.92f+1.84f-hardTexture.width/2;
                hardGamesPos[1] = mediumGamesPos[1] - rowHeight;
                winRatePos = new float[2];
                winRatePos[0] = -0.92f+winRateTexture.width/2;
                winRatePos[1] = gamesPos[1] - rowHeight;
                easyRatePos = new float[2];
                easyRatePos[0] = easyLabelPos[0];
                easyRatePos[1] = hardWinsPos[1] - rowHeight;
                lossRatePos = new float[2];
                lossRatePos[0] = mediumLabelPos[0];
                lossRatePos[1] = hardLossesPos[1] - rowHeight;
                hardRatePos = new float[2];
                hardRatePos[0] = -0.92f+1.84f-hardTexture.width/2;
                hardRatePos[1] = hardGamesPos[1] - rowHeight;
                resetButtonPos = new float[2];
                resetButtonPos[0] = 0.0f;
                // The button goes below the last row's lower edge, after a bottomGap space,
                // measured from its own half height.
                resetButtonPos[1] = hardRatePos[1]-rowHeight/2-bottomGap-resetButtonTexture.height/2;


                // Reads index 2 of each array, which is that level's games count; the button is
                // enabled if any level has at least one game.
                boolean statisticsExist = wins != null && losses != null && games != null;
                if(statisticsExist) {
                    statisticsExist = wins[2] != 0 || losses[2] != 0 || games[2] != 0;
                }

                if (statisticsExist) {
                    tint = GlColors.WHITE;
                }
                else{
                    // DISABLED both colors the button and makes TouchHandler ignore every touch.
                    tint = GlColors.DISABLED;
                }
            }
        }

        /**
         * Redraws the whole screen every frame in a fixed order: the background, the title, the
         * headers, the row labels, the numbers column by column, and last the button, the only
         * item drawn with tint.
         */
        @Override
        public void onDrawFrame(GL10 gl) {

            // Clear the rendering surface...
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawTexture(backgroundTexture, GlColors.WHITE, 0.0f, 0.0f);
            drawTexture(statsTitleTexture, GlColors.WHITE, titlePos[0], titlePos[1]);
            drawTexture(easyTexture, GlColors.WHITE, easyLabelPos[0], easyLabelPos[1]);
            drawTexture(mediumTexture, GlColors.WHITE, mediumLabelPos[0], mediumLabelPos[1]);
            drawTexture(hardTexture, GlColors.WHITE, hardLabelPos[0], hardLabelPos[1]);
            drawTexture(winsTexture, GlColors.WHITE, winsLabelPos[0], winsLabelPos[1]);
            drawTexture(lossesTexture, GlColors.WHITE, lossesPos[0], lossesPos[1]);
            drawTexture(gamesTexture, GlColors.WHITE, gamesPos[0], gamesPos[1]);
            drawTexture(winRateTexture, GlColors.WHITE, winRatePos[0], winRatePos[1]);
            drawTexture(easyWinsTexture, GlColors.WHITE, easyWinsPos[0], easyWinsPos[1]);
            drawTexture(mediumWinsTexture, GlColors.WHITE, mediumWinsPos[0], mediumWinsPos[1]);
            drawTexture(hardWinsTexture, GlColors.WHITE, hardWinsPos[0], hardWinsPos[1]);
            drawTexture(easyRateTexture, GlColors.WHITE, easyRatePos[0], easyRatePos[1]);
            drawTexture(easyLossesTexture,  GlColors.WHITE, lossesLabelPos[0], lossesLabelPos[1]);
            drawTexture(mediumLossesTexture,  GlColors.WHITE, mediumLossesPos[0], mediumLossesPos[1]);
            drawTexture(hardLossesTexture,  GlColors.WHITE, hardLossesPos[0], hardLossesPos[1]);
            drawTexture(lossRateTexture, GlColors.WHITE, lossRatePos[0], lossRatePos[1]);
            drawTexture(easyGamesTexture,  GlColors.WHITE, gamesLabelPos[0], gamesLabelPos[1]);
            drawTexture(mediumGamesTexture,  GlColors.WHITE, mediumGamesPos[0], mediumGamesPos[1]);
            drawTexture(hardGamesTexture,  GlColors.WHITE, hardGamesPos[0], hardGamesPos[1]);
            drawTexture(hardRateTexture, GlColors.WHITE, hardRatePos[0], hardRatePos[1]);
            drawTexture(resetButtonTexture, tint, resetButtonPos[0], resetButtonPos[1]);
        }
    }
}
