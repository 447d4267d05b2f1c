package com.obvelor.lisa.kiosk.ws;

import java.math.BigDecimal;

/**
 * Web service call for depositing money.
 */
public final class DepositMoneyCall extends AccountServiceCall {

	private String id;
	private String description;
	private BigDecimal amount;

	/**
	 * Creates a new request.
	 * 
	 * @param id
	 *            the ID of the account to deposit into.
	 */
	public DepositMoneyCall(ResultHandler outHandler, String id,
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
		String response = stub.depositMoney(id, amount, description);
		return response;
	}
}
