package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for listing all users.
 */
public final class ListUsersCall extends UserServiceCall {

	/**
	 * Creates a new request.
	 */
	public ListUsersCall(ResultHandler outHandler) {
		super(outHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3UserControlBeanBindingStub stub = createStub();
		User[] response = stub.listUsers();
		return response;
	}
}
