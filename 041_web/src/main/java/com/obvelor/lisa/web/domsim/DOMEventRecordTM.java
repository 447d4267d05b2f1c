/*
 * Shows recorded DOM event records as table rows with two columns, target spec and action, each
 * read from the record's getters on every cell request. Rows live in the list the base class
 * holds, starting empty. addRow asks the user in a dialog to pick one of two event kinds, appends
 * a new record with no target set yet, then refreshes the table.
 */
package com.obvelor.lisa.web.domsim;

import com.obvelor.lisa.dynexec.ListListTableModel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.StrUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

public class DOMEventRecordTM
	extends ListListTableModel
{
	// some constants for the table
private static String [] COL_NAMES =
{ModuleHTTPWeb.resources.get("autogen.web.domsim.DOMEventRecordTM.str.0",new String[]{}), ModuleHTTPWeb.resources.get("autogen.web.domsim.DOMEventRecordTM.str.1",new String[]{})};

	/**
	 * Column order sets the indices: index 0 is the target column, matching COL_TARGET.
	 */
	private static List COL_LIST = Arrays.asList(COL_NAMES);
private static String [] eventTypes = {ModuleHTTPWeb.resources.get("autogen.web.domsim.DOMEventRecordTM.str.2",new String[]{}), ModuleHTTPWeb.resources.get("autogen.web.domsim.DOMEventRecordTM.str.3",new String[]{})};
	
	// hold this and use it as reference
	private static int COL_TARGET		=   0;
	

	public DOMEventRecordTM()
	{
		super(COL_LIST,new LinkedList());
	}

	// get a value
	public Object getValueAt(int row, int col)
	{
		DOMEventRecord der = (DOMEventRecord)((getRowData()).get(row));
		// Every column other than COL_TARGET shows the action text.
		if (col==COL_TARGET)
			return StrUtil.safeString(der.getTarget());
		else
			return StrUtil.safeString(der.getAction());
	}

	// add a row
	public void addRow(JTable tbl)
	{
		// combo box panel
		JComboBox combo = new JComboBox(eventTypes);
		boolean ok = LisaGuiPanel.makeSimpleDialog(tbl,
				ModuleHTTPWeb.resources.get("autogen.web.domsim.DOMEventRecordTM.str.4",new String[]{}),
				new JLabel(ModuleHTTPWeb.resources.get("autogen.web.domsim.DOMEventRecordTM.str.5",new String[]{})),
				combo,null,true);
		if (!ok)
			return;

		// hokay... let's add it
		DOMEventRecord der = null;
		// Index 0 makes a mouse record; any other index, including -1, makes a mutation record, so
		// eventTypes order must match.
		int sel = combo.getSelectedIndex();
		if (sel==0)
			der = new RecorderMouseEvent();
		else
			der = new RecorderMutationEvent();
		List rows = getRowData();
		rows.add(der);
		refresh();
	}

	// nothing to do on a dbl click
	public void dblClick(JTable onTable, int row, int col)
	{
		// Nothing to do here
	}
}
