package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.mobile.utils.model.SourceException;

/**
 * The Class PerfectoException.
 * 
 */
public class PerfectoException extends SourceException {
    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -5671589577328536898L;
    
    /**
     * Instantiates a new perfecto exception.
     */
    public PerfectoException() {
        super();
    }
    
    /**
     * Instantiates a new perfecto exception.
     * 
     * @param message the message
     */
    public PerfectoException(final String message) {
        super(message);
    }
    
    /**
     * Instantiates a new perfecto exception.
     * 
     * @param message the message
     * @param ex the cause
     */
    public PerfectoException(final String message, final Throwable ex) {
        super(message, ex);
    }
    
    /**
     * Instantiates a new perfecto exception.
     * 
     * @param ex the cause
     */
    public PerfectoException(final Throwable ex) {
        super(ex);
    }
}
