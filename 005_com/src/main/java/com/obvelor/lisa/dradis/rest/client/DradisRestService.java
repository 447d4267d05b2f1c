/*
 * Declares the Retrofit 1 endpoints under /api/v1/dradis that DradisRestClient calls. There are
 * four POSTs keyed by registry id, one of which also takes a component id for access events, plus
 * one PUT for activation and one GET for database info. Each method takes the Authorization header
 * value first and returns the raw Response.
 */
package com.obvelor.lisa.dradis.rest.client;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedString;

/**
 * This a Retrofit interface which corresponds to the calls which must be supported by Enterprise Dashboard.
 */
public interface DradisRestService {

    /**
     * The header line this constant holds sets Content-Type to JSON on every request; it does not
     * set an Accept header.
     */
    static final String ACCEPT_DRADIS_JSON = "Content-Type: application/json";

	@Headers( { ACCEPT_DRADIS_JSON })
	@POST("/api/v1/dradis/registries/{registryId}") 
    Response postRegistry(@Header("Authorization")  String authorization, @Path("registryId") String registryId, @Body TypedString registryJson);

	@Headers( { ACCEPT_DRADIS_JSON })
	@POST("/api/v1/dradis/registries/{registryId}/events") 
    Response postRegistryEvents(@Header("Authorization")  String authorization, @Path("registryId") String registryId, @Body TypedString registryEventsJson); 
    
	@Headers( { ACCEPT_DRADIS_JSON })
	@POST("/api/v1/dradis/registries/{registryId}/metrics") 
    Response postRegistryMetrics(@Header("Authorization")  String authorization, @Path("registryId") String registryId, @Body TypedString registryMetricsJson); 

	@Headers( { ACCEPT_DRADIS_JSON })
	@POST("/api/v1/dradis/registries/{registryId}/{componentId}/accessevent") 
    Response postComponentAccessEvent(@Header("Authorization")  String authorization, @Path("registryId") String registryId, @Path("componentId") String componentId, @Body TypedString componentAccessEventJson); 

	/**
	 * The activation call takes no path parameters, so the registry is identified only through the
	 * JSON body.
	 */
	@Headers( { ACCEPT_DRADIS_JSON })
	@PUT("/api/v1/dradis/registries/activation") 
    Response registryActivation(@Header("Authorization")  String authorization, @Body TypedString strJson);

	@Headers( { ACCEPT_DRADIS_JSON })
	@GET("/api/v1/dradis/db") 
    Response getDradisDbInfo(@Header("Authorization")  String authorization);
}
