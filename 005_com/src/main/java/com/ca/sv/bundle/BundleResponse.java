package com.ca.sv.bundle;

import java.time.Instant;
import java.util.Map;

/**
 * A response belonging to a bundle transaction.
 */
public interface BundleResponse {
    /**
     * Get the creation date of this response.
     *
     * @return  the instant at which this bundle response was created.
     */
    public Instant getCreationDate();

    /**
     * Get the last modification date of this response.
     *
     * @return  the instant at which this bundle response was last modified (or created).
     */
    public Instant getLastModificationDate();

    /**
     * Get the response ID.
     *
     * @return  the response ID.
     */
    public String getId();

    /**
     * Get the response's metadata.
     *
     * @return  the response's metadata.
     */
    public Map<String, String> getMetaData();

    /**
     * Set the response's metadata.
     *
     * @param metaData  the metadata to set.
     */
    public void setMetaData(Map<String, String> metaData);

    /**
     * Returns whether or not the response body is flagged as binary.
     *
     * @see #setBinary(boolean)
     * @return  {@code true} if the body is flagged as binary; {@code false} otherwise.
     */
    public boolean getBinary();

    /**
     * Sets whether the response body is flagged as binary.
     *
     * @see #getBinary()
     * @param binary  {@code true} to flag the body as binary; {@code false} otherwise.
     */
    public void setBinary(boolean binary);

    /**
     * Returns the name of the character set of the body.
     *
     * @see #setCharset(String)
     * @return  the character set name, may be {@code null}.
     */
    public String getCharset();

    /**
     * Set the name of the character set of the body.
     *
     * @param charset   the character set name to set, may be {@code null}.
     * @see #getCharset()
     */
    public void setCharset(String charset);

    /**
     * Get the response body as a byte array.
     *
     * @see #getCharset()
     * @see #getBinary()
     * @return  the body, may be {@code null}.
     */
    public byte[] getBody();

    /**
     * Set the body of the response.
     *
     * @see #getCharset()
     * @param body  the body to set.
     */
    public void setBody(byte[] body);
}
