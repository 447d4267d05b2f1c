/*
 * Holds one request or response body as four display strings: media type, example, schema text and
 * description. A reference schema becomes "Schema Ref = " plus its simple name, any other schema
 * gives its description, and a null schema leaves the schema text null.
 */
package com.obvelor.lisa.vse.swagger.helper;

import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

public class SwaggerBody {
    private String mMimeType;
    private String mExample;
    private String mSchema;
    private String mDescription;

    public SwaggerBody(String mimeType, String example, Property schema, String description) {
        mMimeType = mimeType;
        mExample = example;
        if (schema instanceof RefProperty) {
            RefProperty refProp = (RefProperty) schema;
            mSchema = "Schema Ref = " + refProp.getSimpleRef();
        } else if (schema != null) {
            mSchema = schema.getDescription();
        }
        mDescription = description;
    }

    public String getMediaType() {
        return mMimeType;
    }
    public String getExample() {
        return mExample;
    }
    public String getSchema() {
        return mSchema;
    }
    public String getDescription() {
        return mDescription;
    }
}
