/*
 * Draws the first 6 bound vertices as two triangles.
 */
package app.coeffs;

import android.opengl.GLES20;

public final class Quad6Renderer implements Drawable
{
  @Override
  public void draw()
  {
    GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6 );
  }
}
