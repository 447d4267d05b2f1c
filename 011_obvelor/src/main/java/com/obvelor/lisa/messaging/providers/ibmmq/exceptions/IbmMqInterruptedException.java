/*
 * Reports an MQ call that was interrupted. Because it extends the interrupted-exception type
 * rather than the shared MQ base class, it keeps its own copies of the completion and reason codes
 * and has matching getters. A static predicate classifies a reason code.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.exceptions;

import com.obvelor.lisa.test.InterruptedLisaException;

/**
 *
 * Exception thrown when an interrupt occurs while using a queue.
 *
 */
public class IbmMqInterruptedException extends InterruptedLisaException
{

    /**
     * Final and assigned in both constructors, so the codes never change after construction.
     */
    private final int completionCode;

    private final int reasonCode;

    public IbmMqInterruptedException(String node, String detailtext, Throwable cause, int completion, int reason)
    {
        super(node, detailtext, cause);
        completionCode = completion;
        reasonCode = reason;
    }

    public IbmMqInterruptedException(String detailtext, Throwable cause, int completion, int reason)
    {
        super(detailtext, cause);
        completionCode = completion;
        reasonCode = reason;
    }

    public int getCompletionCode()
    {
        return completionCode;
    }

    public int getReasonCode()
    {
        return reasonCode;
    }

    /**
     * True for exactly one reason code; the completion code plays no part in the match.
     */
    public static boolean matchesReasonCode(int reasonCode)
    {
        // MQRC_CALL_INTERRUPTED
        return (reasonCode == 2549);
    }

}
