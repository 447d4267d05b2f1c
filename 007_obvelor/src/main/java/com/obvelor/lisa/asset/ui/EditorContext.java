package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.Configuration;

import java.util.List;

/**
 * What an editor knows about where it edits: the test case, the configurations whose properties
 * may be referred to, and the VSE request or response being edited. Each may be null.
 */
public interface EditorContext {

	/**
	 * @return the test case being edited, or null.
	 */
	TestCaseInfo getTestCaseInfo();

	/**
	 * @return the configurations in force, or null.
	 */
	List<Configuration> getConfigurationList();

	/**
	 * @return the VSE request or response being edited, or null.
	 */
	IBodyCarrier getBodyCarrier();
}
