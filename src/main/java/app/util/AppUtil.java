/*
 * Small stateless helpers: wrapping a float array in a native-order buffer for GL attribute
 * pointers, a cosine ease used by every slide, and indexing a list from its end.
 */
package app.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Buffer, easing and list helpers shared by the renderers and the match tasks.
 */
public final class AppUtil
{
  /**
   * Views bb in native byte order as floats, copies v in and returns the view at position 0. bb
   * must hold at least 4 bytes per float, e.g. allocateDirect(96) for 24 floats.
   */
  public static FloatBuffer toFloatBuffer( ByteBuffer bb, float[] v )
  {
    // order changes bb itself, and the returned view shares bb's content, so later writes through
    // either one show in both.
    FloatBuffer fb = bb.order( ByteOrder.nativeOrder() ).asFloatBuffer();
    fb.put( v );
    fb.position( 0 );
    return fb;
  }

  /**
   * The eased time of a slide that lasts duration ms, t ms after it started: it runs from 0 at
   * t = 0 to duration at t = duration, slow at both ends.
   */
  public static double easeInOut( double t, double duration )
  {
    // The cosine term adds up to duration/2 and the linear term t/2. Example with duration 400: t
    // = 100 gives (1 − cos(π/4))·100 + 50 ≈ 79, and t = 200 gives 100 + 100 = 200, the midpoint.
    return ( 1.0 - Math.cos( t * Math.PI / duration ) ) * ( duration / 4 ) + t * 0.5;
  }

  /**
   * Removes and returns the k-th element from the end; k = 1 is the last.
   */
  public static Object removeLast( List<?> l, int k )
  {
    // A k larger than the list size gives a negative index, which List.remove rejects with
    // IndexOutOfBoundsException.
    return l.remove( l.size() - k );
  }

  /**
   * Returns the k-th element from the end; k = 1 is the last.
   */
  public static Object getFromEnd( List<?> l, int k )
  {
    return l.get( l.size() - k );
  }
}
