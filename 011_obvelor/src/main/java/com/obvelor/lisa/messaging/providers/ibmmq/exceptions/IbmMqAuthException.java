/*
 * Marks an MQ failure caused by missing authorization, keeping the completion and reason codes
 * through the shared MQ base class; a static predicate classifies a reason code.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.exceptions;

/**
 * Thrown when authentication to a queue fails.
 *
 */
public class IbmMqAuthException extends IbmMqLisaException
{

    public IbmMqAuthException(String node, String detailtext, Throwable cause, int completion, int reason)
    {
        super(node, detailtext, cause, completion, reason);
    }

    public IbmMqAuthException(String detailtext, Throwable cause, int completion, int reason)
    {
        super(detailtext, cause, completion, reason);
    }

    /**
     * Compares against a single code, so any other value, zero included, returns false.
     */
    public static boolean matchesReasonCode(int reasonCode)
    {
        // MQRC_NOT_AUTHORIZED
        return (reasonCode == 2035);
    }
    
}
