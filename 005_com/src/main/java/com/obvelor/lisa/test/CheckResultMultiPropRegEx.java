package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Asserts that each of several properties matches its regular expression. The pairs are kept
 * as a parameter list (key: property, value: expression) in the element {@code <props>}.
 */
public class CheckResultMultiPropRegEx extends CheckResult {

	public static final String PROPS = "props";

	private ParameterList props = new ParameterList();

	public ParameterList getProps() {
		return props;
	}

	public void setProps(ParameterList props) {
		this.props = props == null ? new ParameterList() : props;
	}

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.CheckResultMultiPropRegEx.name");
	}

	@Override
	public ParameterList getCustomParameters() {
		return props;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		Element pe = XMLUtils.findChildElement(e, PROPS);
		props = new ParameterList();
		if (pe != null)
			props.addChildNodes(pe);
	}

	@Override
	public void writeSubXML(PrintWriter ps) {
		ps.println("        <" + PROPS + ">");
		props.writeXML(ps, 10);
		ps.println("        </" + PROPS + ">");
	}

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		for (Parameter p : props) {
			String key = ts.parseInState(p.getKey());
			Object v = ts.getStateObject(key);
			if (!CheckResultRegEx.regEx(ts, p.getValue(), v == null ? null : v.toString())) {
				setValueDetail(v == null ? null : v.toString(), p.getValue());
				setFailDetail(key);
				return false;
			}
		}
		return true;
	}
}
