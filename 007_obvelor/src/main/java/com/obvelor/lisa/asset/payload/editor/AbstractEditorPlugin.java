package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;

import javax.swing.JComponent;

/**
 * Base class of editor plugins: keeps the asset context and the read-only flag, and shows the
 * component of {@link #getComponent()} in one grid row.
 */
public abstract class AbstractEditorPlugin implements PayloadEditorPlugin {

	/** The context the editor works in; replaced by {@link #assetContextChanged(AssetContext)}. */
	protected AssetContext assetContext;

	private final boolean readOnly;

	protected AbstractEditorPlugin(AssetContext assetContext) {
		this(assetContext, false);
	}

	protected AbstractEditorPlugin(AssetContext assetContext, boolean readOnly) {
		this.assetContext = assetContext;
		this.readOnly = readOnly;
	}

	/**
	 * @return the component of the editor; may be created on the first call.
	 */
	protected abstract JComponent getComponent();

	public JComponent getComponent(boolean darkBackground) {
		return getComponent();
	}

	/**
	 * @return whether the plugin only shows the value.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isEditorCompact() {
		return true;
	}

	public String isEditorValid() {
		return null;
	}

	public void assetContextChanged(AssetContext newContext) {
		this.assetContext = newContext;
	}
}
