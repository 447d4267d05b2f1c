/*
 * Holds one span of text shared by a response and a request: its start in the response, its start
 * in the request and its length, all fixed at construction. FastCSFinder creates these spans, and
 * Substitution reads them to decide which response characters to overwrite. The optional substring
 * changes only toString; equals and hashCode compare just the three integers.
 */
package com.ca.calabs.bilby.substitution;

public class SymmetricField {

    public final int rsppos;

    public final int rqpos;

    public final int length;

    /**
     * This is null when the three-argument constructor is used, and toString then leaves it out.
     */
    public final String substring;

    public SymmetricField(int rsppos, int rqpos, int len) {
        this.rsppos = rsppos;
        this.rqpos = rqpos;
        this.length = len;
        substring = null;
    }
    
    public SymmetricField(int rsppos, int rqpos, int len, String substring) {
        this.rsppos = rsppos;
        this.rqpos = rqpos;
        this.length = len;
        this.substring = substring;
    }

    public int getRspPos() {
        return rsppos;
    }

    public int getRqPos() {
        return rqpos;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        if (substring == null) {
            return ('(' + "rspos:" + rsppos + " ,rqpos:" + rqpos + ", len:" + length + ')');
        }
        else {
            return ('(' + "rspos:" + rsppos + " ,rqpos:" + rqpos + ", len:" + length + "," + substring + ')');
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SymmetricField that = (SymmetricField)o;

        if (length != that.length) return false;
        if (rqpos != that.rqpos) return false;
        if (rsppos != that.rsppos) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so fields equal under equals hash
        // alike whatever their substring.
        int result = rsppos;
        result = 31 * result + rqpos;
        result = 31 * result + length;
        return result;
    }
}
