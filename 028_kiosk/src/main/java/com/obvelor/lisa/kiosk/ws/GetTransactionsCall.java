package com.obvelor.lisa.kiosk.ws;

import java.util.Calendar;

/**
 * Web service call for getting an account's transactions from the ATM server.
 */
public final class GetTransactionsCall extends AccountServiceCall {

	private String id;
	private Calendar from;
	private Calendar to;

	/**
	 * Creates a new GetTransactionsCall.
	 * 
	 * @param id
	 *            the ID of the account to get details for.
	 * @param from
	 *            the earliest date to retrieve transactions from.
	 * @param to
	 *            the latest date to retrieve transactions from.
	 */
	public GetTransactionsCall(ResultHandler outHandler, String id, Calendar from,
			Calendar to) {
		super(outHandler);
		this.id = id;
		this.from = from;
		this.to = to;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3AccountControlBeanBindingStub stub = createStub(TokenServiceCall
				.getATMToken());
		Transaction[] response = stub.getTransactions(id, from, to);
		return response;
	}
}
