/*
 * Adapts the Needleman-Wunsch aligner to the Alignment interface. Each align call builds a
 * FastNeedlemanWunsch over the two sequences with the stored parameters and turns its result into
 * an index mapping. It also keeps the two aligned sequences for the getters.
 */
package com.ca.calabs.bilby.nw;

import com.ca.calabs.bilby.Alignment;
import com.ca.calabs.bilby.AlignmentResult;

import java.util.Map;

/**
 * Implementation of the NW Alignment.
 */
public class NWAlignment implements Alignment
{
  /**
   * These are overwritten by every align call, so the getters return the alignment from the most
   * recent call, or null before the first call.
   */
  char[] seq1_alignment ;
  char[] seq2_alignment ;
  
  private final NWParams nwParams ;
  
  /**
   * Create a specific calculation using these scores.
   * 
   * @param identical
   * @param differing
   * @param gapPenalty
   */
  public NWAlignment(int identical, int differing, int gapPenalty)
  {
    nwParams = new NWParams(identical, differing, gapPenalty);
  }

  public NWAlignment(NWParams nwParams)
  {
    this.nwParams = nwParams;
  }
  
  @Override
  public AlignmentResult align(char[] seq1, char[] seq2)
  {
    FastNeedlemanWunsch nw = new FastNeedlemanWunsch(seq1, seq2, nwParams); 
    NWResult nwalign = nw.calc();
    // The map sends each seq1 index to a seq2 index, plus one final entry mapping seq1.length to
    // seq2.length.
    Map<Integer, Integer> seqmap = nwalign.calcMapping();
    seq1_alignment = nwalign.getAlignedSequence1();
    seq2_alignment = nwalign.getAlignedSequence2();
    return new AlignmentResult(seqmap);
  }
  
  public char[] getAlignedSeq1()
  {
    return seq1_alignment;
  }
  
  public char[] getAlignedSeq2()
  {
    return seq2_alignment;
  }
}
