/*
 * Turns one resources node into an endpoint. Its name is the raw base URL and its base is only the
 * URL's path, always ending in a slash, which WadlHelper uses as the URI prefix when collecting
 * methods.
 */
package com.obvelor.lisa.vse.wadl.helper;

import com.obvelor.lisa.vse.wadl.parser.core.ResourceNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResourcesNode;

import java.util.List;

/**
 * Simplified WADL endpoint representation
 */
public class WadlEndpoint {

    private String mName;
    private String mBase;
    private String mDocs = null;
    private List<ResourceNode> mResources;

    public WadlEndpoint(ResourcesNode resourcesNode) {
        mName = resourcesNode.getBase();
        // A missing or empty base falls back to a bare scheme, which the branch below reduces to
        // the base "/".
        if (mName == null || mName.isEmpty()) {
            mName = "http://";
        }

        int idx = mName.indexOf("//");
        if (idx == -1) {
            if (mName.startsWith("/")) {
                mBase = mName;
            } else {
                mBase = "/" + mName;
            }
        } else {
            idx = mName.indexOf('/', idx+2);
            if (idx == -1) {
                mBase = "/";
            } else {
                mBase = mName.substring(idx);
            }
        }
        if (!mBase.endsWith("/")) { mBase += "/"; }

        mDocs = WadlHelper.docsToString(resourcesNode.getAllDocs());
        mResources = resourcesNode.getAllResources();
    }

    public String getName() { return mName; }

    public String getBase() { return mBase; }

    public String getDocs() { return mDocs; }

    public List<ResourceNode> getResources() { return mResources; }
}
