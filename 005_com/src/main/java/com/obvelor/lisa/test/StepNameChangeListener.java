package com.obvelor.lisa.test;

/**
 * Told when a step of the test case is renamed, so that references to it can follow.
 */
public interface StepNameChangeListener {

	void stepNameChanged(String oldName, String newName);
}
