/*
 * Signals an MQ queue timeout, keeping the completion and reason codes through the shared MQ base
 * class.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.exceptions;

/**
 *
 * Exception thrown when a queue times out.
 *
 */
public class IbmMqTimeoutException extends IbmMqLisaException
{

    public IbmMqTimeoutException(String node, String detailtext, Throwable cause, int completion, int reason)
    {
        super(node, detailtext, cause, completion, reason);
    }

    public IbmMqTimeoutException(String detailtext, Throwable cause, int completion, int reason)
    {
        super(detailtext, cause, completion, reason);
    }

    /**
     * Only the single code noted below counts as a timeout; every other value returns false.
     */
    public static boolean matchesReasonCode(int reasonCode)
    {
        // MQRC_NO_MSG_AVAILABLE
        return (reasonCode == 2033);
    }
}
