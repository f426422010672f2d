/*
 * Shared constant tints plus one converter that turns a packed ARGB int into the RGBA float order
 * GL expects. The constants are mutable arrays handed out by reference, so writing into one
 * recolours every sprite that holds it.
 */
package app.graphics;

/**
 * RGBA tints, four floats from 0 to 1, for glUniform4fv and vertex colours. The arrays are shared,
 * so callers must not write into them. Hit tests treat alpha above 0.95 as enabled.
 */
public final class GlColors
{
  /** Untinted and enabled. */
  public static final float[] WHITE = { 1f, 1f, 1f, 1f };

  /** Greyed control; its own array, since callers compare it by identity. */
  public static final float[] DISABLED = { 1f, 1f, 1f, 0.5f };

  /** The control under the finger; opaque, so it still counts as enabled. */
  public static final float[] PRESSED_TINT = { 0.75f, 0.75f, 0.75f, 1f };

  /** Target cones and the bear-off rectangle, laid over the board. */
  public static final float[] HINT = { 0.5f, 1f, 0.5f, 0.6f };

  /** Accent: the selection ring sprite and the waiting arc. */
  public static final float[] RING = { 1f, 0.75f, 0.1f, 1f };

  /** The shrinking progress bar. */
  public static final float[] WAVE = { 0.2f, 0.6f, 1f, 1f };

  /** Full-screen dimmer behind dialogs. */
  public static final float[] BACKDROP = { 0f, 0f, 0f, 0.5f };

  /**
   * Splits a packed ARGB colour: 0xFF37624A gives {55/255, 98/255, 74/255, 1}.
   */
  public static float[] fromArgb( int argb )
  {
    // Red, green and blue come from bits 23–16, 15–8 and 7–0. Alpha is read from the top byte with
    // an unsigned shift and placed last, so ARGB becomes RGBA.
    return new float[]{
        ( ( argb >> 16 ) & 0xFF ) / 255f,
        ( ( argb >> 8 ) & 0xFF ) / 255f,
        ( argb & 0xFF ) / 255f,
        ( ( argb >>> 24 ) & 0xFF ) / 255f };
  }
}
