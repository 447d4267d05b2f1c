package com.obvelor.lisa.gui;

import com.obvelor.lisa.test.TestEvent;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Colours the rows of an event table by the kind of event: failures red, suspicious events orange.
 * The event of a row is read from the model's first column (a TestEvent, an event id or an event
 * name).
 */
public class EventColorCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final Color FAILURE = new Color(0xC0, 0x00, 0x00);
	private static final Color SUSPICIOUS = new Color(0xD0, 0x70, 0x00);

	private final TableModel model;

	public EventColorCellRenderer(TableModel model) {
		this.model = model;
	}

	/** Puts the renderer on every column of the table. */
	public static void installInTable(TableModel model, JTable table) {
		EventColorCellRenderer r = new EventColorCellRenderer(model);
		table.setDefaultRenderer(Object.class, r);
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(r);
		}
	}

	private int eventIdAt(int modelRow) {
		if (modelRow < 0 || modelRow >= model.getRowCount() || model.getColumnCount() == 0) {
			return -1;
		}
		Object v = model.getValueAt(modelRow, 0);
		if (v instanceof TestEvent) {
			return ((TestEvent) v).getEventId();
		}
		if (v instanceof Integer) {
			return ((Integer) v).intValue();
		}
		return v == null ? -1 : TestEvent.getIDFromName(v.toString());
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			int id = eventIdAt(table.convertRowIndexToModel(row));
			Color fg = table.getForeground();
			if (id >= 0) {
				if (id == TestEvent.EVENT_ERROR || TestEvent.isAbortErrorEventID(id)) {
					fg = FAILURE;
				} else if (id == TestEvent.EVENT_NODEMSG || id == TestEvent.EVENT_LOGMSG) {
					fg = SUSPICIOUS;
				}
			}
			c.setForeground(fg);
		}
		return c;
	}
}
