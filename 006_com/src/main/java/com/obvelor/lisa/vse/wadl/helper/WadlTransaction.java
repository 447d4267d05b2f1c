/*
 * Combines a request, a response and one chosen set of query params into resolved WadlParam
 * values. These cover the request's template, query and header params and the response's headers.
 */
package com.obvelor.lisa.vse.wadl.helper;

import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplified WADL transaction representation
 */
public class WadlTransaction {

    private List<WadlParam> mRequestTemplateParams = new ArrayList<>();
    private List<WadlParam> mRequestQueryParams = new ArrayList<>();
    private List<WadlParam> mRequestHeaderParams = new ArrayList<>();
    private List<WadlParam> mResponseHeaderParams = new ArrayList<>();
    private WadlRequest mRequest;
    private WadlResponse mResponse;
    private boolean mFixedRequest;

    public WadlTransaction(List<ParamNode> templateParams, List<ParamNode> queryParams, WadlRequest request, WadlResponse response, int reqIndex, int rspIndex) {
        mRequest = request;
        mResponse = response;
        // Starts fixed and becomes variable as soon as any request-side param resolves to a
        // variable value. With no request params at all it stays fixed, and getTransactions then
        // stops after the first response.
        mFixedRequest = true;

        for (ParamNode paramNode : templateParams) {
            // The response media type is passed so that a param option tied to that media type can
            // fix the value for this response.
            WadlParam param = new WadlParam(paramNode, reqIndex, rspIndex, response.getMediaType());
            mRequestTemplateParams.add(param);
            if (!param.isFixedValue()) {
                mFixedRequest = false;
            }
        }

        for (ParamNode paramNode : queryParams) {
            WadlParam param = new WadlParam(paramNode, reqIndex, rspIndex, response.getMediaType());
            mRequestQueryParams.add(param);
            if (!param.isFixedValue()) {
                mFixedRequest = false;
            }
        }

        for (ParamNode paramNode : request.getHeaderParams()) {
            WadlParam param = new WadlParam(paramNode, reqIndex, rspIndex, response.getMediaType());
            mRequestHeaderParams.add(param);
            if (!param.isFixedValue()) {
                mFixedRequest = false;
            }
        }

        // Response headers get no media type and do not affect mFixedRequest, because only
        // request-side variability decides whether more responses are generated.
        for (ParamNode paramNode : response.getHeaderParams()) {
            WadlParam param = new WadlParam(paramNode, reqIndex, rspIndex, null);
            mResponseHeaderParams.add(param);
        }

    }

    public List<WadlParam> getRequestTemplateParams() { return mRequestTemplateParams; }

    public List<WadlParam> getRequestQueryParams() { return mRequestQueryParams; }

    public List<WadlParam> getRequestHeaderParams() { return mRequestHeaderParams; }

    public List<WadlParam> getResponseHeaderParams() { return mResponseHeaderParams; }

    public WadlRequest getRequest() { return mRequest; }

    public WadlResponse getResponse() { return mResponse; }

    public boolean isFixedRequest() { return mFixedRequest; }
}
