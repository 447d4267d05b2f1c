package com.obvelor.lisa.swing.common.testactions;

import com.obvelor.lisa.test.TestExec;

import java.io.Serializable;

/**
 * One action of a Swing application test step (launch the program, a mouse or key event, typed
 * text, method calls on a component); sent to the test program and stored in the step.
 */
public abstract class SwingTestAction implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** the version of the class definition (of the stored form) */
	public abstract int getVersion();

	/** The action's settings as "name=value" pairs, for logs. */
	public String paramString() {
		return "";
	}

	/** The action's class and settings, for logs. */
	public String toDebugString() {
		return getClass().getName() + "[" + paramString() + "]";
	}

	/**
	 * A copy of the action with the properties in its settings replaced by their values in the
	 * test's state (this action is unchanged).
	 */
	public SwingTestAction parseInState(TestExec exec) {
		try {
			return (SwingTestAction) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
