package com.obvelor.lisa.perfmgr;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Holds and manages performance info for the Perf Report of a test suite
 */
public class SuitePerfInfo extends PerfInfo
{
    public static final String SUITE_NODEPERF_TAG = "SuitePerfInfo";
    public static final String TEST_CASE_TAG = "testcase";
    public static final String STAGING_DOC_TAG = "stagingdoc";
    public static final String COORDINATOR_TAG = "coordinator";
    public static final String SIMULATOR_TAG = "simulator";
    public static final String INSTANCE_COUNT_TAG = "instances";
    public static final String STATUS_TAG = "status";
    public static final String STATUS_PASS = "PASS";
    public static final String STATUS_FAIL = "FAIL";
    public static final String STATUS_SKIP = "SKIP";

    String testCase; // name of the test case
    String coordinator; // the coordinator
    String simulator; // the simulator
    String stagingDoc; // the staging doc
    String runName; // name of the run
    int    instances; // how many instances of this test case
    String status; // PASS, FAIL or SKIP

    public SuitePerfInfo()
    {
        super("suite");
    }

    /**
     * Throws NumberFormatException if the instances child is missing or not an integer.
     */
    public SuitePerfInfo(Element e)
    {
        super(e);

        testCase = XMLUtils.findChildGetItsText(e, TEST_CASE_TAG);
        coordinator = XMLUtils.findChildGetItsText(e, COORDINATOR_TAG);
        simulator = XMLUtils.findChildGetItsText(e, SIMULATOR_TAG);
        stagingDoc = XMLUtils.findChildGetItsText(e, STAGING_DOC_TAG);
        instances = Integer.parseInt(XMLUtils.findChildGetItsText(e,
                INSTANCE_COUNT_TAG));
        status = XMLUtils.findChildGetItsText(e, STATUS_TAG);
    }

    /**
     * Write out this report node: <br>
     * &lt;SuitePerfInfo&gt; <br>
     * &lt;/SuitePerfInfo&gt; <br>
     */
    @Override
	public void writeXML(PrintWriter ps)
    {
        XMLUtils.streamOpenTag(ps, SUITE_NODEPERF_TAG);

        // Shared with subclasses, which wrap the same elements in their own tag.
        writeXMLElements(ps);

        XMLUtils.streamCloseTag(ps, SUITE_NODEPERF_TAG);
    }

    @Override
	protected void writeXMLElements(PrintWriter ps)
    {
        // The base class elements are written first, before the suite fields, in the order the
        // element constructor reads them.
        super.writeXMLElements(ps);

        XMLUtils.streamTagAndChild(ps, TEST_CASE_TAG, testCase);
        XMLUtils.streamTagAndChild(ps, COORDINATOR_TAG, coordinator);
        XMLUtils.streamTagAndChild(ps, SIMULATOR_TAG, simulator);
        XMLUtils.streamTagAndChild(ps, STAGING_DOC_TAG, stagingDoc);
        XMLUtils.streamTagAndChild(ps, INSTANCE_COUNT_TAG, String
                .valueOf(instances));
        XMLUtils.streamTagAndChild(ps, STATUS_TAG, status);
    }

	/**
	 * @return the testCase.
	 */
	public String getTestCase() {
		return testCase;
	}

	/**
	 * @param testCase The testCase to set.
	 */
	public void setTestCase(String testCase) {
		this.testCase = testCase;
	}

	/**
	 * @return the coordinator.
	 */
	public String getCoordinator() {
		return coordinator;
	}

	/**
	 * @param coordinator The coordinator to set.
	 */
	public void setCoordinator(String coordinator) {
		this.coordinator = coordinator;
	}

	/**
	 * @return the simulator.
	 */
	public String getSimulator() {
		return simulator;
	}

	/**
	 * @param simulator The simulator to set.
	 */
	public void setSimulator(String simulator) {
		this.simulator = simulator;
	}

	/**
	 * @return the stagingDoc.
	 */
	public String getStagingDoc() {
		return stagingDoc;
	}

	/**
	 * @param stagingDoc The stagingDoc to set.
	 */
	public void setStagingDoc(String stagingDoc) {
		this.stagingDoc = stagingDoc;
	}

	/**
	 * @return the instances.
	 */
	public int getInstances() {
		return instances;
	}

	/**
	 * @param instances The instances to set.
	 */
	public void setInstances(int instances) {
		this.instances = instances;
	}

	/**
	 * @return the status.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status The status to set.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

    public boolean isPassTest()
    {
        // Throws if status was never set; the match ignores case, so "pass" counts as PASS.
        return status.equalsIgnoreCase(STATUS_PASS);
    }

}
