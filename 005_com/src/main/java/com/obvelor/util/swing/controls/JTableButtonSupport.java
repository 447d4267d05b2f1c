package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.DefaultCellEditor;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Makes a table column show a button in every row. A click on a cell of that column selects the
 * row and then clicks the button, so the button's action listeners can act on the selected row.
 * The cells of that column are not edited.
 */
public final class JTableButtonSupport {

	private JTableButtonSupport() {
	}

	/**
	 * @param button      the button drawn in the cells and clicked for them
	 * @param table       the table
	 * @param modelColumn the column (model index) to show the button in
	 * @param evenRowBg   background around the button in even rows (0, 2, ...), or null for the table's
	 * @param oddRowBg    background around the button in odd rows, or null for the table's
	 */
	public static void setTableColumnAsButton(final JButton button, final JTable table, final int modelColumn,
			final Color evenRowBg, final Color oddRowBg) {
		int viewColumn = table.convertColumnIndexToView(modelColumn);
		if (viewColumn < 0)
			return;
		TableColumn column = table.getColumnModel().getColumn(viewColumn);

		column.setCellRenderer(new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
					boolean hasFocus, int row, int col) {
				Color bg = (row % 2 == 0) ? evenRowBg : oddRowBg;
				button.setBackground(bg != null ? bg : t.getBackground());
				return button;
			}
		});

		column.setCellEditor(new DefaultCellEditor(new JTextField()) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return false;
			}
		});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e) || !button.isEnabled() || !table.isEnabled())
					return;
				int col = table.columnAtPoint(e.getPoint());
				int row = table.rowAtPoint(e.getPoint());
				if (row < 0 || col < 0 || table.convertColumnIndexToModel(col) != modelColumn)
					return;
				table.getSelectionModel().setSelectionInterval(row, row);
				button.doClick();
				table.repaint();
			}
		});
	}
}
