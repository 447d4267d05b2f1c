/*
 * Pairs one recorded request with its list of responses, an id and a creation time; the
 * constructor sets every field and nothing here changes them afterwards.
 */
package com.obvelor.lisa.vse;

import java.io.Serializable;
import java.util.List;

public class VSRecordedTransaction implements Serializable
{
    private long                    id;

    private VSRecordedRequest       request;
    private List<VSRecordedResponse> responses;

    private long createTime;

    /**
     * The responses list is stored as given, so later changes the caller makes to it show through
     * getResponses.
     */
    public VSRecordedTransaction(long id, long createTime, VSRecordedRequest request, List<VSRecordedResponse> responses)
    {
        this.id = id;
        this.request = request;
        this.responses = responses;
        this.createTime = createTime;
    }

    public long getId()
    {
        return id;
    }

    /**
     * Delegates to the request, so a null request makes this throw NullPointerException.
     */
    public String getRequestOperation()
    {
        return request.getOperation();
    }

    /**
     * @return the request
     */
    public VSRecordedRequest getRequest()
    {
        return request;
    }

    /**
     * @return the responses
     */
    public List<VSRecordedResponse> getResponses()
    {
        return responses;
    }

    public long getCreateTime()
    {
        return createTime;
    }

}
