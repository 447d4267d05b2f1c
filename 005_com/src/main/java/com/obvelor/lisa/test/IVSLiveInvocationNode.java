package com.obvelor.lisa.test;

/**
 * Marks a virtual service step that passes requests on to the live system.
 */
public interface IVSLiveInvocationNode {
}
