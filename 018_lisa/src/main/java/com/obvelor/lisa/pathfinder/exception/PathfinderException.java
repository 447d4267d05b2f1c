/*
 * Exception for pathfinder failures that carries an ErrorCode with its message. The three-argument
 * form also stores the cause in its own field, returned by getCaught, while the two-argument form
 * leaves it null.
 */
package com.obvelor.lisa.pathfinder.exception;

import com.obvelor.lisa.test.LisaException;

/**
 * Pathfinder module specific exception.
 *
 */
public class PathfinderException extends LisaException {

    private static final long serialVersionUID = 1L;
    
    protected ErrorCode code;
    private Throwable caught;
    
    public PathfinderException(ErrorCode code, String msg) {
        super(msg, null);
        this.code = code;
    }
    
    public PathfinderException(ErrorCode code, String msg, Throwable caught) {
        super(msg, caught);
        this.code = code;
        this.caught = caught;
    }
    
    public ErrorCode getCode() {
        return code;
    }
    
    @Override
    public Throwable getCaught() {
        return caught;
    }
}
