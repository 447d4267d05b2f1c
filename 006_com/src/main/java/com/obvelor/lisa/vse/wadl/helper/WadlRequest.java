/*
 * Sorts the params in scope for a request into mandatory query, optional query and header lists,
 * and wraps the request representation, if there is one, as the body.
 */
package com.obvelor.lisa.vse.wadl.helper;

import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;
import com.obvelor.lisa.vse.wadl.parser.core.RepresentationNode;
import com.obvelor.lisa.vse.wadl.parser.impl.ParamNodeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplified WADL request representation
 */
public class WadlRequest {

    /**
     * Query params are split on isRequired. WadlHelper includes every mandatory param in each
     * transaction and combines subsets of the optional ones.
     */
    private List<ParamNode> mMandatoryQueryParams = new ArrayList<>();
    private List<ParamNode> mOptionalQueryParams = new ArrayList<>();
    private List<ParamNode> mHeaderParams = new ArrayList<>();
    private WadlBody mBody = null;

    public WadlRequest(List<ParamNode> parentParams, List<ParamNode> localParams, RepresentationNode representation) {

        // Parent params, from the method's resources, are added before the local request params,
        // and insertion order is kept. That order decides which bit getTransactions assigns to
        // each optional param. Params with a null style, or a style other than query or header,
        // are dropped.
        if (parentParams != null) {
            for (ParamNode param : parentParams) {
                String style = param.getStyle();
                if (style == null) continue;
                if (style.equals(ParamNodeImpl.QUERY_STYLE)) {
                    if (param.isRequired()) {
                        mMandatoryQueryParams.add(param);
                    } else {
                        mOptionalQueryParams.add(param);
                    }
                } else if (style.equals(ParamNodeImpl.HEADER_STYLE)) {
                    mHeaderParams.add(param);
                }
            }
        }

        if (localParams != null) {
            for (ParamNode param : localParams) {
                String style = param.getStyle();
                if (style == null) continue;
                if (style.equals(ParamNodeImpl.QUERY_STYLE)) {
                    if (param.isRequired()) {
                        mMandatoryQueryParams.add(param);
                    } else {
                        mOptionalQueryParams.add(param);
                    }
                } else if (style.equals(ParamNodeImpl.HEADER_STYLE)) {
                    mHeaderParams.add(param);
                }
            }
        }

        // Without a representation the body stays null, as for requests built with no media type.
        if (representation != null) {
            mBody = new WadlBody(representation);
        }
    }

    public List<ParamNode> getMandatoryQueryParams() { return mMandatoryQueryParams; }

    public List<ParamNode> getOptionalQueryParams() { return mOptionalQueryParams; }

    public List<ParamNode> getHeaderParams() { return mHeaderParams; }

    public WadlBody getBody() { return mBody; }
}
