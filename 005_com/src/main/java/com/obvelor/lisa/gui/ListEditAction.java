/*
 * Opens the list editor for one prefill key against a session state, then resets the file menu.
 */
package com.obvelor.lisa.gui;

import com.obvelor.util.ISessionState;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ListEditAction implements ActionListener {
	String preFillKey;
	
	ISessionState state;
	
	public ListEditAction(String key, ISessionState state) {
		preFillKey = key;
		this.state = state;
	}
	
	/**
	 * Leaves preFillKey null until setPreFillKey supplies one; actionPerformed passes whatever key
	 * is set at that moment.
	 */
	public ListEditAction(ISessionState state) {
		this.state = state;
	}
	
	public void actionPerformed(ActionEvent e) {
		PrefillCombo.launchListEditor(preFillKey, null, state, LisaFrame.getMe());
		GuiMenuBar.resetFileMenu();
	}

	public void setPreFillKey(String preFillKey) {
		this.preFillKey = preFillKey;
	}
	
}
