package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Label in the common font and colour of the editors' field labels.
 */
public class LisaLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public LisaLabel() {
		super();
		updateFontAndColor(this);
	}

	public LisaLabel(javax.swing.Icon icon) {
		super(icon);
		updateFontAndColor(this);
	}

	public LisaLabel(String text) {
		super(text);
		updateFontAndColor(this);
	}

	public LisaLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		updateFontAndColor(this);
	}

	/**
	 * Give a component (check box, label) the field-label font and colour.
	 * @return the same component, for chaining
	 */
	public static <T extends JComponent> T updateFontAndColor(T c) {
		Font f = UIManager.getFont("Label.font");
		if (f != null)
			c.setFont(f.deriveFont(Font.BOLD));
		Color fg = UIManager.getColor("Label.foreground");
		if (fg != null)
			c.setForeground(fg);
		return c;
	}
}
