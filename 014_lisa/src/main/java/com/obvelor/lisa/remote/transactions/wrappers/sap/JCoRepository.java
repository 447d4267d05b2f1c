package com.obvelor.lisa.remote.transactions.wrappers.sap;

/**
 * Wrapper of the SAP JCo JCoRepository: the methods whose calls the agent records (a frame's method is
 * the name of one of these).
 */
public interface JCoRepository {

	enum Method { GET_FUNCTION, GET_FUNCTION_TEMPLATE }
}
