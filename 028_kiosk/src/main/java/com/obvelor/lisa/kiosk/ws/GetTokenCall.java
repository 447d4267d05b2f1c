package com.obvelor.lisa.kiosk.ws;

/**
 * Invokes the getNewToken method, which returns an encoded security token.
 */
public final class GetTokenCall extends TokenServiceCall {

	private String user;
	private String password;
	private boolean forATM;

	/**
	 * Creates a new request.
	 */
	public GetTokenCall(ResultHandler outHandler, String user, String password, boolean forATM) {
		super(outHandler);
		this.user = user;
		this.password = password;
		this.forATM = forATM;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		TokenBeanBindingStub stub = createStub();
		String token = stub.getNewToken(user, password);
		setToken(token, forATM);
		return token;
	}
}
