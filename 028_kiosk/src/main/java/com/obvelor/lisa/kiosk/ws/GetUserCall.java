package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for getting a user.
 */
public final class GetUserCall extends UserServiceCall {

	private String userId;

	/**
	 * Creates a new request.
	 * 
	 * @param userId
	 *            the ID of the user to retrieve.
	 */
	public GetUserCall(ResultHandler outHandler, String userId) {
		super(outHandler);
		this.userId = userId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3UserControlBeanBindingStub stub = createStub();
		User response = stub.getUser(userId);
		return response;
	}
}
