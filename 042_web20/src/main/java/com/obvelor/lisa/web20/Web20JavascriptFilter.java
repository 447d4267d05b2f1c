/*
 * Holds the settings of a Web 2.0 filter driven by a JavaScript snippet: an HTML element, the
 * script text, a function and a property key. initialize reads these from the step's XML, wrapping
 * the script in a fresh StringBuffer. getParameters lists all four, converting the buffer back to
 * a string and using an empty string if initialize has not yet built one.
 */
package com.obvelor.lisa.web20;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Abstraction of Web 2.0 Javascript filter.
 * 
 * 
 */
@Filter(
    nameKey = "com.obvelor.lisa.web20.Web20JavascriptFilter.name",
    descriptionKey = "com.obvelor.lisa.web20.Web20JavascriptFilter.description",
    moduleKey = "com.obvelor.lisa.web20.ModuleWeb20",
    category = { "web20", "web20_favorites" },
    controller = "com.obvelor.lisa.editor.FilterController", 
    editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class Web20JavascriptFilter extends Web20BaseFilter {

    //==========================================
    // Constructors
    //==========================================

    /**
     * Default Constructor.
     */
    public Web20JavascriptFilter() {
        // do nothing
    }

    //==========================================
    // Interface Implementation
    //==========================================

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#getTypeName()
     */
    public String getTypeName() {
        return ModuleWeb20.resources.get("autogen.web20.Web20JavascriptFilter.str.0");
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#initialize(org.w3c.dom.Element)
     */
    public void initialize(Element e) throws TestDefException {
        m_element = XMLUtils.getAttributeOrChildText(e, ELEMENT_KEY);
        // A new buffer on each call means re-initializing replaces the earlier script instead of
        // appending to it.
        m_javascript = new StringBuffer();
        // The script is read like the other values, as either an attribute or child text under the
        // javascript key.
        m_javascript.append(XMLUtils.getAttributeOrChildText(e, JAVASCRIPT_KEY));
        m_function = XMLUtils.getAttributeOrChildText(e, FUNCTION_KEY);
        m_propKey = XMLUtils.getAttributeOrChildText(e, "prop");
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#getParameters()
     */
    public ParameterList getParameters() {
        // Entries are listed as element, javascript, function, property, keyed as initialize reads
        // them.
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(ELEMENT_KEY_DESC, ELEMENT_KEY, m_element, String.class));
        // The null check covers a filter created through the constructor or setJavascript(null)
        // without initialize. The text is passed as a string but typed StringBuffer.class,
        // matching the field.
        p.addParameter(new Parameter(JAVASCRIPT_KEY_DESC, JAVASCRIPT_KEY, m_javascript != null ? m_javascript
                .toString() : "", StringBuffer.class));
        p.addParameter(new Parameter(FUNCTION_KEY_DESC, FUNCTION_KEY, m_function, String.class));
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", m_propKey, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

}
