/*
 * Holds localized error message texts for this package, each looked up once when the class loads;
 * ServiceMeshEndpoint, for example, prefixes SSL_TRUST_ERROR to an exception's message.
 */
package com.obvelor.lisa.cloud.serviceMesh;

import com.obvelor.lisa.cloud.ModuleCloud;

class ServiceMeshErrors
{
	static final String BAD_URL = ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshErrors.str.0");
	static final String SERVER_NOT_SET = ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshErrors.str.1");
	static final String SSL_TRUST_ERROR = ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshErrors.str.2");
	static final String NO_LAB_ID = ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshErrors.str.3");
}
