package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.payload.Payload;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A spec parameter implementation representing an encrypted, simple payload.
 */
public class SpecEncryptedPayload extends SpecSimplePayload<String> {

	@NonNls
	private static final String TAG_ENC = "enc";

	/**
	 * Used by reflection.
	 */
	public SpecEncryptedPayload() {
		super();
	}

	/**
	 * Create an instance initialized to a template.
	 * @param template the metadata to copy.
	 */
	public SpecEncryptedPayload(SpecEncryptedPayload template) {
		super(template);
	}
	
	/**
	 * Create an instance.
	 * @param tag the tag to save as, or null if no tag required.
	 * @param type the type.
	 * @param name the name.
	 * @param description the description.
	 * @param category the category.
	 * @param defaultPayloadClass the default payload for this payload parameter, and also the class of payload it supports.
	 */
	public SpecEncryptedPayload(@NonNls String tag, @NonNls String type, String name, String description, String category,
								Class<? extends Payload<? extends String>> defaultPayloadClass) {
		super(tag, type, name, description, category, false, defaultPayloadClass, null);
	}

	/**
	 * With no tag given, the encrypted text is read from the "enc" child element.
	 */
	protected String findChildGetItsText(Element element, String tag) {
		if(tag == null) tag = TAG_ENC;
		return AssetUtils.findChildGetItsEncryptedText(element, tag);
	}

	/**
	 * With no tag given, the value is written under "enc", matching what findChildGetItsText
	 * reads, so values round-trip.
	 */
	protected void streamTagAndChild(PrintWriter ps, String stringValue, String tag) {
		if(tag == null) tag = TAG_ENC;
		AssetUtils.streamTagAndEncryptedChild(ps, tag, stringValue);
	}
}
