package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Filter storing an attribute of the n-th tag that has a given attribute value (for example the
 * "value" of the 2nd INPUT whose "name" is "sessionId").
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterTagByAttributeGetAttribute.name",
        descriptionKey = "com.obvelor.lisa.test.FilterTagByAttributeGetAttribute.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {"html", "html_favorites"},
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterTagByAttributeGetAttribute extends FilterBaseImpl {
  private static final String TYPENAME = ModuleLegacy.resources.get("test.ftagbyattr.typeNameMsg");
  public static final String SEARCH_ATTRIB_PARAM = "searchAttrib";
  public static final String SEARCH_VALUE_PARAM = "searchValue";
  private String tag;
  private String searchAttrib;
  private String searchValue;
  private String attrib;
  private String prop;
  private int count = 1;

  public FilterTagByAttributeGetAttribute() { }

  public FilterTagByAttributeGetAttribute(String tag, String searchAttrib, String searchValue, String attrib, int count, String prop) {
    this.tag = tag;
    this.searchAttrib = searchAttrib;
    this.searchValue = searchValue;
    this.attrib = attrib;
    this.count = count;
    this.prop = prop;
  }

  /**
   * Among the tags (under parent, or the whole document when null) whose searchAttrib is
   * searchValue, which one has attrib equal to value.
   * @return the 1-based count, or -1 when none has it
   */
  public static int findTagCount(Document doc, Element parent, String tag, String searchAttrib, String searchValue, String attrib, String value) {
    NodeList nl = parent == null ? doc.getElementsByTagName("*") : parent.getElementsByTagName("*");
    int n = 0;
    for (int i = 0; i < nl.getLength(); i++) {
      Element e = (Element) nl.item(i);
      if (e.getTagName().equalsIgnoreCase(tag) && e.getAttribute(searchAttrib).equalsIgnoreCase(searchValue)) {
        n++;
        if (e.getAttribute(attrib).equals(value)) return n;
      }
    }
    return -1;
  }

  @Override
  public String getTypeName() { return TYPENAME; }

  @Override
  public ParameterList getParameters() {
    ParameterList p = new ParameterList();
    p.addParameter(new Parameter(TAG_PARAM_DESC, TAG_PARAM, tag, TestExec.TAG_PARAM_TYPE));
    p.addParameter(new Parameter(SEARCH_ATTRIB_PARAM, searchAttrib));
    p.addParameter(new Parameter(SEARCH_VALUE_PARAM, searchValue));
    p.addParameter(new Parameter(ATTRIB_PARAM_DESC, ATTRIB_PARAM, attrib, String.class));
    p.addParameter(new Parameter(TAGN_PARAM_DESC, TAGN_PARAM, String.valueOf(count), TestExec.PROPERTY_PARAM_NON_ZERO_NUMBER));
    p.addParameter(new Parameter(PROP_PARAM_DESC, PROP_PARAM, prop, TestExec.PROPERTY_PARAM_TYPE));
    return p;
  }

  @Override
  public void initialize(Element e) throws TestDefException {
    tag = XMLUtils.getAttributeOrChildText(e, TAG_PARAM);
    searchAttrib = XMLUtils.getAttributeOrChildText(e, SEARCH_ATTRIB_PARAM);
    searchValue = XMLUtils.getAttributeOrChildText(e, SEARCH_VALUE_PARAM);
    attrib = XMLUtils.getAttributeOrChildText(e, ATTRIB_PARAM);
    try {
      count = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, TAGN_PARAM));
    } catch (Exception ex) {
      count = 1;
    }
    prop = XMLUtils.getAttributeOrChildText(e, PROP_PARAM);
    if (StrUtil.isEmpty(tag) || StrUtil.isEmpty(attrib) || StrUtil.isEmpty(prop)) {
      throw new TestDefException(ModuleLegacy.resources.get("test.ftagbyattr.needstuff"), null);
    }
  }

  @Override
  public boolean subPreFilter(TestExec ts) throws TestRunException { return false; }

  @Override
  public boolean subPostFilter(TestExec ts) throws TestRunException {
    try {
      Document doc = getValueToFilterAsDocument(ts);
      String t = ts.parseInState(tag), sa = ts.parseInState(searchAttrib), sv = ts.parseInState(searchValue);
      NodeList nl = doc.getElementsByTagName("*");
      int n = count;
      String v = "";
      for (int i = 0; i < nl.getLength() && n > 0; i++) {
        Element e = (Element) nl.item(i);
        if (e.getTagName().equalsIgnoreCase(t) && e.getAttribute(sa).equalsIgnoreCase(sv) && --n == 0)
          v = e.getAttribute(ts.parseInState(attrib));
      }
      ts.setStateValue(prop, v);
    } catch (Exception e) {
      throw new TestRunException(ModuleLegacy.resources.get("test.ftagbyattr.ex"), e);
    }
    return false;
  }
}
