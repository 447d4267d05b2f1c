package com.obvelor.lisa.kiosk.ws;

import com.obvelor.lisa.kiosk.Context;

import java.text.MessageFormat;

/**
 * Invokes token-related services. This class provides a stub that makes actual
 * web service calls, so subclasses can just assume the stub exists and call it
 * directly.
 * <p>
 * Provides access to the system's tokens. These are set automatically during
 * the token-related calls performed by subclasses of token service calls.
 */
public abstract class TokenServiceCall extends Call {

	/**
	 * The address pattern of the TokenBean service.
	 */
    private static final String ADDRESS = "http://{0}:{1}/itkoExamples/TokenBean";

	// our tokens
	private static String atmToken = null;
	private static String backOfficeToken = null;

	/**
	 * Gets the ATM token.
	 */
	static String getATMToken() {
		return atmToken;
	}

	/**
	 * Gets the back office token.
	 */
	static String getBackOfficeToken() {
		return backOfficeToken;
	}

	/**
	 * Sets the global token.
	 */
	protected void setToken(String newToken, boolean forATM) {
		if (forATM)
			atmToken = newToken;
		else
			backOfficeToken = newToken;
	}

	
	protected TokenServiceCall(ResultHandler outHandler) {
		super(outHandler);
	}

	/**
	 * Creates and returns the stub to invoke this request with.
	 */
	protected final TokenBeanBindingStub createStub() throws Exception {
		TokenBeanServiceLocator locator = new TokenBeanServiceLocator();
		String address = MessageFormat.format(ADDRESS, new Object[] {
				Context.getProperty("WSHost"), Context.getProperty("WSPort") });
		locator.setTokenBeanPortEndpointAddress(address);
		return (TokenBeanBindingStub) locator.getTokenBeanPort();
	}
}
