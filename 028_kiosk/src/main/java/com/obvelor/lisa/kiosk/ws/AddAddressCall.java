package com.obvelor.lisa.kiosk.ws;

/**
 * Web service call for adding an address to a user.
 */
public final class AddAddressCall extends UserServiceCall {

	private String userId;
	private Address address;

	/**
	 * Creates a new request.
	 * 
	 * @param userId
	 *            the id of the user to add the address to.
	 * @param address
	 *            the address to add.
	 */
	public AddAddressCall(ResultHandler outHandler, String userId, Address address) {
		super(outHandler);
		this.userId = userId;
		this.address = address;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		EJB3UserControlBeanBindingStub stub = createStub();
		String response = stub.addAddress(userId, address);
		return response;
	}
}
