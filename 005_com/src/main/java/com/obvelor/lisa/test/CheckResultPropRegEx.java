package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Asserts that a property (element {@code <prop>}) matches a regular expression (element
 * {@code <param>}).
 */
public class CheckResultPropRegEx extends CheckResultRegEx {

	public static final String PROP = "prop";
	public static final String PROP_DESC = ModuleLegacy.resources.get("test.crpropregex.propparam");

	private String prop;

	public void setProp(String prop) {
		this.prop = prop;
	}

	public String getProp() {
		return prop;
	}

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.CheckResultPropRegEx.name");
	}

	@Override
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(PROP_DESC, PROP, StrUtil.safeString(prop), TestExec.PROPERTY_PARAM_TYPE));
		pl.addParameter(new Parameter(PARAM_DESC, PARAM, StrUtil.safeString(param)));
		return pl;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		prop = XMLUtils.findChildGetItsText(e, PROP);
		param = XMLUtils.findChildGetItsText(e, PARAM);
	}

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		Object o = ts.getStateObject(ts.parseInState(prop));
		return super.evaluate(ts, o);
	}
}
