package com.obvelor.lisa.remote.utils;

/**
 * The ExtensionWatcher interface is used for checking file modifications on Lisa Extensions.
 */
public interface ExtensionWatcher {
	/**
	 * A watched file was added
	 */
	public void onExtensionAdded(String path, String interceptor);

	/**
	 * A watched file was modified
	 */
	public void onExtensionModified(String path, String interceptor);

	/**
	 * A watched file was deleted
	 */
	public void onExtensionDeleted(String path, String interceptor);
}
