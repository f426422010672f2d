/*
 * Two GL helpers. One creates a texture and fills it from a bitmap; the other binds an existing
 * one for a draw. Both leave the texture bound to GL_TEXTURE_2D on unit 0, so the next bind simply
 * replaces it.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Every texture goes through unit 0; each textured draw binds its own texture first. Calls must run
 * on the GL thread.
 */
public final class GlTextures
{
  /**
   * Returns the new GL texture name. slot is the caller's table index and is not used here; the
   * caller keeps the bitmap and recycles it.
   */
  public static int uploadTexture( Bitmap bmp, int slot )
  {
    int[] names = new int[1];
    GLES20.glGenTextures( 1, names, 0 );
    // Unit 0 is made active before binding, so the parameters and the image below apply to this
    // new texture.
    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, names[0] );
    // No mipmaps, and clamping, so that sizes other than powers of two work under ES 2.0.
    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
    // Uploads level 0 only, using the bitmap's own format. GL copies the pixels, so the caller can
    // recycle the bitmap afterwards.
    GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bmp, 0 );
    return names[0];
  }

  /**
   * Binds textureIds[slot] on unit 0 and points the sampler uniform at that unit.
   */
  public static void bind( int samplerLoc, int[] textureIds, int slot )
  {
    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureIds[slot] );
    // The sampler value 0 names texture unit 0, not texture name 0.
    GLES20.glUniform1i( samplerLoc, 0 );
  }
}
