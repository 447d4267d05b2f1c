package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.ListListTableModel;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

/**
 * Editor of the bandwidth companion: rows of bytes per second and weight; a run takes one row at
 * random, in proportion to its weight.
 */
public class BandwidthEditor extends CustomCompanionEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.BandwidthEditor";

	private CompanionController ctr;
	private ListListTableModel model;
	private BrandedTable table;

	private void setup() {
		ctr = (CompanionController)getController();
		model = new ListListTableModel();
		model.setColumnHeaders(Arrays.asList(ModuleLegacy.resources.get("editor.bandwed.bytescol"),
				ModuleLegacy.resources.get("editor.bandwed.weightcol")));
		table = new BrandedTable(model, true, ctr.getTypeName(), true);
		setLayout(new BorderLayout());
		add(table, BorderLayout.CENTER);
	}

	public void display() {
		if (model == null)
			setup();
		model.setRowData((List)ctr.getCustomParameters());
		model.refresh();
	}

	public String isEditorValid() {
		for (Object r : model.getRowData())
			for (Object v : (List)r)
				try {
					Integer.parseInt(String.valueOf(v).trim());
				} catch (NumberFormatException e) {
					return ModuleLegacy.resources.get("editor.bandwed.notnumber", String.valueOf(v));
				}
		return null;
	}

	public void save() {
		if (table.getTable().isEditing())
			table.getTable().getCellEditor().stopCellEditing();
		ctr.setCustomParams(model.getRowData());
	}
}
