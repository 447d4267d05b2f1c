package com.obvelor.lisa.remote.transactions.wrappers.sap;

/**
 * Wrapper of the SAP JCo JCoFunction: the methods whose calls the agent records (a frame's method is
 * the name of one of these).
 */
public interface JCoFunction {

	enum Method { EXECUTE }
}
