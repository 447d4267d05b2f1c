package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.Controller;

/**
 * Told when an element of the test case (step, assertion, data set, ...) was renamed.
 */
public interface ObjectNameChangeListener {

	/**
	 * @param oldName the name before
	 * @param sendTo the renamed element (its new name is its element name)
	 */
	void objectNameChanged(String oldName, Controller sendTo);
}
