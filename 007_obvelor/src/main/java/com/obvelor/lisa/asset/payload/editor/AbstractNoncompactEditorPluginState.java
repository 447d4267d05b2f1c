package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A non-compact editor plugin that tells listeners about changes. It has no single value; a
 * change is told with the plugin itself as source and {@link #getValue()} as value.
 */
public abstract class AbstractNoncompactEditorPluginState extends AbstractNoncompactEditorPlugin
		implements PayloadEditorPluginState {

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	protected AbstractNoncompactEditorPluginState(AssetContext assetContext) {
		super(assetContext);
	}

	protected AbstractNoncompactEditorPluginState(AssetContext assetContext, boolean readOnly) {
		super(assetContext, readOnly);
	}

	/**
	 * A panel of several fields has no single value.
	 */
	public Object getValue() {
		return null;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	protected void fireChange() {
		Object value = getValue();
		for (Listener listener : listeners) {
			listener.valueChanged(this, value);
		}
	}
}
