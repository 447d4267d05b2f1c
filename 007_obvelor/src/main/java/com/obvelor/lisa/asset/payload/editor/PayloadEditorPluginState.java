package com.obvelor.lisa.asset.payload.editor;

/**
 * An editor whose current (not yet saved) value can be read, and which tells listeners when that
 * value changes.
 */
public interface PayloadEditorPluginState extends PayloadEditorPlugin {

	/**
	 * @return the value currently in the editor.
	 */
	Object getValue();

	/**
	 * @param listener told of every change of the value.
	 */
	void addListener(Listener listener);

	/**
	 * @param listener no longer told of changes.
	 */
	void removeListener(Listener listener);

	/**
	 * Told when the value in an editor changes.
	 */
	interface Listener {

		/**
		 * @param source the editor (or parameter) whose value changed.
		 * @param value the new value.
		 */
		void valueChanged(Object source, Object value);
	}
}
