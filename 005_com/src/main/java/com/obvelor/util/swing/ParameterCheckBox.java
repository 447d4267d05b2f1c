package com.obvelor.util.swing;

import com.obvelor.util.Parameter;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Check box editor for a boolean parameter value
 * 
 */
public class ParameterCheckBox
		implements
			ParameterCustomEditor {
	Parameter p = null;
	JCheckBox cb = null;

	public void setParameter(Parameter p) {
		this.p = p;
		cb = new JCheckBox(p.getName());
	};

	public Component getLeftComponent(Style s) {
		JLabel l = new JLabel("");
		return l;
	}

	public Component getCenterComponent(Style s) {
		return cb;
	}

	public Component getRightComponent(Style s) {
		return null;
	}

	public void display() {
		String s = p.getValue();
		if (s == null || s.length() == 0) {
			cb.setSelected(false);
			return;
		}
		// Only the first character counts: "Yes", "true" and "T..." select; anything else,
		// including "1", clears.
		char b = s.charAt(0);
		cb.setSelected(b == 'Y' || b == 'y' || b == 't' || b == 'T');
	}

	/**
	 * Validate. Always returns null.
	 * 
	 * @return String if message, null if valid
	 */
	public String validate() {
		return null;
	}

	/**
	 * saves data from dialog (does no validation)
	 */
	public void save() {
		if (cb.isSelected()) {
			// Saves "true" or "false", both of which display() reads back correctly.
			p.setValue(Boolean.TRUE.toString());
		} else {
			p.setValue(Boolean.FALSE.toString());
		}
	}
}
