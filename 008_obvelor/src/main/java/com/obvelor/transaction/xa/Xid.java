package com.obvelor.transaction.xa;

/**
 * An Xid is an external representation of an XA transaction ID.
 * The Xid format consists of three parts:
 * <pre>
 * -- a format identifier
 * -- a global transaction ID
 *    This is not more than 64 bytes.
 * -- a branch qualifier
 *    This is not more than 64 bytes.
 * </pre>
 */
public interface Xid {

    /**
     * Global transaction ID must be no more than 64 bytes.
     */
    public static final int MAXGTRIDSIZE = 64;

    /**
     * Branch qualifier must be no more than 64 bytes.
     */
    public static final int MAXBQUALSIZE = 64;

    /**
     * Obtain the format identifier for the Xid.
     *
     * @return the number describing the format.
     */
    public int getFormatId();


    /**
     * Obtains the global transaction ID part of the XID as an array of bytes.
     * This can have at most 64 bytes.
     *
     * @return a byte array of length 0-64
     */
    public byte[] getGlobalTransactionId();


    /**
     * Obtains the branch qualifier part of the XID as an array of bytes.
     * This can have at most 64 bytes.
     *
     * @return a byte array of length 0-64
     */
    public byte[] getBranchQualifier();

}
