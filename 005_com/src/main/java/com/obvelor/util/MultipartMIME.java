/*
 * Holds shared string constants naming a default multipart payload, its default parameter value
 * and the filename parameter type.
 */
package com.obvelor.util;

/**
 * holds the multipart MIME constants<br>
 * 
 */

public class MultipartMIME
{
    static public final String DEFAULT_PARAM_VALUE = "base64 encoded data";
    static public final String DEFAULT_PAYLOAD_NAME = "lisa:content-disposition[base64]";
    static public final String PARAM_TYPE_FILENAME = "lisa:content-disposition[filename]";

}
