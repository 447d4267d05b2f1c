/*
 * Turns one parameter into a name and a value string, either fixed or a template whose indices
 * tell apart the request and response it was built for. Only a non-empty header default or a
 * missing name makes the value fixed. Path and query defaults go inside the template after a
 * semicolon.
 */
package com.obvelor.lisa.vse.swagger.helper;

import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;

import java.util.Objects;

/* A header parameter's default value, if provided, is used as a fixed value.
 * Otherwise, we create templated values:
 *   - {<name>_<req_index>.<rsp_index>;<default_value>}
 *   - {<name>_<rsp_index>;<default_value>}
 *   - {<name>_<req_index>.<rsp_index>}
 *   - {<name>_<rsp_index>}
 * The index suffix is left out for the first response of the first request.
 */
public class SwaggerParam {
    private String mName;
    private String mValue;
    private boolean mFixedValue;

    public SwaggerParam(String name, Parameter param, int reqIndex, int rspIndex) {
        mName = name;
        mValue = null;
        String defaultValue = null;
        if (param instanceof HeaderParameter) {
            HeaderParameter parameter = (HeaderParameter)param;
            // Response headers built by SwaggerResponse carry the header example as this default,
            // so such headers become fixed values.
            mValue = Objects.toString(parameter.getDefaultValue(), null);
        } else if (param instanceof PathParameter) {
            PathParameter parameter = (PathParameter)param;
            defaultValue = Objects.toString(parameter.getDefaultValue(), null);
        } else if (param instanceof QueryParameter) {
            QueryParameter parameter = (QueryParameter)param;
            defaultValue = Objects.toString(parameter.getDefaultValue(), null);
        }

        // An empty header default is treated like a missing one and falls through to the template.
        if (mValue != null && !mValue.isEmpty()) {
            mFixedValue = true;
        } else {
            if (defaultValue != null && defaultValue.isEmpty()) {
                defaultValue = null;
            }
            if (name != null && !name.isEmpty()) {
                mValue = name;
                mFixedValue = false;
            } else {
                // With no name there is nothing to template, so a fixed placeholder value is used.
                mValue = "<NO_NAME>";
                mFixedValue = true;
            }
            if (!mFixedValue) {
                StringBuilder value = new StringBuilder("{");
                value.append(mValue);
                // For name id with default 5: reqIndex 0 and rspIndex 0 give {id;5}, reqIndex 0
                // and rspIndex 3 give {id_3;5}, and reqIndex 1 and rspIndex 0 give {id_1.0;5}.
                if (reqIndex == 0) {
                    if (rspIndex > 0) {
                        value.append('_');
                        value.append(rspIndex);
                    }
                } else {
                    value.append('_');
                    value.append(reqIndex);
                    value.append('.');
                    value.append(rspIndex);
                }
                if (defaultValue != null) {
                    value.append(';');
                    value.append(defaultValue);
                }
                value.append('}');
                mValue = value.toString();
            }
        }
    }
    public String getName() {
        return mName;
    }
    public String getValue() {
        return mValue;
    }
    public boolean isFixedValue() {
        return mFixedValue;
    }
}
