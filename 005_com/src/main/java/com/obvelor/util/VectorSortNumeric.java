package com.obvelor.util;

import java.util.Vector;

/**
 * VectorSortNumeric provides a method to sort a Vector of Comparable objects
 * in their natural order.
 */
public final class VectorSortNumeric
{
  /**
   * Sort Numeric, flag to determine whether to sort in reverse order (ie Z-A). True = Yes
   *
   * @param vectorUnsorted  Unsorted vector
   * @param bAlphaReverse   Flag to determine whether to sort in reverse order
   *                (ie Z-A). True = Yes
   *
   * @return vector, Sorted vector
   */
  public static Vector Sort(Vector vectorUnsorted, boolean bAlphaReverse)
  {
    Vector vectorSorted = new Vector();
    Object objectSorted;
    int n, j, iCompare, size;

    if (vectorUnsorted != null) {
      if (!vectorUnsorted.isEmpty()) {
        size = vectorUnsorted.size();
        if (size > 1) {

          for (n = 0; n < size - 1; n++) {
            iCompare = n;
            Comparable nextObj = (Comparable) vectorUnsorted.elementAt(n);


            for (j = n + 1; j < size; j++) {
              Comparable tempObj = (Comparable) vectorUnsorted.elementAt(j);

              if (bAlphaReverse) {
                if (nextObj.compareTo(tempObj) < 0) {
                  nextObj = tempObj;
                  iCompare = j;
                }
              } else {
                if (nextObj.compareTo(tempObj) > 0) {
                  nextObj = tempObj;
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
