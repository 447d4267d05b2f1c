/*
 * Copies one HTTP response header into a test property after a step runs. The header name and the
 * target property come from initialize, which rejects either one being missing or empty, and
 * getParameters exposes the same two values for editing. After the step, subPostFilter gets the
 * step's header list through getHeadersForThisStep and compares header names without regard to
 * case. It stores the first matching value in the test state under the property name, or an empty
 * string if no header matches. Both filter hooks return false on every path.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This filter retrieves the value of a specific HTTP response header.
 */

@Filter(
        nameKey = "com.obvelor.lisa.test.FilterGetHTTPHeader.name",
        descriptionKey = "com.obvelor.lisa.test.FilterGetHTTPHeader.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = { "html", "html_favorites" },
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterGetHTTPHeader extends FilterBaseImpl {
    // subPostFilter uses this helper, through getHeadersForThisStep, to decide which source the
    // step's headers come from.
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    private static final String TYPENAME = ModuleLegacy.resources.get("test.fgethttphdr.typeNameMsg");
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterGetHTTPHeader");

    public static final String HEADER_KEY_DESC =
        ModuleCore.resources.get("autogen.test.FilterGetHTTPHeader.str.0");
    // The same key is read in initialize and written in getParameters, so the saved definition and
    // the editor agree on it.
    public static final String HEADER_KEY = "headerKey";
    
    private String header;
    private String prop;

    @Override public String getTypeName() { return TYPENAME; }

    // The header name comes first, then the property name, which is typed with
    // TestExec.PROPERTY_PARAM_TYPE rather than String.
    @Override public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(HEADER_KEY_DESC, HEADER_KEY, this.header, String.class));
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", this.prop, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }
    
    // Implement the methods to get the parameters from the object
    public String getHeader() {
    	return header;
    }
    public void setHeader(String header) {
    	this.header = header;
    }
    public String getProp() {
    	return prop;
    }
    public void setProp(String prop) {
    	this.prop = prop;
    }

    @Override public void initialize(Element e) throws TestDefException {
        // Both values are read under the same keys that getParameters writes, "headerKey" and
        // "prop".
        this.header = XMLUtils.getAttributeOrChildText(e, HEADER_KEY);
        this.prop = XMLUtils.getAttributeOrChildText(e, "prop");
        // After initialize passes this check, header is non-null. subPostFilter relies on that
        // when it calls equalsIgnoreCase on it.
        if ((this.header == null) || (this.header.length() == 0) ||       
        	(this.prop == null) || (this.prop.length() == 0) ) {
            throw new TestDefException(ModuleLegacy.resources.get("test.fgethttphdr.needstuff"), null);
        }
    }

    @Override public boolean subPreFilter(TestExec ts) throws TestRunException { return false; }

    @SuppressWarnings("unchecked")
    @Override public boolean subPostFilter(TestExec ts) throws TestRunException {
        // Any exception in the lookup or in the state write, including a runtime one, is wrapped
        // in a TestRunException with a localized message.
        try {
            // With no last response, the property is left as it was: neither the header value nor
            // the empty string is written.
            if(ts.getLastResponse() == null) {
                // Filter is pointless
                cat.debug("No result so filter is ignored");
                return false;
            } else {
            	ParameterList pl = getHeadersForThisStep(ts);
                Iterator<Parameter> it = pl.iterator();
                while(it.hasNext()) {
                	Parameter p = it.next();
                	String key = p.getKey();
                	// Matching ignores case, so a configured "content-type" matches a key
                	// "Content-Type". The loop returns on the first match, so any later header
                	// with the same name is ignored.
                	if(this.header.equalsIgnoreCase(key)) {
                		ts.setStateValue(prop, p.getValue());
                        if(cat.isDebugEnabled()) {
                        	cat.debug("Filter found header and set it " + p);
                        }
                		return false;
                	}
                }
                cat.info("Filter could not find header " + header + " so an empty string will be used.");
                // An unmatched header still overwrites the property with "", so a value stored by
                // an earlier step does not carry over.
                ts.setStateValue(prop, "");
            }
            return false;
        } catch(Exception e) { throw new TestRunException(ModuleLegacy.resources.get("test.fgethttphdr.ex"), e); }
    }

	// Web-service XML steps keep their response headers in the state object "lisa.<node
	// name>.httpheaders.rsp"; other steps read them from the last HTTP transaction. The result is
	// an empty list if that state object was never set.
	static ParameterList getHeadersForThisStep(TestExec ts) {
		ParameterList pl;
		if(WSXML_HELPER2.isWSXMLTestNode(ts.getCurrentNode())) {
			pl = (ParameterList)ts.getStateObject("lisa." + ts.getCurrentNodeName() + ".httpheaders.rsp");
			if(pl == null) { pl = new ParameterList(); }
        } else {
        	pl = CommTrans.getResponseHeaders(ts);
        }
		return pl;
	}

    @Override public boolean supportsDynamicResponseToFilter() { return false; }
    // The instance fields are written only in initialize and the setters. Per-run output goes into
    // the TestExec state.
    @Override public boolean isThreadSafe() { return true; }
}
