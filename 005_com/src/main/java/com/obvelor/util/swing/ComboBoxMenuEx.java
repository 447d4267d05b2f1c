package com.obvelor.util.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A window holding one {@link PrefillMenuCombo}, to try it out (see PrefillMenuCombo.main).
 */
public class ComboBoxMenuEx extends JFrame {

	private static final long serialVersionUID = 1L;

	public ComboBoxMenuEx(boolean isEditable) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(new PrefillMenuCombo(isEditable));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p, BorderLayout.CENTER);
	}
}
