package com.obvelor.lisa.invoke.api.coordinator;

/**
 * A VSE server in a VSE list response.
 */
public class VseResponse extends Vse {
}
