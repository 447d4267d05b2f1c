package com.obvelor.lisa.test;

/**
 * Which properties a script sees as variables.
 */
public enum ScriptProperties {
	/** the properties of the execution */
	TestExecProps,
	/** the properties of the execution and the system properties */
	TestExecPropsAndSystemProps
}
