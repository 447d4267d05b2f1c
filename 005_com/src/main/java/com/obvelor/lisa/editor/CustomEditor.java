package com.obvelor.lisa.editor;

import javax.swing.JPanel;

/**
 * The editor panel of one element (step, assertion, filter, companion, data set).
 * The controller makes it, binds itself with setController, then calls display() to fill it,
 * isEditorValid() to check the entries and save() to store them back.
 */
public abstract class CustomEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private transient Controller controller;

	private double overrideMaxInitialTrayWidth;

	public CustomEditor() {
		super();
	}

	/** The element this editor shows. */
	public Controller getController() {
		return controller;
	}

	/** Bind the element this editor shows. */
	public void setController(Controller controller) {
		this.controller = controller;
	}

	/** Cap the width the tray first opens this editor at, as a fraction of the width beside it. */
	public void setOverrideMaxInitialTrayWidth(double fraction) {
		overrideMaxInitialTrayWidth = fraction;
	}

	/** Fill the editor from its controller. */
	public abstract void display();

	/** Store the entries into the controller. */
	public abstract void save();

	/**
	 * @return null if the entries are valid, else a message for the user
	 */
	public abstract String isEditorValid();

	/** The editor is going away: release what it holds. */
	public void destroy() {
		controller = null;
	}
}
