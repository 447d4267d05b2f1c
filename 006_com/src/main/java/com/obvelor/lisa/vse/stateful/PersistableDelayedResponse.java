package com.obvelor.lisa.vse.stateful;

import java.io.Serializable;

/**
 * A response held back for later delivery; being Serializable lets it be stored until its delay
 * runs out.
 */
public interface PersistableDelayedResponse
    extends Serializable
{
    /**
     * Prepare to enter the persistence domain
     */
    void prepareForPersistence();

    /**
     * Sends the response
     */
    void deliver();

    /**
     * Sets the time the response should be delivered
     * 
     * @param delay the delivery delay
     */
    void setDelay(long delay);

    /**
     * @return when the response is scheduled to be delivered
     */
    long getDelay();
}
