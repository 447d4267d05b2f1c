package com.obvelor.lisa.gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The viewer of a binary result: a hex dump of the bytes (offset, 16 bytes in hex, the same bytes as
 * printable characters).
 */
public class ViewBinaryResult extends ViewResultsPanel {

	private static final long serialVersionUID = 1L;

	private static final int BYTES_PER_LINE = 16;

	private byte[] data;
	private final JTextArea text = new JTextArea();

	public ViewBinaryResult(ViewResultMasterPanel mp, byte[] data) {
		super(mp);
		this.data = data;
		setup();
	}

	@Override
	protected void setup() {
		setLayout(new BorderLayout());
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, text.getFont().getSize()));
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	@Override
	public void setResult(Object o) {
		if (o instanceof byte[]) {
			data = (byte[]) o;
		}
	}

	@Override
	public void display() {
		if (data == null || data.length == 0) {
			removeAll();
			showNothingDoing(this);
		} else {
			if (text.getParent() == null) {
				removeAll();
				add(new JScrollPane(text), BorderLayout.CENTER);
			}
			text.setText(hexDump(data));
			text.setCaretPosition(0);
		}
		revalidate();
		repaint();
	}

	/** The bytes as lines of offset, hex and printable characters. */
	static String hexDump(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 4 + 16);
		for (int off = 0; off < bytes.length; off += BYTES_PER_LINE) {
			sb.append(String.format("%08X  ", off));
			int end = Math.min(off + BYTES_PER_LINE, bytes.length);
			for (int i = off; i < off + BYTES_PER_LINE; i++) {
				if (i < end) {
					sb.append(String.format("%02X ", bytes[i] & 0xFF));
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ');
			for (int i = off; i < end; i++) {
				int b = bytes[i] & 0xFF;
				sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
