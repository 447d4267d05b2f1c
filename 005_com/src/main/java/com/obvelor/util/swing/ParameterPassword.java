/*
 * Edits a password parameter with a JPasswordField whose text is loaded in setParameter and
 * written back as a String by save; display does nothing, so the field shows the value from the
 * last setParameter call.
 */
package com.obvelor.util.swing;

import com.obvelor.util.Parameter;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Parameter editor for a password.
 */
public class ParameterPassword
		implements
			ParameterCustomEditor {

	private Parameter param = null;
	/**
	 * Label and field exist from construction and are reused by every setParameter call.
	 */
	private JPasswordField passF = new JPasswordField(10);
	private JLabel label = new JLabel();

	public void setParameter(final Parameter p) {
		this.param = p;
		label.setText(this.param.getName());
		passF.setText(this.param.getValue());
	}

	public Component getLeftComponent(final Style s) {
		return label;
	}

	public Component getCenterComponent(final Style s) {
		return passF;
	}

	public Component getRightComponent(final Style s) {
		return null;
	}

	public void display() {

	}

	public String validate() {
		return null;
	}

	public void save() {
		param.setValue(new String(passF.getPassword()));
	}

}
