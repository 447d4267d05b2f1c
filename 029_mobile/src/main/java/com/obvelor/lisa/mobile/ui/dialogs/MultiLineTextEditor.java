/*
 * Modal, always-on-top dialog for editing free text in a JTextPane. A caller sets the starting
 * text with setSelection, shows the dialog, then reads getValue() and getSelection(). OK sets
 * value to OK, while Cancel and Escape set it to CANCEL, and all three dispose the dialog. Closing
 * the window also disposes it and leaves value at its default of CANCEL.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.mobile.utils.OsUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class MultiLineTextEditor extends JDialog {
	/**
	 * Action-map key that links the Escape keystroke to the cancel action in createRootPane.
	 */
	private static final String ACTION_MAP_KEY_ESC = "ESCAPE";

	public enum Value {
		CANCEL, OK
	}

	private static final String MSG_CANCEL = Messages.getString("MobileDialog.Cancel");
	private static final String MSG_OK = Messages.getString("MobileDialog.OK");
	private static final long serialVersionUID = -2263704745620496286L;
	private static final Dimension SIZE = new Dimension(600, 300);
	private final JButton btnCancel = new JButton(MSG_CANCEL);
	private final JButton btnOK = new JButton(MSG_OK);
	private final JPanel buttonPane = new JPanel();
	private final JPanel centerPanel = new JPanel();
	private final JScrollPane scrollPane = new JScrollPane();
	private final JTextPane textPane = new JTextPane();
	/**
	 * Defaults to CANCEL, so closing through the window frame reports CANCEL.
	 */
	private Value value = Value.CANCEL;

	public MultiLineTextEditor(Component parent) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setAlwaysOnTop(true);
		getContentPane().setPreferredSize(SIZE);
		getContentPane().setMinimumSize(SIZE);
		getContentPane().setLayout(new BorderLayout());

		JPanel bottomPane = new JPanel();
		getContentPane().add(bottomPane, BorderLayout.SOUTH);
		// The buttons are centered, in the order OK then Cancel, on platforms other than macOS.
		bottomPane.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		bottomPane.add(buttonPane);

		buttonPane.add(btnOK);
		buttonPane.add(btnCancel);

		// On macOS the panel is re-added right-aligned, and the buttons are re-added; re-adding a
		// child moves it to the end, so the order becomes Cancel then OK.
		if (OsUtils.isMac()) {
			bottomPane.remove(buttonPane);
			bottomPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			bottomPane.add(buttonPane);

			buttonPane.add(btnCancel);
			buttonPane.add(btnOK);
		}

		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOk();
			}
		});

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCancel();
			}
		});

		getContentPane().add(scrollPane, BorderLayout.CENTER);

		centerPanel.setBorder(UIManager.getBorder("TextArea.border"));
		scrollPane.setViewportView(centerPanel);
		GridBagLayout gbl_centerPanel = new GridBagLayout();
		// The text column is at least 400 px wide, and the text pane fills it horizontally inside
		// the scrolling panel.
		gbl_centerPanel.columnWidths = new int[] { 400 };
		gbl_centerPanel.columnWeights = new double[] { 0 };
		gbl_centerPanel.rowWeights = new double[] { 0 };
		centerPanel.setLayout(gbl_centerPanel);

		GridBagConstraints gbc_textPane = new GridBagConstraints();
		gbc_textPane.fill = GridBagConstraints.HORIZONTAL;
		gbc_textPane.gridx = 0;
		gbc_textPane.gridy = 0;
		textPane.setBorder(new CompoundBorder(new LineBorder(new Color(0, 0, 0)), new EmptyBorder(5, 5, 5, 5)));
		textPane.setMinimumSize(new Dimension(100, 16));
		centerPanel.add(textPane, gbc_textPane);

		value = Value.CANCEL;
	}

	/**
	 * JDialog calls this while initialising, so Escape is bound to doCancel from construction
	 * onward, whenever the dialog window has focus.
	 */
	@Override
	protected JRootPane createRootPane() {
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		Action actionListener = new AbstractAction() {
			private static final long serialVersionUID = -5951037923687282885L;

			public void actionPerformed(ActionEvent actionEvent) {
				doCancel();
			}
		};
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(stroke, ACTION_MAP_KEY_ESC);
		rootPane.getActionMap().put(ACTION_MAP_KEY_ESC, actionListener);
		return rootPane;
	}

	protected void doCancel() {
		value = Value.CANCEL;
		dispose();
	}

	protected void doOk() {
		value = Value.OK;
		dispose();
	}

	/**
	 * Returns the full current text whatever the outcome, so callers should check getValue()
	 * first.
	 */
	public String getSelection() {
		return textPane.getText();
	}

	public Value getValue() {
		return value;
	}

	/**
	 * Replaces the whole text; throws NotSupportedException if the text pane has not been created
	 * yet.
	 */
	public void setSelection(String text) {
		if (textPane == null)
			throw new NotSupportedException();
		textPane.setText(text);
	}
}
