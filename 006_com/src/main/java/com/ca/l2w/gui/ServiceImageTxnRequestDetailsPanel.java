package com.ca.l2w.gui;

import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Transaction;

/**
 * Shows the request body of one transaction.
 */
public class ServiceImageTxnRequestDetailsPanel extends ServiceImageTxnBodyPanel {

	protected ServiceImageTxnRequestDetailsPanel(boolean readOnly) {
		super(readOnly);
	}

	@Override
	protected BodyCarrier bodyOf(Transaction transaction) {
		return transaction.getRequest();
	}
}
