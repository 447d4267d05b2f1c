package com.ca.calabs.bilby.nw;

import com.ca.calabs.bilby.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Container class for a calculation Result
 */
public class NWResult
{
  private char[] alignedSequence1;
  private char[] alignedSequence2;
  private Map<Integer, Integer> seq1IndexMap;
  private Map<Integer, Integer> seq2IndexMap;
  private int abs_distance = 0; // optimal alignment cost of the two sequences
  private double dissim_ratio = 0; // maximum difference 0 to 1
  private final char insert_symbol;

  /**
   * Creates a Result object to hold relevant information pertaining to an
   * alignment result. Note: The index maps should be updated manually later
   * using the chainArr and sequence arrays.
   *
   * @param chain1Arr
   *            The first aligned sequence
   * @param chain2Arr
   *            The second aligned sequence
   * @param distance
   *            the optimal alignment cost of the sequences
   */
  public NWResult(char[] chain1Arr, char[] chain2Arr, int distance,
      double dissim_ratio, char insert_sym)
  {
    alignedSequence1 = chain1Arr;
    alignedSequence2 = chain2Arr;
    seq1IndexMap = new HashMap<Integer, Integer>();
    seq2IndexMap = new HashMap<Integer, Integer>();
    abs_distance = distance;
    this.dissim_ratio = dissim_ratio;
    insert_symbol = insert_sym;
  }

  /**
   * See {@link #NWResult(char[], char[], int, double, char)}
   */
  public NWResult(char[] chain1Arr, char[] chain2Arr,
      Map<Integer, Integer> seq1IndexMap, Map<Integer, Integer> seq2IndexMap,
      int abs_dist, double dissim_ratio, char ins_sym)
  {
    this(chain1Arr, chain2Arr, abs_dist, dissim_ratio, ins_sym);
    this.seq1IndexMap = seq1IndexMap;
    this.seq2IndexMap = seq2IndexMap;
  }

  /**
   * Maps the characters in sequence 1 to the corresponding characters in
   * sequence 2.
   *
   * @return A mapping set from the 1st to the 2nd sequence
   */
  public Map<Integer, Integer> calcMapping()
  {
    int len = alignedSequence1.length;
    HashMap<Integer, Integer> seqmap = new HashMap<Integer, Integer>(len);
    int i = 0;
    int j = 0;
    for (int k = 0; k < len; k++)
    {
      if (alignedSequence1[k] != insert_symbol)
      {
        seqmap.put(i, j); // note that last element of map (for i == seq1.length) is j == seq2.length
        i++;
      }
      if (alignedSequence2[k] != insert_symbol)
        j++;
    }
    seqmap.put(i, j);
    return seqmap;
  }

  /**
   * @return the insert_symbol
   */
  public char getInsertSymbol()
  {
    return insert_symbol;
  }

  /**
   * @return The 1st aligned sequence
   */
  public char[] getAlignedSequence1()
  {
    return alignedSequence1;
  }

  /**
   * @return The 2nd aligned sequence
   */
  public char[] getAlignedSequence2()
  {
    return alignedSequence2;
  }

  /**
   * @return a mapping of the 1st sequence chars to the aligned sequence index
   */
  public Map<Integer, Integer> getSeq1IndexMap()
  {
    return seq1IndexMap;
  }

  /**
   * @return a mapping of the 2nd sequence chars to the aligned sequence index
   */
  public Map<Integer, Integer> getSeq2IndexMap()
  {
    return seq2IndexMap;
  }

  /**
   * @return the optimal alignment cost of both sequences
   */
  public int getAbsDistance()
  {
    return abs_distance;
  }

  /**
   * @return the dissimilarity ratio which is a measure between 0 and 1
   */
  public double getDissimilarityRatio()
  {
    return dissim_ratio;
  }


  /**
   * Work out the distance the two objects represent. This is directly
   * calculated from the abs_distance.
   *
   * @return the distance the object represents.
   */
  public int getDistance()
  {
    return abs_distance;
  }

  public String toString()
  {
    return printAlignment();
  }

  /**
   *
   * @return The printable form of the result
   */
  public String printAlignment()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(StringUtil.toPrintableString2(String.valueOf(alignedSequence1)));
    sb.append("\n");
    sb.append(StringUtil.toPrintableString2(String.valueOf(alignedSequence2)));
    return sb.toString();
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    NWResult nwResult = (NWResult) o;

    if (abs_distance != nwResult.abs_distance)
      return false;
    if (dissim_ratio != nwResult.dissim_ratio)
      return false;
    if (insert_symbol != nwResult.insert_symbol)
      return false;
    if (!Arrays.equals(alignedSequence1, nwResult.alignedSequence1))
      return false;
    if (!Arrays.equals(alignedSequence2, nwResult.alignedSequence2))
      return false;
    if (seq1IndexMap != null ? !seq1IndexMap.equals(nwResult.seq1IndexMap)
        : nwResult.seq1IndexMap != null)
      return false;
    if (seq2IndexMap != null ? !seq2IndexMap.equals(nwResult.seq2IndexMap)
        : nwResult.seq2IndexMap != null)
      return false;

    return true;
  }

  public int hashCode()
  {
    int result;
    result = (alignedSequence1 != null ? Arrays.hashCode(alignedSequence1) : 0);
    result = 31 * result
        + (alignedSequence2 != null ? Arrays.hashCode(alignedSequence2) : 0);
    result = 31 * result + (seq1IndexMap != null ? seq1IndexMap.hashCode() : 0);
    result = 31 * result + (seq2IndexMap != null ? seq2IndexMap.hashCode() : 0);
    result = 31 * result + abs_distance;
    result = 31 * result + new Double(dissim_ratio).hashCode();
    result = 31 * result + (int) insert_symbol;
    return result;
  }
}
