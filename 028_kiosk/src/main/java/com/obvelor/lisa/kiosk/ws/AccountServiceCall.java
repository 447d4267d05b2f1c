package com.obvelor.lisa.kiosk.ws;

import com.obvelor.lisa.kiosk.Context;

import java.text.MessageFormat;

/**
 * Invokes account-related services. This class provides a stub that makes
 * actual web service calls, so subclasses can just assume the stub exists and
 * call it directly.
 * <p>
 * All account service calls must have an associated security token. This class
 * requires the calling code to supply the token to attach to the stub.
 */
abstract class AccountServiceCall extends Call {

	private static final String ADDRESS = "http://{0}:{1}/itkoExamples/EJB3AccountControlBean";

	/**
	 * Creates a new AccountServiceCall.
	 */
	protected AccountServiceCall(ResultHandler outHandler) {
		super(outHandler);
	}

	/**
	 * Creates an account service stub.
	 */
	protected final EJB3AccountControlBeanBindingStub createStub(String token)
			throws Exception {
		EJB3AccountControlBeanServiceLocator locator = new EJB3AccountControlBeanServiceLocator();
		String address = MessageFormat.format(ADDRESS, new Object[] { Context
				.getProperty("WSHost"), Context.getProperty("WSPort") });
		locator.setEJB3AccountControlBeanPortEndpointAddress(address);
		EJB3AccountControlBeanBindingStub stub = (EJB3AccountControlBeanBindingStub) locator
				.getEJB3AccountControlBeanPort();

		// all account service calls require a security token
		stub.sessionToken = token;
		return stub;
	}
}
