/*
 * Base editor panel for Selenium step nodes. display() fills the on-error dropdown from the node
 * list in tci and builds an alert-handling panel from the values in stn, then places both in
 * basePnl. save() writes the three chosen values back to stn. Both tci and stn must be assigned
 * before display(), and display() must run before save(), because save() reads the widgets that
 * display() creates.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public abstract class SeleniumBaseEditor extends CustomEditor {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.glass.SeleniumBaseEditor";

	protected TestCaseInfo tci;
	
	protected NodeListDropdown onErrorList = new NodeListDropdown(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.on.step.fail"));
	
	protected SeleniumTestNode stn;
	
	private JComboBox<String> alertActionList;
	
	private JTextField alertAnswerTF;
	
	protected JPanel basePnl;
	
	/**
	 * Returns null on every call, so this class adds no validation of its own.
	 */
	public String isEditorValid() {
		return null;
	}
	
	public void display() {
		
		onErrorList.setAllowEmpty(false);
		onErrorList.setAllowProperty(true);
		onErrorList.setList(tci.getNodes());
		// A node with no on-error target falls back to "fail".
		String errNode = stn.onError;
		if (null != errNode) {
			setOnError(errNode);
		} else {
			setOnError("fail");
		}
		
		/** Alert dialog **/
		alertActionList = new JComboBox<String>();
		for (SeleniumTestNode.AlertActionEnum e : SeleniumTestNode.AlertActionEnum.values()) {
			alertActionList.addItem(e.toString());
		}
		alertActionList.setEditable(false);
		alertActionList.setToolTipText(GlassModule.resources.get("alert.action.tooltip"));
		// The stored alert action is an index into AlertActionEnum.values(), the same order the
		// items were added in above. A stored value outside that range makes setSelectedIndex
		// throw.
		int idx = Integer.valueOf(stn.alertAction);
		alertActionList.setSelectedIndex(idx);
		
		alertAnswerTF = new JTextField();
		alertAnswerTF.setText(stn.alertInput);
		// The answer text can be edited only when the stored index is the ANSWER ordinal.
		alertAnswerTF.setEditable(idx == SeleniumTestNode.AlertActionEnum.ANSWER.ordinal());
		
		alertActionList.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String v = (String) e.getItem();
					// The choice is matched here by its shown text against the alertAnswer
					// resource, not by index. Picking any other action clears the answer, so
					// save() stores an empty answer.
					if (v.equals(GlassModule.resources.get("alertAnswer"))) {
						alertAnswerTF.setEditable(true);
					} else {
						alertAnswerTF.setText("");
						alertAnswerTF.setEditable(false);
					}
				}
			}			
		});
		
		JButton btn = ButtonManager.makeIconButton(GlassModule.resources.get("alertDesc1"),
				GlassModule.resources.getIcon("INFORMATION_ICON"), new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						JOptionPane.showMessageDialog(null, GlassModule.resources.get("alertDesc2"));
					}
				});
		
		GridPanel alertPnl = new GridPanel(3);
		alertPnl.getPanel().setBorder(BorderFactory.createTitledBorder(GlassModule.resources.get("alertBehavior")));
		alertPnl.add(btn, null); // No row label
		alertPnl.add(new JLabel(GlassModule.resources.get("alertAction"), SwingConstants.RIGHT), alertActionList);
		alertPnl.add(new JLabel(GlassModule.resources.get("alertAnswerText"), SwingConstants.RIGHT), alertAnswerTF);
		
		
		// basePnl is built again on each display() call, with the alert panel above the on-error
		// dropdown.
		basePnl = new JPanel(new BorderLayout());
		basePnl.add(alertPnl.getPanel(), BorderLayout.NORTH);
		basePnl.add(onErrorList, BorderLayout.SOUTH);
	}
	
	public void save() {
		stn.onError = onErrorList.getCurrentNodeName();
		// The index is stored, not the enum name, so the saved value depends on the enum's
		// declaration order.
		stn.alertAction = alertActionList.getSelectedIndex();
		stn.alertInput = alertAnswerTF.getText();
	}

	public void setOnError(String errNode) {
		onErrorList.setCurrElement(errNode);
	}

}
