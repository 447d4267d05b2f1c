package com.ca.sv.bundle;

import java.time.Instant;
import java.util.Map;

/**
 * Definition of an incoming request, stored in a bundle.
 */
public interface BundleRequest {

    /**
     * Gets the creation date of the request.
     *
     * @return the creation date of the request
     */
    Instant getCreationDate();

    /**
     * Gets the last modification date of the object.
     *
     * @return the last modification date of the object
     */
    Instant getLastModificationDate();

    /**
     * Gets the operation to be performed for this request.
     *
     * @return The operation of this request.
     */
    String getOperation();

    /**
     * Sets the operation to be performed for this request.
     *
     * @param operation The operation.
     */
    void setOperation(String operation);

    /**
     * Gets the request arguments.
     *
     * @return The request arguments.
     */
    Map<String, String> getArguments();

    /**
     * Sets the request arguments.
     *
     * @param arguments The arguments.
     */
    void setArguments(Map<String,String> arguments);

    /**
     * Gets the request attributes.
     *
     * @return The request attributes.
     */
    Map<String, String> getAttributes();

    /**
     * Sets the request attributes.
     *
     * @param attributes The attributes.
     */
    void setAttributes(Map<String, String> attributes);

    /**
     * Gets the request metadata.
     *
     * @return the request metadata.
     */
    Map<String, String> getMetaData();

    /**
     * Sets the request metadata.
     */
    void setMetaData(Map<String, String> metaData);

    /**
     * Returns whether the request is binary.
     *
     * @return whether the request is binary.
     */
    boolean getBinary();

    /**
     * Sets whether the request is binary.
     *
     * @param binary whether the request is binary.
     */
    void setBinary(boolean binary);

    /**
     * Returns the charset of the request.
     *
     * @return the charset of the request.
     */
    String getCharset();

    /**
     * Sets the charset of the request.
     *
     * @param charset of the request.
     */
    void setCharset(String charset);

    /**
     * Returns the body of the request.
     *
     * @return the body of the request.
     */
    byte[] getBody();

    /**
     * Sets the body of the request.
     *
     * @param body the body of the request.
     */
    void setBody(byte[] body);
}
