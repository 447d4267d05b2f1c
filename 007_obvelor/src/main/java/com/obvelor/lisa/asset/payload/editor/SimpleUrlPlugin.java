package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.UrlPayload;

/**
 * Edits the text of a URL payload in a one-line field. The text is saved without a check, since
 * it may hold property references.
 */
public class SimpleUrlPlugin extends AbstractStringPlugin {

	private final UrlPayload payload;

	/**
	 * @param prefillKey the key of the remembered values, or null.
	 * @param payload the payload edited.
	 */
	public SimpleUrlPlugin(AssetContext assetContext, String prefillKey, UrlPayload payload) {
		super(assetContext);
		this.payload = payload;
	}

	protected String getPayloadValue() {
		return payload.getUrlString();
	}

	protected void setPayloadValue(String value) {
		payload.setUrlString(value);
	}

	protected boolean isPayloadEmpty() {
		return payload.isEmpty();
	}
}
