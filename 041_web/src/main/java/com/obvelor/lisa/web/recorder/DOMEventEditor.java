/*
 * Shows a transaction's recorded DOM events in a table backed by a DOMEventRecordTM model; the
 * editor never reports errors and save does nothing.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.domsim.DOMEventRecordTM;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

class DOMEventEditor extends JPanel {
	private BrandedTable table;
	private DOMEventRecordTM model;

	public DOMEventEditor() {
		setup();
	}

	private void setup() {
		model = new DOMEventRecordTM();
		table = new BrandedTable(model, model, true, ModuleHTTPWeb.resources.get("autogen.web.recorder.DOMEventEditor.str.0", new String[0]));
		setLayout(new BorderLayout());
		add(table, BorderLayout.CENTER);
		setBorder(Borders.createOuterBox());
	}

	public String isEditorValid() {
		return null;
	}

	public void display(ProxyTrans pt) {
		List l = pt.getDomEvents();
		// A missing list is replaced by an empty one stored on the transaction, so the transaction
		// and the model are handed the same list object.
		if (l == null) {
			l = new LinkedList();
			pt.setDomEvents(l);
		}
		model.setRowData(l);
	}

	public void save(ProxyTrans pt) {
	}
}
