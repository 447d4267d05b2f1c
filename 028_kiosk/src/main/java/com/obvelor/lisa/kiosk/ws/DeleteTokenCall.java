package com.obvelor.lisa.kiosk.ws;

/**
 * Invokes the deleteToken method, which deletes a security token.
 */
public final class DeleteTokenCall extends TokenServiceCall {

	/**
	 * Returns true if we have a security token.
	 */
	public static boolean hasToken() {
		return hasATMToken() || hasBackOfficeToken();
	}

	/**
	 * Returns true if we have an ATM security token.
	 */
	public static boolean hasATMToken() {
		return getATMToken() != null;
	}

	/**
	 * Returns true if we have a back office security token.
	 */
	public static boolean hasBackOfficeToken() {
		return getBackOfficeToken() != null;
	}

	/**
	 * Shuts down any previously-created security tokens, if they exist.
	 */
	public static void shutdown() {
		release(getATMToken(), true);
		release(getBackOfficeToken(), false);
	}

	/**
	 * Releases a security token if it exists. This will do nothing if the token
	 * is null.
	 * 
	 * @param token
	 *            the previous token, or null.
	 */
	private static void release(String token, boolean forATM) {
		if (token == null)
			return; // nothing to release

		try {
			DeleteTokenCall call = new DeleteTokenCall(null, forATM);
			call.executeCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean forATM;

	/**
	 * Creates a new request.
	 */
	public DeleteTokenCall(ResultHandler outHandler, boolean forATM) {
		super(outHandler);
		this.forATM = forATM;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Object executeCall() throws Exception {
		TokenBeanBindingStub stub = createStub();
		boolean response = stub.deleteToken(forATM ? getATMToken() : getBackOfficeToken());
		if (response)
			setToken(null, forATM);
		return response;
	}
}
