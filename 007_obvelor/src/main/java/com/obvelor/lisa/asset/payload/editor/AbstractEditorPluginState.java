package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Base class of editor plugins whose current value is told to listeners. The subclass hooks its
 * component's change events to {@link #fireChange()} in {@link #registerFireChange()}, which is
 * called once, after the component has been created.
 */
public abstract class AbstractEditorPluginState extends AbstractEditorPlugin implements PayloadEditorPluginState {

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private boolean fireChangeRegistered;

	protected AbstractEditorPluginState(AssetContext assetContext) {
		super(assetContext);
	}

	protected AbstractEditorPluginState(AssetContext assetContext, boolean readOnly) {
		super(assetContext, readOnly);
	}

	/**
	 * Hooks the component's change events to {@link #fireChange()}; plugins that tell their changes
	 * themselves leave it as it is.
	 */
	protected void registerFireChange() {
	}

	public JComponent getComponent(boolean darkBackground) {
		JComponent component = getComponent();
		if (!fireChangeRegistered) {
			fireChangeRegistered = true;
			registerFireChange();
		}
		return component;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells every listener the current value, with this plugin as the source.
	 */
	protected void fireChange() {
		fireChange(this, getValue());
	}

	/**
	 * Tells every listener a value change.
	 */
	protected void fireChange(Object source, Object value) {
		for (Listener listener : listeners) {
			listener.valueChanged(source, value);
		}
	}
}
