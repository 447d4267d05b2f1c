package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;

/**
 * Edits a payload (or parameter). The edited value goes into the payload only on
 * {@link #updatePayload()}.
 *
 * @param <T> the type of the value edited (mostly left raw).
 */
public interface PayloadEditorPlugin<T> extends PayloadViewerPlugin {

	/**
	 * @return true when the editor holds a value different from the payload's.
	 */
	boolean hasChanged();

	/**
	 * Puts the edited value into the payload.
	 */
	void updatePayload();

	/**
	 * @return null when the edited value is valid, else the message to show.
	 */
	String isEditorValid();

	/**
	 * Tells the editor that it now works in another asset context.
	 */
	void assetContextChanged(AssetContext newContext);
}
