package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;

import javax.swing.JComponent;

/**
 * Base class of editor plugins that need a panel of their own. Nothing is compared, saved or
 * checked until the component has been handed out.
 */
public abstract class AbstractNoncompactEditorPlugin extends AbstractEditorPlugin {

	private boolean gotComponent;

	protected AbstractNoncompactEditorPlugin(AssetContext assetContext) {
		super(assetContext);
	}

	protected AbstractNoncompactEditorPlugin(AssetContext assetContext, boolean readOnly) {
		super(assetContext, readOnly);
	}

	/** Drops the component, so that the next {@link #getComponent()} builds a new one. */
	protected abstract void clearComponent();

	protected abstract boolean doHasChanged();

	protected abstract void doUpdatePayload();

	protected abstract String doIsEditorValid();

	public JComponent getComponent(boolean darkBackground) {
		JComponent component = getComponent();
		gotComponent = true;
		return component;
	}

	/**
	 * @param gotComponent whether the component has been handed out (e.g. laid out in a grid).
	 */
	protected void setGotComponent(boolean gotComponent) {
		this.gotComponent = gotComponent;
	}

	public boolean isEditorCompact() {
		return false;
	}

	public boolean hasChanged() {
		return gotComponent && doHasChanged();
	}

	public void updatePayload() {
		if (gotComponent) {
			doUpdatePayload();
		}
	}

	public String isEditorValid() {
		return gotComponent ? doIsEditorValid() : null;
	}
}
