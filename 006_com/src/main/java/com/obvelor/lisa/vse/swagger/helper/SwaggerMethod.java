/*
 * Captures one operation on one path: the verb, the full URI, the request and response MIME types,
 * the parameters sorted by location, the body description and the declared responses. MIME types
 * fall back to the document defaults. It also gives every {name} placeholder in the URI a required
 * path parameter, creating a string one when the operation declares none.
 */
package com.obvelor.lisa.vse.swagger.helper;

import io.swagger.models.Operation;
import io.swagger.models.Response;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SwaggerMethod {
    private String mVerb;
    private String mURI;
    private List<String> mRequestMimeTypes;
    private List<String> mResponseMimeTypes;
    private Map<String, Parameter> mTemplateParams;
    private Map<String, Parameter> mRequestHeaderParams;
    private Map<String, Parameter> mQueryParams;
    private String mRequestBody;
    private Map<String, Response> mResponses;

    public SwaggerMethod(String verb, String URI, Operation op, List<String> defaultRequestMimeTypes, List<String> defaultResponseMimeTypes) {
        mVerb = verb;
        boolean isGet = mVerb.equals("GET");
        // - Remove output parameter name matching, if any
        mURI = URI.replace(": .+", "");
        // GET never gets request MIME types, which later gives its single request a null MIME
        // type. Other verbs use the operation's consumes list, or the document default when that
        // list is absent.
        if (isGet) {
            mRequestMimeTypes = null;
        } else if (op.getConsumes() == null) {
            mRequestMimeTypes = defaultRequestMimeTypes;
        } else {
            mRequestMimeTypes = op.getConsumes();
        }
        if (op.getProduces() == null) {
            mResponseMimeTypes = defaultResponseMimeTypes;
        } else {
            mResponseMimeTypes = op.getProduces();
        }
        mRequestBody = null;

        mResponses = op.getResponses();

        mTemplateParams = new LinkedHashMap<String, Parameter>();
        mRequestHeaderParams = new LinkedHashMap<String, Parameter>();
        mQueryParams = new LinkedHashMap<String, Parameter>();
        Map<String, PathParameter> templateParams = new LinkedHashMap<String, PathParameter>();

        List<Parameter> parameters = op.getParameters();
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                // Parameters in other locations are dropped. A body parameter is kept only for
                // verbs other than GET, and only as its description text.
                if (parameter.getIn().equals("path")) {
                    templateParams.put(parameter.getName(), (PathParameter)parameter);
                } else if (parameter.getIn().equals("header")) {
                    mRequestHeaderParams.put(parameter.getName(), parameter);
                } else if (parameter.getIn().equals("query")) {
                    mQueryParams.put(parameter.getName(), parameter);
                } else if (!isGet && parameter.getIn().equals("body")) {
                    mRequestBody = parameter.getDescription();
                }
            }
        }

        // Scans the URI left to right for brace pairs. For "/pets/{id}/toys/{}" the id placeholder
        // is kept and the empty pair is skipped, and an opening brace with no closing brace ends
        // the scan.
        int idx = 0;
        while ((idx = mURI.indexOf('{', idx)) != -1) {
            int endIdx = mURI.indexOf('}', idx+1);
            if (endIdx == -1) {
                break;
            }
            String name = mURI.substring(idx+1, endIdx);
            if (!name.isEmpty()) {
                PathParameter param = templateParams.get(name);
                // A placeholder without a declared path parameter gets a new string parameter with
                // an empty default value.
                if (param == null) {
                    param = new PathParameter();
                    param.setName(name);
                    param.setType("string");
                    param.setDefaultValue("");
                }
                // Marked required in every case, even when the declared parameter said otherwise.
                // Declared path parameters that do not appear in the URI are not kept.
                param.setRequired(true);
                mTemplateParams.put(name, param);
            }
            idx = endIdx + 1;
        }
    }
    public String getVerb() {
        return mVerb;
    }
    public String getURI() {
        return mURI;
    }
    public List<String> getRequestMimeTypes() {
        return mRequestMimeTypes;
    }
    public List<String> getResponseMimeTypes() {
        return mResponseMimeTypes;
    }
    public Map<String, Parameter> getTemplateParams() {
        return mTemplateParams;
    }
    public Map<String, Parameter> getRequestHeaderParams() {
        return mRequestHeaderParams;
    }
    public Map<String, Parameter> getQueryParams() {
        return mQueryParams;
    }
    public String getRequestBody() {
        return mRequestBody;
    }
    public Map<String, Response> getResponses() {
        return mResponses;
    }
}
