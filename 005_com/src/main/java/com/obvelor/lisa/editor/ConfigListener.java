package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.Configuration;

/**
 * Told when the configuration of the test case being edited changes.
 */
public interface ConfigListener {

	void configChanged(Configuration newConfig);
}
