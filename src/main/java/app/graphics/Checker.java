/*
 * A plain data holder that the renderers fill in and read: a texture slot, the quad's size, and
 * the vertex buffer that frame indices select from.
 */
package app.graphics;

import java.nio.FloatBuffer;

/**
 * A texture and its quad, not a game piece. vertices holds x, y, u, v per vertex, 6 vertices per
 * frame, frames back to back; v is 0 on the top edge.
 */
public class Checker
{
  /** Index into the renderer's texture id table. */
  public int textureSlot;
  /** Quad size in GL units. */
  public float width;
  public float height;
  public FloatBuffer vertices;
}
