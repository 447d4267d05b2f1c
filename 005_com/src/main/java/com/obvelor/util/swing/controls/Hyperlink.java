package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * A button drawn as an underlined link text.
 */
public class Hyperlink extends JButton {

	private static final long serialVersionUID = 1L;

	public Hyperlink() {
		this("");
	}

	public Hyperlink(String text) {
		super();
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setMargin(new Insets(0, 0, 0, 0));
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setText(text);
	}

	public void setText(String text) {
		String t = text == null ? "" : text;
		putClientProperty("linkText", t);
		super.setText(t.length() == 0 ? "" : "<html><u>" + t.replace("&", "&amp;").replace("<", "&lt;") + "</u></html>");
	}

	/** The link text without its underline markup. */
	public String getLinkText() {
		Object t = getClientProperty("linkText");
		return t == null ? "" : t.toString();
	}
}
