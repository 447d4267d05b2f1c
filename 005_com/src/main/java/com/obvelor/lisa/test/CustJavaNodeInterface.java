package com.obvelor.lisa.test;

import java.util.Map;

/**
 * A step whose work can be run directly with a map of parameters, outside the usual execute path.
 */
public interface CustJavaNodeInterface {

	Object executeNodeLogic(TestExec ts, Map params) throws TestRunException;
}
