/*
 * Finds the Nth element in the filtered value, read as a DOM document, whose tag matches a
 * configured name, and stores that element's child text in a state property. initialize reads the
 * tag, the count and the target property from the step XML, and getParameters hands the same three
 * values back to the editor. Only the post-filter does work. The tag is expanded from test state
 * at run time, and the match ignores case.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Filter used to extract element value.
 *
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterGetChildText.name",
        descriptionKey = "com.obvelor.lisa.test.FilterGetChildText.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {"html", "html_favorites"},
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterGetChildText extends FilterBaseImpl {
  private static final String TYPEMAP = ModuleLegacy.resources.get("test.fgettext.typeNameMsg");
  private static Log cat = LogFactory.getLog(FilterGetChildText.class);
  private String tag;
  private String prop;
  // 1-based position among matching elements; 1 means the first match, and initialize falls back
  // to 1 when the count text is missing or not a number.
  private int count=1;

  public FilterGetChildText() { }
  public FilterGetChildText(String tag, int count, String prop) {
    this.tag = tag;
    this.count = count;
    this.prop = prop;
  }

  @Override
public String getTypeName() { return TYPEMAP; }

  @Override
public ParameterList getParameters() {
    ParameterList p = new ParameterList();
    p.addParameter(new Parameter(TAG_PARAM_DESC, TAG_PARAM, tag, TestExec.TAG_PARAM_TYPE));
    p.addParameter(new Parameter(TAGN_PARAM_DESC, TAGN_PARAM, String.valueOf(count),TestExec.PROPERTY_PARAM_NON_ZERO_NUMBER));
    p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE));
    return p;
  }

  @Override
public void initialize(Element e) throws TestDefException {
    this.tag = XMLUtils.getAttributeOrChildText(e, TAG_PARAM);
    try {
	      // Integer.parseInt throws on null as well as on non-numeric text, so an absent count
	      // also lands in the fallback below.
	      this.count = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, TAGN_PARAM));
	    } catch (Exception ex) {
	      this.count = 1;
	    }
    this.prop=XMLUtils.getAttributeOrChildText(e, "prop");
    // Tag and target property are required, while count is not range-checked here.
    if (tag == null || tag.length() == 0 || prop == null || prop.length() == 0) {
      throw new TestDefException(ModuleLegacy.resources.get("test.fgettext.needstuff"), null);
    }

  }

  public String getTag() { return tag; }

  public String getProp() { return prop; }

  public int getCount() {
      return count;
  }


  @Override
public boolean subPreFilter(TestExec ts) throws TestRunException { return false; }

  @Override
public boolean subPostFilter(TestExec ts) throws TestRunException {
    try {
        //The HTML document to be parsed
        Document doc = getValueToFilterAsDocument(ts);
        Element currentNode = null,temporaryNode=null;
        String strTagName=ts.parseInState(tag);
        String strNodeName;
        // The "*" query returns every element in document order at any depth, so the count runs
        // over the whole document, not only direct children.
        NodeList allNL=doc.getElementsByTagName("*");
        int nCount=count;
        int nLen=allNL.getLength();
        String tagName = null;
        for (int i=0; i < nLen; i++) {
            temporaryNode=(Element)allNL.item(i);
            strNodeName=temporaryNode.getNodeName()==null?null:temporaryNode.getNodeName().trim();
            // With an unprefixed tag, a node's namespace prefix is dropped before comparing, so
            // "item" matches "ns:Item". A prefixed tag such as "ns:item" must match the full node
            // name.
            if (!strTagName.contains(":")){
            	if(strNodeName.contains(":")){
            		int index =strNodeName.trim().indexOf(":");
            		tagName = strNodeName.trim().substring(index+1);
            	}else{
            		tagName = strNodeName;
            	}
            }else{
            tagName = strNodeName;
            }
            if (tagName !=null && tagName.equalsIgnoreCase(strTagName))
            {
                // Example: with count 2 and elements item, other, item, the first item leaves
                // nCount at 1 and the second reaches 0 and is chosen. A count of zero or less
                // drops below zero and never hits 0, so nothing is chosen.
                nCount--;
                if (nCount==0)
                {
                    currentNode=temporaryNode;
                    break;
                }
            }
        }
        // With too few matches, the property is blanked to an empty string rather than left at its
        // earlier value, and the step carries on.
        if (currentNode==null)
        {
            ts.setStateValue(prop, "");
            cat.info(ModuleLegacy.resources.get("test.fgettext.notenoughtags"));
            return false;
        }

        String v = StrUtil.safeString(XMLUtils.getChildText(currentNode));

        ts.setStateValue(prop, v);
    } catch (Exception e) {
        throw new TestRunException(ModuleLegacy.resources.get("test.fgettext.ex"), e);
    }
    return false;
  }

}
