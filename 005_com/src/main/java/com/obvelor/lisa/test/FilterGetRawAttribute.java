package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

/**
 * Filter storing the value of the n-th "attribute=value" pair found anywhere in the raw response
 * text (in links, scripts, hidden fields written by script...), or only in the text an XPath
 * selects in the response when one is set.
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterGetRawAttribute.name",
        descriptionKey = "com.obvelor.lisa.test.FilterGetRawAttribute.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {"html"},
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterGetRawAttribute extends FilterBaseImpl {
  private static final String TYPENAME = ModuleLegacy.resources.get("test.fgetrawattr.typeNameMsg");
  private static final String VALUE_END = "&\"'<>; \t\r\n";
  public static final String XPATH_PARAM = "xpath";
  private String attrib;
  private String prop;
  private int count = 1;
  private String xpath;

  public FilterGetRawAttribute() { }

  public FilterGetRawAttribute(String attrib, int count, String prop) {
    this.attrib = attrib;
    this.count = count;
    this.prop = prop;
  }

  public void setXPath(String xpath) {
    this.xpath = xpath;
  }

  /**
   * Which occurrence of "attrib=" in the text carries the value.
   * @return the 1-based occurrence, or 0 when no occurrence has it
   */
  public static int findCountOfAttribute(String text, String attrib, String value) {
    if (text == null || StrUtil.isEmpty(attrib)) return 0;
    for (int n = 1; ; n++) {
      String v = findValue(text, attrib, n);
      if (v == null) return 0;
      if (v.equals(value)) return n;
    }
  }

  /** The value of the n-th "attrib=" in the text, or null when there are fewer. */
  static String findValue(String text, String attrib, int n) {
    String key = attrib + "=";
    int at = -1;
    for (int i = 0; i < n; i++) {
      at = text.indexOf(key, at + 1);
      if (at < 0) return null;
    }
    int start = at + key.length();
    if (start < text.length() && (text.charAt(start) == '"' || text.charAt(start) == '\'')) start++;
    int end = start;
    while (end < text.length() && VALUE_END.indexOf(text.charAt(end)) < 0) end++;
    return text.substring(start, end);
  }

  @Override
  public String getTypeName() { return TYPENAME; }

  @Override
  public ParameterList getParameters() {
    ParameterList p = new ParameterList();
    p.addParameter(new Parameter(ATTRIB_PARAM_DESC, ATTRIB_PARAM, attrib, String.class));
    p.addParameter(new Parameter(TAGN_PARAM_DESC, TAGN_PARAM, String.valueOf(count), TestExec.PROPERTY_PARAM_NON_ZERO_NUMBER));
    p.addParameter(new Parameter(PROP_PARAM_DESC, PROP_PARAM, prop, TestExec.PROPERTY_PARAM_TYPE));
    if (!StrUtil.isEmpty(xpath))
      p.addParameter(new Parameter(XPATH_PARAM, xpath));
    return p;
  }

  @Override
  public void initialize(Element e) throws TestDefException {
    attrib = XMLUtils.getAttributeOrChildText(e, ATTRIB_PARAM);
    try {
      count = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, TAGN_PARAM));
    } catch (Exception ex) {
      count = 1;
    }
    prop = XMLUtils.getAttributeOrChildText(e, PROP_PARAM);
    xpath = XMLUtils.getAttributeOrChildText(e, XPATH_PARAM);
    if (StrUtil.isEmpty(attrib) || StrUtil.isEmpty(prop)) {
      throw new TestDefException(ModuleLegacy.resources.get("test.fgetrawattr.needstuff"), null);
    }
  }

  @Override
  public boolean subPreFilter(TestExec ts) throws TestRunException { return false; }

  @Override
  public boolean subPostFilter(TestExec ts) throws TestRunException {
    Object o = getValueToFilter(ts);
    if (!StrUtil.isEmpty(xpath)) {
      try {
        o = XPathFactory.newInstance().newXPath().evaluate(ts.parseInState(xpath), getValueToFilterAsDocument(ts));
      } catch (XPathExpressionException e) {
        throw new TestRunException(e.getMessage(), e);
      }
    }
    String v = o == null ? null : findValue(o.toString(), ts.parseInState(attrib), count);
    ts.setStateValue(prop, v == null ? "" : v);
    return false;
  }
}
