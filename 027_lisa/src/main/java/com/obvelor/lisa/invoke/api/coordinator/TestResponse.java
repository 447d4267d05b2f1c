package com.obvelor.lisa.invoke.api.coordinator;

/**
 * A test in a test list response.
 */
public class TestResponse extends Test {
}
