/*
 * Describes one response variant by its status, its header params and, when a representation is
 * given, its media type and body.
 */
package com.obvelor.lisa.vse.wadl.helper;

import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;
import com.obvelor.lisa.vse.wadl.parser.core.RepresentationNode;
import com.obvelor.lisa.vse.wadl.parser.impl.ParamNodeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Simplified WADL response representation
 */
public class WadlResponse {

    private int mStatus;
    private List<ParamNode> mHeaderParams = new ArrayList<>();
    private String mMediaType = null;
    private WadlBody mBody = null;

    public WadlResponse(int status, List<ParamNode> localParams, RepresentationNode representation) {
        mStatus = status;

        // localParams must not be null. Only header-style params are kept; all others are ignored.
        for (ParamNode param : localParams) {
            String style = param.getStyle();
            if (style == null) continue;
            if (style.equals(ParamNodeImpl.HEADER_STYLE)) {
                mHeaderParams.add(param);
            }
        }

        // Media type and body stay null for a response without a representation, and WadlParam
        // then matches no option by media type.
        if (representation != null) {
            mMediaType = representation.getMediaType();
            mBody = new WadlBody(representation);
        }
    }

    public String getMediaType() { return mMediaType; }

    public int getStatus() { return mStatus; }

    public List<ParamNode> getHeaderParams() { return mHeaderParams; }

    public WadlBody getBody() { return mBody; }

}
