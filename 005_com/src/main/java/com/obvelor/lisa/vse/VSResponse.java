package com.obvelor.lisa.vse;

import java.io.Serializable;
import java.util.Map;

/**
 * Read-only view of one response; the think time spec is kept as a string and not parsed here.
 */
public interface VSResponse extends Serializable {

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
     * Gets the think time spec.
     * 
     * @return the think time spec
     */
    String getThinkTimeSpec();
}
