/*
 * Holds the scores for one alignment: identical, differing and gap values, optional per-position
 * weights, the rule that picks a weight index, a wildcard score, and a set of special characters
 * with their own score. The shorter constructors fill in defaults: MAX_ALIGN, wildcard score 0, no
 * specials and special score 1.
 */
package com.ca.calabs.bilby.nw;

/**
 * Parameters to use in the calculation
 */
public class NWParams
{
  /**
   * FastNeedlemanWunsch.calcWIdx reads these rules: MAX_ALIGN takes the larger of the two sequence
   * positions, MIN_ALIGN the smaller, and SEQ1_ALIGN or SEQ2_ALIGN that sequence's position. Any
   * other value falls back to MAX_ALIGN. NO_WEIGHTS makes calcBestScore ignore the weights.
   */
  public static final byte NO_WEIGHTS = 0;
  public static final byte MAX_ALIGN = 1;
  public static final byte MIN_ALIGN = 2;
  public static final byte SEQ1_ALIGN = 3;
  public static final byte SEQ2_ALIGN = 4;
  private static final int DEFAULT_WILDCARD_SCORE = 0;

  final int identical;
  final int differing;
  final int gapPenalty;
  /**
   * Only weights and walign can change after construction, through their setters.
   */
  int[] weights;
  byte walign;
  final int wildcardscore;
  final char[] specials;
  final byte specialscore;

  public NWParams(NWParams tocopy)
  {
    // The copy shares the weights and specials arrays with the original.
    this(tocopy.identical, tocopy.differing, tocopy.gapPenalty, tocopy.weights, tocopy.walign, tocopy.wildcardscore, tocopy.specials, tocopy.specialscore);
  }

  public NWParams(int identical, int differing, int gap, int[] ws, byte walign, int wildcardscore, char[] specials, byte specialscore)
  {
    super();
    this.identical = identical;
    this.differing = differing;
    this.gapPenalty = gap;
    this.weights = ws;
    this.walign = walign;
    this.wildcardscore = wildcardscore;
    this.specials = specials;
    this.specialscore = specialscore;
  }

  public NWParams(int identical, int differing, int gap, int[] ws, byte walign)
  {
    this(identical, differing, gap, ws, walign, DEFAULT_WILDCARD_SCORE, null, (byte) 1);
  }

  public NWParams(int identical, int differing, int gap, int[] ws)
  {
    this(identical, differing, gap, ws, MAX_ALIGN);
  }

  public NWParams(int identical, int differing, int gap)
  {
    this(identical, differing, gap, null);
  }

  public int getIdentical()
  {
    return identical;
  }

  public int getDiffering()
  {
    return differing;
  }

  public int getGapPenalty()
  {
    return gapPenalty;
  }

  public int[] getWeights()
  {
    return weights;
  }

  public void setWeights(int[] ws)
  {
    weights = ws;
  }

  public byte getWAlignMethod()
  {
    return walign;
  }

  public void setWAlignMethod(byte walign)
  {
    this.walign = walign;
  }

  public int getWildcardScore()
  {
    return wildcardscore;
  }

  public char[] getSpecials()
  {
    return specials;
  }

  public byte getSpecialScore()
  {
    return specialscore;
  }

  public String toString()
  {
    // The align method is shown only when weights are set, and it is appended with no separator.
    // For example, (1,-1,0) with weights and MAX_ALIGN prints NWParams(1,-1,01).
    String sw = weights != null ? "" + walign : "";
    return "NWParams(" + identical + "," + differing + "," + gapPenalty + sw + ")";
  }
}
