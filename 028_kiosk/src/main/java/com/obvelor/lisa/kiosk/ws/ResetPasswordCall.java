package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for resetting a user's password.
 */
public final class ResetPasswordCall extends UserServiceCall {

	private String userId;

	/**
	 * Creates a new request.
	 * 
	 * @param userId
	 *            the ID of the user whose password we want to reset.
	 */
	public ResetPasswordCall(ResultHandler outHandler, String userId) {
		super(outHandler);
		this.userId = userId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3UserControlBeanBindingStub stub = createStub();
		User response = stub.resetPassword(userId);
		return response;
	}
}
