/*
 * Holds one HTTP method of a resource together with its full URI, inherited params, request and
 * responses. It also derives the ordered list of URI template params that WadlHelper passes to
 * each transaction.
 */
package com.obvelor.lisa.vse.wadl.helper;

import com.obvelor.lisa.vse.wadl.parser.core.ParamNode;
import com.obvelor.lisa.vse.wadl.parser.core.RequestNode;
import com.obvelor.lisa.vse.wadl.parser.core.ResponseNode;
import com.obvelor.lisa.vse.wadl.parser.impl.ParamNodeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simplified WADL method representation
 */
public class WadlMethod {

    private String mVerb;
    private String mURI;
    private List<ParamNode> mTemplateParams = new ArrayList<>();
    private List<ParamNode> mParams;
    private RequestNode mRequest;
    private List<ResponseNode> mResponses;

    public WadlMethod(final String verb, String URI, final List<ParamNode> params,
                      final RequestNode request, final List<ResponseNode> responses)
    {
        mVerb = verb;
        mURI = URI.replace(": .+", "");
        mParams = params;
        mRequest = request;
        mResponses = responses;

        // Template-style params indexed by name; if two share a name, the later one wins.
        Map<String, ParamNode> templateParamMap = new HashMap<>();
        for (ParamNode param : params) {
            String style = param.getStyle();
            if (style != null && style.equals(ParamNodeImpl.TEMPLATE_STYLE)) {
                templateParamMap.put(param.getName(), param);
            }
        }

        // Identify the order of template params from the URI
        int idx = 0;
        // Walks the URI's {name} segments from left to right: for "/orders/{id}/items/{item}" the
        // template list becomes id, then item. A name with no declared param gets a new template
        // param, an empty {} is skipped, and an unclosed brace ends the scan.
        while (true) {
            idx = mURI.indexOf('{', idx);
            if (idx == -1) break;

            int endIdx = mURI.indexOf('}', idx+1);
            if (endIdx == -1) break;

            String name = mURI.substring(idx+1, endIdx);

            if (!name.isEmpty()) {
                ParamNode param = templateParamMap.get(name);
                if (param == null) {
                    param = new ParamNodeImpl(name, ParamNodeImpl.TEMPLATE_STYLE);
                }
                mTemplateParams.add(param);
            }

            // Resuming after the closing brace keeps a name from being read twice, though a name
            // repeated in the URI is still added once per occurrence.
            idx = endIdx + 1;
        }
    }

    public String getVerb() { return mVerb; }

    public String getURI() { return mURI; }

    public List<ParamNode> getTemplateParams() { return mTemplateParams; }

    public List<ParamNode> getParams() { return mParams; }

    public RequestNode getRequest() { return mRequest; }

    public List<ResponseNode> getResponses() { return mResponses; }

}
