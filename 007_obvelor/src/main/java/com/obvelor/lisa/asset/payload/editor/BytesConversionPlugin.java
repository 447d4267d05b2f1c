package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.BytesPayload;

import java.nio.charset.Charset;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Asks for the character set a text is turned into the bytes of a bytes payload with.
 */
public class BytesConversionPlugin extends AbstractEditorPlugin {

	private final BytesPayload payload;

	private JComboBox<String> combo;

	public BytesConversionPlugin(AssetContext assetContext, BytesPayload payload) {
		super(assetContext);
		this.payload = payload;
	}

	protected JComponent getComponent() {
		if (combo == null) {
			combo = new JComboBox<String>(Charset.availableCharsets().keySet().toArray(new String[0]));
			combo.setSelectedItem(payload.getCharset().name());
		}
		return combo;
	}

	public boolean hasChanged() {
		return combo != null && !payload.getCharset().name().equals(combo.getSelectedItem());
	}

	public void updatePayload() {
		if (combo != null && combo.getSelectedItem() != null) {
			payload.setCharset(Charset.forName((String) combo.getSelectedItem()));
		}
	}
}
