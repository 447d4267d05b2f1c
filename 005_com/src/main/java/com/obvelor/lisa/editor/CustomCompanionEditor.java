package com.obvelor.lisa.editor;

/**
 * Base of the editors of companions with their own panel: when bound to its companion the
 * editor is given the test case and the companion's controller.
 */
public abstract class CustomCompanionEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Bind the editor's companion; editors keep what they need of it.
	 * @param tc the test case
	 * @param comp the companion's controller
	 */
	protected void setCompanionInfo(TestCaseInfo tc, CompanionController comp) {
	}

	/** Help text of the editor, or null. */
	public String getHelpString() {
		return null;
	}

	public void setController(Controller controller) {
		super.setController(controller);
		if (controller instanceof CompanionController) {
			CompanionController cc = (CompanionController)controller;
			setCompanionInfo(cc.getTestCase(), cc);
		}
	}
}
