package com.obvelor.lisa.editor;

import com.obvelor.util.ByteArrayTableModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows bytes in hex, 16 a row; when editable, a byte is changed by typing its new hex value.
 */
public class ByteArrayEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int BYTES_PER_ROW = 16;

	private byte[] body = new byte[0];
	private boolean editable = true;

	private final ByteArrayTableModel model = new ByteArrayTableModel(BYTES_PER_ROW) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return editable && column > 0 && row * BYTES_PER_ROW + column - 1 < body.length;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			try {
				body[row * BYTES_PER_ROW + column - 1] = (byte) Integer.parseInt(String.valueOf(value).trim(), 16);
				fireTableCellUpdated(row, column);
			} catch (NumberFormatException e) {
				// not a hex byte: the cell keeps its value
			}
		}
	};

	public ByteArrayEditor() {
		super(new BorderLayout());
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Shows the bytes; edits change them in place.
	 */
	public void setBody(byte[] body) {
		this.body = body == null ? new byte[0] : body;
		model.setData(this.body);
	}
}
