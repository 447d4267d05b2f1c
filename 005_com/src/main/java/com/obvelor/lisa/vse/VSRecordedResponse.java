package com.obvelor.lisa.vse;

import com.obvelor.util.ParameterList;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Serializable copy of a recorded response, detached from the service image model.
 */
public class VSRecordedResponse implements VSResponse {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> metaData;
    private final boolean binary;
    private final byte[] body;
    private final String charset;
    private final String thinkTimeSpec;

    public VSRecordedResponse(ParameterList metaData, boolean binary, byte[] body, String charset, String thinkTimeSpec) {
        this.metaData = metaData == null ? null : metaData.getAllKeyValuePairs();
        this.binary = binary;
        this.body = body;
        this.charset = charset;
        this.thinkTimeSpec = thinkTimeSpec;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public boolean isBinary() {
        return binary;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyAsString() {
        return bodyText(body, charset);
    }

    public String getCharset() {
        return charset;
    }

    public String getThinkTimeSpec() {
        return thinkTimeSpec;
    }

    /**
     * The body as text in the given charset, the platform default when it is null or unknown.
     */
    static String bodyText(byte[] body, String charset) {
        if (body == null) {
            return null;
        }
        if (charset != null) {
            try {
                return new String(body, charset);
            } catch (UnsupportedEncodingException e) {
                // fall back to the default below
            }
        }
        return new String(body, Charset.defaultCharset());
    }
}
