package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.test.StepConnection;

/**
 * Told when a step connection is made to point at another step (for example because its
 * target step was deleted).
 */
public interface StepReferenceChangeListener {

	void stepReferenceChanged(StepConnection connection, String newTargetStep);
}
