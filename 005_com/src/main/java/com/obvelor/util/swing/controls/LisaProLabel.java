package com.obvelor.util.swing.controls;

import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The mark of a feature of the full (Pro) edition: its icon, shown on tabs and beside options.
 */
public class LisaProLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	/** the icon that marks a full-edition feature */
	public static final ImageIcon PRO_LABEL_ICON = ModuleLegacy.resources.getIcon("icon.pro.label");
}
