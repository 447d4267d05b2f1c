package com.ca.l2w;

/**
 * Provides the unified representation of a request or response message.
 *
 * This interface is used by the UI to manupulate headers and contetnts
 * of request/response.
 */
public interface HttpRequestResponse {
    /**
     * Returns <tt>String</tt> representation of the headers.
     *
     * @return <tt>String</tt> representation of the headers.
     */
    String getHeaders();

    /**
     * Sets new headers.
     *
     * @param newHeaders new headers.
     */
    void setHeaders(String newHeaders);

    /**
     * Returns <tt>String</tt> representation of the body.
     *
     * @return <tt>String</tt> representation of the body.
     */
    String getBody();

    /**
     * Returns the full request or response in single apnded request
     *
     * @return combined request or response
     */
    String getFullResponse();
}
