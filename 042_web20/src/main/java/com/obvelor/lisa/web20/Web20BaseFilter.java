package com.obvelor.lisa.web20;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

/**
 * Abstraction of a Web 2.0 filter.
 * 
 * 
 */
public abstract class Web20BaseFilter extends FilterBaseImpl {

    //==========================================
    // Static Fields
    //==========================================

    /** Element key description. */
    public static final String ELEMENT_KEY_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BaseFilter.str.0");

    /** Element key. */
    public static final String ELEMENT_KEY = "html.element";

    /** Regex key description. */
    public static final String REGEX_KEY_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BaseFilter.str.1");

    /** Regex key. */
    public static final String REGEX_KEY = "regex";

    /** Attribute key description. */
    public static final String ATTRIBUTE_KEY_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BaseFilter.str.2");

    /** Attribute key. */
    public static final String ATTRIBUTE_KEY = "attribute";

    /** Javascript key description. */
    public static final String JAVASCRIPT_KEY_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BaseFilter.str.3");

    /** Javascript key. */
    public static final String JAVASCRIPT_KEY = "javascript";

    /** Function key description. */
    @NonNls
    public static final String FUNCTION_KEY_DESC = "Function";

    /** Function key. */
    public static final String FUNCTION_KEY = "function";

    /** Composite key description. */
    public static final String COMPOSITE_KEY_DESC = ModuleWeb20.resources.get("autogen.web20.Web20BaseFilter.str.4");

    /** Composite key. */
    public static final String COMPOSITE_KEY = "composite";

    //==========================================
    // Member Fields
    //==========================================

    /** Key of the value as defined by the test. */
    protected String m_propKey;

    /** HTML element to bind to. */
    protected String m_element;

    /** Regex to filter response. */
    protected String m_regex;

    /** Attribute to bind to. */
    protected String m_attribute;

    /** Javascript to filter response. */
    protected StringBuffer m_javascript;

    /** Function to plug-in. */
    protected String m_function;

    /** Sub-filter composition. */
    protected String m_composite;

    //==========================================
    // Public Methods
    //==========================================

    /**
     * @return Returns the propKey.
     */
    public String getPropKey() {
        return m_propKey;
    }

    /**
     * @param propKey The propKey to set.
     */
    public void setPropKey(String propKey) {
        m_propKey = propKey;
    }

    /**
     * @return Returns the element.
     */
    public String getElement() {
        return m_element;
    }

    /**
     * @param element The element to set.
     */
    public void setElement(String element) {
        m_element = element;
    }

    /**
     * @return Returns the regex.
     */
    public String getRegex() {
        return m_regex;
    }

    /**
     * @param regex The regex to set.
     */
    public void setRegex(String regex) {
        m_regex = regex;
    }

    /**
     * @return Returns the attribute.
     */
    public String getAttribute() {
        return m_attribute;
    }

    /**
     * @param attribute The attribute to set.
     */
    public void setAttribute(String attribute) {
        m_attribute = attribute;
    }

    /**
     * @return Returns the javascript.
     */
    public StringBuffer getJavascript() {
        return m_javascript;
    }

    /**
     * @param javascript The javascript to set.
     */
    public void setJavascript(StringBuffer javascript) {
        m_javascript = javascript;
    }

    /**
     * @return Returns the function.
     */
    public String getFunction() {
        return m_function;
    }

    /**
     * @param function The function to set.
     */
    public void setFunction(String function) {
        m_function = function;
    }

    /**
     * @return Returns the composite.
     */
    public String getComposite() {
        return m_composite;
    }

    /**
     * @param composite The composite to set.
     */
    public void setComposite(String composite) {
        m_composite = composite;
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#subPreFilter(com.obvelor.lisa.test.TestExec)
     */
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        // Returning false from both filter hooks means these filters do no work in the step
        // lifecycle themselves; the behaviour lives in the parameters they carry.
        return false;
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#subPostFilter(com.obvelor.lisa.test.TestExec)
     */
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        return false;
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#supportsDesignTimeExecution()
     */
    public boolean supportsDesignTimeExecution() {
        // Design-time execution and dynamic response are both switched off for every subclass
        // unless it overrides these methods.
        return false;
    }

    /**
     *
     * @see com.obvelor.lisa.test.FilterBase#supportsDynamicResponseToFilter()
     */
    public boolean supportsDynamicResponseToFilter() {
        return false;
    }

}
