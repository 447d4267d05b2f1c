/*
 * Holds one request variant: the required and optional query parameter maps, the header parameters
 * and a body. The body text is stored as the example, with no schema or description.
 * getBodyContent therefore returns that text, or "UNDEFINED" plus a newline when only a MIME type
 * is set.
 */
package com.obvelor.lisa.vse.swagger.helper;

import io.swagger.models.parameters.Parameter;

import java.util.Map;

public class SwaggerRequest {
    private Map<String, Parameter> mMandatoryQueryParams;
    private Map<String, Parameter> mOptionalQueryParams;
    private Map<String, Parameter> mHeaderParams;
    private SwaggerBody mBody;

    public SwaggerRequest(Map<String, Parameter> mandatoryQueryParams, Map<String, Parameter> optionalQueryParams,
            Map<String, Parameter> headerParams, String mimeType, String body) {
        mMandatoryQueryParams = mandatoryQueryParams;
        mOptionalQueryParams = optionalQueryParams;
        mHeaderParams = headerParams;
        mBody = new SwaggerBody(mimeType, body, null, null);
    }
    public Map<String, Parameter> getMandatoryQueryParams() {
        return mMandatoryQueryParams;
    }
    public Map<String, Parameter> getOptionalQueryParams() {
        return mOptionalQueryParams;
    }
    public Map<String, Parameter> getHeaderParams() {
        return mHeaderParams;
    }
    public SwaggerBody getBody() {
        return mBody;
    }
}
