package com.obvelor.lisa.remote.transactions;

/**
 * A failure while recording or assembling a transaction.
 */
public class TransactionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TransactionException() {
        super();
    }

    public TransactionException(String msg) {
        super(msg);
    }

    public TransactionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
