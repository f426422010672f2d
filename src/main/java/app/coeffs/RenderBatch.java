/*
 * Pairs a vertex buffer with the Drawable that issues its draw call.
 */
package app.coeffs;

import java.nio.FloatBuffer;

public class RenderBatch
{
  public FloatBuffer vertices;
  public Drawable drawer;

  public RenderBatch( FloatBuffer vertices, Drawable drawer )
  {
    this.vertices = vertices;
    this.drawer = drawer;
  }
}
