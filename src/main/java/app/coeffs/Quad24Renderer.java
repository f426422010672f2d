/*
 * Draws the first 24 bound vertices as eight triangles.
 */
package app.coeffs;

import android.opengl.GLES20;

public final class Quad24Renderer implements Drawable
{
  @Override
  public void draw()
  {
    GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 24 );
  }
}
