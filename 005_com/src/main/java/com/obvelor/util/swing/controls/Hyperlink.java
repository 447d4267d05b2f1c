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

	private boolean alwaysUnderlined = true;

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
		setRolloverEnabled(true);
		getModel().addChangeListener(e -> setText(getLinkText()));
		setText(text);
	}

	/** Whether the link text is underlined at all times, or only while the mouse is over it. */
	public void setAlwaysUnderlined(boolean alwaysUnderlined) {
		this.alwaysUnderlined = alwaysUnderlined;
		setText(getLinkText());
	}

	public void setText(String text) {
		String t = text == null ? "" : text;
		putClientProperty("linkText", t);
		String html = t.replace("&", "&amp;").replace("<", "&lt;");
		boolean underline = alwaysUnderlined || getModel() == null || getModel().isRollover();
		String shown = t.length() == 0 ? "" : "<html>" + (underline ? "<u>" + html + "</u>" : html) + "</html>";
		if (!shown.equals(super.getText())) {
			super.setText(shown);
		}
	}

	/** The link text without its underline markup. */
	public String getLinkText() {
		Object t = getClientProperty("linkText");
		return t == null ? "" : t.toString();
	}
}
