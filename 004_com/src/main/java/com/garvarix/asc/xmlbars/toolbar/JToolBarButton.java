/*
 * A toolbar JButton that paints its border only while the pointer is over it and hides its label
 * unless showText is set. Every constructor calls installListeners, which adds the hover listener
 * and clears focus painting, border and margins. getText returns null while the text is hidden, so
 * the UI draws icon only. getLabelText gives package code the stored text either way.
 */
package com.garvarix.asc.xmlbars.toolbar;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class JToolBarButton extends JButton {
	/**
	 * False by default, so new buttons show no label text.
	 */
	private boolean showText = false;

	private void installListeners() {
		addMouseListener(new MouseAdapter() {
			private final JToolBarButton button;

			public void mouseExited(MouseEvent e) {
				button.setBorderPainted(false);
			}

			public void mouseEntered(MouseEvent e) {
				button.setBorderPainted(true);
			}

			{
				button = JToolBarButton.this;
			}
		});
		setFocusPainted(false);
		setBorderPainted(false);
		// Zero insets keep the button as tight around its icon as the look and feel allows.
		setMargin(new Insets(0, 0, 0, 0));
	}

	public JToolBarButton(String text) {
		super(text);
		installListeners();
	}

	public JToolBarButton(Action action) {
		super(action);
		installListeners();
	}

	public JToolBarButton(Icon icon) {
		super(icon);
		installListeners();
	}

	public JToolBarButton() {
		installListeners();
	}

	public JToolBarButton(String text, Icon icon) {
		super(text, icon);
		installListeners();
	}

	public boolean isShowText() {
		return showText;
	}

	public void setShowText(boolean flag) {
		showText = flag;
		// updateUI makes the look and feel re-read getText, so the label appears or disappears
		// right away.
		updateUI();
	}

	public String getText() {
		// Returns null rather than an empty string while hidden; callers that need the real text
		// use getLabelText.
		if (!showText)
			return null;
		else
			return super.getText();
	}

	String getLabelText() {
		return super.getText();
	}

	public void setDisplayedMnemonicIndex(int i)
			throws IllegalArgumentException {
		// Mnemonic index updates are dropped while text is hidden, because the returned text is
		// then null.
		if (!showText)
			return;
		else
			super.setDisplayedMnemonicIndex(i);
	}
}
