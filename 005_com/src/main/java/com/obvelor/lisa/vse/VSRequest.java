package com.obvelor.lisa.vse;

import java.io.Serializable;
import java.util.Map;

/**
 * Read-only view of a recorded or virtualized request; the body is available both as raw bytes and
 * as text in the reported charset.
 */
public interface VSRequest extends Serializable {

    /**
     * Gets the meta data.
     * 
     * @return the meta data
     */
    Map<String, Object> getMetaData();

    /**
     * Checks if is binary.
     * 
     * @return true, if is binary
     */
    boolean isBinary();

    /**
     * Gets the body.
     * 
     * @return the body
     */
    byte[] getBody();

    /**
     * Gets the body as string.
     * 
     * @return the body as string
     */
    String getBodyAsString();

    /**
     * Gets the charset.
     * 
     * @return the charset
     */
    String getCharset();

    /**
     * Gets the operation.
     * 
     * @return the operation
     */
    String getOperation();

    /**
     * Gets the arguments.
     * 
     * @return the arguments
     */
    Map<String, Object> getArguments();

    /**
     * Gets the attributes.
     * 
     * @return the attributes
     */
    Map<String, Object> getAttributes();

    /**
     * Gets the match text.
     * 
     * @return the match text
     */
    String getMatchText();

}
