/*
 * Groups MQ failures from invalid options under one type, recognized by three reason codes.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.exceptions;

/**
 * Thrown when invalid MQ options are used.
 * 
 */
public class IbmMqOptionsException extends IbmMqLisaException
{

    public IbmMqOptionsException(String node, String detailtext, Throwable cause, int completion, int reason)
    {
        super(node, detailtext, cause, completion, reason);
    }

    public IbmMqOptionsException(String detailtext, Throwable cause, int completion, int reason)
    {
        super(detailtext, cause, completion, reason);
    }

    /**
     * Returns true if the code equals any one of the three listed values, and false for every
     * other value.
     */
    public static boolean matchesReasonCode(int reasonCode)
    {
        return ((reasonCode == 2046) || ((reasonCode == 2095))
                || (reasonCode == 2096));
    }
}
