package com.obvelor.lisa.dynexec;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

/**
 * The calls that can be made on an object, one a row; double-clicking a row is handled by the
 * table's {@link BrandedTableHandler}.
 */
public class ComplexObjDisplayPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Callable[] calls;
	private final BrandedTable table;

	public ComplexObjDisplayPanel(Callable[] calls, boolean withButtons) {
		super(new BorderLayout());
		this.calls = calls;
		List<String> rows = new ArrayList<String>();
		for (Callable c : calls)
			rows.add(c instanceof Call ? ((Call) c).toDisplayString() : String.valueOf(c));
		OneColTableModel model = new OneColTableModel(com.obvelor.lisa.core.ModuleLegacy.resources.get("dynexec.calls"), rows);
		model.setEditable(false);
		table = new BrandedTable(new BrandedTableHandlerAdapter(), model, false, null);
		table.render(withButtons);
		add(table, BorderLayout.CENTER);
	}

	public BrandedTable getTable() {
		return table;
	}

	public Callable getCurrentCall() {
		int row = table.getSelectedRow();
		return row < 0 || row >= calls.length ? null : calls[row];
	}

	public void setCurrentCall(Callable c) {
		int row = Arrays.asList(calls).indexOf(c);
		if (row >= 0)
			table.getTable().getSelectionModel().setSelectionInterval(row, row);
	}
}
