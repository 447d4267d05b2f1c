package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.gui.WizardPanel;

/**
 * A choice offered by the "what next" wizard.
 */
public interface WhatNextOption {

	/** The wizard the option runs in. */
	WizardPanel getWizardPanel();
}
