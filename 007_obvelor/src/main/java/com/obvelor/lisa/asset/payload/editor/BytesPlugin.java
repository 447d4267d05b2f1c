package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.BytesPayload;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.StrUtil;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the bytes of a bytes payload as hex text. Blanks and line breaks in the text are ignored.
 */
public class BytesPlugin extends AbstractNoncompactEditorPlugin {

	private final BytesPayload payload;

	private JTextArea textArea;

	private JScrollPane scrollPane;

	public BytesPlugin(AssetContext assetContext, BytesPayload payload, boolean readOnly) {
		super(assetContext, readOnly);
		this.payload = payload;
	}

	private static String toHex(byte[] bytes) {
		return bytes == null ? "" : BinaryUtil.toHex(bytes);
	}

	private String getHex() {
		return textArea == null ? null : textArea.getText().replaceAll("\\s", "");
	}

	public JComponent getComponent() {
		if (scrollPane == null) {
			textArea = new JTextArea(toHex(payload.getBytes()));
			textArea.setLineWrap(true);
			textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
			textArea.setEditable(!isReadOnly());
			textArea.setCaretPosition(0);
			scrollPane = new JScrollPane(textArea);
			scrollPane.setPreferredSize(new Dimension(400, 150));
		}
		return scrollPane;
	}

	protected void clearComponent() {
		scrollPane = null;
		textArea = null;
	}

	protected boolean doHasChanged() {
		return !isReadOnly() && textArea != null && !toHex(payload.getBytes()).equalsIgnoreCase(getHex());
	}

	protected void doUpdatePayload() {
		if (!isReadOnly() && textArea != null) {
			String hex = getHex();
			payload.setBytes(StrUtil.isEmpty(hex) ? null : BinaryUtil.fromHex(hex));
		}
	}

	protected String doIsEditorValid() {
		String hex = getHex();
		if (StrUtil.isEmpty(hex)) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			return hex;
		}
		for (int i = 0; i < hex.length(); i++) {
			if (Character.digit(hex.charAt(i), 16) < 0) {
				return hex;
			}
		}
		return null;
	}
}
