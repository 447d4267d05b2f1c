/*
 * Holds the settings of a Web 2.0 filter bound to an HTML element: the element, a function and a
 * property key. initialize fills these from the step's XML, and getParameters returns them as a
 * parameter list. Attribute, regex, javascript and composite from Web20BaseFilter stay unset by
 * this class.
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
 * Abstraction of element Web 2.0 filter.
 * 
 * 
 */
@Filter(
    nameKey = "com.obvelor.lisa.web20.Web20ElementFilter.name",
    descriptionKey = "com.obvelor.lisa.web20.Web20ElementFilter.description", 
    moduleKey = "com.obvelor.lisa.web20.ModuleWeb20",
    category = { "web20", "web20_favorites" },
    controller = "com.obvelor.lisa.editor.FilterController", 
    editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class Web20ElementFilter extends Web20BaseFilter {

    //==========================================
    // Constructors
    //==========================================

    /**
     * Default Constructor.
     */
    public Web20ElementFilter() {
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
        return ModuleWeb20.resources.get("autogen.web20.Web20ElementFilter.str.0");
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#initialize(org.w3c.dom.Element)
     */
    public void initialize(Element e) throws TestDefException {
        // Each value is read as either an attribute or child text of e under its key. Each call
        // replaces all three fields, whatever they held before.
        m_element = XMLUtils.getAttributeOrChildText(e, ELEMENT_KEY);
        m_function = XMLUtils.getAttributeOrChildText(e, FUNCTION_KEY);
        m_propKey = XMLUtils.getAttributeOrChildText(e, "prop");
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#getParameters()
     */
    public ParameterList getParameters() {
        // Entries are listed as element, function, property, each keyed by the same string
        // initialize reads. The property entry is typed TestExec.PROPERTY_PARAM_TYPE so it is
        // marked as a test property rather than a plain string.
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(ELEMENT_KEY_DESC, ELEMENT_KEY, m_element, String.class));
        p.addParameter(new Parameter(FUNCTION_KEY_DESC, FUNCTION_KEY, m_function, String.class));
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", m_propKey, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

}
