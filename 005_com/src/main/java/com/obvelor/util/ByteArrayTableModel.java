package com.obvelor.util;

import javax.swing.table.AbstractTableModel;

/**
 * Shows bytes as a table: the offset of the row, then a fixed number of bytes a row, each in hex
 * or, when asked, as a character.
 */
public class ByteArrayTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final int bytesPerRow;
    private byte[] data = new byte[0];
    private boolean asChar;

    public ByteArrayTableModel(int bytesPerRow) {
        this.bytesPerRow = bytesPerRow;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
        fireTableDataChanged();
    }

    public boolean isAsChar() {
        return asChar;
    }

    public void setAsChar(boolean asChar) {
        this.asChar = asChar;
    }

    public int getRowCount() {
        return (data.length + bytesPerRow - 1) / bytesPerRow;
    }

    public int getColumnCount() {
        return bytesPerRow + 1;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "" : Integer.toHexString(column - 1).toUpperCase();
    }

    public Object getValueAt(int row, int column) {
        if (column == 0)
            return String.format("%08X", row * bytesPerRow);
        int i = row * bytesPerRow + column - 1;
        if (i >= data.length)
            return "";
        int b = data[i] & 0xff;
        if (asChar)
            return b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : ".";
        return String.format("%02X", b);
    }
}
