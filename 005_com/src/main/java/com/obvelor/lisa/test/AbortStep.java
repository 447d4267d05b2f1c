package com.obvelor.lisa.test;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The step that aborts the test. A test reaches it through the step name "abort" (see
 * {@link TestCase#findNodeToRun(String)}) or as a step of its own.
 */
public class AbortStep extends TestNode {

	public AbortStep() {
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
		ts.raiseEvent(TestEvent.EVENT_ABORT, getName(), getLog());
		ts.endTest();
	}
}
