package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The parts of an HTTP step's URL (URLTRANS.URL): path, path parameters and query parameters, plus
 * its POST parameters (URLTRANS.POST).
 */
public class URLTransParams {

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.URLTransParams");

    private LisaURL url;
    private ParameterList urlParams = new ParameterList("", "{{|}}");
    private ParameterList postParams = new ParameterList();
    private ParameterList pathParams;

    public static final String singleValueString =
        ModuleLegacy.resources.get("editor.nodemgrtbl.null", new String[0]);

    /**
     * Parses the node only on first use and caches the result as a transient attribute.
     */
    public static URLTransParams getURLTransParams(TestNodeInfo n) {
        URLTransParams urlt = (URLTransParams)n.getAttribute("URLTRANS._PARTS");
        if (urlt == null) {
            urlt = new URLTransParams(n);
            n.putTransientAttribute("URLTRANS._PARTS", urlt);
        }
        return urlt;
    }

    private URLTransParams(TestNodeInfo n) {
        try {
            url = new LisaURL((String)n.getAttribute("URLTRANS.URL"));
            pathParams = url.getPathParameterList();
            urlParams.addParameters(url.getQuery());
        } catch (Exception ex) {
            url = new LisaURL("", "", "", "", "", null, null);
            urlParams.clear();
            pathParams = null;
            cat.error(ModuleLegacy.resources.get("editor.urltransparams.badparse", new String[0]), ex);
        }
        Object post = n.getAttribute("URLTRANS.POST");
        if (post instanceof ParameterList)
            postParams.addAll((ParameterList)post);
    }

    public String getPath() {
        return StrUtil.safeString(url.getPath());
    }

    /**
     * Any ';' path parameters in the path are split off into the path parameters.
     */
    public void setPath(String path) {
        url.setPath(path);
        pathParams = url.getPathParameterList();
    }

    public ParameterList getURLParams() {
        return urlParams;
    }

    public ParameterList getPOSTParams() {
        return postParams;
    }

    public ParameterList getPathParams() {
        return pathParams;
    }

    public String toURLString() {
        url.applyQueryParameterList(urlParams);
        url.applyPathParameterList(pathParams);
        return url.toString();
    }
}
