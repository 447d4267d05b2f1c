package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.SwingTestNode;
import com.obvelor.lisa.swing.SwingTestNodeEditor;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.test.TestExec;

import java.awt.Window;

import javax.swing.JPanel;

/**
 *
 * SwingTestActionEditor
 * Description: This class represents a generalized component which is 
 * used to edit or display information about a test action. 
 */

public abstract class SwingTestActionEditor extends JPanel {

	private SwingTestNodeEditor swingTestNodeEditor;
	private Window owner;
	private TestExec testExec;

	/**
	 * setTestAction is abstract and runs here, before a subclass's field initializers and
	 * constructor body. Implementations must not depend on their own fields yet and must accept
	 * null, which the two-argument constructor passes.
	 */
	public SwingTestActionEditor(Window owner, SwingTestAction testAction, TestExec testExec) {
		super();
        this.owner = owner;
        this.testExec = testExec;
		setTestAction(testAction);
	}

	public SwingTestActionEditor(Window owner, TestExec testExec) {
		this(owner, null, testExec);
	}

	/**
	 * Called by the swing test node editor to retrieve the value of the test action 
	 * entered by the user in the user interface.
	 * 
	 * @return The SwingTestAction instance that was modified by the user in the 
	 * 	user interface.   
	 */
	public abstract SwingTestAction getTestAction();

	/**
	 * Called by the swing test node editor to specify the current value of the test 
	 * action to display in the user interface.  
	 */
	public abstract void setTestAction(SwingTestAction testAction);

	/**
	 * Called by the swing test node editor to determine whether the current configuration
	 * of the component constitutes a valid configuration for the target test action.
	 * 
	 * @return if the current configuration of the editor constitutes a valid configuration
	 * 	for the target test action, than null is returned.  Otherwise a String describing
	 * 	the error is returned.  
	 */
	public abstract String isEditorValid();

	public SwingTestNodeEditor getSwingTestNodeEditor() {
		return swingTestNodeEditor;
	}

	public void setSwingTestNodeEditor(SwingTestNodeEditor swingTestNodeEditor) {
		this.swingTestNodeEditor = swingTestNodeEditor;
	}

	/**
	 * Returns null until setSwingTestNodeEditor has supplied a node editor.
	 */
	public SwingTestNode getSwingTestNode() {
		if (swingTestNodeEditor != null) {
			return swingTestNodeEditor.getSwingTestNode();
		}
		return null;
	}

	public Window getOwner() {
	    return owner;
	}

	public void setOwner(Window owner) {
	    this.owner = owner;
	}

	public TestExec getTestExec() {
		return testExec;
	}

	public void setTestExec(TestExec testExec) {
		this.testExec = testExec;
	}
}
