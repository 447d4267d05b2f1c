package com.obvelor.lisa.mobile.config.ui;

import javax.swing.JTextField;

/**
 * Setting whose value is the text of a text field.
 */
public class TextSetting extends Setting<String> {

	private JTextField textField = new JTextField();

	public TextSetting(ISettingOwner owner, String propertyKey) {

		super(owner, propertyKey);
		// Enter in the field is forwarded to the owner through Setting.actionPerformed.
		textField.addActionListener(this);
	}

	public JTextField getTextField() {
		return textField;
	}

	@Override
	public String getValue() {
		return textField.getText();
	}

	@Override
	public void setValue(String value) {
		textField.setText(value);
	}

	@Override
	public String valueFor(String value) {
		return value;
	}

}
