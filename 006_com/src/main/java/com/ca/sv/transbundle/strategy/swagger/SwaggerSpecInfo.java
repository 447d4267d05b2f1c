package com.ca.sv.transbundle.strategy.swagger;

import com.ca.sv.transbundle.strategy.SpecInfo;
import com.obvelor.lisa.vse.swagger.SwaggerMethod;

/**
 * One selected Swagger operation, holding only the requests and responses of the selected mime
 * types.
 */
public class SwaggerSpecInfo implements SpecInfo {

	private final SwaggerMethod swaggerMethod;

	public SwaggerSpecInfo(SwaggerMethod swaggerMethod) {
		this.swaggerMethod = swaggerMethod;
	}

	@Override
	public String getName() {
		return swaggerMethod.getDisplayName();
	}

	public SwaggerMethod getSwaggerMethod() {
		return swaggerMethod;
	}
}
