/*
 * Web 2.0 filter configured by four string settings, an HTML element, a regular expression, a
 * function and a property key, held in fields of its base class and read from and listed under the
 * same keys.
 */
package com.obvelor.lisa.web20;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

@Filter(nameKey="com.obvelor.lisa.web20.Web20TextFilter.name", // NOTRANS
    descriptionKey="com.obvelor.lisa.web20.Web20TextFilter.description", // NOTRANS
    moduleKey="com.obvelor.lisa.web20.ModuleWeb20",
    category={"web20", "web20_favorites"},
    controller="com.obvelor.lisa.editor.FilterController",
    editor="com.obvelor.lisa.editor.DefaultFilterEditor")
public class Web20TextFilter extends Web20BaseFilter {

  @Override
public String getTypeName() {
    return ModuleWeb20.resources.get("autogen.web20.Web20TextFilter.str.0");
  }

  public void initialize(Element e) throws TestDefException {
    // Each value may come from an attribute or from child text; the keys match those in
    // getParameters.
    m_element = XMLUtils.getAttributeOrChildText(e, "html.element");
    m_regex = XMLUtils.getAttributeOrChildText(e, "regex");
    m_function = XMLUtils.getAttributeOrChildText(e, "function");
    m_propKey = XMLUtils.getAttributeOrChildText(e, "prop");
  }

  public ParameterList getParameters() {
    ParameterList p = new ParameterList();
    p.addParameter(new Parameter(ELEMENT_KEY_DESC, "html.element", m_element,
        String.class));
    p.addParameter(new Parameter(REGEX_KEY_DESC, "regex", m_regex,
        String.class));

    p.addParameter(new Parameter("Function", "function", m_function, String.class));

    // Unlike the other three settings, the prop value is typed as a test property instead of a
    // plain string.
    p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", m_propKey,
        TestExec.PROPERTY_PARAM_TYPE));
    return p;
  }

}
