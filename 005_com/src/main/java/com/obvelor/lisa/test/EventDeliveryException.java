package com.obvelor.lisa.test;

/**
 * Thrown when a test event cannot be delivered to a listener (for example an overloaded queue).
 */
public class EventDeliveryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EventDeliveryException(String message) {
        super(message);
    }

}
