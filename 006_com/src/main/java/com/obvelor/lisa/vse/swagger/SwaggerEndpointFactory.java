/*
 * Builds an endpoint by loading and parsing the given resource at once.
 */
package com.obvelor.lisa.vse.swagger;

public class SwaggerEndpointFactory {
	public SwaggerEndpoint create(final String resource) {
		return new SwaggerEndpointImpl(resource);
	}
}
