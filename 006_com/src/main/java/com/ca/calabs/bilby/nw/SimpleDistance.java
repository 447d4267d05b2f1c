/*
 * Scores two messages position by position, up to the shorter length, without aligning them. Each
 * position adds identical or different, multiplied by its weighting where one exists, and the
 * total is divided by the best possible sum. Weightings come from the constructor or
 * setWeightings. The align method argument is ignored, and the getters report no weightings and no
 * calculator.
 */
package com.ca.calabs.bilby.nw;

import com.ca.calabs.bilby.DistanceF;
import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.Message;
import com.ca.calabs.bilby.weightings.WeightingsCalc;

/**
 * Simple Distance function
 * Compares the messages position by position, without aligning them.
 */
public class SimpleDistance implements DistanceF
{
  private final int identical;
  private final int different;
  private int[] weightings;

  public SimpleDistance()
  {
    this(1, -1);
  }

  public SimpleDistance(int identical, int different)
  {
    this(identical, different, null);
  }

  public SimpleDistance(int identical, int different, int[] ws)
  {
    this.identical = identical;
    this.different = different;
    this.weightings = ws;
  }

  @Override
  public double calculate(Interaction t, Message newrq)
  {
    // Only the interaction's request is compared.
    final Message tranrq = t.getRequest();
    return calculate(tranrq, newrq);
  }

  @Override
  public void setWeightingsCalc(WeightingsCalc wc)
  {
    //not used
  }

  @Override
  public WeightingsCalc getWeightingsCalc()
  {
    return null;
  }

  @Override
  public void setWeightings(int[] weightings, byte walign)
  {
    this.weightings = weightings;
  }

  @Override
  public int[] getWeightings()
  {
    return null;
  }

  @Override
  public byte getWAlignMethod()
  {
    return 0;
  }

  private double calcDissimRatio(int abs_dist, int[] weights, char[] seq1, char[] seq2)
  {
    // The denominator is the score of a perfect match: identical times each weight up to the
    // longer length (capped at the weights length), or identical times the longer length. For
    // example, with scores 1/-1, no weights, lengths 4 and 6 and three of four positions equal,
    // abs_dist is 2 and the ratio is 2/6.
    int maxlen = Math.max(seq2.length, seq1.length);
    int weight_sum;
    if (weights != null)
    {
      weight_sum = 0;
      maxlen = Math.min(maxlen, weights.length);
      for (int j = 0; j < maxlen; j++)
        weight_sum += weights[j] * identical;
    }
    else
      weight_sum = maxlen * identical;
    if (weight_sum == 0) // method might be called to check against one of the sequences being empty
      weight_sum = 1;
    // A negative total becomes 0, so the ratio never drops below zero.
    abs_dist = Math.max(abs_dist, 0);
    double ratio = (double) abs_dist / weight_sum;
    return ratio;
  }

  @Override
  public double calculate(Message tranrq, Message newrq)
  {
    // A missing stored request returns 1 at once.
    if (tranrq == null)
      return 1;

    final char[] tranrqchars = tranrq.getData();
    final char[] newrqchars = newrq.getData();

    final int minlen = Math.min(tranrqchars.length, newrqchars.length);
    int i = 0;
    int abs_dist = 0;
    if (weightings != null)
    {
      // The weighted loop stops where the weightings run out, and i carries on into the plain
      // loop, so later positions score unweighted.
      for (; i < minlen && i < weightings.length; i++)
      {
        if (tranrqchars[i] == newrqchars[i])
        {
          abs_dist += identical * weightings[i];
        }
        else
        {
          abs_dist += different * weightings[i];
        }
      }
    }
    for (; i < minlen; i++)
    {
      if (tranrqchars[i] == newrqchars[i])
      {
        abs_dist += identical; // characters beyond the shorter message are not penalised
      }
      else
      {
        abs_dist += different;
      }
    }
    double ratio = calcDissimRatio(abs_dist, weightings, tranrqchars, newrqchars);
    return ratio;
  }

  @Override
  public DistanceF copy()
  {
    return new SimpleDistance(identical, different, weightings); //TODO clone weightings
  }
}
