/*
 * Collects the request operations and response operations of one exchange in the order they are
 * added, pairing each response with the correlation scheme that matches it to its request. The
 * getters return the lists themselves, so a caller that adds to a returned list changes this
 * object.
 */
package com.obvelor.lisa.messaging.builder;

import java.util.LinkedList;
import java.util.List;

public class RequestResponseInfo<M,D>
{
    private List<MessagingOperation<M,D>> requests = new LinkedList<>();
    private List<ResponseInfo<M,D>> responses = new LinkedList<>();

    public List<MessagingOperation<M,D>> getRequests()
    {
        return requests;
    }
    
    public List<ResponseInfo<M,D>> getResponses()
    {
        return responses;
    }
    
    public void addRequest(MessagingOperation<M,D> request)
    {
        requests.add(request);
    }
    
    /**
     * Wraps the response and its scheme into one entry; neither argument is checked for null.
     */
    public void addResponse(MessagingOperation<M,D> response, CorrelationScheme correlationScheme)
    {
        responses.add(new ResponseInfo<M,D>(response, correlationScheme));
    }

    /**
     * Fixed pair of a response operation and the scheme used to match it, since both fields are
     * final.
     */
    public static class ResponseInfo<M,D>
    {
        private final MessagingOperation<M,D> response;
        private final CorrelationScheme correlationScheme;

        public ResponseInfo(MessagingOperation<M,D> response, CorrelationScheme correlationScheme)
        {
            this.response = response;
            this.correlationScheme = correlationScheme;
        }
        public MessagingOperation<M,D> getResponse()
        {
            return response;
        }
        public CorrelationScheme getCorrelationScheme()
        {
            return correlationScheme;
        }
    }
}
