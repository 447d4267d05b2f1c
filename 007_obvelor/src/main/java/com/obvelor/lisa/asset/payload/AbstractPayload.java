package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * Base class of payloads: a payload with no contained payloads, shown as its text.
 *
 * @param <C> the type of the live object.
 */
public abstract class AbstractPayload<C> implements Payload<C> {

	/**
	 * A plain payload contains no other payloads or assets, so nothing is visited.
	 */
	public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
	}

	/**
	 * Without an own editor the payload is shown read-only.
	 */
	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		return new SimpleViewerPlugin(toString());
	}

	/**
	 * Shows the text of the payload.
	 */
	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		return new SimpleViewerPlugin(toString());
	}
}
