package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.Configuration;

import java.util.List;

/**
 * An {@link EditorContext} that knows nothing; subclasses give what they know. The configurations
 * default to those of the test case, when there is one.
 */
public class EditorContextAdapter implements EditorContext {

	public TestCaseInfo getTestCaseInfo() {
		return null;
	}

	public List<Configuration> getConfigurationList() {
		TestCaseInfo testCaseInfo = getTestCaseInfo();
		return testCaseInfo == null ? null : testCaseInfo.configs;
	}

	public IBodyCarrier getBodyCarrier() {
		return null;
	}
}
