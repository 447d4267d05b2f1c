package com.obvelor.lisa.vse.swagger.helper;

import io.swagger.models.parameters.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Simplified Swagger transaction representation: one request (with one choice of query
 * parameters) paired with one response.
 */
public class SwaggerTransaction {

    private List<SwaggerParam> mRequestTemplateParams = new ArrayList<SwaggerParam>();
    private List<SwaggerParam> mRequestQueryParams = new ArrayList<SwaggerParam>();
    private List<SwaggerParam> mRequestHeaderParams = new ArrayList<SwaggerParam>();
    private List<SwaggerParam> mResponseHeaderParams = new ArrayList<SwaggerParam>();
    private SwaggerRequest mRequest;
    private SwaggerResponse mResponse;
    private boolean mFixedRequest;

    /**
     * Turns the parameter definitions into concrete values for one request and response pairing.
     * The request is fixed only when every template, query and request header value is fixed;
     * response headers do not count.
     */
    public SwaggerTransaction(Map<String, Parameter> templateParams, Map<String, Parameter> queryParams,
                              SwaggerRequest request, SwaggerResponse response, int reqIndex, int rspIndex) {
        mRequest = request;
        mResponse = response;
        mFixedRequest = true;

        mFixedRequest &= addParams(templateParams, mRequestTemplateParams, reqIndex, rspIndex);
        mFixedRequest &= addParams(queryParams, mRequestQueryParams, reqIndex, rspIndex);
        mFixedRequest &= addParams(request.getHeaderParams(), mRequestHeaderParams, reqIndex, rspIndex);
        addParams(response.getHeaderParams(), mResponseHeaderParams, reqIndex, rspIndex);
    }

    /**
     * @return whether all the added values are fixed
     */
    private static boolean addParams(Map<String, Parameter> defs, List<SwaggerParam> target, int reqIndex, int rspIndex) {
        boolean fixed = true;
        if (defs == null) {
            return fixed;
        }
        for (Map.Entry<String, Parameter> entry : defs.entrySet()) {
            SwaggerParam param = new SwaggerParam(entry.getKey(), entry.getValue(), reqIndex, rspIndex);
            target.add(param);
            if (!param.isFixedValue()) {
                fixed = false;
            }
        }
        return fixed;
    }

    public List<SwaggerParam> getRequestTemplateParams() { return mRequestTemplateParams; }

    public List<SwaggerParam> getRequestQueryParams() { return mRequestQueryParams; }

    public List<SwaggerParam> getRequestHeaderParams() { return mRequestHeaderParams; }

    public List<SwaggerParam> getResponseHeaderParams() { return mResponseHeaderParams; }

    public SwaggerRequest getRequest() { return mRequest; }

    public SwaggerResponse getResponse() { return mResponse; }

    public boolean isFixedRequest() { return mFixedRequest; }
}
