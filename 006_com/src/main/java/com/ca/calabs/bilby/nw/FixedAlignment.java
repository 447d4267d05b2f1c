package com.ca.calabs.bilby.nw;

import com.ca.calabs.bilby.Alignment;
import com.ca.calabs.bilby.AlignmentResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Not really an alignment, just a mapping that assumes that both lists align exactly. 
 */
public class FixedAlignment implements Alignment
{
  @Override
  public AlignmentResult align(char[] seq1, char[] seq2)
  {
    Map<Integer, Integer> seqmap = new HashMap<Integer, Integer>();
    for (int i = 0; i <= seq1.length; i++)
    {
      int target = Math.min(i, seq2.length); //if more chars on left, align all those to last char on right
      seqmap.put(i, target);
    }
    return new AlignmentResult(seqmap);
  }
}
