/*
 * Copies the value found under the filter's source property key into a second property, before the
 * step runs, after it runs, or both. The "fromProp" setting replaces the source key held by the
 * base class, and "toProp" names the target. The pre and post flags decide which of subPreFilter
 * and subPostFilter perform the shared copy routine, and both hooks return false.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Filter used to copy the contents of one property into another
 *
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterProperty2Property.name",
        descriptionKey = "com.obvelor.lisa.test.FilterProperty2Property.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {"other",  "util"},
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor")

public class FilterProperty2Property extends FilterBaseImpl {

  @NonNls private static final String FROM_PROP_PARAM = "fromProp";

  @NonNls private static final String TO_PROP_PARAM = "toProp";
  private static final String TO_PROP_PARAM_DESC = ModuleLegacy.resources.get("test.fp2p.todesc");

  @NonNls private static final String PRE_PROC_PARAM = "pre";
  private static final String PRE_PROC_PARAM_DESC = ModuleLegacy.resources.get("test.fp2p.pre");

  @NonNls private static final String POST_PROC_PARAM = "post";
  private static final String POST_PROC_PARAM_DESC = ModuleLegacy.resources.get("test.fp2p.post");

  private String to;
  // Only post has the initializer true; pre starts false, which matches the defaults initialize
  // applies when the flags are absent.
  private boolean pre, post = true;

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public boolean isPre() {
    return pre;
  }

  public void setPre(boolean pre) {
    this.pre = pre;
  }

  public boolean isPost() {
    return post;
  }

  public void setPost(boolean post) {
    this.post = post;
  }

  @Override
  public String getTypeName() {
	    return ModuleLegacy.resources.get("test.fp2p.typeNameMsg");
  }

  @Override
  public ParameterList getParameters() {
    ParameterList p = new ParameterList();
    p.addParameter(new Parameter(TO_PROP_PARAM_DESC, TO_PROP_PARAM, to, TestExec.PROPERTY_PARAM_TYPE));
    // Both flags are offered to the editor as Boolean parameters holding the text "true" or
    // "false".
    p.addParameter(new Parameter(PRE_PROC_PARAM_DESC, PRE_PROC_PARAM, String.valueOf(pre), Boolean.class));
    p.addParameter(new Parameter(POST_PROC_PARAM_DESC, POST_PROC_PARAM, String.valueOf(post), Boolean.class));
    return p;
  }

  @Override
  public void initialize(Element e) throws TestDefException {
	  
	// The source key is only replaced when fromProp is given, so an empty value keeps whatever key
	// the base class already holds.
	String from = XMLUtils.getAttributeOrChildText(e, FROM_PROP_PARAM);
	if(!StrUtil.isEmpty(from)){
		setValueToFilterPropKey(from);
	}
    to = XMLUtils.getAttributeOrChildText(e, TO_PROP_PARAM);
    pre = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, PRE_PROC_PARAM), false);
    post = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, POST_PROC_PARAM), true);
    // Only the target is checked at load time; a missing source key is caught later, in copy, as a
    // run-time warning.
    if (StrUtil.isEmpty(to))
      throw new TestDefException(ModuleLegacy.resources.get("test.fp2p.needstuff"), null);
  }

  @Override
public boolean subPreFilter(TestExec ts) throws TestRunException {
    if (pre)
      copy(ts);
    return false;
  }

  @Override
public boolean subPostFilter(TestExec ts) throws TestRunException {
    if (post)
      copy(ts);
    return false;
  }

  private void copy(TestExec ts) {
    // Missing keys produce a warning and a skipped copy, not a failure.
    if (StrUtil.isEmpty(getValueToFilterPropKey()) || StrUtil.isEmpty(to)) {
      ts.warn(ModuleLegacy.resources.get("test.fp2p.typeNameMsg"), ModuleLegacy.resources.get("test.fp2p.runtimeMissingValues") + " ");
      return;
    }
    // A null source value leaves the target property untouched, so any earlier value there
    // survives.
    Object o = getValueToFilter(ts);
    if (o != null)
      ts.setStateValue(to, o);
  }

	@Override public boolean supportsDynamicResponseToFilter() {return true;}


}
