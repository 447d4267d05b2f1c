/*
 * Swing editor panel for an AggregateTransactionCompanion held as the custom parameters of a
 * CompanionController. setCompanionInfo must run first, since it creates those parameters if they
 * are absent and the later methods cast and use them. display builds the widgets on its first call
 * and then loads the node lists and current values. The checkbox callbacks change the companion's
 * step list at once, while the name, start and end values are copied back only by save, after
 * isEditorValid has been consulted.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.NodeCheckBoxList;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for AggregateTransactionCompanion.
 */
public class AggregateTransactionCompanionEditor extends CustomCompanionEditor implements
		NodeCheckBoxList.NodeCheckBoxListSupport {

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.BrowserSelectionEditor");

	public static String BROWSERS_FILE = "httpbrowsers.xml";

	private TestCaseInfo tc;
	private CompanionController ci;
	private JTextField nameTF;
	private NodeListDropdown startDD;
	private NodeCheckBoxList stepsList;
	private NodeListDropdown endDD;

	/**
	 * ctor.
	 */
	public AggregateTransactionCompanionEditor() {
	}

	/**
	 * ctor.
	 */
	public AggregateTransactionCompanionEditor(TestCaseInfo tc, CompanionController ci) {
		// Without this call, ci and tc stay null and display or save would fail when they
		// dereference them.
		setCompanionInfo(tc, ci);
	}

	/**
	 * set companion info on us.
	 *
	 * @see com.obvelor.lisa.editor.CustomCompanionEditor#setCompanionInfo(com.obvelor.lisa.editor.TestCaseInfo,
	 *      com.obvelor.lisa.editor.CompanionController)
	 */
	public void setCompanionInfo(TestCaseInfo tc, CompanionController ci) {
		this.tc = tc;
		this.ci = ci;
		// Ensures a companion object exists, so the casts in display, setNodeChecked and save find
		// an AggregateTransactionCompanion and not null.
		if (ci.getCustomParameters() == null)
			ci.setCustomParams(new AggregateTransactionCompanion());
	}

	/**
	 * help for the dialog.
	 *
	 * @see com.obvelor.lisa.editor.CustomCompanionEditor#getHelpString()
	 */
	public String getHelpString() {
		return "Aggregate Steps allow you to make a collection of steps look like "
				+ "just one step from a reporting point of view.";
	}

	/**
	 * Builds the widgets once. Each label takes the width of the widest label, and each field sits
	 * 4 pixels to the right of its label and stretches to the parent's right edge. Rows are
	 * stacked 4 pixels apart, and the ending row sits below the participants list.
	 */
	private void setup() {
		setLayout(new ExpressionLayout());

		nameTF = new JTextField();
		startDD = new NodeListDropdown(false, false, false);
		stepsList = new NodeCheckBoxList(null, false, this);
		endDD = new NodeListDropdown(false, false, false);

		// Participants are chosen by checkbox; this object serves as the list's support callback
		// for visibility and checked state.
		stepsList.setForInspector();

		add(new JLabel("Aggregate name:", JLabel.RIGHT), "name = 'anl'; w = max(w, ssl.w, pl.w, esl.w); " + "h = max(h, an.h)");
		add(nameTF, "name = 'an'; x = anl.rx + 4; h = anl.h; place: rx = parent.rx");

		add(new JLabel("Starting step:", JLabel.RIGHT), "name = 'ssl'; y = anl.by + 4; w = anl.w; " + "h = max(h, ss.h)");
		add(startDD, "name = 'ss'; x = ssl.rx + 4; y = ssl.y; h = ssl.h; place: rx = parent.rx");

		add(new JLabel("Participants:", JLabel.RIGHT), "name = 'pl'; y = ssl.by + 4; w = anl.w; h = anl.h");
		add(stepsList, "name = 'p'; x = pl.rx + 4; y = pl.y; place: rx = parent.rx");

		add(new JLabel("Ending step:", JLabel.RIGHT), "name = 'esl'; y = p.by + 4; w = anl.w; " + "h = max(h, es.h)");
		add(endDD, "name = 'es'; x = esl.rx + 4; y = esl.y; h = esl.h; place: rx = parent.rx");

		setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
	}

	/**
	 * must be a step node, not an exit node.
	 *
	 * @see com.obvelor.lisa.editor.NodeCheckBoxList.NodeCheckBoxListSupport#getIsNodeVisible(com.obvelor.lisa.editor.TestNodeInfo)
	 */
	public boolean getIsNodeVisible(TestNodeInfo n) {
		// Exit-type nodes are hidden, so only ordinary steps can be chosen as participants.
		return !n.isNodeEndType();
	}

	/**
	 * checked IFF the step appears in the companion's step list.
	 *
	 * @see com.obvelor.lisa.editor.NodeCheckBoxList.NodeCheckBoxListSupport#getIsNodeChecked(com.obvelor.lisa.editor.TestNodeInfo)
	 */
	public boolean getIsNodeChecked(TestNodeInfo n) {
		// The list can ask before companion info has been set; in that case nothing is shown as
		// checked.
		if (ci == null)
			return false;
		AggregateTransactionCompanion agg = (AggregateTransactionCompanion) ci.getCustomParameters();
		return agg!=null && agg.getSteps().contains(n.getName());
	}

	/**
	 * add the step to or remove it from the companion's step list.
	 *
	 * @see com.obvelor.lisa.editor.NodeCheckBoxList.NodeCheckBoxListSupport#setNodeChecked(com.obvelor.lisa.editor.TestNodeInfo,
	 *      boolean)
	 */
	public void setNodeChecked(TestNodeInfo n, boolean checked) {
		String stepName = n.getName();
		AggregateTransactionCompanion agg = (AggregateTransactionCompanion) ci.getCustomParameters();
		if (checked) {
			// The contains checks keep the step list free of duplicates, so one uncheck removes
			// the only copy.
			if (!agg.getSteps().contains(stepName))
				agg.getSteps().add(stepName);
		} else {
			if (agg.getSteps().contains(stepName))
				agg.getSteps().remove(stepName);
		}
	}

	/**
	 * display us.
	 *
	 * @see com.obvelor.lisa.editor.CustomCompanionEditor#display()
	 */
	public void display() {
		// The nameTF null test marks whether setup has run yet.
		if (nameTF == null)
			setup();
		// The node lists are reloaded on every display, so steps added to the test case since the
		// last display are offered.
		startDD.setList(tc.getNodes());
		endDD.setList(tc.getNodes());
		stepsList.setTestCase(tc);

		AggregateTransactionCompanion agg = (AggregateTransactionCompanion) ci.getCustomParameters();

		nameTF.setText(agg.getAggName());
		startDD.setCurrentNodeName(agg.getStart());
		endDD.setCurrentNodeName(agg.getEnd());
	}

	/**
	 * see if we did our job.
	 *
	 * @see com.obvelor.lisa.editor.CustomCompanionEditor#isEditorValid()
	 */
	public String isEditorValid() {
		// Returns a message for the first missing field, or null when valid. The participant list
		// is not checked, so an aggregate with no middle steps is accepted.
		if (StrUtil.isEmpty(nameTF.getText()))
			return "Please provide a step name.";

		if (StrUtil.isEmpty(startDD.getCurrentNodeName()))
			return "Please provide a starting step.";

		if (StrUtil.isEmpty(endDD.getCurrentNodeName()))
			return "Please provide an ending step.";

		return null;
	}

	/**
	 * save to the custom params object hanging off the companion controller.
	 *
	 * @see com.obvelor.lisa.editor.CustomCompanionEditor#save()
	 */
	public void save() {
		// If display never ran there are no widgets to read, and the companion keeps its existing
		// values.
		if (nameTF != null) {
			AggregateTransactionCompanion agg = (AggregateTransactionCompanion) ci.getCustomParameters();
			agg.setAggName(nameTF.getText());
			agg.setStart(startDD.getCurrentNodeName());
			agg.setEnd(endDD.getCurrentNodeName());
		}
	}

	/**
	 * describe us.
	 */
	public String toString() {
		return "AggregateTransactionCompanionEditor";
	}

}
