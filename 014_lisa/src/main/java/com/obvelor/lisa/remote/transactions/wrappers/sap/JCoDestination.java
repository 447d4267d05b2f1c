package com.obvelor.lisa.remote.transactions.wrappers.sap;

/**
 * Wrapper of the SAP JCo JCoDestination: the methods whose calls the agent records (a frame's method is
 * the name of one of these).
 */
public interface JCoDestination {

	enum Method { GET_ATTRIBUTES, GET_REPOSITORY }
}
