package com.obvelor.lisa.vse;

import java.util.List;

/**
 * A recording transport configuration that can check its target and report what it found.
 */
public interface TargetValidation {

    List<VSRecordingValidationMessage> validateTarget();
}
