package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.obvelor.lisa.vse.stateful.model.Request;

/**
 * Operation name is 'REQUEST'.
 *
 */
public class DefaultRequestFormatter {
	/**
	 * Sets the operation of the request to 'REQUEST'
	 * 
	 * @param request the request to update
	 */
	public static void updateRequest(Request request) {
		// Every request gets the same fixed operation name.
		request.setOperation("REQUEST");
	}
}
