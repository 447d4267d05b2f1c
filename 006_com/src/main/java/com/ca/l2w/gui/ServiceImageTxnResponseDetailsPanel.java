package com.ca.l2w.gui;

import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Transaction;

/**
 * Shows the body of the first response of one transaction.
 */
public class ServiceImageTxnResponseDetailsPanel extends ServiceImageTxnBodyPanel {

	protected ServiceImageTxnResponseDetailsPanel(boolean readOnly) {
		super(readOnly);
	}

	@Override
	protected BodyCarrier bodyOf(Transaction transaction) {
		return transaction.getResponses().isEmpty() ? null : transaction.getResponses().get(0);
	}
}
