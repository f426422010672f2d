/*
 * Draws the first 12 bound vertices as four triangles.
 */
package app.coeffs;

import android.opengl.GLES20;

public final class Quad12Renderer implements Drawable
{
  @Override
  public void draw()
  {
    GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 12 );
  }
}
