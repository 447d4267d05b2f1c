/*
 * Data protocol step that runs volatile desensitizers over each request and response passing
 * through it. Requests get body, metadata, argument and attribute substitution; responses get only
 * body and metadata.
 */
package com.obvelor.lisa.vse.desensitize;

import com.obvelor.lisa.desensitize.DesensitizationProvider;
import com.obvelor.lisa.desensitize.VolatileDesensitizers;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;

public class DesensitizeDataProtocol extends DataProtocol {

	private DesensitizationProvider desensitizers;
	
	public DesensitizeDataProtocol() {
		super();
		
		// The provider is fetched once at construction and reused for every request and response.
		desensitizers = VolatileDesensitizers.getDesensitizationProvider();
	}
	
	@Override
	public void updateRequest(Request request) {
		DesensitizeUtils.volatileSubstitution(desensitizers, request);
	}
	
	@Override
	public void updateResponse(Response response) {
		DesensitizeUtils.volatileSubstitution(desensitizers, response);
	}

}
