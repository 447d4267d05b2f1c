/*
 * Read-only view of a parsed Swagger document: its base URL, operations and MIME type sets.
 */
package com.obvelor.lisa.vse.swagger;

import java.util.List;
import java.util.Set;

public interface SwaggerEndpoint {
	String getDisplayUrl();

	List<SwaggerMethod> getAllOperations();

	Set<SwaggerMimeType> getRequestMimeTypes();

	Set<SwaggerMimeType> getResponseMimeTypes();
}
