package com.obvelor.lisa.util.wsdl;

/**
 * Holds content read from a stream, as a string and as bytes.
 */
public class StreamContentBase
{

    /** to store the resource string */
    private String m_asString;
    /** to store the resource bytes */
    private byte[] m_asBytes;
    /** Encoding used to read the input stream (or to return the URL contents) */
    private String m_encoding;

    /**
     * Stores the read contents.
     *
     * @param asString the contents read as a string
     * @param asBytes the contents read as bytes
     * @param encoding encoding to store the content as
     */
    public StreamContentBase(final String asString,
                             final byte[] asBytes,
                             final String encoding)
    {
        // The byte array is stored as given, so the caller and this object share it.
        m_asString = asString;
        m_asBytes = asBytes;
        m_encoding = encoding;
    }


    /**
     * @return the contents as a string
     */
    public String getAsString()
    {
        return m_asString;
    }


    /**
     * @return the asBytes
     */
    public byte[] getAsBytes()
    {
        // Returns the stored array itself, so changes made by the caller are seen by every other
        // reader.
        return m_asBytes;
    }


    /**
     * @return the encoding
     */
    public String getEncoding()
    {
        return m_encoding;
    }




}
