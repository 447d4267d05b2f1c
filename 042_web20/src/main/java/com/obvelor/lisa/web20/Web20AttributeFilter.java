/*
 * Holds the settings of a Web 2.0 filter that targets an attribute: an HTML element, an attribute
 * name, a function and a property key. initialize fills these four fields from the step's XML, and
 * getParameters hands the same four values back as a parameter list. The fields live in
 * Web20BaseFilter, whose sub-filter hooks return false and are not overridden here, so this class
 * carries configuration rather than doing filtering work itself.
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
 * Abstraction of standard (attribute/function/property) Web 2.0 filter.
 * 
 * 
 */
@Filter(
    nameKey = "com.obvelor.lisa.web20.Web20AttributeFilter.name",
    descriptionKey = "com.obvelor.lisa.web20.Web20AttributeFilter.description", 
    moduleKey = "com.obvelor.lisa.web20.ModuleWeb20",
    category = { "web20", "web20_favorites" },
    controller = "com.obvelor.lisa.editor.FilterController", 
    editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class Web20AttributeFilter extends Web20BaseFilter {

    //==========================================
    // Constructors
    //==========================================

    /**
     * Default Constructor.
     */
    public Web20AttributeFilter() {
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
        return ModuleWeb20.resources.get("autogen.web20.Web20AttributeFilter.str.0");
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#initialize(org.w3c.dom.Element)
     */
    public void initialize(Element e) throws TestDefException {
        // Each call overwrites all four fields, reading each one as either an attribute or child
        // text of e. Regex, javascript and composite are left as they were.
        m_element = XMLUtils.getAttributeOrChildText(e, ELEMENT_KEY);
        m_attribute = XMLUtils.getAttributeOrChildText(e, ATTRIBUTE_KEY);
        m_function = XMLUtils.getAttributeOrChildText(e, FUNCTION_KEY);
        m_propKey = XMLUtils.getAttributeOrChildText(e, "prop");
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#getParameters()
     */
    public ParameterList getParameters() {
        // Each parameter is keyed by the same string that initialize reads, so renaming a key
        // means changing both methods. The property entry is typed TestExec.PROPERTY_PARAM_TYPE
        // rather than String.class.
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(ELEMENT_KEY_DESC, ELEMENT_KEY, m_element, String.class));
        p.addParameter(new Parameter(ATTRIBUTE_KEY_DESC, ATTRIBUTE_KEY, m_attribute, String.class));
        p.addParameter(new Parameter(FUNCTION_KEY_DESC, FUNCTION_KEY, m_function, String.class));
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", m_propKey, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

}
