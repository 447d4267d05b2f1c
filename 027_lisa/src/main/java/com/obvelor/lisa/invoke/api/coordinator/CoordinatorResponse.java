package com.obvelor.lisa.invoke.api.coordinator;

/**
 * A coordinator server in a coordinator list response.
 */
public class CoordinatorResponse extends Coordinator {
}
