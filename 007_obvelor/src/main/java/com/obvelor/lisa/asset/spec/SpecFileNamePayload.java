package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.AbstractFileNameEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.SimpleFileFilter;

/**
 * A String parameter holding a file name, edited with a file chooser.
 */
public class SpecFileNamePayload extends SpecStringPayload {

	private String prefillKey;

	private SimpleFileFilter fileFilter;

	/**
	 * Used by reflection.
	 */
	public SpecFileNamePayload() {
	}

	public SpecFileNamePayload(SpecFileNamePayload template) {
		super(template);
		this.prefillKey = template.prefillKey;
		this.fileFilter = template.fileFilter;
	}

	/**
	 * @param prefillKey the key under which the chosen names are remembered.
	 * @param fileFilter the files offered by the chooser, or null for all.
	 */
	public SpecFileNamePayload(@NonNls String tag, String name, String description, String category, boolean requiresValue,
			@NonNls String prefillKey, SimpleFileFilter fileFilter) {
		super(tag, name, description, category, requiresValue, StringPayload.class, null, DisplayType.FIELD);
		this.prefillKey = prefillKey;
		this.fileFilter = fileFilter;
	}

	public void copyMetaDataTo(SpecPayload<String> spec) {
		super.copyMetaDataTo(spec);
		if (spec instanceof SpecFileNamePayload) {
			((SpecFileNamePayload) spec).prefillKey = prefillKey;
			((SpecFileNamePayload) spec).fileFilter = fileFilter;
		}
	}

	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		Payload<? extends String> payload = getOrPopulateValue(context, false);
		if (payload instanceof StringPayload) {
			final StringPayload stringPayload = (StringPayload) payload;
			return new AbstractFileNameEditorPlugin(context, prefillKey, fileFilter) {
				protected String getPayloadValue() {
					return stringPayload.getString();
				}

				protected void setPayloadValue(String fileName) {
					stringPayload.setString(fileName);
				}
			};
		}
		return super.getEditorPlugin(context);
	}
}
