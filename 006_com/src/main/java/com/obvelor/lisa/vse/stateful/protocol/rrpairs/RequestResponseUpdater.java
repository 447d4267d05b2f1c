package com.obvelor.lisa.vse.stateful.protocol.rrpairs;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Transaction;

/**
 * Implement this interface to add any protocol specific updates to a Transaction based on the request and response
 * file content.
 */
public interface RequestResponseUpdater
{
	@NonNls
	public String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";

	/**
	 * Updates the Transaction with protocol specific details from its pair of request and response files.
	 * 
	 * @param transaction
	 */
	void updateTransactionFromRequestResponsePair(Transaction transaction);

}
