package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleLegacy;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A step that does nothing by itself: it only takes part in the flow, so its filters and
 * assertions run and decide the next step (a start step, a branch point, a placeholder).
 */
public class NoTransNode extends TestNode {

	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.notrans.typeNameMsg");
	}

	@Override
	public boolean canDeployToVSE() {
		return true;
	}

	@Override
	protected void execute(TestExec ts) throws TestRunException {
		// no work: the filters and assertions of the step do what is needed
	}

	@Override
	public void initialize(TestCase test, Element node) throws TestDefException {
		// no settings of its own
	}

	@Override
	public void writeSubXML(PrintWriter pw) {
		// no settings of its own
	}
}
