package com.obvelor.lisa.kiosk.ws;

import com.obvelor.lisa.kiosk.Context;

import java.text.MessageFormat;

/**
 * Invokes user-related services. This class provides a stub that makes actual
 * web service calls, so subclasses can just assume the stub exists and call it
 * directly.
 */
abstract class UserServiceCall extends Call 
{
	/**
	 * The address pattern of the EJB3UserControlBean service.
	 */
	private static final String ADDRESS = "http://{0}:{1}/itkoExamples/EJB3UserControlBean";

	/**
	 * Creates a new Call.
	 */
	protected UserServiceCall( ResultHandler outHandler ) {
		super(outHandler);
	}

	/**
	 * Creates a user service stub.
	 */
	protected final EJB3UserControlBeanBindingStub createStub() throws Exception {
		EJB3UserControlBeanServiceLocator locator = new EJB3UserControlBeanServiceLocator();
		String address = MessageFormat.format(ADDRESS, new Object[] { Context.getProperty("WSHost"), Context.getProperty("WSPort") });
		locator.setEJB3UserControlBeanPortEndpointAddress(address);
		return (EJB3UserControlBeanBindingStub) locator.getEJB3UserControlBeanPort();
	}
}
