/*
 * Single-method contract for an object that issues its own draw call.
 */
package app.coeffs;

public interface Drawable
{
  void draw();
}
