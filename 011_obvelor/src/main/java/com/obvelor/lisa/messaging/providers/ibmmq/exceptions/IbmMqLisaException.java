/*
 * Base class for the MQ exceptions in this package that extend it. It adds the completion and
 * reason codes to the node, detail text and cause held by the LISA exception. The subclasses shown
 * only forward to these constructors and add a static reason-code test.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.exceptions;

import com.obvelor.lisa.test.LisaException;

/**
 * Wraps exceptions from the IBM MQ classes into LISA exceptions, keeping the MQ completion and reason codes.
 * 
 */
public class IbmMqLisaException extends LisaException
{
    /**
     * Both codes are plain ints fixed at construction; no range is checked, so any value passed in
     * is stored as given.
     */
    private final int completionCode;
    private final int reasonCode;

    public IbmMqLisaException(String node, String detailtext, Throwable cause, int completionCode, int reasonCode)
    {
        super(node, detailtext, cause);
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }

    public IbmMqLisaException(String detailtext, Throwable cause, int completionCode, int reasonCode)
    {
        super(detailtext, cause);
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }

    public int getCompletionCode()
    {
        return completionCode;
    }

    public int getReasonCode()
    {
        return reasonCode;
    }
}
