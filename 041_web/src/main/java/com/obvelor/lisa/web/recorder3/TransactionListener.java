/*
 * Declares two callbacks that each take a RequestResponsePair: one to add, one to update.
 */
package com.obvelor.lisa.web.recorder3;

public interface TransactionListener
{
	public void updateTransaction(RequestResponsePair pair);	
	public void addTransaction(RequestResponsePair pair);

}
