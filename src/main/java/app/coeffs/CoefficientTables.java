/*
 * Four static, public, mutable tables, allocated when the class loads. Java fills a new double
 * array with 0.0, so every entry reads as zero until some code writes into it. Every reader sees
 * the same arrays, because they are shared static fields.
 */
package app.coeffs;

// The CPU player's trained weights are not in the project. Zeros are the plainest working form of
// the four tables, so the CPU plays legal moves without skill.

/**
 * Weights of DiceSolver's network: hidden layers are 80 rows of 198 inputs, output layers 4 rows of
 * 80. The secondary and bias tables are used while the sides are in contact, the primary and weight
 * tables in a race.
 */
public class CoefficientTables
{
  public static double[][] secondaryBlocksCoeffs = new double[80][198];
  public static double[][] biasTableCoeffs = new double[4][80];
  public static double[][] primaryBlocksCoeffs = new double[80][198];
  public static double[][] weightTableCoeffs = new double[4][80];
}
