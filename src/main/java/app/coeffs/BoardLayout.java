/*
 * Holds the fixed board geometry in OpenGL coordinates and converts between board indices and
 * positions. Index 0–24 selects a point rectangle and 25 the bar. pointRect maps an index to its
 * rectangle, and pointCenter, checkerPosition and findPoint all work through it or through
 * isInside. Any player other than 1 sees the board mirrored left to right: x is negated and y is
 * kept. pointCenter and checkerPosition multiply x by a caller-supplied ratio, while findPoint and
 * isInside compare against the unscaled rectangles.
 */
package app.coeffs;

// Coordinates are in OpenGL space.

public class BoardLayout
{
  /**
   * Four {x, y} pairs. The first is zero; the other three share one x and step y down by 0.224
   * (0.256, 0.032, -0.192).
   */
  public static final float[][] RIGHT_STACK_OFFSETS =
      {
          { 0.0f, 0.0f },
          { 0.350f, 0.256f },
          { 0.350f, 0.032f },
          { 0.350f, -0.192f }
      };

  /**
   * Same y steps as RIGHT_STACK_OFFSETS, with x at -0.2 instead of 0.35.
   */
  public static final float[][] LEFT_STACK_OFFSETS =
      {
          { 0.0f, 0.0f },
          { -0.200f, 0.256f },
          { -0.200f, 0.032f },
          { -0.200f, -0.192f }
      };

  /**
   * Each rectangle is {left, bottom, right, top}. Rectangles 1–12 are 0.13333 wide and run right
   * to left below y = 0. Rectangle 0 sits furthest right and has slightly different y bounds.
   */
  public static final float[] POINT_RECT_0 =
      {
          0.833330f, -0.828570f,
          0.966670f, -0.114290f
      };

  public static final float[] POINT_RECT_1 =
      {
          0.666670f, -0.829800f,
          0.800000f, -0.142860f
      };

  public static final float[] POINT_RECT_2 =
      {
          0.533330f, -0.829800f,
          0.666670f, -0.142860f
      };

  public static final float[] POINT_RECT_3 =
      {
          0.400000f, -0.829800f,
          0.533330f, -0.142860f
      };

  public static final float[] POINT_RECT_4 =
      {
          0.266670f, -0.829800f,
          0.400000f, -0.142860f
      };

  public static final float[] POINT_RECT_5 =
      {
          0.133330f, -0.829800f,
          0.266670f, -0.142860f
      };

  /**
   * Rectangles 6 and 7 leave the column from -0.13333 to 0 uncovered in the lower row.
   */
  public static final float[] POINT_RECT_6 =
      {
          0.0f, -0.829800f,
          0.133330f, -0.142860f
      };

  public static final float[] POINT_RECT_7 =
      {
          -0.266670f, -0.829800f,
          -0.133330f, -0.142860f
      };

  public static final float[] POINT_RECT_8 =
      {
          -0.400000f, -0.829800f,
          -0.266670f, -0.142860f
      };

  public static final float[] POINT_RECT_9 =
      {
          -0.533330f, -0.829800f,
          -0.400000f, -0.142860f
      };

  public static final float[] POINT_RECT_10 =
      {
          -0.666670f, -0.829800f,
          -0.533330f, -0.142860f
      };

  public static final float[] POINT_RECT_11 =
      {
          -0.800000f, -0.829800f,
          -0.666670f, -0.142860f
      };

  public static final float[] POINT_RECT_12 =
      {
          -0.933330f, -0.829800f,
          -0.800000f, -0.142860f
      };

  /**
   * Rectangles 13–24 mirror the lower row across y = 0 and run left to right. The same -0.13333 to
   * 0 column is left open between 18 and 19.
   */
  public static final float[] POINT_RECT_13 =
      {
          -0.933330f, 0.142860f,
          -0.800000f, 0.829800f
      };

  public static final float[] POINT_RECT_14 =
      {
          -0.800000f, 0.142860f,
          -0.666670f, 0.829800f
      };

  public static final float[] POINT_RECT_15 =
      {
          -0.666670f, 0.142860f,
          -0.533330f, 0.829800f
      };

  public static final float[] POINT_RECT_16 =
      {
          -0.533330f, 0.142860f,
          -0.400000f, 0.829800f
      };

  public static final float[] POINT_RECT_17 =
      {
          -0.400000f, 0.142860f,
          -0.266670f, 0.829800f
      };

  public static final float[] POINT_RECT_18 =
      {
          -0.266670f, 0.142860f,
          -0.133330f, 0.829800f
      };

  public static final float[] POINT_RECT_19 =
      {
          0.0f, 0.142860f,
          0.133330f, 0.829800f
      };

  public static final float[] POINT_RECT_20 =
      {
          0.133330f, 0.142860f,
          0.266670f, 0.829800f
      };

  public static final float[] POINT_RECT_21 =
      {
          0.266670f, 0.142860f,
          0.400000f, 0.829800f
      };

  public static final float[] POINT_RECT_22 =
      {
          0.400000f, 0.142860f,
          0.533330f, 0.829800f
      };

  public static final float[] POINT_RECT_23 =
      {
          0.533330f, 0.142860f,
          0.666670f, 0.829800f
      };

  public static final float[] POINT_RECT_24 =
      {
          0.666670f, 0.142860f,
          0.800000f, 0.829800f
      };

  /**
   * Returned as index 25. It fills the upper part of the column that no point rectangle covers.
   */
  public static final float[] BAR_RECT =
      {
          -0.133330f, 0.350000f,
          0.0f, 0.770000f
      };

  /**
   * Single {x, y} positions. Each TOP_ entry mirrors its BOTTOM_ partner across y = 0, at y =
   * ±0.915.
   */
  public static final float[] BOTTOM_LEFT_CORNER =
      {
          -0.933330f, -0.915000f
      };

  public static final float[] TOP_LEFT_CORNER =
      {
          -0.933330f, 0.915000f
      };

  public static final float[] BOTTOM_CENTER_A =
      {
          0.266670f, -0.915000f
      };

  public static final float[] TOP_CENTER_A =
      {
          0.266670f, 0.915000f
      };

  public static final float[] BOTTOM_RIGHT_CORNER =
      {
          0.900f , -0.915000f
      };

  public static final float[] TOP_RIGHT_CORNER =
      {
          0.900f , 0.915000f
      };

  public static final float[] BOTTOM_CENTER_B =
      {
          -0.800000f, -0.915000f
      };

  public static final float[] TOP_CENTER_B =
      {
          -0.800000f, 0.915000f
      };

  public static final float[] BOTTOM_CENTER_C =
      {
          0.400000f, -0.915000f
      };

  public static final float[] TOP_CENTER_C =
      {
          0.400000f, 0.915000f
      };

  public static final float[] BOTTOM_LEFT_EDGE =
      {
          -0.900000f, -0.915000f
      };

  public static final float[] TOP_LEFT_EDGE =
      {
          -0.900000f, 0.915000f
      };

  public static final float[] BAR_ANCHOR =
      {
          0.266670f, 0.533330f
      };

  public static final float[] MIDDLE_ANCHOR =
      {
          -0.400000f, -0.666670f
      };

  /**
   * Four values 0.17 apart, from 0.145 to 0.655.
   */
  public static final float[] DIE_OFFSETS =
      { 0.145f, 0.315f, 0.485f, 0.655f };

  /**
   * Four values 0.17 apart, decreasing from -0.27833 to -0.78833.
   */
  public static final float[] BAR_OFFSETS =
      { -0.27833f, -0.44833f, -0.61833f, -0.78833f };

  /**
   * Stack spacing on index 0. The first checker starts half a step from the rectangle's edge, and
   * each further checker adds one full step.
   */
  private static final float D_X = 0.0476187f;
  /**
   * Half the stack spacing on indices 1–25, so each slot moves 2 * D_Y = 0.137388.
   */
  private static final float D_Y = 0.068694f;

  /**
   * Edges are inclusive. For player 1 the rectangle is tested as stored; otherwise its x bounds
   * are negated and swapped, which mirrors it across x = 0. Example: POINT_RECT_3 spans x
   * 0.4..0.53333, so for player 2 a point at x = -0.45 is inside.
   */
  static public boolean isInside( int player, float[] point, float[] rect )
  {
    if ( player == 1 ) {
      return point[ 0 ] >= rect[ 0 ] && point[ 0 ] <= rect[ 2 ] && point[ 1 ] >= rect[ 1 ] && point[ 1 ] <= rect[ 3 ];
    } else {
      return point[ 0 ] <= -rect[0] && point[ 0 ] >= -rect[2] && point[ 1 ] >= rect[ 1 ] && point[ 1 ] <= rect[ 3 ];
    }
  }

  /**
   * Uses a strict 0.01 tolerance on each axis separately, so this is a square test, not a
   * distance.
   */
  static public boolean isNear( float[] p0, float[] p1 )
  {
    return ( Math.abs( p0[ 0 ] - p1[ 0 ] ) < 0.01f  &&  Math.abs( p0[ 1 ] - p1[ 1 ] ) < 0.01f );
  }

  /**
   * x follows the same rule as in checkerPosition. y is the rectangle's vertical midpoint and is
   * not scaled by ratio. For an index outside 0–25, pointRect returns null and the first array
   * read throws NullPointerException.
   */
  static public float[] pointCenter( int player, float ratio, int pointI )
  {
    float p_x, p_y;

    float[] rect = pointRect( pointI );
    if ( player == 1 )
    {
      p_x = (rect[0] + rect[2]) / 2;
    }
    else
    {
      p_x = -(rect[0] + rect[2]) / 2;
    }
    p_x *= ratio;
    p_y = ( rect[ 1 ] + rect[ 3 ] ) / 2;
    return new float[]{ p_x, p_y };
  }

  /**
   * Gives the centre of one checker in a stack. x matches pointCenter. y starts next to one end of
   * the rectangle and moves toward the other by 2 * D_Y per slot. It stops after slot 5 on indices
   * 1–24 and after slot 3 on the bar, so further checkers overlap the last one. Index 0 steps by
   * D_X with no cap.
   */
  static public float[] checkerPosition( int player, float ratio, boolean isBottom, int pointI, int stackI )
  {
    float p_x, p_y;

    boolean isTop = !isBottom;

    float[] rect = pointRect( pointI );

    if ( player == 1 )
    {
      p_x = (rect[0] + rect[2]) / 2;
    }
    else
    {
      p_x = -(rect[0] + rect[2]) / 2;
    }
    p_x *= ratio;

    // Every top-view y is the exact negation of the bottom-view y, so the board flips vertically.
    // Branch order matters here: pointI > 24 must be caught before the 13–24 case falls to else.
    if ( isTop )
    {
      if ( pointI == 0 )
      {
        p_y = -rect[ 1 ] + D_X / 2  -  (D_X * stackI);
      }
      else if ( pointI <= 12 )
      {
        p_y = -rect[ 1 ] + D_Y  -  (D_Y * 2 * Math.min( stackI, 5 ));
      }
      else if ( pointI > 24 )
      {
        p_y = -rect[ 1 ] + D_Y  -  (D_Y * 2 * Math.min( stackI, 3 ));
      }
      else
      {
        p_y = -rect[ 3 ] - D_Y  +  (D_Y * 2 * Math.min( stackI, 5 ));
      }
    }
    else
    {
      if ( pointI == 0 )
      {
        // Slot 0 on index 0 sits at -0.82857 - 0.0238094 ≈ -0.852379.
        p_y = rect[ 1 ] - D_X / 2  +  (D_X * stackI);
      }
      else if ( pointI <= 12 )
      {
        // Example, index 3 with stackI 2: -0.8298 - 0.068694 + 0.274776 = -0.623718. With stackI 7
        // the slot is capped at 5, giving -0.211554.
        p_y = rect[ 1 ] - D_Y  +  (D_Y * 2 * Math.min( stackI, 5 ));
      }
      else if ( pointI <= 24 )
      {
        // Upper points grow downward from the top edge, with slot 0 at 0.8298 + 0.068694 =
        // 0.898494.
        p_y = rect[ 3 ] + D_Y  -  (D_Y * 2 * Math.min( stackI, 5 ));
      }
      else
      {
        // Only index 25 and above reach here. The bar stack grows upward from its lower edge at
        // 0.35.
        p_y = rect[ 1 ] - D_Y  +  (D_Y * 2 * Math.min( stackI, 3 ));
      }
    }

    return new float[]{ p_x, p_y };
  }

  /**
   * Tests the rectangles in index order and returns the first hit. Edges are inclusive and
   * neighbours share x bounds, so a position on a shared edge goes to the lower index. Returns -1
   * when nothing contains the position.
   */
  static public int findPoint( int player, float[] pos )
  {
    if ( isInside( player, pos, POINT_RECT_0 ) ) { return  0; }
    if ( isInside( player, pos, POINT_RECT_1 ) ) { return  1; }
    if ( isInside( player, pos, POINT_RECT_2 ) ) { return  2; }
    if ( isInside( player, pos, POINT_RECT_3 ) ) { return  3; }
    if ( isInside( player, pos, POINT_RECT_4 ) ) { return  4; }
    if ( isInside( player, pos, POINT_RECT_5 ) ) { return  5; }
    if ( isInside( player, pos, POINT_RECT_6 ) ) { return  6; }
    if ( isInside( player, pos, POINT_RECT_7 ) ) { return  7; }
    if ( isInside( player, pos, POINT_RECT_8 ) ) { return  8; }
    if ( isInside( player, pos, POINT_RECT_9 ) ) { return  9; }
    if ( isInside( player, pos, POINT_RECT_10 ) ) { return  10; }
    if ( isInside( player, pos, POINT_RECT_11 ) ) { return  11; }
    if ( isInside( player, pos, POINT_RECT_12 ) ) { return  12; }
    if ( isInside( player, pos, POINT_RECT_13 ) ) { return  13; }
    if ( isInside( player, pos, POINT_RECT_14 ) ) { return  14; }
    if ( isInside( player, pos, POINT_RECT_15 ) ) { return  15; }
    if ( isInside( player, pos, POINT_RECT_16 ) ) { return  16; }
    if ( isInside( player, pos, POINT_RECT_17 ) ) { return  17; }
    if ( isInside( player, pos, POINT_RECT_18 ) ) { return  18; }
    if ( isInside( player, pos, POINT_RECT_19 ) ) { return  19; }
    if ( isInside( player, pos, POINT_RECT_20 ) ) { return  20; }
    if ( isInside( player, pos, POINT_RECT_21 ) ) { return  21; }
    if ( isInside( player, pos, POINT_RECT_22 ) ) { return  22; }
    if ( isInside( player, pos, POINT_RECT_23 ) ) { return  23; }
    if ( isInside( player, pos, POINT_RECT_24 ) ) { return  24; }
    if ( isInside( player, pos, BAR_RECT ) ) { return  25; }
    return -1;
  }

  /**
   * Returns the shared static array itself, not a copy, so writing into the result changes the
   * layout for every caller. Indices outside 0–25 yield null.
   */
  static public float[] pointRect( int pointI )
  {
    float[] rect;
    switch( pointI )
    {
      case  0: rect = POINT_RECT_0; break;
      case  1: rect = POINT_RECT_1; break;
      case  2: rect = POINT_RECT_2; break;
      case  3: rect = POINT_RECT_3; break;
      case  4: rect = POINT_RECT_4; break;
      case  5: rect = POINT_RECT_5; break;
      case  6: rect = POINT_RECT_6; break;
      case  7: rect = POINT_RECT_7; break;
      case  8: rect = POINT_RECT_8; break;
      case  9: rect = POINT_RECT_9; break;
      case  10: rect = POINT_RECT_10; break;
      case  11: rect = POINT_RECT_11; break;
      case  12: rect = POINT_RECT_12; break;
      case  13: rect = POINT_RECT_13; break;
      case  14: rect = POINT_RECT_14; break;
      case  15: rect = POINT_RECT_15; break;
      case  16: rect = POINT_RECT_16; break;
      case  17: rect = POINT_RECT_17; break;
      case  18: rect = POINT_RECT_18; break;
      case  19: rect = POINT_RECT_19; break;
      case  20: rect = POINT_RECT_20; break;
      case  21: rect = POINT_RECT_21; break;
      case  22: rect = POINT_RECT_22; break;
      case  23: rect = POINT_RECT_23; break;
      case  24: rect = POINT_RECT_24; break;
      case 25: rect = BAR_RECT; break;
      default: rect = null;
    }
    return rect;
  }

}
