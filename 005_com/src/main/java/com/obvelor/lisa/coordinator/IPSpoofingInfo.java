package com.obvelor.lisa.coordinator;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Whether the virtual users of a run send from their own IP addresses, and how the addresses are
 * handed out (&lt;IPSpoofing&gt; of a run doc).
 */
public class IPSpoofingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "IPSpoofing";
    private static final String ENABLED_ATTR = "enabled";
    private static final String ALGORITHM_ATTR = "algorithm";

    private boolean enabled;
    private String algorithm;

    public static IPSpoofingInfo fromXML(Element runRoot) {
        IPSpoofingInfo info = new IPSpoofingInfo();
        Element e = XMLUtils.findChildElement(runRoot, TAG);
        if (e != null) {
            info.enabled = Boolean.parseBoolean(e.getAttribute(ENABLED_ATTR));
            info.algorithm = StrUtil.isEmpty(e.getAttribute(ALGORITHM_ATTR)) ? null : e.getAttribute(ALGORITHM_ATTR);
        }
        return info;
    }

    public void writeXML(PrintWriter ps) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put(ENABLED_ATTR, Boolean.toString(enabled));
        if (algorithm != null) {
            attrs.put(ALGORITHM_ATTR, algorithm);
        }
        XMLUtils.streamOpenTag(ps, TAG, attrs, false);
        ps.println();
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
}
