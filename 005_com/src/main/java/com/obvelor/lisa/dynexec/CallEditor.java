package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The editor of one call: its parameters, the property its result is stored in, and a button
 * that makes the call.
 */
public class CallEditor extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Call call;
	private final TestNodeInfo tni;
	private final JTextField retProp = new JTextField();
	private final JLabel resultLabel = new JLabel();

	public CallEditor(Call call, TestNodeInfo tni) {
		super(new BorderLayout());
		this.call = call;
		this.tni = tni;
		add(new JLabel(call.toDisplayString()), BorderLayout.NORTH);
		JPanel params = new JPanel(new GridLayout(0, 1));
		for (int i = 0; i < call.getNumParameters(); i++) {
			DynObject p = call.getParameter(i);
			if (p == null)
				continue;
			DynObjectEditorBase e = p.getSwingEditor(false);
			e.setObject(tni, p);
			params.add(e);
		}
		add(params, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		retProp.setText(call.getReturnPropKey());
		south.add(new JLabel(ModuleLegacy.resources.get("dynexec.calleditor.retprop")), BorderLayout.WEST);
		south.add(retProp, BorderLayout.CENTER);
		JButton invoke = new JButton(ModuleLegacy.resources.get("dynexec.calleditor.invoke"));
		invoke.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					invokeRaw();
				} catch (DynExecEx ex) {
					resultLabel.setText(DynObject.explainException(ex));
				}
			}
		});
		south.add(invoke, BorderLayout.EAST);
		south.add(resultLabel, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
	}

	public Call getCall() {
		return call;
	}

	/**
	 * Makes the call with the test case's state; an exception the call threw is thrown.
	 */
	public void invokeRaw() throws DynExecEx {
		String p = retProp.getText().trim();
		call.setReturnPropKey(p.length() == 0 ? null : p);
		TestExec ts = tni.getTestCaseInfo().getTestExec();
		call.execute(ts);
		if (call.didCallThrowEx())
			throw call.getCallEx();
		resultLabel.setText(String.valueOf(call.getResult()));
	}
}
