package com.ca.calabs.bilby.substitution;

/**
 * Encapsulation of method for copying (and possibly substituting) a substring of the
 * similar message, Rp, into the new response for message Rq, based on a substring
 * of the message request, Rq.
 * 
 * rqidx - position in the new request where the copy starts
 * rpidx - position in the response that is replaced
 * rqL - number of characters copied from the new request
 * rpL - number of response characters replaced
 * 
 */
public class CopyOperation {

    /**
     * Start offset in the new request.
     */
    final int rqidx;

    /**
     * Start offset in the response being rewritten.
     */
    final int rpidx;

    /**
     * Characters taken from the new request; may differ from rpL when the alignment stretched or
     * shrank the match.
     */
    final int rqL;

    /**
     * Response characters dropped and replaced by the copied request characters.
     */
    final int rpL;

    public CopyOperation(int rqi, int rpi, int rql, int rpl) {
        this.rqidx = rqi;
        this.rpidx = rpi;
        this.rqL = rql;
        this.rpL = rpl;
    }

    public int getRqPos() {
        return rqidx;
    }

    public int getRspPos() {
        return rpidx;
    }

    public int getRqLen() {
        return rqL;
    }

    public int getRspLen() {
        return rpL;
    }

}
