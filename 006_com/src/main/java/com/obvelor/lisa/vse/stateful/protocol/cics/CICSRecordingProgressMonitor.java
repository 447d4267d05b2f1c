/*
 * Application-modal dialog shown during recording, whose only control is a Cancel button.
 * showDialog blocks inside setVisible(true) until the dialog is hidden, either by Cancel or by a
 * stopDialog call, and then reports whether it was canceled. stopDialog also records whether the
 * stop was a timeout, which timedOut reads back.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.vse.ModuleVSE;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class CICSRecordingProgressMonitor extends JDialog implements ActionListener {
	
	private JButton cancelButton;
	
	/**
	 * Set by the Cancel button or by stopDialog, and read once the modal call returns.
	 */
	private boolean cancelPressed = false;
	
	private boolean timeout = false;

	public CICSRecordingProgressMonitor() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setTitle(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingProgressMonitor.Title"));
		setBounds(100, 100, 283, 118);
		setLocationRelativeTo(null);
		getContentPane().setLayout(new BorderLayout());
		{
			JPanel contentPanel = new JPanel();
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, BorderLayout.CENTER);
			contentPanel.setLayout(new BorderLayout(0, 0));
			{
				JTextArea label = new JTextArea();
				label.setLineWrap(true);
				label.setWrapStyleWord(true);
				String panelColor = "Panel.background";
				label.setBackground(UIManager.getColor(panelColor));
				// A disabled, non-editable text area with the panel background serves as a
				// word-wrapping label.
				label.setEnabled(false);
				label.setEditable(false);
				label.setText(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingProgressMonitor.Label"));
				contentPanel.add(label);
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				cancelButton = new JButton(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingProgressMonitor.Cancel"));
				cancelButton.addActionListener(this);
				buttonPane.add(cancelButton);
			}
		}
		// Making Cancel the default button lets Enter cancel the recording.
		getRootPane().setDefaultButton(cancelButton);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == cancelButton) {
			cancelPressed = true;
			// Hiding the dialog releases the blocked showDialog call, which then returns true;
			// dispose frees the window.
			setVisible(false);
			dispose();
		}
	}

	/* shows the modal dialog and returns whether it was canceled */
	public boolean showDialog() {
		setVisible(true);
		return cancelPressed;
	}

	/**
	 * Hides the dialog without disposing it, unlike the Cancel path, and overwrites any earlier
	 * Cancel press with the given value.
	 */
	public void stopDialog(boolean cancel, boolean timeout) {
		cancelPressed = cancel;
		this.timeout = timeout;
		setVisible(false);
	}
	
	public boolean wasCanceled() {
		return cancelPressed;
	}
	
	public boolean timedOut() {
		return timeout;
	}
}
