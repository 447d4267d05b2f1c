package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Edits a password either as the password itself or as the name of a property that holds it. A
 * stored value of the form {{name}} is shown as that property.
 */
public class PasswordAndPropertyEditor {

	private static final int MODE_PASSWORD = 0;
	private static final int MODE_PROPERTY = 1;

	private final TestExec testExec;

	private final JPanel panel;

	private final JComboBox<String> mode;

	private final JPasswordField passwordField;

	private final JComboBox<String> propertyCombo;

	private final CardLayout cards = new CardLayout();

	private final JPanel cardPanel;

	/**
	 * @param password the current value: a password or a property reference {{name}}.
	 * @param testExec resolves property references for {@link #asJPasswordField()}, or null.
	 * @param propertyDefaults the property names offered.
	 */
	public PasswordAndPropertyEditor(String password, TestExec testExec, String[] propertyDefaults) {
		this.testExec = testExec;
		passwordField = new JPasswordField();
		propertyCombo = new JComboBox<String>(propertyDefaults == null ? new String[0] : propertyDefaults);
		propertyCombo.setEditable(true);
		mode = new JComboBox<String>(new String[] {
				ModuleAsset.resources.get("asset.ui.PasswordAndPropertyEditor.password"),
				ModuleAsset.resources.get("asset.ui.PasswordAndPropertyEditor.property") });
		cardPanel = new JPanel(cards);
		cardPanel.setOpaque(false);
		cardPanel.add(passwordField, String.valueOf(MODE_PASSWORD));
		cardPanel.add(propertyCombo, String.valueOf(MODE_PROPERTY));
		panel = new JPanel(new BorderLayout(4, 0)) {
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				mode.setEnabled(enabled);
				passwordField.setEnabled(enabled);
				propertyCombo.setEnabled(enabled);
			}
		};
		panel.setOpaque(false);
		panel.add(mode, BorderLayout.WEST);
		panel.add(cardPanel, BorderLayout.CENTER);
		mode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				cards.show(cardPanel, String.valueOf(mode.getSelectedIndex()));
			}
		});

		String property = toPropertyName(password);
		if (property != null) {
			propertyCombo.setSelectedItem(property);
			mode.setSelectedIndex(MODE_PROPERTY);
		} else {
			passwordField.setText(password == null ? "" : password);
			mode.setSelectedIndex(MODE_PASSWORD);
		}
		cards.show(cardPanel, String.valueOf(mode.getSelectedIndex()));
	}

	private static String toPropertyName(String value) {
		if (value != null && value.startsWith("{{") && value.endsWith("}}") && value.length() > 4) {
			return value.substring(2, value.length() - 2);
		}
		return null;
	}

	/**
	 * @return the editor.
	 */
	public JComponent getComponent() {
		return panel;
	}

	/**
	 * @return the password entered, or the reference {{name}} to the property chosen; null when
	 *         nothing is entered.
	 * @throws LisaException when the property name is not usable.
	 */
	public String getValue() throws LisaException {
		if (mode.getSelectedIndex() == MODE_PROPERTY) {
			Object selected = propertyCombo.getEditor().getItem();
			String name = selected == null ? null : selected.toString().trim();
			if (StrUtil.isEmpty(name)) {
				return null;
			}
			if (name.contains("{{") || name.contains("}}")) {
				throw new LisaException(name, null);
			}
			return "{{" + name + "}}";
		}
		char[] password = passwordField.getPassword();
		return password.length == 0 ? null : new String(password);
	}

	/**
	 * @return a password field holding the password: the one entered, or the value of the property
	 *         chosen (as far as it can be resolved).
	 */
	public JPasswordField asJPasswordField() {
		if (mode.getSelectedIndex() == MODE_PASSWORD) {
			return passwordField;
		}
		String value;
		try {
			value = getValue();
		} catch (LisaException e) {
			value = null;
		}
		if (value != null && testExec != null) {
			value = testExec.parseInState(value);
		}
		return new JPasswordField(value == null ? "" : value);
	}
}
