package com.obvelor.lisa.gui;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.swing.ActionManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table of the parameters (key, optional name, value, optional encrypted flag) of a
 * {@link ParameterList}, edited in place, with the add / delete / up / down row commands as buttons
 * under the table and, when enabled, in the table's popup menu.
 */
public class ParametersJTablePanel extends JPanel implements BrandedTableHandler {

	private static final long serialVersionUID = 1L;

	private final boolean allowNullValues;
	private final ParametersTableModel tableModel;
	private final BrandedTable brandedTable;
	private boolean popupCommandsEnabled = false;

	/**
	 * An empty list, with the value column.
	 *
	 * @param allowNullValues whether a value may be set to the null (single) value
	 */
	public ParametersJTablePanel(boolean allowNullValues) {
		this(new ParameterList(), allowNullValues);
	}

	public ParametersJTablePanel(ParameterList params, boolean allowNullValues) {
		this(params, allowNullValues, false);
	}

	public ParametersJTablePanel(ParameterList params, boolean allowNullValues, boolean showNameColumn) {
		this(params, allowNullValues, showNameColumn, true);
	}

	public ParametersJTablePanel(ParameterList params, boolean allowNullValues, boolean showNameColumn, boolean showValueColumn) {
		this(params, allowNullValues, showNameColumn, showValueColumn, false);
	}

	/**
	 * @param params the list edited (in place)
	 * @param allowNullValues whether a value may be set to the null (single) value
	 * @param showNameColumn whether the names (descriptions) of the parameters are shown
	 * @param showValueColumn whether the values are shown
	 * @param showEncryptedColumn whether the encrypted flags are shown
	 */
	public ParametersJTablePanel(ParameterList params, boolean allowNullValues, boolean showNameColumn, boolean showValueColumn, boolean showEncryptedColumn) {
		super(new BorderLayout());
		this.allowNullValues = allowNullValues;
		this.tableModel = new ParametersTableModel(params == null ? new ParameterList() : params, showNameColumn, showValueColumn, showEncryptedColumn, false, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void setValueAt(Object aValue, int row, int col) {
				// the null (single) value is refused where null values are not allowed
				if (!ParametersJTablePanel.this.allowNullValues && col == getValueColId() && aValue != null
						&& ParametersTableModel.singleValueString.equals(aValue.toString())) {
					return;
				}
				super.setValueAt(aValue, row, col);
			}
		};
		this.brandedTable = createBrandedTable(tableModel);
		// the popup commands are off until setPopupCommandsEnabled(true)
		brandedTable.disablePopupMenu();
		brandedTable.render(true);
		add(brandedTable, BorderLayout.CENTER);

		if (showEncryptedColumn) {
			TableColumn c = getTable().getColumnModel().getColumn(tableModel.getEncryptedColId());
			c.setCellEditor(new DefaultCellEditor(new JCheckBox()));
			c.setCellRenderer(new CheckBoxRenderer());
			c.setHeaderRenderer(new EncryptedHeaderRenderer());
		}
	}

	/**
	 * Makes the table panel over the model (not yet rendered); override to use another kind.
	 */
	protected BrandedTable createBrandedTable(TableModel model) {
		return new BrandedTable(this, model, false, null);
	}

	public BrandedTable getBrandedTable() {
		return brandedTable;
	}

	public JTable getTable() {
		return brandedTable.getTable();
	}

	public ParametersTableModel getTableModel() {
		return tableModel;
	}

	/** Edit another list (in place). */
	public void setParameters(ParameterList params) {
		stopEditing();
		tableModel.setParameters(params == null ? new ParameterList() : params);
	}

	/** The parameter of the selected row, null when no row is selected. */
	public Parameter getCurrentParameter() {
		return tableModel.getCurrentTerm(getTable());
	}

	/** Select the row of the parameter (no row when it is not in the list). */
	public void setCurrentParameter(Parameter parameter) {
		JTable table = getTable();
		ParameterList params = tableModel.getParameters();
		for (int row = 0; row < params.size(); row++) {
			if (params.get(row) == parameter) {
				table.setRowSelectionInterval(row, row);
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
				return;
			}
		}
		table.clearSelection();
	}

	/**
	 * Whether the row commands are also in the table's popup menu.
	 */
	public void setPopupCommandsEnabled(boolean enabled) {
		if (enabled == popupCommandsEnabled) {
			return;
		}
		popupCommandsEnabled = enabled;
		ActionManager am = brandedTable.getActionManager();
		if (am == null) {
			return;
		}
		if (enabled) {
			am.registerAction(true, brandedTable.getAddAction(), null);
			am.registerAction(true, brandedTable.getDelAction(), null);
			am.registerAction(true, brandedTable.getUpAction(), null);
			am.registerAction(true, brandedTable.getDownAction(), null);
		} else {
			am.unregisterAll();
		}
	}

	/**
	 * Whether rows may be added, removed and moved (otherwise only the cells can be edited).
	 */
	public void setCanAddRemove(boolean canAddRemove) {
		brandedTable.setBth(canAddRemove ? this : null);
	}

	/** Ends a running cell edit, keeping what was typed. */
	public void stopEditing() {
		JTable table = getTable();
		if (table != null && table.isEditing() && table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
	}

	public void addTableModelListener(TableModelListener l) {
		tableModel.addTableModelListener(l);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		brandedTable.setEnabled(enabled);
	}

	// BrandedTableHandler: the row commands

	public void addRow(JTable currentOfTable) {
		tableModel.addRow(currentOfTable, null);
	}

	public void addRow(Parameter parameter) {
		tableModel.addRow(getTable(), parameter);
	}

	public void delRow(JTable currentOfTable) {
		tableModel.delRow(currentOfTable);
	}

	public void moveRowUp(JTable currentOfTable) {
		tableModel.moveRowUp(currentOfTable);
	}

	public void moveRowDown(JTable currentOfTable) {
		tableModel.moveRowDown(currentOfTable);
	}

	public void dblClick(JTable table, int row, int col) {
		// a double click edits the cell (the table's own editing)
	}

	/**
	 * Edits the list (in place) in a dialog with OK and Cancel.
	 *
	 * @param size the size of the dialog, or null for its preferred size
	 * @return true on OK
	 */
	public static boolean doEditDialog(Component owner, String title, ParameterList params, boolean allowNullValues, boolean showNameColumn, Dimension size) {
		ParametersJTablePanel panel = new ParametersJTablePanel(params, allowNullValues, showNameColumn);
		panel.setPopupCommandsEnabled(true);
		panel.getTableModel().setEditable(true);
		boolean ok;
		if (size == null) {
			ok = LisaGuiPanel.makeSimpleDialog(owner, title, null, panel, null, true);
		} else {
			ok = LisaGuiPanel.makeSimpleDialog(owner, title, null, panel, null, true, size);
		}
		panel.stopEditing();
		return ok;
	}

	/**
	 * The header of the narrow encrypted-flag column: a default header renderer of its own, centred.
	 */
	public static class EncryptedHeaderRenderer implements TableCellRenderer {

		private final TableCellRenderer delegate = new JTableHeader().getDefaultRenderer();

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				JLabel l = (JLabel) c;
				l.setHorizontalAlignment(SwingConstants.CENTER);
				if (value != null) {
					l.setToolTipText(value.toString());
				}
			}
			return c;
		}
	}
}
