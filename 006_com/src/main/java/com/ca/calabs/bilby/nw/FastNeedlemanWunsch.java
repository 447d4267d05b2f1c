package com.ca.calabs.bilby.nw;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class is a new (fast) implementation of the well known
 * Needleman - Wunsch's algorithm.
 *
 */
public class FastNeedlemanWunsch implements Serializable
{
  private final static boolean debug = false;

  public final static int DEF_GAP = 0;
  public final static int DEF_DIFFERING = -1;
  public final static int DEF_IDENTICAL = 1;
  /** Wildcard character */
  public final static char WILDCARD = (char) 0xEEEF;

  private static final long serialVersionUID = 1L;

  private char[] sequence1;

  private char[] sequence2;

  private FastAlignmentMatrix seqsMatrix = null;

  private int weight_sum = -1; // -1 until the best score has been calculated

  private final char[] symbolsSet = { '\ueeee', '\ueeed', '\ueeec' };

  private char insert_symbol = (char) 0; // to illustrate deletion

  private NWParams parameters = null;

  private NWResult result = null;

  public FastNeedlemanWunsch()
  {
    this(null, null, DEF_IDENTICAL, DEF_DIFFERING, DEF_GAP, null);
  }

  public FastNeedlemanWunsch(char[] seq1, char[] seq2)
  {
    this(seq1, seq2, DEF_IDENTICAL, DEF_DIFFERING, DEF_GAP, null);
  }

  public FastNeedlemanWunsch(char[] seq1, char[] seq2, int identical,
      int differing, int gapPenalty, int[] weights)
  {
    this(seq1, seq2, new NWParams(identical, differing, gapPenalty, weights));
  }

  public FastNeedlemanWunsch(char[] seq1, char[] seq2,
      NWParams params)
  {
    sequence1 = seq1;
    sequence2 = seq2;
    parameters = params;
    setInsertSymbol();
  }

  /**
   * Retrieves a mapping of the indexes from the sequence to the aligned sequence.
   *
   * @param sequence The original sequence
   * @param chainArr The aligned sequence
   * @return An indexMap.
   */
  private static final Map<Integer, Integer> generateIndexMap(
      char[] sequence, char[] chainArr)
  {
    Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
    int j = 0;
    for (int i = 0; i < sequence.length; i++)
    {
      if (sequence[i] == chainArr[j])
      {
        indexMap.put(i, j);
        j++;
      }
      else
      {
        i--;
        j++;
      }
    }
    return indexMap;
  }

  /**
   * Retrieves a mapping of the indexes from the sequence to the aligned sequence
   * as an array of size sequence.length, holding for each sequence element an
   * index into the chainArr array.
   *
   * @param sequence The original sequence
   * @param chainArr The aligned sequence
   * @return An indexMap.
   */
  private static final int[] generateIndexMap2(char[] sequence,
      char[] chainArr)
  {
    int[] idxmap = new int[sequence.length];
    int j = 0;
    for (int i = 0; i < sequence.length; i++)
    {
      if (sequence[i] == chainArr[j])
      {
        idxmap[i] = j;
        i++;
      }
      j++;
    }
    return idxmap;
  }

  /**
   * Generates the best aligned sequence using the pre calculated aligment variable.
   * @return The best aligned sequence
   */
  protected NWResult generateBestAlignedSequence()
  {
    int i = sequence1.length;
    int j = sequence2.length;
    /*
     * Worst case occurs when all elements on the sequence are to be deleted
     */
    int cap = i + j;
    char[] tmp_aligned1 = new char[cap];
    char[] tmp_aligned2 = new char[cap];
    int idx = cap;
    while (i > 0 || j > 0)
    {
      idx--;
      byte step = seqsMatrix.tracePath(j, i);
      /*
       * Given the appropriate step and sequence characters manipulates the
       * sequences in order to point out which character is being inserted, deleted
       * or just left as it is.
       */
      if (step == 1)
      { //MATCH
        tmp_aligned1[idx] = sequence1[i - 1];
        tmp_aligned2[idx] = sequence2[j - 1];
        j--;
        i--;
      }
      else if (step == 3)
      { //INSERT
        tmp_aligned1[idx] = insert_symbol;
        tmp_aligned2[idx] = sequence2[j - 1];
        j--;
      }
      else
      { //DELETE
        tmp_aligned1[idx] = sequence1[i - 1];
        tmp_aligned2[idx] = insert_symbol;
        i--;
      }
    }
    /*
     * Align sequences so that the length is consistent
     */
    int aligned_length = cap - idx;
    char[] aligned_sequence1 = new char[aligned_length];
    System.arraycopy(tmp_aligned1, idx, aligned_sequence1, 0,
        aligned_length);
    char[] aligned_sequence2 = new char[aligned_length];
    System.arraycopy(tmp_aligned2, idx, aligned_sequence2, 0,
        aligned_length);

    Map<Integer, Integer> indexMap1 = generateIndexMap(sequence1,
        aligned_sequence1);
    Map<Integer, Integer> indexMap2 = generateIndexMap(sequence2,
        aligned_sequence2);
    int abs_dist = getAbsDistance();
    double dissim_ratio = calcDissimilarityRatio(aligned_sequence1, aligned_sequence2);
    NWResult result = new NWResult(aligned_sequence1, aligned_sequence2, indexMap1,
        indexMap2, abs_dist, dissim_ratio, insert_symbol);

    return result;
  }

  /**
   * Gets the differing value
   * @return The differing value
   */
  public int getDiffering()
  {
    return parameters != null ? parameters.getDiffering() : 0;
  }

  /**
   * Gets the seqsMatrix value
   * @return The matrix value
   */
  public FastAlignmentMatrix getFMatrix()
  {
    return seqsMatrix;
  }

  /**
   * Gets the gapPenalty value
   * @return The gap penalty value
   */
  public int getGapPenalty()
  {
    return parameters != null ? parameters.getGapPenalty() : 0;
  }

  /**
   * Gets the identical value
   * @return The identical value
   */
  public int getIdentical()
  {
    return parameters != null ? parameters.getIdentical() : 0;
  }

  /**
   * Gets the insert_symbol value
   * @return The insert symbol
   */
  public Object getInsertSymbol()
  {
    return insert_symbol;
  }

  /**
   * @return The result of the calculation
   */
  public NWResult getResult()
  {
    return result;
  }

  /**
   * Prepares the result.
   */
  private void prepareResult()
  {
    result = generateBestAlignedSequence();
  }

  /**
   * Gets the total distance between the sequences
   * @return The distance between the 2 sequences
   */
  public int getAbsDistance()
  {
    return seqsMatrix.getOptimalCost();
  }

  /**
   * Calculates the degree of dissimilarity between the requests. This is
   * from 0 to 1, where 0 means identical and 1 means completely distinct.
   *
   * @return the ratio
   */
  private double calcDissimilarityRatio(char[] aseq1, char[] aseq2)
  {
    double abs_dist = seqsMatrix.getOptimalCost();
    int identical = parameters != null ? parameters.getIdentical() : 0;
    int differing = parameters != null ? parameters.getDiffering() : 0;
    if (weight_sum == -1)
    { // only calculated on first use
      weight_sum = calcBestScore(aseq1, aseq2);
    }
    double neg_sum = identical != 0 ? weight_sum * ((double) differing / (double) identical) : 0;
    double div = weight_sum-neg_sum;
    if (div == 0)
      div = 1;
    double ratio = (abs_dist-neg_sum) / div;
    ratio = Math.max(ratio, 0);
    ratio = Math.min(ratio, 1);
    return 1 - ratio;
  }

  /**
   * Calculate the best possible score this comparison could have.
   *
   * @param aseq1
   * @param aseq2
   * @return The best score for the sequences.
   */
  private int calcBestScore(char[] aseq1, char[] aseq2)
  {
    int wsum;
    int[] weights = seqsMatrix != null ? seqsMatrix.getActualWeights() : null;
    int identical = parameters != null ? parameters.getIdentical() : 0;
    int wildcard = parameters != null ? parameters.getWildcardScore() : 0;
    int specialscore = parameters != null ? parameters.getSpecialScore() : 0;
    Set<Character> specialset = FastAlignmentMatrix.createSpecialSet(parameters.getSpecials());
    int seq1len = seqsMatrix.getMatrixSeq1Len();
    int seq2len = seqsMatrix.getMatrixSeq2Len();
    int maxlen = Math.max(seq1len, seq2len);
    if (parameters.getWeights() == null
        || parameters.getWAlignMethod() == NWParams.NO_WEIGHTS)
    {
      int wccount = 0;
      int spcount = 0;
      if (aseq1 != null && aseq2 != null)
      {
        for (int j = 0; j < aseq1.length; j++)
        {
          if (aseq1[j] == WILDCARD || aseq2[j] == WILDCARD)
            wccount++;
          else if (specialset.contains(aseq1[j]) || specialset.contains(aseq2[j]))
            spcount++;
        }
      }
      wsum = identical * (maxlen - wccount - spcount) + wildcard * wccount + specialscore * spcount;
    }
    else
    {
      wsum = 0;
      maxlen = Math.min(maxlen, weights.length);
      for (int j = 0; j < maxlen; j++)
        wsum += weights[j] * identical;
      int s1_idx = -1;
      int s2_idx = -1;
      for (int j = 0; j < aseq1.length; j++)
      {
        if (aseq1[j] != insert_symbol) // an insert symbol does not advance the sequence index
          s1_idx++;
        if (aseq2[j] != insert_symbol) // an insert symbol does not advance the sequence index
          s2_idx++;
        if (aseq1[j] == WILDCARD || aseq2[j] == WILDCARD)
        {
          int widx = calcWIdx(s1_idx, s2_idx, parameters.walign);
          wsum -= (identical-wildcard) * weights[widx];
        }
        else if (specialset.contains(aseq1[j]) || specialset.contains(aseq2[j]))
        {
          int widx = calcWIdx(s1_idx, s2_idx, parameters.walign);
          wsum += (specialscore-identical) * weights[widx];
        }
      }
    }
    if (wsum == 0) // method might be called to check against one of the sequences being empty
      wsum = 1;
    return wsum;
  }

  /**
   * Calculate the weight index from the walign method.
   *
   * @param s1_idx
   * @param s2_idx
   * @param walign
   * @return int
   */
  private static final int calcWIdx(int s1_idx, int s2_idx, byte walign)
  {
    int widx;
    switch (walign)
    {
      default:
      case NWParams.MAX_ALIGN:
        widx = Math.max(s1_idx, s2_idx);
        break;
      case NWParams.MIN_ALIGN:
        widx = Math.min(s1_idx, s2_idx);
        break;
      case NWParams.SEQ1_ALIGN:
        widx = s1_idx;
        break;
      case NWParams.SEQ2_ALIGN:
        widx = s2_idx;
    }
    return Math.max(0, widx);
  }

  /**
   * Calculates the score of the character.
   * 
   * @param c
   * @param identical
   * @param wildcard
   * @param specialscore
   * @param specialset
   * @return the score of the character.
   */
  private static final int getCharScore(char c, int identical, int wildcard,
      int specialscore, Set<Character> specialset)
  {
    if (c == WILDCARD)
      return wildcard;
    else if (specialset.contains(c))
      return specialscore;
    return identical;
  }

  /**
   * Prints the table and results to system.out.
   */
  public void printResults()
  {
    //
    // Prints table
    //
    for (int j = 0; j <= sequence2.length; j++)
    {
      for (int i = 0; i <= sequence1.length; i++)
      {
        System.out.print(seqsMatrix.getIMatrix(j, i) + ", ");
      }
      System.out.println();
    }
    System.out.println();
    //
    // Print results
    //
    System.out.println("The most similar alignment is");
    if (result != null)
    {
      System.out.println(result.getAlignedSequence1());
      System.out.println(result.getAlignedSequence2());
      System.out.println(result.getDissimilarityRatio());
      System.out.println();
    }
  }

  /**
   * Starts the algorithm to prepare the alignment.
   * @return the result.
   */
  public NWResult calc()
  {
    if (seqsMatrix == null)
      seqsMatrix = new FastAlignmentMatrix(sequence1, sequence2, parameters);
    prepareResult();
    return result;
  }

  /**
   * Calculate & return only the matching amound as a 'fast' alternative to a full calculation
   * @return the optimal match cost.
   */
  public int match()
  {
    if (seqsMatrix == null)
      seqsMatrix = new FastAlignmentMatrix(sequence1, sequence2, parameters);

    return seqsMatrix.getOptimalCost();
  }

  /**
   * Selects a character to illustrate insertion symbol in the modified
   * sequences
   */
  private void setInsertSymbol()
  {
    for (int i = 0; i < symbolsSet.length; i++)
    {
      char temp = symbolsSet[i];
      if (contains(sequence1, temp) || contains(sequence2, temp))
      {
        continue;
      }
      else
      {
        insert_symbol = temp;
        break;
      }
    }

    if (insert_symbol == 0)
    {
      System.err.println("Cannot select a symbol for inserting.");
      System.exit(1);
    }
  }

  /**
   * Turns a string into a list
   *
   * @param text
   *          the text to convert
   * @return The text turned into a List object
   */
  public static final List<Character> stringToList(String text)
  {
    List<Character> list = new ArrayList<Character>(text.length());
    char[] chars = text.toCharArray();
    for (char ch : chars)
    {
      list.add(Character.valueOf(ch));
    }
    return list;
  }

  /**
   * Utility method to search in an char array whether contains an char value.
   *
   * @param chars
   *          The char array
   * @param key
   *          The key value to be searched
   * @return Returns if the key is present in the char array
   */
  public static final boolean contains(char[] chars, char key)
  {
    if (chars == null)
      return false;
    for (char c : chars)
    {
      if (c == key)
        return true;
    }
    return false;
  }
}
