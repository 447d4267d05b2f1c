/*
 * Wraps a REST client for one Agility server URL and account. The constructor checks the three
 * values and calls init, which installs a JVM-wide default SSL socket factory and creates the Wink
 * client. Each invoke method first turns its path or link into a full URL with ensureFullLinkUrl.
 * getResourceForUri then builds a resource with XML Accept and Content-Type headers and a Basic
 * Authorization header. The HTTP verb is sent and the response body is read as the requested
 * class.
 */
package com.obvelor.lisa.cloud.serviceMesh;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.cloud.ModuleCloud;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;

public class ServiceMeshEndpoint
{
    private static Log log = LogFactory.getLog(ServiceMeshEndpoint.class);

    /**
     * Request paths used with the base URL or a link href; ServiceMeshEnvironment, for example,
     * posts to an environment href plus START_COMMAND.
     */
    @NonNls
    public final static String GET_ENVIRONMENT_LIST = "/environment"; //$NON-NLS-1$
    @NonNls
    public final static String GET_TOPOLOGY_LIST = "/topology"; //$NON-NLS-1$
    @NonNls
    public final static String GET_TEMPLATE_LIST = "/template"; //$NON-NLS-1$
    @NonNls
    public final static String START_COMMAND = "/start"; //$NON-NLS-1$
    @NonNls
    public final static String STOP_COMMAND = "/stop"; //$NON-NLS-1$
    @NonNls
    public final static String CLONE_COMMAND = "/clone"; //$NON-NLS-1$
    @NonNls
    public final static String RESTART_COMMAND = "/restart";
    @NonNls
    public final static String GET_PROJECT_LIST = "/project"; //$NON-NLS-1$
    @NonNls
    public final static String TEMPLATE_LINK_TYPE = "Template"; //$NON-NLS-1$
    @NonNls
    public final static String TOPOLOGY_LINK_TYPE = "Topology"; //$NON-NLS-1$
    @NonNls
    public final static String GET_TASK_LIST = "/task"; //$NON-NLS-1$

    /**
     * Set only by init; the constructor ensures url, userId and pass are non-empty before init
     * runs, but a direct call to init has no such check.
     */
    private String _url;
    private String _userId;
    private String _pass;
    /**
     * Built in init with a default ClientConfig; authentication is not configured on the client
     * but added to each resource as a header.
     */
    private RestClient _restClient;
    private String _cloudId;

    /**
     * Throws LabException with a localized message when any of the three values is empty as judged
     * by StrUtil.isEmpty.
     */
    public ServiceMeshEndpoint(String url, String userId, String pass) throws LabException
    {
        if (StrUtil.isEmpty(url) == false && StrUtil.isEmpty(userId) == false && StrUtil.isEmpty(pass) == false)
        {
            init(url, userId, pass);
        }
        else
        {
            throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEndpoint.str.11")); //$NON-NLS-1$
        }
    }

    /**
     * Can be called again to point the endpoint at another server, replacing the stored
     * credentials and the RestClient; setupAcceptSSLCert runs first, so if it fails nothing is
     * replaced but the three fields.
     */
    public void init(String url, String userId, String pass) throws LabException
    {
        _url = url;
        _userId = userId;
        _pass = pass;

        setupAcceptSSLCert();

        ClientConfig config = new ClientConfig();
        log.debug(String.format(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEndpoint.str.12"), //$NON-NLS-1$
            userId, url));

        _restClient = new RestClient(config);
    }

    public String getUrl()
    {
        return _url;
    }

    public String getUserId()
    {
        return _userId;
    }

    public String getPass()
    {
        return _pass;
    }

    /**
     * Marks every request as sending and accepting XML, so posted and returned objects are
     * marshalled as XML; the auth header is rebuilt from the current credentials on each call.
     */
    private void setupResource(Resource theResource)
    {
        theResource.header("Accept", new String[] { "application/xml" }); //$NON-NLS-1$ //$NON-NLS-2$
        theResource.header("Authorization", new String[] { getAuthHeader() }); //$NON-NLS-1$
        theResource.header("Content-Type", new String[] { "application/xml" }); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String ensureFullLinkUrl(String theLink)
    {
        String fullLink = theLink;

        if (theLink.startsWith(getUrl()) == false)
        {
            fullLink = ensureTrailingSlash(getUrl()) + ensureNoLeadingSlash(theLink);
        }

        return fullLink;
    }

    /**
     * Endpoints are equal only when they are the exact same class and URL, user id and password
     * all match; hashCode uses the same three values, so equal endpoints hash alike.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (obj.getClass() != getClass())
        {
            return false;
        }

        ServiceMeshEndpoint that = (ServiceMeshEndpoint) obj;

        return new EqualsBuilder().append(this.getUrl(), that.getUrl()).append(this.getUserId(), that.getUserId())
                .append(this.getPass(), that.getPass()).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(this.getUrl()).append(this.getUserId()).append(this.getPass())
                .toHashCode();
    }

    private String ensureNoLeadingSlash(String theLink)
    {
        if (StrUtil.isEmpty(theLink) == false && theLink.startsWith("/")) //$NON-NLS-1$
        {
            theLink = theLink.substring(1);
        }

        return theLink;
    }

    private String ensureTrailingSlash(String url)
    {
        if (StrUtil.isEmpty(url) == false)
        {
            if (url.endsWith("/") == false) //$NON-NLS-1$
            {
                url = url + "/"; //$NON-NLS-1$
            }
        }

        return url;
    }

    /**
     * Joins user and password with a colon, takes the bytes in the platform default charset and
     * Base64-encodes them; user a with password b gives Basic YTpi.
     */
    private String getAuthHeader()
    {
        String encoded = _userId + ":" + _pass; //$NON-NLS-1$
        return String.format("Basic %s", Base64.encodeBytes(encoded.getBytes())); //$NON-NLS-1$
    }

    /**
     * A string containing an http or https scheme is used as the whole URI; otherwise the base URL
     * is prefixed with no slash added, so a bare path needs its own leading slash.
     */
    public Resource getResourceForUri(String method)
    {
        Resource resource;
        if (method.contains("https://") || method.contains("http://")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            resource = _restClient.resource(method);
        }
        else
        {
            resource = _restClient.resource(_url + method);
        }
        setupResource(resource);
        return resource;
    }

    /**
     * Because each invoke method normalizes the path first, callers may pass a relative path or an
     * absolute href; the body is read as returnClass and returned as a plain Object for the caller
     * to cast.
     */
    public Object invokeGet(String method, Class<? extends Object> returnClass)
    {
        Object o = null;
        method = ensureFullLinkUrl(method);
        Resource aResource = getResourceForUri(method);
        // An error HTTP status raises a ClientWebException instead of being read as returnClass.
        o = aResource.get(returnClass);
        return o;
    }

    public Object invokeDelete(String method, Class<? extends Object> returnClass)
    {
        Object o = null;
        method = ensureFullLinkUrl(method);
        Resource aResource = getResourceForUri(method);
        o = aResource.delete(returnClass);
        return o;
    }

    /**
     * postedObject is sent as the XML body; ServiceMeshEnvironment.start passes null here.
     */
    public Object invokePost(String method, Object postedObject, Class<? extends Object> returnClass)
    {
        Object o = null;
        method = ensureFullLinkUrl(method);
        Resource aResource = getResourceForUri(method);
        o = aResource.post(returnClass, postedObject);
        return o;
    }

    public Object invokePut(String method, Object putObject, Class<? extends Object> returnClass)
    {
        Object o = null;
        method = ensureFullLinkUrl(method);
        Resource aResource = getResourceForUri(method);
        o = aResource.put(returnClass, putObject);
        return o;
    }

    /**
     * Builds an SSL context with the default key and trust managers (the null arguments) and
     * installs its socket factory as the JVM-wide default for HttpsURLConnection. This therefore
     * affects HTTPS connections opened that way anywhere afterwards, not just this endpoint's.
     * Both checked exceptions become a LabException whose message is SSL_TRUST_ERROR followed by
     * the cause's message.
     */
    protected void setupAcceptSSLCert() throws LabException
    {
        try
        {
            SSLContext sc = SSLContext.getInstance("SSL"); //$NON-NLS-1$
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new LabException(ServiceMeshErrors.SSL_TRUST_ERROR + e.getMessage(), e);
        }
        catch (KeyManagementException e)
        {
            throw new LabException(ServiceMeshErrors.SSL_TRUST_ERROR + e.getMessage(), e);
        }
    }

}
