/*
 * Edits a multi-line text parameter in a 4-row, 40-column text area inside a scroll pane.
 * setParameter builds fresh components on each call, display loads the value (null as empty), and
 * save copies the text back unchecked.
 */
package com.obvelor.util.swing;

import com.obvelor.util.Parameter;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ParameterTextArea
		implements
			ParameterCustomEditor {
	Parameter p = null;
	JTextArea tf = null;
	JScrollPane sp = null;

	public void setParameter(Parameter p) {
		this.p = p;
		tf = new JTextArea(4, 40);
		sp = new JScrollPane(tf);
		// Keeps layouts that honor minimum size from shrinking the scroll pane below the text
		// area's preferred size.
		sp.setMinimumSize(tf.getPreferredSize());
	};

	public Component getLeftComponent(Style s) {
		JLabel l = new JLabel(p.getName());
		return l;
	}

	public Component getCenterComponent(Style s) {
		return sp;
	}

	public Component getRightComponent(Style s) {
		return null;
	}

	public void display() {
		if (p.getValue() == null) {
			tf.setText("");
		} else {
			tf.setText(p.getValue());
		}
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
		p.setValue(tf.getText());
	}
}
