package com.obvelor.lisa.gui;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The viewer of a step without a result (or with one no other viewer shows): it shows a message, or
 * the result's text.
 */
public class ViewUnknownResult extends ViewResultsPanel {

	private static final long serialVersionUID = 1L;

	private Object result;

	/**
	 * @param mp master panel for this view
	 * @param msg the message shown while there is no result
	 */
	public ViewUnknownResult(ViewResultMasterPanel mp, String msg) {
		super(mp);
		setNothingToShowMsg(msg);
		setup();
	}

	@Override
	protected void setup() {
		setLayout(new BorderLayout());
		showNothingDoing(this);
	}

	@Override
	public void setResult(Object o) {
		this.result = o;
	}

	@Override
	public void display() {
		if (result == null) {
			showNothingDoing(this);
		} else {
			removeAll();
			JTextArea text = new JTextArea(String.valueOf(result));
			text.setEditable(false);
			add(new JScrollPane(text), BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}
}
