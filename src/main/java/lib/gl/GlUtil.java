/*
 * Static helpers for the GL renderers, made up of three parts that feed one another. createProgram
 * builds the shader program. The bind methods point its attributes at client-side float buffers
 * with an interleaved layout. The create and make methods build coloured meshes from putRect,
 * putOutline and putBar. Those writers fill one float array through putVertex, and each returns
 * the next free index, so several shapes can share an array when the offsets are chained. batch
 * then copies the array into a direct buffer paired with the renderer that draws it. textBitmap
 * and fitQuad turn a line of text into a bitmap and a quad of matching size. The permission
 * helpers pick the Bluetooth permission set by API level.
 */
package lib.gl;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import app.coeffs.Drawable;
import app.coeffs.Quad12Renderer;
import app.coeffs.Quad24Renderer;
import app.coeffs.Quad6Renderer;
import app.coeffs.Quad6RendererB;
import app.coeffs.Quad6RendererC;
import app.coeffs.RenderBatch;
import app.graphics.Checker;
import app.graphics.GlColors;
import app.util.AppUtil;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * GL plumbing shared by the renderers: shaders, attribute arrays, text bitmaps and the coloured
 * meshes. Meshes hold x, y, r, g, b, a per vertex with their colour baked in, so they are drawn with
 * a white u_Color. GL calls must run on the GL thread.
 */
public final class GlUtil
{
  /** Request code of requestPermission. */
  private static final int PERMISSION_REQUEST = 1;

  /**
   * Compiles both shaders and links them; returns the program id. Errors are logged.
   */
  public static int createProgram( String vs, String fs )
  {
    // The same status array is reused for each compile check and then for the link check.
    int program = GLES20.glCreateProgram();
    int[] status = new int[1];
    int[] types = { GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER };
    String[] sources = { vs, fs };
    for ( int i = 0; i < 2; i++ )
    {
      int shader = GLES20.glCreateShader( types[i] );
      GLES20.glShaderSource( shader, sources[i] );
      GLES20.glCompileShader( shader );
      GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, status, 0 );
      // A failed compile is only logged; the shader is still attached and the program still
      // linked, so the failure then shows up at link time too.
      if ( status[0] == 0 )
      {
        Log.e( "GlUtil", "Shader: " + GLES20.glGetShaderInfoLog( shader ) );
      }
      GLES20.glAttachShader( program, shader );
    }
    GLES20.glLinkProgram( program );
    GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, status, 0 );
    if ( status[0] == 0 )
    {
      Log.e( "GlUtil", "Program: " + GLES20.glGetProgramInfoLog( program ) );
    }
    // The id is returned whether or not linking succeeded, so the log is the only trace of a
    // failure.
    return program;
  }

  /**
   * Points posLoc and uvLoc at b, 4 floats (x, y, u, v) per vertex, from the start of b.
   */
  public static void bindQuad( FloatBuffer b, int posLoc, int uvLoc )
  {
    bindFrame( b, posLoc, uvLoc, 0 );
  }

  /**
   * Like bindQuad, starting at atlas frame frame: 6 vertices of 4 floats each, so float 24 * frame.
   */
  public static void bindFrame( FloatBuffer b, int posLoc, int uvLoc, int frame )
  {
    // glVertexAttribPointer with a Buffer starts reading at the buffer's current position, so the
    // position is moved before each call. For example, frame 2 starts positions at float 48 and uv
    // at float 50.
    b.position( frame * 24 );
    // The stride is 16 bytes, four 4-byte floats per vertex, so every attribute skips past the
    // other three values.
    GLES20.glVertexAttribPointer( posLoc, 2, GLES20.GL_FLOAT, false, 16, b );
    GLES20.glEnableVertexAttribArray( posLoc );
    b.position( frame * 24 + 2 );
    GLES20.glVertexAttribPointer( uvLoc, 2, GLES20.GL_FLOAT, false, 16, b );
    GLES20.glEnableVertexAttribArray( uvLoc );
    // The position is reset so that later readers of the buffer start at its head.
    b.position( 0 );
  }

  /**
   * Points posLoc and colorLoc at b, 6 floats (x, y, r, g, b, a) per vertex.
   */
  public static void bindColored( FloatBuffer b, int posLoc, int colorLoc )
  {
    b.position( 0 );
    // The stride is 24 bytes for the six floats per vertex, and the colour begins at float 2,
    // right after x and y.
    GLES20.glVertexAttribPointer( posLoc, 2, GLES20.GL_FLOAT, false, 24, b );
    GLES20.glEnableVertexAttribArray( posLoc );
    b.position( 2 );
    GLES20.glVertexAttribPointer( colorLoc, 4, GLES20.GL_FLOAT, false, 24, b );
    GLES20.glEnableVertexAttribArray( colorLoc );
    b.position( 0 );
  }

  /**
   * Writes x, y and rgba[0..3] at out[offset] and returns the next free index, offset + 6.
   */
  public static int putVertex( float[] out, float x, float y, float[] rgba, int offset )
  {
    out[offset] = x;
    out[offset + 1] = y;
    out[offset + 2] = rgba[0];
    out[offset + 3] = rgba[1];
    out[offset + 4] = rgba[2];
    out[offset + 5] = rgba[3];
    // Returning the next offset lets callers chain writes without counting the six floats
    // themselves.
    return offset + 6;
  }

  /**
   * Draws one line of text into a bitmap just large enough for it, filled with bg first. size is
   * the text size in pixels for a 720-pixel reference width, scaled by refWidthPx / 720: size 40
   * on refWidthPx 1920 gives 107 px text.
   */
  public static Bitmap textBitmap( String text, float size, int color, int bg, Bitmap.Config cfg, int refWidthPx )
  {
    Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
    // The text size scales with the reference width, so text keeps the same share of the screen on
    // any width.
    paint.setTextSize( size * refWidthPx / 720f );
    paint.setColor( color );
    Paint.FontMetrics fm = paint.getFontMetrics();
    // The Math.max floors keep empty text at a 1x1 bitmap, because Bitmap.createBitmap throws on a
    // zero width or height.
    int w = Math.max( 1, (int) Math.ceil( paint.measureText( text ) ) );
    int h = Math.max( 1, (int) Math.ceil( fm.descent - fm.ascent ) );
    Bitmap bmp = Bitmap.createBitmap( w, h, cfg );
    bmp.eraseColor( bg );
    // ascent is negative, so drawing at y = -ascent puts the baseline low enough for the tallest
    // glyph to touch the top row.
    new Canvas( bmp ).drawText( text, 0f, -fm.ascent, paint );
    return bmp;
  }

  /**
   * Gives c a quad centred at the origin with the bitmap's pixel size, where wRef pixels span 2
   * units across and hRef pixels 2 units up. v is 0 on the top edge.
   */
  public static void fitQuad( Checker c, Bitmap bmp, int wRef, int hRef )
  {
    // hw is half the width in units, since wRef pixels span 2 units. A 360-pixel bitmap with wRef
    // 720 gives hw 0.5, a quad from -0.5 to 0.5 and a width of 1.
    float hw = bmp.getWidth() / (float) wRef;
    float hh = bmp.getHeight() / (float) hRef;
    float[] v = {
        -hw, -hh, 0f, 1f,
        hw, -hh, 1f, 1f,
        hw, hh, 1f, 0f,
        -hw, -hh, 0f, 1f,
        hw, hh, 1f, 0f,
        -hw, hh, 0f, 0f };
    // width and height record the full size of the quad in the same units as its vertices.
    c.width = 2f * hw;
    c.height = 2f * hh;
    c.vertices = AppUtil.toFloatBuffer( ByteBuffer.allocateDirect( v.length * 4 ), v );
  }

  /**
   * Radio option outline: a white square ring of half-size r around (x, y), 24 vertices.
   */
  public static RenderBatch createRing( float x, float y, float r )
  {
    // Four bars of 6 vertices each, at 6 floats per vertex, make 24 * 6 floats. The ring is one
    // fifth of r thick.
    float[] v = new float[24 * 6];
    putOutline( v, x - r, y - r, x + r, y + r, r * 0.2f, GlColors.WHITE, 0 );
    return batch( v, new Quad24Renderer() );
  }

  /**
   * Chosen radio option: a filled RING square of half-size r / 2 around (x, y), 6 vertices.
   */
  public static RenderBatch createDot( float x, float y, float r )
  {
    float[] v = new float[6 * 6];
    putRect( v, x - r * 0.5f, y - r * 0.5f, x + r * 0.5f, y + r * 0.5f, GlColors.RING, 0 );
    return batch( v, new Quad6RendererB() );
  }

  /**
   * RING outline of a w x h rectangle centred at the origin, 24 vertices; the bars lie inside it.
   */
  public static RenderBatch createFrame( float w, float h )
  {
    float[] v = new float[24 * 6];
    // The ring is 8% of the shorter side thick: a 2 x 1 frame gets bars 0.08 thick.
    putOutline( v, -w / 2f, -h / 2f, w / 2f, h / 2f, Math.min( w, h ) * 0.08f, GlColors.RING, 0 );
    return batch( v, new Quad24Renderer() );
  }

  /**
   * Filled rectangle rect = {left, bottom, right, top} in absolute coordinates, every vertex rgba.
   */
  public static RenderBatch createRect( float[] rect, float[] rgba )
  {
    float[] v = new float[6 * 6];
    putRect( v, rect[0], rect[1], rect[2], rect[3], rgba, 0 );
    return batch( v, new Quad6Renderer() );
  }

  /**
   * Checkbox outline: a RING square s wide centred at (x, y), 24 vertices.
   */
  public static RenderBatch makeToggleFrame( float x, float y, float s )
  {
    float h = s / 2f;
    float[] v = new float[24 * 6];
    // The outline is a tenth of the box width thick.
    putOutline( v, x - h, y - h, x + h, y + h, s * 0.1f, GlColors.RING, 0 );
    return batch( v, new Quad24Renderer() );
  }

  /**
   * Check mark of two RING bars inside a box s wide centred at (x, y), 12 vertices.
   */
  public static RenderBatch makeToggleMark( float x, float y, float s )
  {
    float h = s / 2f;
    float t = s * 0.12f;
    float[] v = new float[12 * 6];
    // The short stroke runs down to the corner at (x - 0.15h, y - 0.5h), and the long stroke rises
    // from that same corner. n is 36, so the second bar fills the second half of the 72-float
    // array.
    int n = putBar( v, x - 0.6f * h, y, x - 0.15f * h, y - 0.5f * h, t, GlColors.RING, 0 );
    putBar( v, x - 0.15f * h, y - 0.5f * h, x + 0.65f * h, y + 0.55f * h, t, GlColors.RING, n );
    return batch( v, new Quad12Renderer() );
  }

  /**
   * Pressed checkbox: a filled PRESSED_TINT square s wide centred at (x, y), 6 vertices.
   */
  public static RenderBatch makeToggleHighlight( float x, float y, float s )
  {
    float h = s / 2f;
    float[] v = new float[6 * 6];
    putRect( v, x - h, y - h, x + h, y + h, GlColors.PRESSED_TINT, 0 );
    return batch( v, new Quad6RendererC() );
  }

  /**
   * True when the runtime permissions of the two-device Bluetooth game are granted.
   */
  public static boolean hasPermission( Activity a )
  {
    for ( String p : bluetoothPermissions() )
    {
      // The check stops at the first permission missing; every one must be granted for the result
      // to be true.
      if ( a.checkSelfPermission( p ) != PackageManager.PERMISSION_GRANTED )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Asks for the permissions hasPermission checks, with request code PERMISSION_REQUEST.
   */
  public static void requestPermission( Activity a )
  {
    a.requestPermissions( bluetoothPermissions(), PERMISSION_REQUEST );
  }

  // From Android 12 (API 31) Bluetooth has its own runtime permissions; before, scanning needs
  // the fine location permission.
  private static String[] bluetoothPermissions()
  {
    if ( Build.VERSION.SDK_INT >= 31 )
    {
      return new String[]{ Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
          Manifest.permission.BLUETOOTH_ADVERTISE };
    }
    return new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
  }

  // The vertices v in a direct buffer, drawn by drawer.
  private static RenderBatch batch( float[] v, Drawable drawer )
  {
    // Each float takes 4 bytes, and GL client-side arrays need a direct buffer to read from.
    return new RenderBatch( AppUtil.toFloatBuffer( ByteBuffer.allocateDirect( v.length * 4 ), v ), drawer );
  }

  // Two triangles covering {l, b, r, t}; returns offset + 36.
  private static int putRect( float[] out, float l, float b, float r, float t, float[] rgba, int offset )
  {
    // Both triangles wind counter-clockwise when y points up: (l, b), (r, b), (r, t), then (l, b),
    // (r, t), (l, t).
    offset = putVertex( out, l, b, rgba, offset );
    offset = putVertex( out, r, b, rgba, offset );
    offset = putVertex( out, r, t, rgba, offset );
    offset = putVertex( out, l, b, rgba, offset );
    offset = putVertex( out, r, t, rgba, offset );
    return putVertex( out, l, t, rgba, offset );
  }

  // Four bars of thickness th inside {l, b, r, t}; returns offset + 144.
  private static int putOutline( float[] out, float l, float b, float r, float t, float th, float[] rgba, int offset )
  {
    // The top and bottom bars span the full width, and the side bars fit between them, so no area
    // is covered twice and translucent colours do not darken at the corners.
    offset = putRect( out, l, b, r, b + th, rgba, offset );
    offset = putRect( out, l, t - th, r, t, rgba, offset );
    offset = putRect( out, l, b + th, l + th, t - th, rgba, offset );
    return putRect( out, r - th, b + th, r, t - th, rgba, offset );
  }

  // A bar th thick from (x1, y1) to (x2, y2), lengthened by th / 2 at both ends so that joined
  // bars meet; returns offset + 36.
  private static int putBar( float[] out, float x1, float y1, float x2, float y2, float th, float[] rgba, int offset )
  {
    // If the two ends coincide, len is 0 and every coordinate comes out as NaN.
    float len = (float) Math.hypot( x2 - x1, y2 - y1 );
    // (ex, ey) is the unit direction of the bar scaled to half the thickness. A bar from (0, 0) to
    // (1, 0) with th 0.2 gives ex 0.1 and ey 0, and corners at (-0.1, -0.1), (1.1, -0.1), (1.1,
    // 0.1) and (-0.1, 0.1).
    float ex = ( x2 - x1 ) / len * th / 2f;
    float ey = ( y2 - y1 ) / len * th / 2f;
    // (-ey, ex) is the along-bar step turned a quarter, the half-thickness sideways.
    offset = putVertex( out, x1 - ex + ey, y1 - ey - ex, rgba, offset );
    offset = putVertex( out, x2 + ex + ey, y2 + ey - ex, rgba, offset );
    offset = putVertex( out, x2 + ex - ey, y2 + ey + ex, rgba, offset );
    offset = putVertex( out, x1 - ex + ey, y1 - ey - ex, rgba, offset );
    offset = putVertex( out, x2 + ex - ey, y2 + ey + ex, rgba, offset );
    return putVertex( out, x1 - ex - ey, y1 - ey + ex, rgba, offset );
  }
}
