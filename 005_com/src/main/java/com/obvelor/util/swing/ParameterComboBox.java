package com.obvelor.util.swing;

import com.obvelor.util.Parameter;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ParameterComboBox
		implements
			ParameterCustomEditor {
	Parameter p = null;
	JComboBox cb = null;

	public void setParameter(Parameter p) {
		this.p = p;

		// The parameter type must be a String array of choices, or this cast throws.
		String[] list = (String[]) p.getType();
		if (cb != null) {
			// Reusing the box on a second call keeps the same component already placed in a
			// layout.
			cb.removeAllItems();
			for (int i = 0; i < list.length; i++) {
				cb.addItem(list[i]);
			}
		} else {
			if (list.length == 0) {
				// With an empty list the box stays non-editable, so no value can be entered.
				cb = new JComboBox();
			} else {
				cb = new JComboBox(list);
			}
		}
		// a leading null entry makes the combo box editable
		cb.setEditable(list.length > 0 && list[0] == null);
	}

	public Component getLeftComponent(Style s) {
		JLabel l = new JLabel(p.getName());
		return l;
	}

	public Component getCenterComponent(Style s) {
		return cb;
	}

	public Component getRightComponent(Style s) {
		return null;
	}

	public void display() {
		cb.setSelectedItem(p.getValue());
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
		// Editable boxes may return typed text; a null selection saves null.
		p.setValue((String) cb.getSelectedItem());
	}
}
