/*
 * Hands out a transaction store's transactions one at a time. The constructor copies the store's
 * list into a queue. Each getNextTransaction call removes and returns the head of that queue, and
 * returns null once it is empty.
 */
package com.ca.sv.vseditor;

import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;
import com.obvelor.lisa.vse.stateful.protocol.TransactionStore;

import java.util.LinkedList;
import java.util.List;

public class VsRawTransactionsProvider implements TransactionProvider{
	
	LinkedList<Transaction> rawTransactions = new LinkedList<Transaction>();
	
	public VsRawTransactionsProvider() {}
	
	/**
	 * A null store leaves the queue empty, so every call returns null.
	 */
	public VsRawTransactionsProvider(TransactionStore txnStore) {
		if(txnStore != null) {
			List<Transaction> allTxn = txnStore.getAllTransactions();
			
			for(Transaction txn : allTxn) {
				rawTransactions.add(txn);
			}
		}
	}

	@Override
	public Transaction getNextTransaction() throws InterruptedException {
		Transaction transaction = null;
		
		if(hasNext()){
			transaction =  rawTransactions.pop();
		}
		
		return transaction;
	}
	
	private boolean hasNext() {
		if(rawTransactions == null) {
			return false;
		}else {
			return !rawTransactions.isEmpty();
		}
	}
	
	

}
