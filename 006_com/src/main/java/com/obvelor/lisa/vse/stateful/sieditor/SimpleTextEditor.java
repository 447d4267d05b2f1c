/*
 * Edits text in a plain scrollable text area, and claims content whose length reaches a cutoff,
 * which the lisa.response.editor.simple.cutoff system property sets (default 8 × 1048576 = 8388608
 * characters).
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import java.awt.GridLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class SimpleTextEditor extends TextEditor
{
	private static final int CUTOFF = Integer.getInteger("lisa.response.editor.simple.cutoff", 8 * 1048576);

	private JTextArea editor;

	public SimpleTextEditor()
	{
		// A one-cell grid lets the single scroll pane fill the whole panel.
		super(new GridLayout(1, 1));
		editor = new JTextArea(8, 40);
		add(new JScrollPane(editor));
	}

	/**
	 * Preferred only for text at least as long as the cutoff.
	 */
	public boolean prefers(String content)
	{
		return content.length() >= CUTOFF;
	}

	public String getText()
	{
		return editor.getText();
	}

	public void setText(String text)
	{
		editor.setText(text);
		// Puts the caret at the start so the view shows the beginning of the text.
		editor.setCaretPosition(0);
	}
}
