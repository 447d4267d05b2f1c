package com.obvelor.lisa.kiosk.ws;

import java.math.BigDecimal;

/**
 * Web service call for transferring money between two accounts.
 */
public final class TransferMoneyCall extends AccountServiceCall {

	private String fromId;
	private String toId;
	private String description;
	private BigDecimal amount;

	/**
	 * Creates a new transfer request.
	 * 
	 * @param fromId
	 *            the ID of the account to withdraw from.
	 * @param toId
	 *            the ID of the account to deposit to.
	 * @param description
	 *            the description of the transaction.
	 * @param amount
	 *            the amount of money to transfer.
	 */
	public TransferMoneyCall(ResultHandler outHandler, String fromId,
			String toId, String description, BigDecimal amount) {
		super(outHandler);
		this.fromId = fromId;
		this.toId = toId;
		this.description = description;
		this.amount = amount;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3AccountControlBeanBindingStub stub = createStub(TokenServiceCall
				.getATMToken());
		String response = stub.transferMoney(fromId, toId, amount, description);
		return response;
	}
}
