/*
 * Edits the output parameters of a stored procedure call as a table with one row per parameter,
 * holding its name, SQL type, mode, value and nullability. The constructor unpacks a Row and a
 * ParameterMetaData into Model's parallel lists. getDataObject packs them back into the same pair.
 * Add, delete, move up and move down buttons change the model, and crossVerify enables each button
 * only when the current selection allows it. The table's selection listener calls crossVerify
 * again whenever the selection settles.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.ParameterMetaData;
import com.obvelor.lisa.vse.jdbc.driver.Row;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

final class SPOPEditor extends DatumEditor implements ListSelectionListener {
	private static final Object[] EMPTY_ROW = new Object[0];

	private Action addAction;
	private Action deleteAction;
	private Action upAction;
	private Action downAction;

	private Model model;
	private Table table;

	/**
	 * origs is either null or the two-element array checked by the response editor; null gives an
	 * empty row and new metadata, so the table starts empty.
	 */
	SPOPEditor(Object origs[]) {
		Row rawFields = origs == null ? new Row(EMPTY_ROW) : (Row) origs[0];
		ParameterMetaData metaData = origs == null ? new ParameterMetaData() : (ParameterMetaData) origs[1];
		
		table = new Table(model = new Model(rawFields, metaData));
		
		createActions();
		JScrollPane scroller = new JScrollPane(table);
		
		// Type, mode and nullability are edited through drop-downs, so their cells hold only the
		// listed names, which Model later looks up by index.
		DefaultCellEditor typeEditor = new DefaultCellEditor(new JComboBox(Row.SQL_TYPE_NAMES));
		DefaultCellEditor modeEditor = new DefaultCellEditor(new JComboBox(PMDEditor.MODES));
		DefaultCellEditor nullEditor = new DefaultCellEditor(new JComboBox(PMDEditor.NULLABILITY));
		// These columns are found by their header text, so the keys here must be the same as
		// entries 2, 3 and 5 of COLUMN_NAMES.
		table.getColumn(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.5")).setCellEditor(typeEditor);
		table.getColumn(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.6")).setCellEditor(modeEditor);
		table.getColumn(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.7")).setCellEditor(nullEditor);
		table.autoResize();

		add(createButtonPanel(), "name = 'buttons'; place: by = parent.by");
		add(scroller, "name = 'table'; x = buttons.rx + 4; place: rx = parent.rx; by = parent.by");
		
		// Sets the first button states before any selection exists, so delete, up and down all
		// start disabled.
		crossVerify();
		
		table.getSelectionModel().addListSelectionListener(this);
	}

	private void createActions() {
		addAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.8")) {
			public void actionPerformed(ActionEvent e) {
				model.addRow();
				crossVerify();
			}
		};
		addAction.putValue(Action.ACTION_COMMAND_KEY, "add"); 
		addAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.plus-light", new Object[0])); 
		addAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.add", new String[0])); 

		deleteAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.9")) {
			public void actionPerformed(ActionEvent e) {
				model.removeRows(table.getSelectedRows());
				crossVerify();
			}
		};
		deleteAction.putValue(Action.ACTION_COMMAND_KEY, "delete"); 
		deleteAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.trash", new Object[0])); 
		deleteAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.delTT", new String[0])); 
		
		upAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.11")) {
			public void actionPerformed(ActionEvent e) {
				// Runs only when crossVerify has enabled it, so exactly one row is selected and it
				// is not the first; the moved row is then selected again in its new place.
				int row = table.getSelectedRow();
				model.swapRows(row-1, row);
				crossVerify();
				table.setRowSelectionInterval(row-1, row-1);
				table.requestFocus();
			}
		};
		upAction.putValue(Action.ACTION_COMMAND_KEY, "moveup"); 
		upAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.move-up", new Object[0])); 
		upAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.upTT", new String[0])); 

		downAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.13")) {
			public void actionPerformed(ActionEvent e) {
				// Enabled only for a single selected row that is not the last, so row + 1 is
				// always a valid index.
				int row = table.getSelectedRow();
				model.swapRows(row, row + 1);
				crossVerify();
				table.setRowSelectionInterval(row+1, row+1);
				table.requestFocus();
			}
		};
		downAction.putValue(Action.ACTION_COMMAND_KEY, "movedown"); 
		downAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.move-down", new Object[0])); 
		downAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.downTT", new String[0])); 
	}
	
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new LisaGradientPanel(getLayout());
		
		JButton add = ButtonManager.makeIconButton(null, addAction);
		JButton del = ButtonManager.makeIconButton(null, deleteAction);
		JButton up = ButtonManager.makeIconButton(null, upAction);
		JButton down = ButtonManager.makeIconButton(null, downAction);

		buttonPanel.add(add, "name = 'add'; w = max(w, del.w, up.w, down.w)"); 
		buttonPanel.add(up, "name = 'up'; y = add.by + 2; w = add.w"); 
		buttonPanel.add(down, "name = 'down'; y = up.by + 2; w = add.w"); 
		buttonPanel.add(del, "name = 'del'; y = down.by + 2; w = add.w"); 

		return buttonPanel;
	}

	/**
	 * Example with 3 rows: selecting row 0 enables delete and down; selecting row 2 enables delete
	 * and up; selecting rows 0 and 1 enables only delete.
	 */
	private void crossVerify() {
		int[] selected = table.getSelectedRows();
		deleteAction.setEnabled(selected.length > 0);
		upAction.setEnabled(selected.length == 1 && selected[0] > 0);
		downAction.setEnabled(selected.length == 1 && selected[0] < model.getRowCount() - 1);
	}
	
	public void valueChanged(ListSelectionEvent e) {
		// Waits until a drag selection ends, so button states are computed once for the final
		// selection.
		if (!e.getValueIsAdjusting())
			crossVerify();
	}

	/**
	 * Any combination of cell values is accepted.
	 */
	java.lang.String isEditorValid() {
		return null;
	}

	Object getDataObject() {
		return model.getDataObjects();
	}

	private static final java.lang.String[] COLUMN_NAMES = {
		"#",
		ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.3"),
		ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.5"),
		ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.6"),
		ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.SPOPEditor.str.0"),
		ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.7"),
	};

	/**
	 * Keeps five parallel lists of equal length, one entry per parameter; list index i is JDBC
	 * parameter index i + 1.
	 */
	private final class Model extends AbstractTableModel {
		private ParameterMetaData metaData;
		
		private java.util.List<java.lang.String> names;
		private java.util.List<java.lang.String> types;
		private java.util.List<java.lang.String> modes;
		private java.util.List<Object> values;
		private java.util.List<java.lang.String> nullabilities;
		
		// c'tor
		Model(Row rawFields, ParameterMetaData metaData) {
			this.metaData = metaData;
			
			// The row's value count sets the number of parameters; the metadata is read for each
			// of those indexes.
			java.lang.Object[] datums = rawFields.getValuesCopy();
			names = new ArrayList<java.lang.String>(datums.length);
			types = new ArrayList<java.lang.String>(datums.length);
			modes = new ArrayList<java.lang.String>(datums.length);
			values = new ArrayList<Object>(datums.length);
			nullabilities = new ArrayList<java.lang.String>(datums.length);
			
			for (int loop2=0; loop2<datums.length; loop2++) {
				int mode = metaData.getParameterMode(loop2 + 1);
				names.add(metaData.getParameterName(loop2 + 1));
				try {
					types.add(Row.getNameForType(metaData.getParameterType(loop2 + 1)));
				} catch (java.sql.SQLException ex) {
				}
				// The mode value 4 is shown with the fourth entry of MODES (index 3); values 0 to
				// 2 use their own index.
				modes.add(PMDEditor.MODES[mode == 4 ? 3 : mode]);
				values.add(datums[loop2]);
				nullabilities.add(PMDEditor.NULLABILITY[metaData.isNullable(loop2 + 1)]);
			}
		}
		
		// specific methods
		Object[] getDataObjects() {
			// Writes back into the same metadata object it was built from, resetting its parameter
			// count to the current number of rows.
			Row rawFields = new Row(values.toArray());
			metaData.setParameterCount(names.size());
			for (int loop=0; loop<names.size(); loop++) {
				// A mode name that is not in MODES gives -1; the fourth entry (index 3) becomes
				// mode 4 again, so a loaded mode of 4 round-trips unchanged.
				int mode = indexOf(modes.get(loop), PMDEditor.MODES);
				metaData.setParameterName(loop + 1, names.get(loop));
				try {
					metaData.setParameterType(loop + 1, Row.getTypeForName(types.get(loop)));
				} catch (java.sql.SQLException ex) {
				}
				metaData.setParameterMode(loop + 1,  mode == 3 ? 4 : mode);
				// Nullability is stored as the index of its name in NULLABILITY, -1 when not
				// found.
				metaData.setNullability(loop + 1, indexOf(nullabilities.get(loop), PMDEditor.NULLABILITY));
			}
			return new Object[] {rawFields, metaData};
		}
		
		/**
		 * New rows start as VARCHAR with no name or value; mode and nullability take default names
		 * from the resource bundle.
		 */
		void addRow() {
			int row = names.size();
			names.add(null);
			types.add("VARCHAR");
			modes.add(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.2")); 
			values.add(null);
			nullabilities.add(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.4"));
			fireTableRowsInserted(row, row);
		}
		
		void removeRows(int[] rows) {
			// Removing from the end first keeps the smaller indexes still to be removed valid,
			// provided the array is in ascending order as a table selection gives it.
			for (int loop = rows.length - 1; loop >= 0; loop--) {
				names.remove(rows[loop]);
				types.remove(rows[loop]);
				modes.remove(rows[loop]);
				values.remove(rows[loop]);
				nullabilities.remove(rows[loop]);
				fireTableRowsDeleted(rows[loop], rows[loop]);
			}
		}
		
		void swapRows(int row1, int row2) {
			Collections.swap(names, row1, row2);
			Collections.swap(types, row1, row2);
			Collections.swap(modes, row1, row2);
			Collections.swap(values, row1, row2);
			Collections.swap(nullabilities, row1, row2);
			// The two rows are adjacent in the up and down actions, so this range covers exactly
			// the rows that changed.
			fireTableRowsUpdated(row1, row2);
		}

		// TableModel methods
		public int getRowCount() {
			return names.size();
		}

		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		public java.lang.String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		public Class getColumnClass(int column) {
			return column == 0 ? Integer.class : java.lang.String.class;
		}
		
		public Object getValueAt(int row, int col) {
			switch (col) {
				case 0:
					// Column 0 is a display-only ordinal starting at 1, not stored in any list.
					return new java.lang.Integer(row + 1);
				case 1:
					return names.get(row);
				case 2:
					return types.get(row);
				case 3:
					return modes.get(row);
				case 4:
					// Values are shown as their toString text; after an edit the stored value is
					// the typed String, not the original type.
					return values.get(row) == null ? null : values.get(row).toString();
				case 5:
					return nullabilities.get(row);
				default:
					return null;
			}
		}

		public boolean isCellEditable(int row, int col) {
			// Every column except the ordinal can be edited.
			return col > 0;
		}
		
		public void setValueAt(Object val, int row, int col) {
			// A blank or all-whitespace entry is stored as null; any other text is stored as
			// typed, untrimmed.
			if (val instanceof java.lang.String) {
				java.lang.String tv = ((java.lang.String) val).trim();
				val = tv.length() == 0 ? null : val;
			}
				
			switch (col) {
			case 1:
				names.set(row, (java.lang.String) val);
				break;
			case 2:
				types.set(row, (java.lang.String) val);
				break;
			case 3:
				modes.set(row, (java.lang.String) val);
				break;
			case 4:
				values.set(row, val);
				break;
			case 5:
				nullabilities.set(row, (java.lang.String) val);
				break;
			}
			
			fireTableCellUpdated(row, col);
		}

		// utility methods
		private int indexOf(java.lang.String term, java.lang.String[] values) {
			for (int loop=0; loop<values.length; loop++) {
				if (values[loop].equals(term))
					return loop;
			}
			return -1;
		}
	}
}
