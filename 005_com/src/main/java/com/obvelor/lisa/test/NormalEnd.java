package com.obvelor.lisa.test;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The step that ends the test normally. A test reaches it through the step name "end" (see
 * {@link TestCase#findNodeToRun(String)}) or as a step of its own.
 */
public class NormalEnd extends TestNode {

	public NormalEnd() {
		super();
		elseNode = null;
	}

	@Override
	public String getTypeName() {
		return getClass().getSimpleName();
	}

	@Override
	public boolean isEndNode() {
		return true;
	}

	@Override
	public void initialize(TestCase test, Element node) throws TestDefException {
		// no settings of its own
	}

	@Override
	public void writeSubXML(PrintWriter pw) {
		// no settings of its own
	}

	@Override
	protected void execute(TestExec ts) throws TestRunException {
		ts.raiseEvent(TestEvent.EVENT_NORMALEND, getName(), getLog());
		ts.endTest();
	}
}
