package com.obvelor.lisa.remote.transactions;

/**
 * Thrown when stack or nodes on recording grows too large.
 */
public class TransactionSizeExceededException extends TransactionException {

    public TransactionSizeExceededException() {
        super();
    }

    /**
     * Construct an exception
     * 
     * @param msg the id of the message
     */
    public TransactionSizeExceededException(String msg) {
        super(msg);
    }

    /**
     * Construct an exception
     * 
     * @param msg the id of the message
     * @param cause any other exception that this may have caused
     */
    public TransactionSizeExceededException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
