/*
 * Declares three boolean recorder options (all arguments, properties, correlation ID), each read
 * through an is-method and written through a matching setter.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

/**
 * JMS VSE recorder properties.
 */
public interface JmsRecorderProperties {

    /*
     * Arguments
     */

    public boolean isArgumentsAll();

    public void setArgumentsAll(boolean argumentsAll);

    public boolean isArgumentsProperties();

    public void setArgumentsProperties(boolean argumentsProperties);

    /**
     * The interface sets no rule between the three flags, so implementations decide how they
     * combine.
     */
    public boolean isArgumentsCorrelationId();

    public void setArgumentsCorrelationId(boolean argumentsCorrelationId);

}
