/*
 * Wraps one control with a label and converts its state to and from strings for settings.
 * getValue, setValue and clear each branch on the control type, handling check boxes, spinners,
 * text fields and combo boxes; other controls are left as they are, and getValue returns null for
 * them.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.devconsole.management.OldSettingsConsole;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

/**
 * Panel containing a text / value pair (with control to right)
 */
public class LabeledControl extends JPanel implements OldSettingsConsole.ISettingsProvider {
	private JComponent m_control;

	public LabeledControl (String key, String label, JComponent control) {
		super(new BorderLayout());
		m_control = control;
		// A check box shows the label as its own text; other controls sit east of a separate label
		// at 200 by 25.
		if (control instanceof JCheckBox) {
			((JCheckBox)control).setText(label);
			add(control, BorderLayout.CENTER);
		} else {
			add(new JLabel(label), BorderLayout.WEST);
			add(control, BorderLayout.EAST);
			control.setPreferredSize(new Dimension(200, 25));
		}
	}

	public JComponent getControl() {
		return m_control;
	}

	public String getValue() {
		if (m_control instanceof JCheckBox) {
			return "" + ((JCheckBox)m_control).isSelected();
		} else if (m_control instanceof JSpinner) {
			return "" + ((JSpinner)m_control).getValue();
		} else if (m_control instanceof JTextField) {
			return "" + ((JTextField)m_control).getText();
		} else if (m_control instanceof JComboBox)  {
			// Concatenation gives the text "null" when no item is selected, not a null result.
			return "" + ((JComboBox)m_control).getSelectedItem();
		}
		return null;
	}

	public void setValue(String value) {
		// A check box is selected only for "true" in any letter case; a spinner value must parse
		// as a Double or valueOf throws.
		if (m_control instanceof JCheckBox) {
			((JCheckBox)m_control).setSelected(Boolean.parseBoolean(value));
		} else if (m_control instanceof JSpinner) {
			((JSpinner)m_control).setValue(Double.valueOf(value));
		} else if (m_control instanceof JTextField) {
			((JTextField)m_control).setText(value);
		} else if (m_control instanceof JComboBox)  {
			// A number is tried as an index first, so "2" selects the third item; only non-numeric
			// text is matched as an item, so an item whose text is a number cannot be picked by
			// name.
			try {

				// as index
				int index = Integer.parseInt(value);
				((JComboBox)m_control).setSelectedIndex(index);
			} catch (NumberFormatException e) {

				// or as title
				((JComboBox)m_control).setSelectedItem(value);
			}
		}
		return;
	}

	public void clear() {
		if (m_control instanceof JCheckBox) {
			((JCheckBox)m_control).setSelected(false);
		} else if (m_control instanceof JSpinner) {
			((JSpinner)m_control).setValue(0.00);
		} else if (m_control instanceof JTextField) {
			((JTextField)m_control).setText("");
		} else if (m_control instanceof JComboBox)  {
			((JComboBox)m_control).setSelectedIndex(0);
		}
		return;
	}

}
