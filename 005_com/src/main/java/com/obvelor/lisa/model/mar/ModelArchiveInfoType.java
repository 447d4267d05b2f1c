package com.obvelor.lisa.model.mar;

/**
 * What a model archive deploys: a test, a suite, a virtual service, or a monitor of a test or suite
 * (written into the archive's info by name, read back with {@code valueOf}).
 */
public enum ModelArchiveInfoType {
	TEST, SUITE, VIRTUAL_SERVICE, TEST_MONITOR, SUITE_MONITOR
}
