package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;

/**
 * A step of the "what next" wizard: it shows its body panel, made anew each time the step is
 * shown.
 */
public abstract class WhatNextWizPanel extends WizardStep {

	private static final long serialVersionUID = 1L;

	protected final WizardPanel wizardPanel;
	private final String title;

	/**
	 * @param wizardPanel the wizard of the step
	 * @param title title of the step, or null for none
	 */
	protected WhatNextWizPanel(WizardPanel wizardPanel, String title) {
		super();
		this.wizardPanel = wizardPanel;
		this.title = title;
		setLayout(new BorderLayout());
	}

	public WizardPanel getWizardPanel() {
		return wizardPanel;
	}

	/** The content of the step. */
	public abstract Component getBodyPanel();

	public Component getTitleComponent() {
		return title == null ? null : new JLabel(title);
	}

	public void activate() {
		removeAll();
		add(getBodyPanel(), BorderLayout.CENTER);
		revalidate();
		repaint();
	}
}
