package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.obvelor.lisa.vse.stateful.model.Request;

/**
 * Format requests as text. Guess at the operation name.
 *
 */
public class AsTextRequestFormatter {
	
	/**
	 * Updates the operation based on the body of the current message
	 * 
	 * @param request the request to update
	 */
	public static void updateRequest(Request request) {
		// Splits on single whitespace characters, so leading whitespace yields an empty first
		// token and an empty operation.
		request.setBinary(false);
		String[] parsed = request.getBodyAsString().split("\\s");

		// split always returns at least one element, so the first token always becomes the
		// operation.
		if (parsed.length > 0 ) {
			request.setOperation(parsed[0]);
		}

	}

}
