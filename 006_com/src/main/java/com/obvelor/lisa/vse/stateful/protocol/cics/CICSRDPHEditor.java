/*
 * Provides the Swing table in which the ordered list of CICS request actions is edited, one action
 * per row. The inner model keeps its own list of the action objects and maps six columns onto each
 * one: a fixed "Select" label, the source type, a connecting word, the container name, another
 * connecting word and the match-operation pattern. Cell edits go straight to setters on the
 * action, which drop a name the type does not need. The owner checks isEditorValid and then reads
 * the result back through getActions.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.vse.stateful.protocol.cics.CICSRDPHAction.Type;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

final class CICSRDPHEditor extends JPanel {
	/**
	 * Header text for each column; the blank headers sit over the connecting-word columns so that
	 * a row reads like a phrase, such as "Channel Container named X for Y".
	 */
	private static final String[] COLUMN_NAMES =
			new String[] { " ", "Source", " ", "Source Name", " ",
		"Match Operation" };
	/**
	 * Column classes in the same order; declaring the source column as Type lets the constructor
	 * attach the combo-box editor to it by class.
	 */
	private static final Class<?>[] COLUMN_TYPES =
		new Class[] { String.class, Type.class, String.class,
				String.class, String.class, String.class };
	static final int SELECT = 0;
	static final int SOURCE_TYPE = 1;
	static final int CONJUNCTION_1 = 2;
	static final int SOURCE_NAME = 3;
	static final int CONJUNCTION_2 = 4;
	static final int MATCH_OPERATION = 5;

	private final class Model extends AbstractTableModel
			implements BrandedTableHandler {
		/**
		 * Holds the same action objects as the list given to setActions, so cell edits change
		 * those objects directly; only the list itself is separate.
		 */
		private List<CICSRDPHAction> actions = new ArrayList<>();
		Model() {
		}
		List<CICSRDPHAction> getActions() {
			return actions;
		}
		void setActions(List<CICSRDPHAction> actions) {
			this.actions.clear();
			if (actions != null) this.actions.addAll(actions);
			fireTableDataChanged();
		}
		/**
		 * Returns a message for the first incomplete row, using a 1-based row number, or null when
		 * every row is complete; a Channel Container without a name on the second row gives "On
		 * row 2, a container name is required.".
		 */
		String isEditorValid() {
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i).isNotValid()) {
					return "On row " + (i + 1) +
							", a container name is required.";
				}
			}
			return null;
		}
		@Override
		public void addRow(JTable table) {
			int index = actions.size();
			actions.add(new CICSRDPHAction());
			fireTableRowsInserted(index, index);
			SwingMisc.autoResize(table);
		}
		@Override
		public void delRow(JTable table) {
			// A selected row of -1 means nothing is selected, and then nothing is removed.
			int index = table.getSelectedRow();
			if (index >= 0) {
				actions.remove(index);
				fireTableRowsDeleted(index, index);
				SwingMisc.autoResize(table);
			}
		}
		@Override
		public void moveRowUp(JTable table) {
			// Swaps the selected row with the one above it; with the first row (index 0) selected,
			// or no selection, the list stays unchanged.
			int i2 = table.getSelectedRow();
			if (i2 > 0) {
				int i1 = i2 - 1;
				Collections.swap(actions, i1, i2);
				fireTableRowsUpdated(i1, i2);
			}
		}
		@Override
		public void moveRowDown(JTable table) {
			int i1 = table.getSelectedRow();
			// The upper bound keeps the last row from being swapped past the end of the list.
			if (i1 >= 0 && i1 < actions.size() - 1) {
				int i2 = i1 + 1;
				Collections.swap(actions, i1, i2);
				fireTableRowsUpdated(i1, i2);
			}
		}
		@Override
		public void dblClick(JTable table, int row, int column) {
		}
		@Override
		public int getRowCount() {
			return actions.size();
		}
		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}
		@Override
		public String getColumnName(int i) {
			return COLUMN_NAMES[i];
		}
		@Override
		public Class<?> getColumnClass(int i) {
			return COLUMN_TYPES[i];
		}
		@Override
		public Object getValueAt(int row, int column) {
			CICSRDPHAction action = actions.get(row);
			Type type = action.getType();
			switch (column) {
				case SELECT:
					return "Select";
				case SOURCE_TYPE:
					return type;
				case CONJUNCTION_1:
					// A null or empty connecting word hides the word in the row when the type
					// needs no name or no match operation is set.
					return type.isNameNeeded() ? "named" : null;
				case SOURCE_NAME:
					return action.getName();
				case CONJUNCTION_2:
					return StrUtil.isEmpty(action.getMatchOperation()) ?
						"" : "for";
				case MATCH_OPERATION:
					return action.getMatchOperation();
				default:
					return null;
			}
		}
		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the source, the name (for types that need one) and the match operation can be
			// edited; the other columns are display text.
			CICSRDPHAction action = actions.get(row);
			Type type = action.getType();
			switch (column) {
				case SOURCE_TYPE:
					return true;
				case SOURCE_NAME:
					return type.isNameNeeded();
				case MATCH_OPERATION:
					return true;
				default:
					return false;
			}
		}
		@Override
		public void setValueAt(Object value, int row, int column) {
			CICSRDPHAction action = actions.get(row);
			switch (column) {
				case SOURCE_TYPE:
					action.setType((Type) value);
					break;
				case SOURCE_NAME:
					action.setName((String) value);
					break;
				case MATCH_OPERATION:
					action.setMatchOperation((String) value);
					break;
				default:
					break;
			}
			// Redraws the whole row because a type change can clear the name and change both
			// connecting words.
			fireTableRowsUpdated(row, row);
			SwingMisc.autoResize(table.getTable());
		}
	}

	private Model model;
	private BrandedTable table;

	CICSRDPHEditor() {
		JComboBox<Type> typeCombo =
			new JComboBox<>(Type.values());
		DefaultCellEditor typeEditor = new DefaultCellEditor(typeCombo);
		model = new Model();
		table = new BrandedTable(model, model, true, null);
		table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Every cell of class Type, which is the source column, is edited with a combo box
		// offering the three source types.
		table.getTable().setDefaultEditor(Type.class, typeEditor);
		table.getButtonPanel().removeFind();
		setLayout(new GridLayout(1, 1));
		add(table);
	}


	CICSRDPHEditor(List<CICSRDPHAction> actions) {
		this();
		setActions(actions);
	}


	JTable getTable() {
		return table.getTable();
	}


	/**
	 * Returns a new list of the same action objects, so later row additions, deletions and moves
	 * here do not change the caller's list.
	 */
	List<CICSRDPHAction> getActions() {
		return new ArrayList<CICSRDPHAction>(model.getActions());
	}


	void setActions(List<CICSRDPHAction> actions) {
		model.setActions(actions);
		SwingMisc.autoResize(table.getTable());
	}

	public String isEditorValid() {
		return model.isEditorValid();
	}
}
