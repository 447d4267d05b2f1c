/*
 * Application-modal dialog shown while a CICS program list is being fetched, offering only a
 * Cancel button. showDialog blocks the caller until the dialog is hidden, either by the user
 * pressing Cancel or by other code calling stopDialog. The cancelPressed and timeout flags record
 * how it ended, and callers read them through showDialog's return value, wasCanceled and timedOut.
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
import javax.swing.border.EmptyBorder;

public class CICSProgramListProgressMonitor extends JDialog implements ActionListener {
	private JButton cancelButton;
	private boolean cancelPressed = false;
	private boolean timeout = false;
	
	public CICSProgramListProgressMonitor() {
		super();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Application modality makes setVisible(true) in showDialog block its calling thread until
        // the dialog is hidden.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setTitle(ModuleVSE.resources.get("Mainframe.CICSLink.ProgramListProgressMonitor.Title", new String[0]));
        setBounds(100, 100, 283, 118);
        // A null reference component centres the dialog on the screen.
        setLocationRelativeTo(null);
        getContentPane().setLayout(new BorderLayout());
        
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BorderLayout(0, 0));
        {
        	// A disabled, non-editable JTextArea with the panel background serves as a
        	// word-wrapping label for the message text.
        	JTextArea label = new JTextArea();
        	label.setLineWrap(true);
        	label.setWrapStyleWord(true);
        	String panelColor = "Panel.background";
        	label.setBackground(UIManager.getColor(panelColor));
        	label.setEnabled(false);
        	label.setEditable(false);
        	label.setText(ModuleVSE.resources.get("Mainframe.CICSLink.ProgramListProgressMonitor.Label", new String[0]));
            contentPanel.add(label);
        }
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                cancelButton = new JButton(ModuleVSE.resources.get("Mainframe.CICSLink.ProgramListProgressMonitor.Cancel", new String[0]));
                cancelButton.addActionListener(this);
                buttonPane.add(cancelButton);
            }
            // Making Cancel the default button lets Enter cancel the fetch.
            getRootPane().setDefaultButton(cancelButton);
        }        
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	    if (e.getSource() == cancelButton)
	    {
	    	// The flag is set before hiding, so the blocked showDialog call returns true once it
	    	// resumes.
	    	cancelPressed = true;
	        setVisible(false);
	        dispose();
	    }			
	}
	
	public boolean showDialog()
	{
		setVisible(true);
		// Returns the flag as it stands when the dialog closes. stopDialog(true, …) therefore also
		// yields true here.
		return cancelPressed;
	}
	
	/**
	 * Sets both flags before hiding, so the blocked showDialog sees them. Unlike Cancel, this path
	 * hides the dialog without disposing it.
	 */
	public void stopDialog(boolean cancel, boolean timeout)
	{
		cancelPressed = cancel;
		this.timeout = timeout;
		setVisible(false);
	}
	
	public boolean wasCanceled()
	{
		return cancelPressed;
	}
	
	/**
	 * Only stopDialog sets this flag; the Cancel button leaves it false.
	 */
	public boolean timedOut()
	{
		return timeout;
	}
}
