package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for adding an account on the back office server.
 */
public final class AddAccountCall extends AccountServiceCall {

	private String userId;
	private Account account;

	public AddAccountCall(ResultHandler outHandler, String userId,
			Account account) {
		super(outHandler);
		this.userId = userId;
		this.account = account;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3AccountControlBeanBindingStub stub = createStub(TokenServiceCall
				.getBackOfficeToken());
		String response = stub.addAccount(userId, account);
		return response;
	}
}
