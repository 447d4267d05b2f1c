package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for adding a user. Both forms of addUser are supported.
 */
public final class AddUserCall extends UserServiceCall {

	private User user;
	private String userId;
	private String password;

	/**
	 * Creates a new request that calls the "overloaded" version of the
	 * addUser web service.
	 */
	public AddUserCall(ResultHandler outHandler, String userId, String password) {
		super(outHandler);
		this.user = null;
		this.userId = userId;
		this.password = password;
	}

	/**
	 * Creates a new request that calls the "raw" version of the addUser
	 * web service.
	 */
	public AddUserCall(ResultHandler outHandler, User user) {
		super(outHandler);
		this.user = user;
		this.userId = null;
		this.password = null;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3UserControlBeanBindingStub stub = createStub();
		if (user == null) {
			User response = stub.addUser(userId, password);
			return response;
		} else {
			User response = stub.addUserObject(user);
			return response;
		}
	}
}
