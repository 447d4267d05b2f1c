package com.obvelor.util;

/**
 * Thrown if something is wrong and processing has to stop
 * as a result, such as incomplete or incorrect configuration
 * or required resources that are not available.
 */
public class FatalComponentException extends Exception
{
    /** Trivial constructor. */
    public FatalComponentException()
    {
        // No message and no cause.
        super();
    }

    /** Trivial constructor. */
    public FatalComponentException(String message)
    {
        // Message only; this exception has no constructor that takes a cause.
        super(message);
    }
}
