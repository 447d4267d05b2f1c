package com.obvelor.lisa.http.debug;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws an entry with its icon, in the color of its type.
 */
class WireLogTableCellRenderer extends DefaultTableCellRenderer {

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
    if (value instanceof WireLogEntry) {
      WireLogEntry entry = (WireLogEntry) value;
      setIcon(entry.getIcon());
      setForeground(entry.getEntryType().getColor());
    } else {
      setIcon(null);
    }
    return this;
  }
}
