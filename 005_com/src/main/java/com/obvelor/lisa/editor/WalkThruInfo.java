package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;

import java.util.UUID;
import java.util.Vector;

/**
 * The state of an interactive test run (the walk-through of a test case): the test case being
 * edited, the test made from it, its executor, the history of the steps run (one
 * {@link WalkThruNodeExecInfo} each, the last one being the current step) and the file the run is
 * saved to.
 */
public class WalkThruInfo {

	private TestCaseInfo tc;
	private String tcXML;
	private TestCase test;
	private TestExec ts;
	private final String run = "ITR-" + UUID.randomUUID();
	private Vector<WalkThruNodeExecInfo> nodeExecHistory = new Vector<WalkThruNodeExecInfo>();
	private WalkThruNodeExecInfo cNodeExecInfo;
	private String itrDocFile;

	public TestCaseInfo getTc() {
		return tc;
	}

	public void setTc(TestCaseInfo tc) {
		this.tc = tc;
	}

	/** the XML the test was made from (to see whether the editor changed it since) */
	public String getTcXML() {
		return tcXML;
	}

	public void setTcXML(String tcXML) {
		this.tcXML = tcXML;
	}

	public TestCase getTest() {
		return test;
	}

	public void setTest(TestCase test) {
		this.test = test;
	}

	public TestExec getTs() {
		return ts;
	}

	public void setTs(TestExec ts) {
		this.ts = ts;
	}

	/** the run id of this interactive run's executor (one per run) */
	public String getRun() {
		return run;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Vector getNodeExecHistory() {
		return nodeExecHistory;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setNodeExecHistory(Vector nodeExecHistory) {
		this.nodeExecHistory = nodeExecHistory;
	}

	/** the step being run (the last of the history), null before the first */
	public WalkThruNodeExecInfo getcNodeExecInfo() {
		return cNodeExecInfo;
	}

	public void setcNodeExecInfo(WalkThruNodeExecInfo cNodeExecInfo) {
		this.cNodeExecInfo = cNodeExecInfo;
	}

	/** the file the run is saved to, null while unsaved */
	public String getItrDocFile() {
		return itrDocFile;
	}

	public void setItrDocFile(String itrDocFile) {
		this.itrDocFile = itrDocFile;
	}
}
