package com.obvelor.lisa.kiosk.ws;

import java.math.BigDecimal;

/**
 * Web service call for withdrawing money.
 */
public final class WithdrawMoneyCall extends AccountServiceCall {

	private String id;
	private String description;
	private BigDecimal amount;

	/**
	 * Creates a new request.
	 * 
	 * @param id
	 *            the ID of the account to withdraw from.
	 */
	public WithdrawMoneyCall(ResultHandler outHandler, String id,
			String description, BigDecimal amount) {
		super(outHandler);
		this.id = id;
		this.description = description;
		this.amount = amount;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3AccountControlBeanBindingStub stub = createStub(TokenServiceCall
				.getATMToken());
		String response = stub.withdrawMoney(id, amount, description);
		return response;
	}
}
