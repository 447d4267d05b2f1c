package com.obvelor.lisa.vse;

import com.obvelor.util.ParameterList;

import java.util.Map;

/**
 * Serializable copy of a recorded request, detached from the service image model.
 */
public class VSRecordedRequest implements VSRequest {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> metaData;
    private final boolean binary;
    private final byte[] body;
    private final String charset;
    private final String operation;
    private final Map<String, Object> arguments;
    private final Map<String, Object> attributes;
    private final String matchText;

    public VSRecordedRequest(ParameterList metaData, boolean binary, byte[] body, String charset, String operation,
            ParameterList arguments, ParameterList attributes, String matchText) {
        this.metaData = metaData == null ? null : metaData.getAllKeyValuePairs();
        this.binary = binary;
        this.body = body;
        this.charset = charset;
        this.operation = operation;
        this.arguments = arguments == null ? null : arguments.getAllKeyValuePairs();
        this.attributes = attributes == null ? null : attributes.getAllKeyValuePairs();
        this.matchText = matchText;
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
        return VSRecordedResponse.bodyText(body, charset);
    }

    public String getCharset() {
        return charset;
    }

    public String getOperation() {
        return operation;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getMatchText() {
        return matchText;
    }
}
