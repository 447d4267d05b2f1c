/*
 * Holds the settings of a Web 2.0 filter built around a composite value, together with a function
 * and a property key. initialize reads these three from the step's XML, and getParameters returns
 * them as a parameter list. The element, attribute, regex and javascript fields inherited from
 * Web20BaseFilter are neither read nor listed here.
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
 * Abstraction of compositing Web 2.0 filter.
 * 
 * 
 */
@Filter(
    nameKey = "com.obvelor.lisa.web20.Web20CompositeFilter.name",
    descriptionKey = "com.obvelor.lisa.web20.Web20CompositeFilter.description",
    moduleKey = "com.obvelor.lisa.web20.ModuleWeb20",
    category = { "web20", "web20_favorites" },
    controller = "com.obvelor.lisa.editor.FilterController", 
    editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class Web20CompositeFilter extends Web20BaseFilter {

    //==========================================
    // Constructors
    //==========================================

    /**
     * Default Constructor.
     */
    public Web20CompositeFilter() {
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
        return ModuleWeb20.resources.get("autogen.web20.Web20CompositeFilter.str.0");
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#initialize(org.w3c.dom.Element)
     */
    public void initialize(Element e) throws TestDefException {
        // Each of the three values is read as either an attribute or child text of e under its
        // key. Every call overwrites all three fields.
        m_composite = XMLUtils.getAttributeOrChildText(e, COMPOSITE_KEY);
        m_function = XMLUtils.getAttributeOrChildText(e, FUNCTION_KEY);
        m_propKey = XMLUtils.getAttributeOrChildText(e, "prop");
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#getParameters()
     */
    public ParameterList getParameters() {
        // The keys match those read in initialize: composite, function and the literal prop. Only
        // the property entry uses TestExec.PROPERTY_PARAM_TYPE; the other two are plain
        // String.class.
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(COMPOSITE_KEY_DESC, COMPOSITE_KEY, m_composite, String.class));
        p.addParameter(new Parameter(FUNCTION_KEY_DESC, FUNCTION_KEY, m_function, String.class));
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", m_propKey, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

}
