package com.obvelor.lisa.dradis.object;

/**
 * An Object Receiver used with the select functions in the Object class.
 * 
 */
public interface AccessEventRoleObjectReceiver {
	/**
	 * A function to be called by the QueryReceiver to process a row that is
	 * retrieved in a select query. This supports aborting the query with a FALSE
	 * return value.
	 * @param object An object composed by the query receiver
	 * @return True if the select function should continue the query, False if it should stop the query.
	 */
	public boolean receive(AccessEventRole object);
}
