package com.obvelor.lisa.swing.common.testactions;

import com.obvelor.lisa.swing.common.utils.KeyStrokeCommandParser;
import com.obvelor.lisa.test.TestExec;

/**
 * Text typed into a component: the text, and the key strokes ("pressed X" / "released X") that type
 * it.
 */
public class InputTextSwingTestAction extends InputSwingTestAction {

	private static final long serialVersionUID = 1L;

	private int version = 1;
	private String inputText;
	private String[] keyStrokeCommands;

	public String getInputText() {
		return inputText;
	}

	public void setInputText(String inputText) {
		this.inputText = inputText;
	}

	public String[] getKeyStrokeCommands() {
		return keyStrokeCommands;
	}

	public void setKeyStrokeCommands(String[] keyStrokeCommands) {
		this.keyStrokeCommands = keyStrokeCommands;
	}

	/** A copy whose text has the properties replaced by their values (and the key strokes to type it). */
	@Override
	public SwingTestAction parseInState(TestExec exec) {
		InputTextSwingTestAction parsed = (InputTextSwingTestAction) super.parseInState(exec);
		if (inputText != null) {
			String text = exec.parseInState(inputText);
			if (!text.equals(inputText)) {
				parsed.inputText = text;
				parsed.keyStrokeCommands = KeyStrokeCommandParser.parseKeyStrokeCommands(text);
			}
		}
		return parsed;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		InputTextSwingTestAction clone = (InputTextSwingTestAction) super.clone();
		if (keyStrokeCommands != null) {
			clone.keyStrokeCommands = keyStrokeCommands.clone();
		}
		return clone;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String paramString() {
		return "inputText=[" + inputText + "]," + super.paramString();
	}

	@Override
	public String toString() {
		return "Input text on " + getComponentId();
	}
}
