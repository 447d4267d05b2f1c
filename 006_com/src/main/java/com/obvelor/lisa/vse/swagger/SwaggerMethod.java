/*
 * Describes one verb on one path together with the requests and responses generated for it; clone
 * yields a new instance.
 */
package com.obvelor.lisa.vse.swagger;

import io.swagger.models.HttpMethod;

import java.util.List;

public interface SwaggerMethod {

	String getPathName();

	HttpMethod getHttpMethod();

	String getDisplayName();

	List<SwaggerRequest> getRequests();

	List<SwaggerResponse> getResponses();

	String getOperationId();

	SwaggerMethod clone();
}
