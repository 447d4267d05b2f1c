package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.LisaException;

import java.awt.Component;

/**
 * Makes new elements (with their controllers) for a test case.
 */
public interface ControllerFactory {

	/**
	 * @param owner parent for any dialog the factory shows
	 * @param tc the test case
	 * @param node the owning step, or null
	 * @return the new controller, or null if the user cancelled
	 */
	Controller makeNewOne(Component owner, TestCaseInfo tc, TestNodeInfo node) throws LisaException;
}
