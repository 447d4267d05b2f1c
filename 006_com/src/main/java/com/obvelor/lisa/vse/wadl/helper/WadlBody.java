/*
 * Captures the media type, element name, flattened documentation text, params and optional Apigee
 * payload of one representation node when it is built, so later readers such as getBodyContent use
 * plain fields instead of walking the parser tree.
 */
package com.obvelor.lisa.vse.wadl.helper;

import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;
import com.obvelor.lisa.vse.wadl.parser.core.RepresentationNode;

import java.util.List;

/**
 * Simplified WADL body representation
 */
public class WadlBody {

    private String mMediaType = null;
    private String mElement = null;
    private String mDocs = null;
    private List<ParamNode> mParams;
    private String mApigeeBody = null;

    public WadlBody(RepresentationNode representation) {
        mMediaType = representation.getMediaType();
        mElement = representation.getElement();
        // Documentation is flattened once here, and docsToString returns an empty string rather
        // than null when the node has no doc list.
        mDocs = WadlHelper.docsToString(representation.getAllDocs());
        mParams = representation.getAllParams();
        if (representation.getApigeePayload() != null)
            mApigeeBody = representation.getApigeePayload().getContent();
    }

    public String getMediaType() {
        return mMediaType;
    }

    public String getElement() {
        return mElement;
    }

    public String getDocs() {
        return mDocs;
    }

    public List<ParamNode> getParams() {
        return mParams;
    }

    public String getApigeeBody() {
        return mApigeeBody;
    }
}
