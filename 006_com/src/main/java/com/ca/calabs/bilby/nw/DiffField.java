/*
 * Holds one difference run: the differing characters from each sequence and the index where the
 * run starts in each. The constructor stores the given arrays without copying, and the getters
 * hand back those same arrays, so changes made to them show through.
 */
package com.ca.calabs.bilby.nw;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DiffField {
    final char[] s1field;
    final char[] s2field;
    final int idx1;
    final int idx2;

    public DiffField(char[] s1f, char[] s2f, int i1, int i2) {
        this.s1field = s1f;
        this.s2field = s2f;
        this.idx1 = i1;
        this.idx2 = i2;
    }

    public char[] getSeq1Field() {
        return s1field;
    }

    public char[] getSeq2Field() {
        return s2field;
    }

    public int getIdx1() {
        return idx1;
    }

    public int getIdx2() {
        return idx2;
    }

    /**
     * Prints as {(idx1,idx2) : "seq1 text", "seq2 text"}, with the char arrays appended as text.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{(");
        sb.append(idx1);
        sb.append(",");
        sb.append(idx2);
        sb.append(") : \"");
        sb.append(s1field);
        sb.append("\", \"");
        sb.append(s2field);
        sb.append("\"}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares all fields by reflection, including transient ones; hashCode below matches.
        return EqualsBuilder.reflectionEquals(this, o, true);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, true);
    }
}
