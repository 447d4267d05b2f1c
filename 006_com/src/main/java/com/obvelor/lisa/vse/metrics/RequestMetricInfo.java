/*
 * Holds the timing and identity of one handled request. The constructor stamps the start time, and
 * the first completion call fixes the stop time and forced delay. The origin names, the operation
 * with a parenthesized list of argument keys, and a hit type defaulting to BYPASSED are set
 * separately. The package-private clear methods let the metrics package drop operation or argument
 * detail before the object is queued.
 */
package com.obvelor.lisa.vse.metrics;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Parameter;

public final class RequestMetricInfo
{
    public enum HitType
    {
        BYPASSED,
        NODE,
        SPECIFIC,
        MISS
    }

    private String   vseName;
    private String   vsName;
    private long     startTime;
    private long     stopTime;
    private long     forcedDelay;
    private String   operation;
    private String   argList;
    private HitType  hitType;

    public RequestMetricInfo()
    {
        // Response time is measured from this moment, so create the object when the request
        // arrives.
        this.startTime = System.currentTimeMillis();
        this.stopTime = 0;
        this.hitType = HitType.BYPASSED;
    }

    public void setOrigin(String vseName, String vsName)
    {
        this.vseName = vseName;
        this.vsName = vsName;
    }

    public void setRequest(Request request)
    {
        // Builds the argument keys into a list, for example keys x and y give "(x, y)" and no
        // arguments give "()". The length check works because the buffer holds only "(" before the
        // first key, so no separator goes in front of it.
        StringBuilder buffer = new StringBuilder();
        buffer.append('(');
        for(Parameter argument : request.getArguments())
        {
            if(buffer.length() > 1)
                buffer.append(", ");
            buffer.append(argument.getKey());
        }
        buffer.append(')');
        this.operation = request.getOperation();
        this.argList = buffer.toString();
    }

    public void requestComplete(long delay)
    {
        // A stop time of 0 means the request is still open. Only the first call records the stop
        // time and delay, so later calls, including the one from getResponseTime, change nothing.
        if(this.stopTime == 0)
        {
            this.stopTime = System.currentTimeMillis();
            this.forcedDelay = delay;
        }
    }

    void clearOperation()
    {
        this.operation = null;
    }

    void clearArgList()
    {
        this.argList = null;
    }

    public String getVSEName()
    {
        return this.vseName;
    }

    public String getVSName()
    {
        return this.vsName;
    }

    public String getRequestOperation()
    {
        return this.operation;
    }

    public String getRequestArgList()
    {
        return this.argList;
    }

    public HitType getHitType()
    {
        return hitType;
    }

    public void setHitType(HitType hitType)
    {
        // Null falls back to BYPASSED, keeping the same default the constructor sets.
        this.hitType = hitType == null ? HitType.BYPASSED : hitType;
    }

    long getResponseTime()
    {
        // Closes a still-open request with zero forced delay, so the result spans to now and stays
        // fixed on later calls.
        this.requestComplete(0);
        return this.stopTime - this.startTime;
    }

    public long getStartTime() {
		return startTime;
	}

	long getForcedDelay()
    {
        return this.forcedDelay;
    }
}
