package com.obvelor.util;

/**
 * Package-private, so callers outside com.obvelor.util cannot name it in a catch clause.
 */
class RandNumGeneratorException extends Exception {
    /**
     * Default RandNumGeneratorException ctor.
     */
    public RandNumGeneratorException() {
        super();
    }

    /*
     * @param sErrorMessage              exception message as a String.
     */
    public RandNumGeneratorException(String sErrorMessage) {
        super(sErrorMessage);
    }

}
