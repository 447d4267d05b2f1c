package com.obvelor.lisa.gui;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * One page of a wizard. The wizard shows the header and title components above the page,
 * calls activate() when the page is shown and save() before it moves on.
 */
public abstract class WizardStep extends JPanel {

	private static final long serialVersionUID = 1L;

	public WizardStep() {
		super();
	}

	/**
	 * Text or component shown above the page, or null for none.
	 */
	public Component getHeaderComponent() {
		return null;
	}

	/**
	 * Title shown above the page, or null for none.
	 */
	public Component getTitleComponent() {
		return null;
	}

	/**
	 * The page is about to be shown; refresh it from the wizard's state.
	 */
	public abstract void activate();

	/**
	 * Store the page's entries.
	 * @return true if the wizard may move on, false to stay on this page
	 */
	public abstract boolean save();
}
