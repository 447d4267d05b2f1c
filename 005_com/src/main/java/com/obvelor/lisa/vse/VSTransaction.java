package com.obvelor.lisa.vse;

import java.io.Serializable;
import java.util.List;

/**
 * One recorded exchange: a single request paired with one or more responses in list order.
 */
public interface VSTransaction extends Serializable {

    /**
     * Gets the id.
     * 
     * @return the id
     */
    long getId();

    /**
     * Gets the request operation.
     * 
     * @return the request operation
     */
    String getRequestOperation();

    /**
     * Gets the request.
     * 
     * @return the request
     */
    VSRequest getRequest();

    /**
     * Gets the responses.
     * 
     * @return the responses
     */
    List<VSResponse> getResponses();

    /**
     * Gets the create time.
     * 
     * @return the create time
     */
    long getCreateTime();
}
