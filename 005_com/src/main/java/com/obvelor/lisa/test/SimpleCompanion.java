package com.obvelor.lisa.test;

import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A companion whose settings are a plain list of parameters, stored as the children of its
 * {@code <Companion>} element.
 */
public abstract class SimpleCompanion extends CompanionBase {

	private static final long serialVersionUID = 1L;

	private ParameterList params = new ParameterList();

	public ParameterList getParameters() {
		return params;
	}

	public void setParameters(ParameterList params) {
		this.params = params == null ? new ParameterList() : params;
	}

	@Override
	public Object getCustomParams() {
		return getParameters();
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		// only the child elements are settings; the type and name attributes belong to the
		// companion element itself
		params = new ParameterList();
		params.addChildNodes(e);
	}

	@Override
	public void writeSubXML(PrintWriter pw) {
		getParameters().writeSimpleUnsafeXML(pw, 6);
	}

	@Override
	public final void testStarting(TestExec ts) throws TestRunException {
		testStarting(getParameters(), ts);
	}

	@Override
	public final void testEnded(TestExec ts) throws TestRunException {
		testEnded(getParameters(), ts);
	}

	protected abstract void testStarting(ParameterList params, TestExec ts) throws TestRunException;

	protected abstract void testEnded(ParameterList params, TestExec ts) throws TestRunException;
}
