/*
 * Edits a recorded transaction's name in a panel with a name field and a centred label
 * recommending what to do with the transaction. display loads the name and picks the label message
 * from whether the transaction has DOM events, save writes the field back, and isEditorValid
 * rejects an empty name.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class BaseEditor extends JPanel {

	private JTextField nameTF;
	private JLabel recommendL;

	public BaseEditor() {
		setup();
	}

	/**
	 * A non-editable field gets an explanatory tooltip; an editable one gets an empty tooltip.
	 */
	public void setNameEditable(boolean on) {
		nameTF.setEditable(on);
		if (on) {
			nameTF.setToolTipText("");
		} else {
			nameTF.setToolTipText(ModuleHTTPWeb.resources.get("autogen.web.recorder.BaseEditor.str.0", new String[0]));
		}
	}

	private void setup() {
		nameTF = new ITKOTextField(20);
		recommendL = new JLabel("", JLabel.CENTER);
		// Two matching two-row grids keep each caption in the west column level with its control
		// in the centre: the name caption beside the field, and a blank spacer beside the
		// recommendation label.
		JPanel pa = new JPanel(new GridLayout(2, 1, 0, 0));
		JPanel pb = new JPanel(new GridLayout(2, 1, 0, 0));
		pa.add(new JLabel(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.nameL", new String[0]) + " ", JLabel.LEFT));
		pb.add(nameTF);
		pa.add(new JLabel("    ", JLabel.LEFT));
		pb.add(recommendL);
		JPanel hold = new JPanel(new BorderLayout());
		hold.add(pa, BorderLayout.WEST);
		hold.add(pb, BorderLayout.CENTER);
		setLayout(new BorderLayout(0, 0));
		add(hold, BorderLayout.CENTER);
		setBorder(Borders.createOuterBox());
	}

	public String isEditorValid() {
		if (nameTF.getText().length() == 0)
			return com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.needurl", new String[0]);
		return null;
	}

	public void display(ProxyTrans pt) {
		nameTF.setText(pt.getName());
		String msg = ModuleHTTPWeb.resources.get("autogen.web.recorder.BaseEditor.str.1", new String[0]);
		// A null or empty DOM event list swaps in the alternate message.
		if (pt.getDomEvents() == null || pt.getDomEvents().size() == 0) {
			msg = ModuleHTTPWeb.resources.get("autogen.web.recorder.BaseEditor.str.2", new String[0]);
		}
		recommendL.setText(msg);
	}

	public void save(ProxyTrans pt) {
		pt.setName(nameTF.getText());
	}
}
