/*
 * A small Swing panel that edits the text of one CellValue through a label and a 16-column field
 * seeded with the value's current text. isEditorValid returns a resource message for blank input,
 * or for input that TestExec.hasState rejects and Integer.parseInt cannot read, and null
 * otherwise. commit writes the trimmed text back only when that check passes.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

final class UpdateCountEditor extends JPanel {

	private CellValue value;
	private JTextField text;

	/**
	 * Constructor specifies the backing {@link CellValue}
	 */
	UpdateCountEditor(CellValue value) {
		super(new ExpressionLayout());
		this.value = value;
		text = new JTextField(value.getValue(), 16);

		// layout
		add(new LisaLabel(ModulePFCoreBridge.resources.get("agent.editor.UpdateCountEditor.label")), "name = 'label'; h = max(h, text.h)");
		add(text, "name = 'text'; x = label.rx + 4; h = label.h; place: rx = parent.rx");
	}

	String isEditorValid() {
		String text = this.text.getText().trim();
		if (StrUtil.isEmpty(text)) {
			return ModulePFCoreBridge.resources.get("agent.editor.UpdateCountEditor.empty");
		}

		// a value without property references must be an integer
		if (!TestExec.hasState(text)) {
			try {
				Integer.parseInt(text);
			} catch (NumberFormatException nfe) {
				return ModulePFCoreBridge.resources.get("agent.editor.UpdateCountEditor.nan");
			}
		}

		return null;
	}

	void commit() {
		// Invalid text is dropped without notice, so callers wanting feedback must show the
		// isEditorValid message themselves.
		if (isEditorValid() == null) {
			value.setValue(text.getText().trim());
		}
	}

}
