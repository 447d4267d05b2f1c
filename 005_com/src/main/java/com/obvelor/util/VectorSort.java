package com.obvelor.util;

import java.util.Vector;

/**
 * VectorSort provides a method to sort a Vector alphabetical order.
 * This will work on any objects put in a vector, as long as it can be compared
 * alphabetically.
 */
public final class VectorSort
{

  // *********************************************************************
  /**
   * Sort
   *
   * @param  vectorUnsorted   Unsorted vector
   * @param  bAlphaReverse    Flag to determine whether to sort in reverse order
   *                          (ie Z-A). True = Yes
   * @param  bIgnoreCase      Flag to determine if sort should be case sensitive
   *                          False = case sensitive
   *
   * @return Vector           Sorted vector
   */
  public static Vector Sort(Vector vectorUnsorted, boolean bAlphaReverse, boolean bIgnoreCase)
  {
    Vector vectorSorted = new Vector();
    String nextString;
    String tempString;
    Object objectSorted;
    int n, j, iCompare, size;

    if (vectorUnsorted != null) {
      if (!vectorUnsorted.isEmpty()) {
        size = vectorUnsorted.size();
        if (size > 1) {

          for (n = 0; n < size - 1; n++) {
            iCompare = n;
            if (bIgnoreCase) {
              nextString = vectorUnsorted.elementAt(n).toString().toLowerCase();
            } else {
              nextString = vectorUnsorted.elementAt(n).toString();
            }

            for (j = n + 1; j < size; j++) {

              if (bIgnoreCase) {
                tempString = vectorUnsorted.elementAt(j).toString().toLowerCase();
              } else {
                tempString = vectorUnsorted.elementAt(j).toString();
              }

              if (bAlphaReverse) {
                if (nextString.compareTo(tempString) < 0) {
                  nextString = tempString;
                  iCompare = j;
                }
              } else {
                if (nextString.compareTo(tempString) > 0) {
                  nextString = tempString;
                  iCompare = j;
                }
              }
            }

            if (iCompare != n) {
              objectSorted = vectorUnsorted.elementAt(iCompare);
              vectorUnsorted.removeElementAt(iCompare);
              vectorUnsorted.insertElementAt(objectSorted, n);
            }
          }
        }
      }
    }
    vectorSorted = vectorUnsorted;

    return (vectorSorted);
  }
}
