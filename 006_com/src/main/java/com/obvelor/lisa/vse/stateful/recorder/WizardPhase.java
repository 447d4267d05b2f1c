/*
 * Declares three constants in ordinal order: CONFIGURATION, SESSION_ID, FINALIZE.
 */
package com.obvelor.lisa.vse.stateful.recorder;

public enum WizardPhase {
    CONFIGURATION,
    SESSION_ID,
    FINALIZE
}
