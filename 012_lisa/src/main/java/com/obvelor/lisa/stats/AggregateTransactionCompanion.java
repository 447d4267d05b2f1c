package com.obvelor.lisa.stats;

import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Companion class to relate specific steps into named agglomerations for later reporting. I.e., all of the steps I
 * selected here have an "aggregate" name which I can see later.
 */
public class AggregateTransactionCompanion extends CompanionBase implements Serializable {

	public static final String AGGNAME_TAG = "AggName";
	public static final String START_TAG = "Start";
	public static final String STEPS_TAG = "Steps";
	public static final String STEP_TAG = "step";
	public static final String END_TAG = "end";

	private String aggName = "Aggregate";
	private String start = "";
	private List steps = new LinkedList();
	private String end = "";

	/**
	 * ctor.
	 */
	public AggregateTransactionCompanion() {
		super();
	}

	/**
	 * name of this type of companion.
	 */
	public String getTypeName() {
		return "Aggregate Transaction Companion";
	}

	/**
	 * get name of the aggregate.
	 */
	public String getAggName() {
		return aggName;
	}

	/**
	 * set name of the aggregate.
	 */
	public void setAggName(String name) {
		this.aggName = name;
	}

	/**
	 * get start step name.
	 */
	public String getStart() {
		return start;
	}

	/**
	 * set start step name.
	 */
	public void setStart(String start) {
		this.start = start;
	}

	/**
	 * get step names.
	 */
	public List getSteps() {
		return steps;
	}

	/**
	 * set step names.
	 */
	public void setSteps(List steps) {
		this.steps = steps;
	}

	/**
	 * get end step name.
	 */
	public String getEnd() {
		return end;
	}

	/**
	 * set end step name.
	 */
	public void setEnd(String end) {
		this.end = end;
	}

	/**
	 * initialize from XML.
	 */
	public void initialize(Element parent) throws TestDefException {

		// Each missing child yields whatever the XML helper returns for absent text, replacing the
		// field defaults.
		this.aggName = XMLUtils.findChildGetItsText(parent, AGGNAME_TAG);
		this.start = XMLUtils.findChildGetItsText(parent, START_TAG);

		Element el = XMLUtils.findChildElement(parent, STEPS_TAG);
		// Without a Steps element the list is reset to empty, so a reused instance does not keep
		// old steps.
		if (el != null) {
			this.steps = XMLUtils.readChildStrings(el, STEP_TAG);
		} else {
			this.steps = new LinkedList();
		}

		this.end = XMLUtils.findChildGetItsText(parent, END_TAG);
	}

	/**
	 * output to XML.
	 */
	public void writeSubXML(PrintWriter pw) {
		// Writes tags in the same order and with the same names that initialize reads back.
		XMLUtils.streamTagAndChild(pw, AGGNAME_TAG, aggName);
		XMLUtils.streamTagAndChild(pw, START_TAG, this.start);

		XMLUtils.streamOpenTag(pw, STEPS_TAG);
		XMLUtils.streamListOfStrings(pw, steps, STEP_TAG);
		XMLUtils.streamCloseTag(pw, STEPS_TAG);

		XMLUtils.streamTagAndChild(pw, END_TAG, this.end);
	}

	/**
	 * start up tracking for this aggregate.
	 */
	public void testStarting(TestExec ts) throws TestRunException {
		// The listener registers itself with the test's event manager in its constructor, so no
		// reference needs to be kept here. It copies the step list into an array at this point, so
		// later edits to steps do not affect a running test.
		new AggregateTransEventListener(ts, aggName, start, steps, end);
	}

	/**
	 * at the end of a test, nothing to do here.
	 */
	public void testEnded(TestExec ts) throws TestRunException {
	}

	private static final long serialVersionUID = -6498065795639178065L;

}
