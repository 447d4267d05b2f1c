/*
 * Wraps a Retrofit 1 proxy of DradisRestService so callers pass only ids and a JSON string. init
 * strips a trailing slash from the base URL, builds an OkHttp client through
 * SelfSigningClientBuilder, creates the proxy and fixes the Authorization value once. Every call
 * method passes that same value, wraps its JSON in a TypedString, and returns the raw Retrofit
 * Response without checking its status.
 */
package com.obvelor.lisa.dradis.rest.client;

import com.ca.devtest.util.retrofit.SelfSigningClientBuilder;
import com.squareup.okhttp.OkHttpClient;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/**
 * Simple API for interacting with Dradis which builds on the DradisRestService interface and adds
 * handling for security and other high level concerns.
 *
 */
public class DradisRestClient
{
    private static final Logger    log             = LoggerFactory.getLogger(DradisRestClient.class);
    private static final String    SLASH_SUFFIX    = "/";
    private static final String    AUTHORIZATION_PREFIX = "Basic ";

    private DradisRestService dradisImpl;
    private String                 baseUrl;
    /**
     * Holds "Basic " plus the Base64 of "username:password", or null when either part is null.
     */
    private String                 authorization   = null;

    
    /**
     * Creates a Dradis client which will send data to the destination URL without any authentication
     */
    public DradisRestClient(String baseUrl)
    {
        init(baseUrl,null,null);
    }

    /**
     * Creates a Dradis client which will send data to the destination URL with basic auth authentication using the provided username and password
     */
    public DradisRestClient(String baseUrl, String username, String password)
    {
        init(baseUrl,username,password);
    }

    /**
     * Public, so calling it again on an existing client replaces the proxy, base URL and
     * authorization together.
     */
    public void init(String baseUrl, String username, String password)
    {
        
        if (baseUrl.endsWith(SLASH_SUFFIX)) {
            baseUrl = baseUrl.substring(0,baseUrl.length()-1);
        }
       
      
        // the OkHttp client for this application
        OkHttpClient okHttpClient = new SelfSigningClientBuilder().createOkHttpClient();
        
        // The generic OkClient will use the OkHttp client we provide.
        OkClient okClient = new OkClient(okHttpClient);
        
        // FULL logging, which prints requests and responses, is chosen only when this class's
        // debug level is on, and the level is read once here.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setClient(okClient)
                .setLogLevel(log.isDebugEnabled() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .build();
        
        this.baseUrl = baseUrl;
        dradisImpl = restAdapter.create(DradisRestService.class);
        if(username != null && password != null)
        {
            String credentials = username + ":" + password;
            // getBytes uses the platform default charset, so how non-ASCII credentials are encoded
            // depends on the JVM.
            byte[] bytes = Base64.encodeBase64(credentials.getBytes());
            String encodedCredentials = new String( bytes );
            this.authorization = AUTHORIZATION_PREFIX + encodedCredentials;
        }
        else
        {
            this.authorization = null;
        }
    }
    
    public Response postRegistry(String registryId, String json)
    {
        log.debug("postRegistry(" + registryId + "):" + json);
        Response response = dradisImpl.postRegistry(this.authorization, registryId, new TypedString(json));
        return response;
    }

    public Response postRegistryEvents(String registryId, String json)
    {
        log.debug("postRegistryEvents(" + registryId + "):" + json);
        Response response = dradisImpl.postRegistryEvents(this.authorization, registryId, new TypedString(json));
        return response;
    }

    public Response postRegistryMetrics(String registryId, String json)
    {
        log.debug("postRegistryMetrics(" + registryId + "):" + json);
        Response response = dradisImpl.postRegistryMetrics(this.authorization, registryId, new TypedString(json));
        return response;
    }

    public Response postComponentAccessEvent(String registryId, String componentId, String json)
    {
        log.debug("postComponentAccessEvent(" + registryId + ", " + componentId + "):" + json);
        Response response = dradisImpl.postComponentAccessEvent(this.authorization, registryId, componentId, new TypedString(json));
        return response;
    }

    /**
     * Despite its name, this calls the PUT activation endpoint and sends the JSON as the request
     * body.
     */
    public Response getRegistryActivation(String json)
    {
        Response response = dradisImpl.registryActivation(this.authorization, new TypedString(json));
        return response;
    }

    public Response getDradisDbInfo() {
    	Response response = dradisImpl.getDradisDbInfo(this.authorization);
    	return response;
    }
}
