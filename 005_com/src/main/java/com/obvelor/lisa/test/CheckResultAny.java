package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Asserts that the step has a result (not null and not empty).
 */
public class CheckResultAny extends CheckResult {

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.CheckResultAny.name");
	}

	@Override
	public ParameterList getCustomParameters() {
		return new ParameterList();
	}

	@Override
	public void initialize(Element e) throws TestDefException {
	}

	@Override
	public void writeSubXML(PrintWriter ps) {
	}

	@Override
	protected boolean evaluate(TestExec ts, Object result) {
		return result != null && result.toString().length() > 0;
	}
}
