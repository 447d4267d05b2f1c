/*
 * An unchecked exception for annotation-processing failures. Since it extends RuntimeException, it
 * can be thrown from overridden methods without being declared. Each constructor passes its
 * arguments straight to the matching RuntimeException constructor.
 */
package com.obvelor.lisa.internal.api.annotations.processors.exceptions;

public class LisaAnnotationProcessingException extends RuntimeException {

    public LisaAnnotationProcessingException() {
    }

    public LisaAnnotationProcessingException(Throwable cause) {
        super(cause);
    }

    public LisaAnnotationProcessingException(String message) {
        super(message);
    }

    public LisaAnnotationProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public LisaAnnotationProcessingException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
