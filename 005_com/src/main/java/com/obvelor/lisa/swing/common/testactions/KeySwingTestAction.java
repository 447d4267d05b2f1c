package com.obvelor.lisa.swing.common.testactions;

import java.awt.event.KeyEvent;

/**
 * A key event on a component: the key code and the character.
 */
public class KeySwingTestAction extends InputSwingTestAction {

	private static final long serialVersionUID = 1L;

	private int version = 1;
	private int keyCode;
	private char keyChar = KeyEvent.CHAR_UNDEFINED;

	public KeySwingTestAction() {
	}

	/** The action of a recorded key event. */
	public KeySwingTestAction(KeyEvent event) {
		super(event);
		this.keyCode = event.getKeyCode();
		this.keyChar = event.getKeyChar();
	}

	/**
	 * The character as text: the character itself when printable, its code (\\uXXXX) when a control
	 * character, empty when undefined.
	 */
	public static String getKeyCharText(char keyChar) {
		if (keyChar == KeyEvent.CHAR_UNDEFINED) {
			return "";
		}
		if (Character.isISOControl(keyChar)) {
			return String.format("\\u%04X", (int) keyChar);
		}
		return String.valueOf(keyChar);
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public char getKeyChar() {
		return keyChar;
	}

	public void setKeyChar(char keyChar) {
		this.keyChar = keyChar;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String paramString() {
		return "keyCode=" + keyCode + ",keyChar=" + getKeyCharText(keyChar) + "," + super.paramString();
	}

	@Override
	public String toString() {
		return KeyEvent.getKeyText(keyCode) + " " + getId() + " on " + getComponentId();
	}
}
