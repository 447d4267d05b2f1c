package com.obvelor.lisa.invoke.api.coordinator;

/**
 * A lab in a lab list response.
 */
public class LabResponse extends Lab {
}
