/*
 * Shows a modal dialog that asks for an expected value and a step chosen from the given list, and
 * blocks inside its constructor until OK, Cancel or closing the window hides it. Callers therefore
 * read wasCancelled(), getSelectedStep() and getValue() only after construction returns. The step
 * and value fields change only on OK, so a cancelled dialog still reports "fail" and an empty
 * value.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class AssertDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = -1930119475863329420L;
	private final JButton btnOk;
	private final JButton btnCancel;
	/**
	 * Set by Cancel and by the window-closing listener, and cleared by OK; callers use it to
	 * decide whether the other two getters carry user input.
	 */
	private boolean wasCancelled = false;
	private String value = "";
	/**
	 * Stays "fail" unless OK is pressed, matching the item the combo tries to preselect.
	 */
	private String selectedStep = "fail";
	private final JComboBox stepCombo;
	private final JTextField tfValue;

	public AssertDialog(List<String> steps, String currentValue) {
		super(LisaFrame.getInstance(), ModuleMobile.resources.get("autogen.mobile.appium.AssertDialogs.str.2"), true);
		JComponent content = (JComponent) getContentPane();
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		content.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5D;

		JLabel l = new JLabel(ModuleMobile.resources.get("autogen.mobile.appium.AssertDialogs.str.1"));
		content.add(l, c);
		c.gridx = 1;
		tfValue = new JTextField(currentValue);
		tfValue.setToolTipText(ModuleMobile.resources.get("autogen.mobile.appium.AssertDialogs.str.3"));
		content.add(tfValue, c);

		c.gridx = 0;
		c.gridy = 1;

		JLabel l2 = new JLabel(ModuleMobile.resources.get("autogen.mobile.appium.AssertDialogs.str.0"));
		content.add(l2, c);
		c.gridx = 1;
		stepCombo = new JComboBox(steps.toArray());
		// If "fail" is not among the given steps, this call changes nothing and the combo keeps
		// its default first item.
		stepCombo.setSelectedItem("fail");
		content.add(stepCombo, c);

		btnOk = new JButton(ModuleLegacy.resources.get("common.ok.b"));
		btnOk.addActionListener(this);
		btnCancel = new JButton(ModuleLegacy.resources.get("common.cancel.b"));
		btnCancel.addActionListener(this);

		c.gridx = 0;
		c.gridy = 2;
		content.add(btnCancel, c);
		c.gridx = 1;
		content.add(btnOk, c);

		ITKODialog.assignEnterEscButtons(content, this.btnOk, this.btnCancel);

		// closing the window through its title bar counts as cancelling
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				wasCancelled = true;
			}
		});
		pack();
		setModal(true);
		SwingMisc.centerWindow(this);
		// Because the dialog is modal, this call returns only after actionPerformed or the close
		// button hides the dialog, so the constructor itself waits for the user's choice.
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnCancel) {
			wasCancelled = true;
			setVisible(false);
		}

		if (e.getSource() == btnOk) {
			wasCancelled = false;
			// The inputs are copied only on OK, so edits made before cancelling are discarded.
			selectedStep = stepCombo.getSelectedItem().toString();
			value = tfValue.getText();
			setVisible(false);
		}
	}

	public boolean wasCancelled() {
		return wasCancelled;
	}

	public String getSelectedStep() {
		return selectedStep;
	}

	public String getValue() {
		return value;
	}
}
