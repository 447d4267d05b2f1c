package com.obvelor.lisa.stats.tibco.hawk;

import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * <p/>
 * This is a container class for all of the necessary info to query the hawk service. An instance of this class
 * can be constructed using the available getter/setter methods or the alternate and convenient
 * public void initialize(Element e) with an XML Element node.
 */
public class HawkMonitorInfo implements Serializable {

    private static final long serialVersionUID = 249227473765279293L;
    private String agentName;
    private String agentDNS;
    private String agentHawkDomain;
    private String microAgent;
    private String method;
    private ArrayList<HawkMethodParameterInfo> parameters;
    private ArrayList<IdentityFilterInfo> identityFilters;

    private String attribute;
    private String attributeDescription;
    private boolean async;

    /**
     * Separates attribute, agent name, micro agent and method in toString.
     */
    public final static String PROP_DELEM = "&";

    /**
     * Separates entries in the parameter and identity filter strings.
     */
    public final static String PARAM_DELEM = "|";

    public static final String MAIN_TAG = "hawkMonitorInfo";
    public static final String DNS_TAG = "dns";
    public static final String HAWK_DOMAIN_TAG = "hawkDomain";
    /**
     * The XML element name is "agenName", as written here, and initialize reads the same name;
     * changing it breaks reading of stored documents.
     */
    public static final String AGENT_NAME_TAG = "agenName";
    public static final String ASYNC_TAG = "async";
    public static final String ATTR_TAG = "attribute";
    public static final String ATTR_DESC_TAG = "attributeDesc";
    public static final String METHOD_TAG = "method";
    public static final String MICRO_AGENT_TAG = "microAgent";
    public static final String PARAM_TAG = "parameters";
    public static final String IDENTFILTERS_TAG = "identityFilters";

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Get agent ID
     * Composed of the agent name followed by the micro agent, DNS and hawk domain
     * (each only when set), separated by '-'.
     *
     * @return a <code>java.lang.String</code> object
     */
    public String getAgentID() {
        // A null agentName appends the literal "null". Example: name "A", micro agent "M", no DNS,
        // domain "D" gives "A-M-D".
        StringBuffer out = new StringBuffer(32);
        out.append(agentName);
        if (!StrUtil.isEmpty(microAgent)) {
            out.append("-");
            out.append(microAgent);
        }

        if (!StrUtil.isEmpty(agentDNS)) {
            out.append("-");
            out.append(agentDNS);
        }

        if (!StrUtil.isEmpty(agentHawkDomain)) {
            out.append("-");
            out.append(agentHawkDomain);
        }

        return out.toString();
    }

    /**
     * @return a <code>java.lang.String</code> object
     */
    public String getAgentDNS() {
        return agentDNS;
    }

    /**
     * @param agentDNS a java.lang.String object
     */
    public void setAgentDNS(String agentDNS) {
        this.agentDNS = agentDNS;
    }

    /**
     * @return a <code>java.lang.String</code> object
     */
    public String getAgentHawkDomain() {
        return agentHawkDomain;
    }

    /**
     * @param agentHawkDomain a java.lang.String object
     */
    public void setAgentHawkDomain(String agentHawkDomain) {
        this.agentHawkDomain = agentHawkDomain;
    }

    /**
     * @return a <code>java.lang.String</code> object
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * @param agentName a java.lang.String object
     */
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    /**
     * @param info a
     *             <code>HawkMethodParameterInfo</code> object
     */
    public void addMethodParameter(HawkMethodParameterInfo info) {
        // The list is created lazily, so parameters stays null until the first add or set.
        if (parameters == null) parameters = new ArrayList<HawkMethodParameterInfo>();
        parameters.add(info);
    }

    /**
     * @return a <code>ArrayList</code> object
     */
    public ArrayList<HawkMethodParameterInfo> getParamters() {
        // Returns the live list, or null when no parameter was ever added or set.
        return parameters;
    }

    /**
     * @param paramters a java.util.ArrayList object
     */
    public void setParamters(ArrayList<HawkMethodParameterInfo> paramters) {
        // Stores the given list itself, so later changes by the caller show through here.
        this.parameters = paramters;
    }

    /**
     * @return a <code>ArrayList</code> object
     */
    public ArrayList<IdentityFilterInfo> getIdentityFilters() {
        return identityFilters;
    }

    /**
     * @param identityFilters a java.util.ArrayList object
     */
    public void setIdentityFilters(ArrayList<IdentityFilterInfo> identityFilters) {
        this.identityFilters = identityFilters;
    }

    /**
     * @return a <code>java.lang.String</code> object
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param method a java.lang.String object
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @return a <code>java.lang.String</code> object
     */
    public String getMicroAgent() {
        return microAgent;
    }

    /**
     * @param microAgent a java.lang.String object
     */
    public void setMicroAgent(String microAgent) {
        this.microAgent = microAgent;
    }

    /**
     * @return a <code>java.lang.String</code> object
     */
    public String getAttribute() {
        return attribute;
    }

    /**
     * @param attribute a java.lang.String object
     */
    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * Get parameter string
     * The parameters joined by '|' inside parentheses; empty when there are none.
     *
     * @return a <code>java.lang.String</code> object
     */
    public String getParameterString() {
        // Example: two parameters whose toString values are "x" and "y" give "(x|y)". A null or
        // empty list gives "".
        StringBuffer out = null;
        if (parameters != null && parameters.size() > 0) {
            // Capacity is only a size hint of about 12 characters per entry; it does not limit the
            // length.
            out = new StringBuffer(parameters.size() * 12);
            out.append("(");
            Iterator i = parameters.iterator();
            while (i.hasNext()) {
                out.append(((HawkMethodParameterInfo) i.next()).toString());
                if (i.hasNext()) out.append(PARAM_DELEM);
            }
            out.append(")");
        } else {
            out = new StringBuffer();
            out.append("");
        }

        return out.toString();
    }

    /**
     * Get identity filter string
     * Example:
     * (A=a|B=b)
     * (FieldName=FilterValue)
     *
     * @return a <code>java.lang.String</code> object
     */
    public String getIdentityFiltersString() {
        // Same layout as getParameterString, built from each filter's "name=value" form.
        StringBuffer out = null;
        if (identityFilters != null && identityFilters.size() > 0) {
            out = new StringBuffer(identityFilters.size() * 12);
            out.append("(");
            Iterator i = identityFilters.iterator();
            while (i.hasNext()) {
                out.append(((IdentityFilterInfo) i.next()).toString());
                if (i.hasNext()) out.append(PARAM_DELEM);
            }
            out.append(")");
        } else {
            out = new StringBuffer();
            out.append("");
        }

        return out.toString();
    }

    /**
     * Check for valid identity filters
     * Valid filters come from Iterating through the list of filters and checking that at least one of them has
     * a non empty value.
     *
     * @return a <code>boolean</code> object
     */
    public boolean hasAnyValidIdentityFilters() {
        // The size check is always true once the list is non-null, so an empty list simply finds
        // no valid filter and returns false.
        boolean out = false;
        if (identityFilters != null && identityFilters.size() >= 0) {
            Iterator i = identityFilters.iterator();
            IdentityFilterInfo ifi = null;
            while (i.hasNext()) {
                ifi = (IdentityFilterInfo) i.next();
                // A filter whose value is blank does not count, so only filters with a value make
                // this true.
                if (!StrUtil.isEmpty(ifi.getFilterValue())) {
                    out = true;
                    break;
                }
            }
        }

        return out;
    }

    /**
     * @return a <code>java.lang.String</code> object
     */
    public String getAttributeDescription() {
        return attributeDescription;
    }

    /**
     * @param attributeDescription a java.lang.String object
     */
    public void setAttributeDescription(String attributeDescription) {
        this.attributeDescription = attributeDescription;
    }

    public String toString() {
        // The capacity hint covers three base parts plus one part per parameter, at about 12
        // characters each.
        int grow = 3;
        if (parameters != null && parameters.size() > 0) grow += parameters.size();
        StringBuffer out = new StringBuffer(grow * 12);
        // Null fields appear as "null", e.g. "attr&agent&null&method".
        out.append(attribute + PROP_DELEM + agentName + PROP_DELEM + microAgent + PROP_DELEM + method);
        out.append(getParameterString());
        out.append(" FILTERS ");
        out.append(getIdentityFiltersString());
        return out.toString();
    }

    /**
     * This method is used to generate externalizeable XML representation of this class instance.
     *
     * @param ps a <code>PrintWriter</code> object
     */
    public void writeXML(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, MAIN_TAG);

        XMLUtils.streamTagAndChild(ps, DNS_TAG, getAgentDNS());
        XMLUtils.streamTagAndChild(ps, HAWK_DOMAIN_TAG, getAgentHawkDomain());
        XMLUtils.streamTagAndChild(ps, AGENT_NAME_TAG, getAgentName());
        XMLUtils.streamTagAndChild(ps, ATTR_TAG, getAttribute());
        XMLUtils.streamTagAndChild(ps, ATTR_DESC_TAG, getAttributeDescription());
        XMLUtils.streamTagAndChild(ps, ASYNC_TAG, String.valueOf(isAsync()));

        XMLUtils.streamTagAndChild(ps, METHOD_TAG, getMethod());
        XMLUtils.streamTagAndChild(ps, MICRO_AGENT_TAG, getMicroAgent());
        // The parameters element is written only when there is at least one parameter, so a reader
        // must accept its absence.
        if (parameters != null && parameters.size() > 0) {
            XMLUtils.streamIndent(ps, 4);
            XMLUtils.streamOpenTag(ps, PARAM_TAG);
            Iterator i = parameters.iterator();
            HawkMethodParameterInfo info = null;
            while (i.hasNext()) {
                info = (HawkMethodParameterInfo) i.next();
                info.writeXML(ps);
            }
            XMLUtils.streamIndent(ps, 4);
            XMLUtils.streamCloseTag(ps, PARAM_TAG);
        }

        // The same rule applies to identity filters: no element is written when the list is null
        // or empty.
        if (identityFilters != null && identityFilters.size() > 0) {
            XMLUtils.streamIndent(ps, 4);
            XMLUtils.streamOpenTag(ps, IDENTFILTERS_TAG);
            Iterator i = identityFilters.iterator();
            IdentityFilterInfo info = null;
            while (i.hasNext()) {
                info = (IdentityFilterInfo) i.next();
                info.writeXML(ps);
            }
            XMLUtils.streamIndent(ps, 4);
            XMLUtils.streamCloseTag(ps, IDENTFILTERS_TAG);
        }

        XMLUtils.streamCloseTag(ps, MAIN_TAG);
    }

    /**
     * This method is used to initialize/configure an instance of this class from an Element containing XML definition.
     *
     * @param e a <code>Element</code> object
     * @throws TestDefException if an error occurs
     */
    public void initialize(Element e) throws TestDefException {
        // Expects e to contain the hawkMonitorInfo element as a child, matching what writeXML
        // produces when nested in a parent.
        Element hm = XMLUtils.findChildElement(e, MAIN_TAG);

        setAgentDNS(XMLUtils.findChildGetItsText(hm, DNS_TAG));
        setAgentHawkDomain(XMLUtils.findChildGetItsText(hm, HAWK_DOMAIN_TAG));
        setAgentName(XMLUtils.findChildGetItsText(hm, AGENT_NAME_TAG));
        setAttribute(XMLUtils.findChildGetItsText(hm, ATTR_TAG));
        setAttributeDescription(XMLUtils.findChildGetItsText(hm, ATTR_DESC_TAG));
	    // A missing or unreadable async value falls back to false.
	    setAsync(getXMLBool(hm,ASYNC_TAG,false));

        setMethod(XMLUtils.findChildGetItsText(hm, METHOD_TAG));
        setMicroAgent(XMLUtils.findChildGetItsText(hm, MICRO_AGENT_TAG));
        Element pElem = XMLUtils.findChildElement(hm, PARAM_TAG);
        if (pElem != null) {
            Element[] pList = XMLUtils.findChildElements(pElem, "hawkMethodParameter");
            if (pList != null && pList.length > 0) {
                // Parameters are appended to any existing list, so calling initialize twice
                // duplicates entries.
                if (parameters == null) parameters = new ArrayList<HawkMethodParameterInfo>();
                HawkMethodParameterInfo pi = null;
                for (int i = 0; i < pList.length; i++) {
                    pi = new HawkMethodParameterInfo();
                    pi.initialize(pList[i]);
                    parameters.add(pi);
                }
            }
        }

        Element ifElem = XMLUtils.findChildElement(hm, IDENTFILTERS_TAG);
        if (ifElem != null) {
            Element[] ifList = XMLUtils.findChildElements(ifElem, IdentityFilterInfo.MAIN_TAG);
            if (ifList != null && ifList.length > 0) {
                // As with parameters, filters are appended rather than replacing the current list.
                if (identityFilters == null) identityFilters = new ArrayList<IdentityFilterInfo>();
                IdentityFilterInfo pi = null;
                for (int i = 0; i < ifList.length; i++) {
                    pi = new IdentityFilterInfo();
                    pi.initialize(ifList[i]);
                    identityFilters.add(pi);
                }
            }
        }
    }

	/**
	 * Reads the text of a child element as a boolean, falling back to the default.
	 * @param e element
	 * @param tag tag
	 * @param def default value
	 * @return boolean
	 */
	protected boolean getXMLBool(Element e, String tag, boolean def) {
		// The text goes through TestExec.convertStateBoolean, so accepted spellings follow that
		// converter's rules.
		return TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, tag), def);
	}
}
