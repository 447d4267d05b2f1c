package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for getting an account from the ATM server.
 */
public final class GetAccountCall extends AccountServiceCall {

	private String id;

	/**
	 * Creates a new GetAccountCall.
	 * 
	 * @param id
	 *            the ID of the account to get details for.
	 */
	public GetAccountCall(ResultHandler outHandler, String id) {
		super(outHandler);
		this.id = id;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3AccountControlBeanBindingStub stub = createStub(TokenServiceCall
				.getATMToken());
		Account response = stub.getAccount(id);
		return response;
	}
}
