package com.ca.sv.transbundle.strategy;

/**
 * The specStrategyException is to handle the all exception thrown by the Spec Strategies
 */
public class SpecStrategyException extends RuntimeException {
    /**
     * This is a runtime exception, so the strategy methods can throw it without declaring it.
     */
    private static final long serialVersionUID = 1L;

    public SpecStrategyException() {
        super();

    }

    public SpecStrategyException(String message, Throwable cause) {
        super(message, cause);
    }

    public SpecStrategyException(String message){
        super(message);
    }
}
