package com.obvelor.lisa.editor;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits a think scale: the percentage of the recorded think times a virtual service waits.
 */
public class ThinkScaleEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final SpinnerNumberModel model;

	public ThinkScaleEditor(int thinkScale) {
		super(new BorderLayout(4, 0));
		model = new SpinnerNumberModel(Math.max(0, thinkScale), 0, Integer.MAX_VALUE, 10);
		add(new JSpinner(model), BorderLayout.CENTER);
		add(new JLabel("%"), BorderLayout.EAST);
		setOpaque(false);
	}

	public int getThinkScale() {
		return model.getNumber().intValue();
	}

	public void setThinkScale(int thinkScale) {
		model.setValue(Math.max(0, thinkScale));
	}
}
