/*
 * Holds one response variant: a status, header parameters and a body built from MIME type,
 * example, schema and description.
 */
package com.obvelor.lisa.vse.swagger.helper;

import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

public class SwaggerResponse {
    private int mStatus;
    private Map<String, Parameter> mHeaderParams;
    private SwaggerBody mBody = null;

    public SwaggerResponse(int status, Map<String, Property> headers,
            String mimeType, String example, Property schema, String description) {
        mStatus = status;
        mHeaderParams = new LinkedHashMap<String, Parameter>();
        // Each header Property is copied into a HeaderParameter keyed by its name, with the
        // header's example as the default value. SwaggerParam then makes a non-empty example a
        // fixed header value and leaves the others templated. A null header map leaves the
        // parameters empty.
        if (headers != null) {
            for (Entry<String, Property> headerEntry : headers.entrySet()) {
                Property header = headerEntry.getValue();
                HeaderParameter param = new HeaderParameter();
                param.setName(headerEntry.getKey());
                param.setDescription(header.getDescription());
                param.setType(header.getType());
                param.setFormat(header.getFormat());
                param.setDefaultValue(Objects.toString(header.getExample(), null));
                mHeaderParams.put(param.getName(), param);
            }
        }
        mBody = new SwaggerBody(mimeType, example, schema, description);
    }
    public int getStatus() {
        return mStatus;
    }
    public Map<String, Parameter> getHeaderParams() {
        return mHeaderParams;
    }
    public SwaggerBody getBody() {
        return mBody;
    }
}
