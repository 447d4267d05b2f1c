/*
 * Publishes a recorded transaction by preparing it for storage, adding it to the protocol's line
 * judge, and notifying the protocol when that step yields a marker.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.Parameter;

final class DefaultTransactionDelegate extends TransactionDelegate {

	private TransportProtocol protocol;

	DefaultTransactionDelegate(TransportProtocol protocol) {
		this.protocol = protocol;
	}

	protected boolean doPublish(Transaction transaction) {
		prepareTransaction(transaction);
		final Marker marker = protocol.getLineJudge().addTransaction(transaction);
		// A null marker skips notification, but the method still returns true.
		if (marker != null) {
			protocol.notifyNewTransaction(marker);
		}
		return true;
	}

    private void prepareTransaction(Transaction transaction) {
        for (Parameter param: transaction.getRequest().getArguments()) {
            ArgumentType.getType(param);
        }
        // Runs only after every request argument has been passed through ArgumentType.getType.
        transaction.prepareForStorage();
    }
}
