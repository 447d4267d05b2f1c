package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.MediumStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;

import javax.annotation.Nullable;

/**
 * A String parameter, stored as text. The display type chooses the editor: a one-line field, a
 * text area, or the editor of the payload itself.
 */
public class SpecStringPayload extends SpecSimplePayload<String> {

	/** How the value is edited. */
	public enum DisplayType {
		/** The payload's own editor (a field for short texts, an area for long ones). */
		DEFAULT,
		/** A one-line text field. */
		FIELD,
		/** A text area. */
		AREA
	}

	private DisplayType displayType = DisplayType.DEFAULT;

	/**
	 * Used by reflection.
	 */
	public SpecStringPayload() {
	}

	public SpecStringPayload(SpecStringPayload template) {
		super(template);
		this.displayType = template.displayType;
	}

	public SpecStringPayload(@NonNls String tag, String name, String description, String category) {
		this(tag, name, description, category, (FieldValueSpec<? extends String>) null);
	}

	public SpecStringPayload(@NonNls String tag, String name, String description, String category, DisplayType displayType) {
		this(tag, name, description, category, false, StringPayload.class, null, displayType);
	}

	public SpecStringPayload(@NonNls String tag, String name, String description, String category,
			@Nullable FieldValueSpec<? extends String> defaultValue) {
		this(tag, name, description, category, false, StringPayload.class, defaultValue, DisplayType.DEFAULT);
	}

	public SpecStringPayload(@NonNls String tag, String name, String description, String category,
			boolean requiresValue, Class<? extends Payload<? extends String>> defaultPayloadClass,
			@Nullable FieldValueSpec<? extends String> defaultValue, DisplayType displayType) {
		super(tag, StringPayload.TYPE, name, description, category, requiresValue, defaultPayloadClass, defaultValue);
		this.displayType = displayType == null ? DisplayType.DEFAULT : displayType;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public void copyMetaDataTo(SpecPayload<String> spec) {
		super.copyMetaDataTo(spec);
		if (spec instanceof SpecStringPayload) {
			((SpecStringPayload) spec).displayType = displayType;
		}
	}

	/**
	 * A plain string payload is edited as the display type says; other payloads (e.g. JSON or
	 * XML text) keep their own editors.
	 */
	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		Payload<? extends String> payload = getOrPopulateValue(context, false);
		if (payload != null && payload.getClass() == StringPayload.class) {
			if (displayType == DisplayType.FIELD) {
				return new StringPlugin(context, (StringPayload) payload);
			}
			if (displayType == DisplayType.AREA) {
				return new MediumStringPlugin(context, (StringPayload) payload);
			}
		}
		return super.getEditorPlugin(context);
	}
}
