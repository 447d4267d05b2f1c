package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.stateful.model.Transaction;

/**
 * Simple chain of responsibility abstract implementation. If
 * {@link #doPublish(Transaction)} returns <code>true</code>, the same
 * {@link Transaction} is passed to the next {@link TransactionDelegate}. This
 * allows a chain of events to trigger for a transaction to aggregate
 * information or process the data.
 */
public abstract class TransactionDelegate {

	private TransactionDelegate next;

	/**
	 * Adds the given {@link TransactionDelegate} as last in the chain.
	 * 
	 * @param tranDel
	 *            the delegate to add as the last delegate in the chain.
	 */
	public void addLast(TransactionDelegate tranDel) {
		TransactionDelegate curr = this;
		while (curr.next != null) {
			curr = curr.next;
		}
		curr.next = tranDel;
	}

	/**
	 * Inserts the {@link TransactionDelegate} after {@code this}. As a
	 * specific example:
	 * 
	 * <pre>
	 * {@code
	 * TransactionDelegate currDel; // Some loop variable to loop through the delegates
	 * currDel.insert(tranDel);     // Inserts the new delegate immediately after the current one
	 * currDel = tranDel;           // For-loop increments to the next delegate in the chain
	 * }
	 * </pre>
	 * 
	 * @param tranDel
	 *            the delegate to insert directly after this delegate.
	 */
	public void insert(TransactionDelegate tranDel) {
		if (next == null) {
			next = tranDel;
		} else {
			tranDel.next = next;
			next = tranDel;
		}
	}

	/**
	 * Removes the TransactionDelegate from the chain of responsibility.
	 * 
	 * @param tranDel
	 *            the delegate to remove.
	 */
	public void remove(TransactionDelegate tranDel) {
		if (tranDel == null) {
			return;
		}

		TransactionDelegate currDel = this;
		while (currDel.next != null) {
			if (currDel.next == tranDel) {
				currDel.next = tranDel.next;
				break;
			}
			currDel = currDel.next;
		}
	}

	/**
	 * Publishes the {@link Transaction} to this and all other delegates in the
	 * chain of responsibility. If {@link #doPublish(Transaction)} returns
	 * <code>false</code>, all further processing is aborted for the
	 * {@link Transaction}.
	 * 
	 * @param event
	 *            the {@link Transaction} to pass to this and all other delegates
	 *            in the chain of responsibility.
	 */
	public void publish(Transaction event) {
		if (doPublish(event)) {
			publishToNext(event);
		}
	}

	/**
	 * Code that each delegate must implement. Concrete operations on the
	 * {@link Transaction} parameter should be implemented here.
	 * 
	 * @param event
	 *            the {@link Transaction} to process.
	 * @return <code>true</code> to allow further processing by other delegates,
	 *         and <code>false</code> to abort.
	 */
	protected abstract boolean doPublish(Transaction event);

	/**
	 * Sends this {@link Transaction} to the next CoR in the chain. This should
	 * usually be called as the last line in the methods that implement the
	 * chain of responsibility.
	 * 
	 * @param event
	 *            the {@link Transaction} to pass to the next CoR in the chain.
	 */
	protected final void publishToNext(Transaction event) {
		if (next != null) {
			next.publish(event);
		}
	}
}
