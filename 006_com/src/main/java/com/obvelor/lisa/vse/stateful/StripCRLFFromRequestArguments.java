/*
 * A visitor that calls getArgumentsWithoutWhiteSpace on each visited request and discards the
 * returned value.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.vse.stateful.model.IdObjectVisitor;
import com.obvelor.lisa.vse.stateful.model.Request;

public final class StripCRLFFromRequestArguments implements IdObjectVisitor<Request> {
	@Override
	public void visit(Request request) {
		request.getArgumentsWithoutWhiteSpace();
	}
}
