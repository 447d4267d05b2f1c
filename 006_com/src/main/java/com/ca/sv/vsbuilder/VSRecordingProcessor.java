/*
 * Empty class with no fields or methods defined.
 */
package com.ca.sv.vsbuilder;

public class  VSRecordingProcessor {
}
