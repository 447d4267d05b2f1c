package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for deleting a user.
 */
public final class DeleteUserCall extends UserServiceCall {

	private String userId;

	/**
	 * Creates a new request.
	 * 
	 * @param userId
	 *            the ID of the user to delete.
	 */
	public DeleteUserCall(ResultHandler outHandler, String userId) {
		super(outHandler);
		this.userId = userId;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3UserControlBeanBindingStub stub = createStub();
		boolean response = stub.deleteUser(userId);
		return response;
	}
}
