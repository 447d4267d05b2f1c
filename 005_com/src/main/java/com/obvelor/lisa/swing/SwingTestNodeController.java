/*
 * Keeps a SwingTestNode as an attribute of this test step and keeps that node's name and its
 * on-exception target step in step with the step around it. A new step gets a node wrapping a
 * launch-program action, aimed at the test case's abort step when one exists. A duplicate gets the
 * same target under its new name. Renames of this step, of other steps and of step connections are
 * pushed into the stored node, and XML output is handed to the node.
 */
package com.obvelor.lisa.swing;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.swing.server.testactions.LaunchProgramSwingTestAction;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * 'SwingTest' node controller.
 * 
 */
public class SwingTestNodeController extends TestNodeInfo implements StepNameChangeListener {

	/**
	 * Attribute key under which the SwingTestNode is stored; writeSubXML, getSwingTestNode and
	 * setSwingTestNode all go through it, so the node lives in the inherited attribute store
	 * rather than in a field.
	 */
	private static final String NODE_KEY = "SwingTestNode";


	
	/**
	 * Override {@link TestNodeInfo#writeSubXML(PrintWriter)}.
	 */
	public void writeSubXML(PrintWriter writer) {
		SwingTestNode swingTestNode = (SwingTestNode) getAttribute(NODE_KEY);
		// Writes nothing while no node has been stored, for example before initNewOne or migrate
		// has run.
		if (null != swingTestNode) {
			swingTestNode.writeSubXML(writer);
		}
	}

	/**
	 * Override {@link TestNodeInfo#loadSmallIcon()}.
	 */
	public String loadSmallIcon() { 
		return Strings.get("icon.tctree.swingnode.small", "doc.gif");
	}

	/**
	 * Override {@link TestNodeInfo#loadLargeIcon()}.
	 */
	public String loadLargeIcon() {
		return Strings.get("icon.tctree.swingnode.large", "doc.gif");
	}

	/**
	 * Override {@link TestNodeInfo#initNewOne()}.
	 */
	public void initNewOne() {
		// Builds a node only when none is stored, so a second call keeps the first node and its
		// settings.
		if (getSwingTestNode() == null) {
			LaunchProgramSwingTestAction swingTestAction = new LaunchProgramSwingTestAction();
			SwingTestNode swingTestNode = new SwingTestNode(swingTestAction);
			swingTestNode.setName(getName());
			// Needs a test case to be attached by now; the abort step found there becomes the
			// default on-exception target, and without one the target is left unset.
			TestNodeInfo errorNodeInfo = getTestCaseInfo().findAbortNode();
			if (null != errorNodeInfo) {
				swingTestNode.setIfExceptionNodeName(errorNodeInfo.getName());
			}
			setSwingTestNode(swingTestNode);
			setThinkTime(0L, 0L);
		}
	}

	/**
	 * Override {@link TestNodeInfo#migrate(Object)}.
	 */
	public void migrate(Object testCaseObj) {
		// The passed object must be a SwingTestNode; any other type fails this cast with a
		// ClassCastException.
		SwingTestNode swingTestNode = (SwingTestNode) testCaseObj;
		setSwingTestNode(swingTestNode);
	}

	/**
	 * Override {@link TestNodeInfo#getEditorName()}.
	 */
	public String getEditorName() {
		return "Swing Test Editor";
	}

	/**
	 * Get the help string.
	 * @return the help string
	 */
	public String getHelpString() {
		return "This test step enables you to playback an event and invoke " +
			"methods on components running in a Swing test program.";
	}

	/**
	 * Get the swing test node.
	 * @return the swing test node
	 */
	public SwingTestNode getSwingTestNode() {
		return (SwingTestNode) getAttribute(NODE_KEY);
	}

	/**
	 * Set the swing test node.
	 * @param swingTestNode the swing test node
	 */
	public void setSwingTestNode(SwingTestNode swingTestNode) {
		putAttribute(NODE_KEY, swingTestNode);
	}

	/**
	 * Override {@link TestNodeInfo#duplicate(String)}.
	 */
	public TestNodeInfo duplicate(String newName) {
		// The result of super.duplicate is cast here, and the copy must already carry a node,
		// since that node is renamed on the following lines.
		SwingTestNodeController swingTestNodeController = 
			(SwingTestNodeController) super.duplicate(newName);
		SwingTestNode swingTestNode = 
			swingTestNodeController.getSwingTestNode();
		swingTestNode.setName(newName);
		// The exception target is taken from this step's test case, so the copy points at the same
		// abort step as a freshly created step would.
		TestNodeInfo errorNodeInfo = getTestCaseInfo().findAbortNode();
		if (null != errorNodeInfo) {
			swingTestNode.setIfExceptionNodeName(errorNodeInfo.getName());
		}
		return swingTestNodeController;
	}

	/**
	 * Override {@link TestNodeInfo#setName(String)}.
	 */
	public void setName(String newName) {
		// Requires a stored node: the new name is copied into it, so a rename before initNewOne or
		// migrate would fail on the node lookup.
		super.setName(newName);
		SwingTestNode swingTestNode = getSwingTestNode();
		swingTestNode.setName(newName);
	}
	


	// ///////////////////////////////////////////////////////////////////////
	// Step connections
	// ///////////////////////////////////////////////////////////////////////
	
	public void gatherOtherConnections(Collection<StepConnection> v) {
		SwingTestNode step = getSwingTestNode();
		// A missing node gives a null target, so the on-error connection is still gathered, just
		// without a destination.
		String onException = (step == null) ? null : step.getIfExceptionNodeName();
		StepConnection.onError(getName(), onException, this, v);
	}


	public void secondaryStepReferenceChanged(StepConnection conn, String newName) {
		SwingTestNode step = getSwingTestNode();
		if (step == null) {
			return;
		}
		// Only an ON_ERROR connection that starts at this step retargets the node; connections of
		// other types or from other steps are ignored.
		if (conn.getType() == StepConnectionType.ON_ERROR) {
			if (conn.getSourceStep().equals(getName())) {
				step.setIfExceptionNodeName(newName);
			}
		}
	}


	// ///////////////////////////////////////////////////////////////////////
	// StepNameChangeListener interface
	// ///////////////////////////////////////////////////////////////////////
	
	public void stepNameChanged(String oldName, String newName) {
		SwingTestNode swingTestNode = getSwingTestNode();
		// Only a target equal to oldName is rewritten, e.g. target "Abort", oldName "Abort",
		// newName "Fail" makes the target "Fail"; any other target is kept.
		String ifExceptionNodeName = 
			StrUtil.safeString(swingTestNode.getIfExceptionNodeName());
		if (ifExceptionNodeName.equals(oldName)) {
			swingTestNode.setIfExceptionNodeName(newName);
		}
	}
	
}
