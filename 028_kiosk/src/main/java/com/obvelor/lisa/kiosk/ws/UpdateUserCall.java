package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for updating a user.
 */
public final class UpdateUserCall extends UserServiceCall {

	private User user;

	/**
	 * Creates a new request.
	 * 
	 * @param user
	 *            the user to update.
	 */
	public UpdateUserCall(ResultHandler outHandler, User user) {
		super(outHandler);
		this.user = user;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3UserControlBeanBindingStub stub = createStub();
		User response = stub.updateUser(user);
		return response;
	}
}
