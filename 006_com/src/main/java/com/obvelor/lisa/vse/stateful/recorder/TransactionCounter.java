package com.obvelor.lisa.vse.stateful.recorder;

public interface TransactionCounter
{
  /*
   * Increment the tally by 1
   */
  public void bump ();

  /**
   * Reset the bumping to zero.
   */
  public void reset ();

  /**
   * Get the current value or -1 if unknown.
   *
   * @return Default = -1
   */
  public default int getValue ()
  {
    // -1 means the count is unknown, not that it is zero.
    return -1;
  }
}
