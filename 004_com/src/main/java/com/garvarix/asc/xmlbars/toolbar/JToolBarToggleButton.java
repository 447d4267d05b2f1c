/*
 * A toolbar toggle button that hides its label unless showText is set, paints its border only on
 * hover, and keeps a BasicAction's selection equal to its own. installListeners, which every
 * constructor calls, wires three listeners. A mouse listener handles the hover border, and both an
 * action listener and a model change listener push isSelected() into the action. The setSelected
 * override and configurePropertiesFromAction cover programmatic changes and attachment of an
 * action. getText returns null while showText is false, so only the icon is drawn.
 */
package com.garvarix.asc.xmlbars.toolbar;

import com.garvarix.asc.xmlbars.BasicAction;
import com.garvarix.asc.xmlbars.action.ButtonActionPropertyChangeListener;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JToolBarToggleButton extends JToggleButton {

	/**
	 * False by default; while false, getText yields null and mnemonic index changes are ignored.
	 */
	private boolean showText = false;

	public JToolBarToggleButton(String text) {
		super(text);
		installListeners();
	}

	private void installListeners() {
		addMouseListener(new MouseAdapter() {
			private final JToolBarToggleButton button;

			public void mouseExited(MouseEvent e) {
				button.setBorderPainted(false);
			}

			public void mouseEntered(MouseEvent e) {
				button.setBorderPainted(true);
			}

			{
				button = JToolBarToggleButton.this;
			}
		});
		addActionListener(new ActionListener() {
			private final JToolBarToggleButton button;

			public void actionPerformed(ActionEvent e) {
				syncAction(button, button.getAction(), button.isSelected());
			}

			{
				button = JToolBarToggleButton.this;
			}
		});
		// The change listener fires on every model change, including rollover, arm and press as
		// well as selection. It therefore catches selection changes made straight on the model,
		// for example by a button group. It is bound to the model present now, so a model set
		// later has no such listener.
		getModel().addChangeListener(new ChangeListener() {
			private final JToolBarToggleButton button;

			public void stateChanged(ChangeEvent e) {
				syncAction(button, button.getAction(), button.isSelected());
			}

			{
				button = JToolBarToggleButton.this;
			}
		});
		setFocusPainted(false);
		setBorderPainted(false);
		setMargin(new Insets(0, 0, 0, 0));
	}

	public void setSelected(boolean flag) {
		super.setSelected(flag);
		// Syncs after the model has changed, so the action gets the value the button now reports.
		syncAction(getAction(), flag);
	}

	public JToolBarToggleButton(String s, Icon icon, boolean flag) {
		super(s, icon, flag);
		installListeners();
	}

	public boolean isShowText() {
		return showText;
	}

	public JToolBarToggleButton(Action action) {
		super(action);
		installListeners();
	}

	private void syncAction(Action action, boolean flag) {
		// Null actions and actions that are not a BasicAction are skipped.
		if (action != null && (action instanceof BasicAction))
			((BasicAction) action).setSelected(flag);
	}

	protected void configurePropertiesFromAction(Action action) {
		super.configurePropertiesFromAction(action);
		// Pulls a BasicAction's selection into the button; setSelected writes it back, so the
		// action ends where it began.
		if (action != null && (action instanceof BasicAction))
			setSelected(((BasicAction) action).isSelected());
	}

	public JToolBarToggleButton(String s, Icon icon) {
		super(s, icon);
		installListeners();
	}

	public void setShowText(boolean flag) {
		showText = flag;
		// updateUI makes the UI delegate re-query getText and relayout.
		updateUI();
	}

	/**
	 * Package-level bridge that lets the anonymous listeners call the private syncAction on a
	 * given button.
	 */
	static void syncAction(JToolBarToggleButton togglebutton, Action action,
			boolean flag) {
		togglebutton.syncAction(action, flag);
	}

	public JToolBarToggleButton(Icon icon, boolean flag) {
		super(icon, flag);
		installListeners();
	}

	protected PropertyChangeListener createActionPropertyChangeListener(
			Action action) {
		return new ButtonActionPropertyChangeListener(this, action);
	}

	public JToolBarToggleButton() {
		installListeners();
	}

	/**
	 * Gives package code the stored label whatever the showText setting.
	 */
	String getLabelText() {
		return super.getText();
	}

	public String getText() {
		// Returns null instead of the label while hidden, so the look and feel draws no text.
		if (!showText)
			return null;
		else
			return super.getText();
	}

	public JToolBarToggleButton(String s, boolean flag) {
		super(s, flag);
		installListeners();
	}

	public JToolBarToggleButton(Icon icon) {
		super(icon);
		installListeners();
	}

	public void setDisplayedMnemonicIndex(int i)
			throws IllegalArgumentException {
		if (!showText)
			return;
		else
			super.setDisplayedMnemonicIndex(i);
	}
}
