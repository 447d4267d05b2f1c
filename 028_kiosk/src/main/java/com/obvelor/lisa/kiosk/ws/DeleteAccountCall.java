/*
 * Deletes one account of a user through the account service, authenticating with the back-office
 * token rather than the ATM token.
 */
package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for deleting an account.
 */
public final class DeleteAccountCall extends AccountServiceCall {

	private String userId;
	private String accountId;

	public DeleteAccountCall(ResultHandler outHandler, String userId,
			String accountId) {
		super(outHandler);
		this.userId = userId;
		this.accountId = accountId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3AccountControlBeanBindingStub stub = createStub(TokenServiceCall
				.getBackOfficeToken());
		// The primitive boolean is autoboxed to a Boolean before the result handler receives it.
		boolean response = stub.deleteAccount(userId, accountId);
		return response;
	}
}
