/*
 * Lifecycle states an input processor status can report, including failure.
 */
package com.ca.sv.transbundle.inputprocessor;

public enum InputProcessorStatusEnum {
   ERROR,
    NOT_STARTED,
    PROCESSING,
    COMPLETED;
}
