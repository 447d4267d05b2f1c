/*
 * Wraps any object with a key taken from a class-wide counter, so equality and hashing depend only
 * on which shell it is, never on the wrapped object. Two shells around the same object are
 * unequal. toString yields an empty string, while toDebugString shows the key and the contents.
 */
package com.obvelor.lisa.stats;

import java.io.Serializable;

public class ChartInfoShell implements Serializable {
    private Object o;
    private long primary_key;

    private static long count = 0L;

    public ChartInfoShell(Object _o) {
        // Each new shell takes the current counter value and then advances it, so shells get keys
        // 0, 1, 2, and so on in order of construction.
        primary_key = count++;
        o = _o;
    }

    public Object getInfoObject() {
        return o;
    }

    public String toString() {
        return ("");
    }

    public boolean equals(Object o) {
        return o instanceof ChartInfoShell && (((ChartInfoShell)o).primary_key == primary_key);
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (primary_key ^ (primary_key >>> 32));
        return result;
    }

    public String toDebugString() {
        return "ChartInfoShell key = " + primary_key + " holds " + o.toString(); 
    }

    private static final long serialVersionUID = -2805169323450844217L;

}
