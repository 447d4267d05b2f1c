/*
 * Gets an access token for an API key and secret by posting them as a form to the Appurify token
 * endpoint and reading response.access_token from the JSON reply. It also hands out device type
 * sources bound to such a token. The token from generateAccessToken is meant for
 * getDeviceTypeSource, whose source checks it only when queried.
 */
package com.obvelor.lisa.mobile.appurify.impl;

import com.obvelor.lisa.mobile.appurify.AppurifyClient;
import com.obvelor.lisa.mobile.appurify.AppurifyClientException;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeSource;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AppurifyClientImpl implements AppurifyClient, AppurifyClientVirtualization {
    @Override
    public String generateAccessToken(String key, String secret)
            throws AppurifyClientException {
        // Both credentials are checked before any network work, so an empty key or secret fails at
        // once with a message instead of an HTTP error.
        if (StringUtils.isEmpty(key)) {
            throw new AppurifyClientException("The key cannot be empty.");
        }
        if (StringUtils.isEmpty(secret)) {
            throw new AppurifyClientException("The secret cannot be empty.");
        }

        String accessToken = "";

        try {
            String s = "";

            // A client is built per call and shut down in the finally block below, so no
            // connection state carries over between token requests.
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost("https://live.appurify.com/resource/access_token/generate/");

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("key", key));
            nvps.add(new BasicNameValuePair("secret", secret));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));

            try {
                final HttpResponse response = httpClient.execute(httpPost);
                final StatusLine statusLine = response.getStatusLine();
                // Any status other than 200 is thrown before the body is read; the finally block
                // still releases the connection.
                if (statusLine.getStatusCode() != 200) {
                    throw new AppurifyClientException(statusLine);
                }
                final HttpEntity entity = response.getEntity();
                s = EntityUtils.toString(entity);
            } finally {
                httpPost.releaseConnection();
                httpClient.getConnectionManager().shutdown();
            }

            // A reply without response or access_token makes json-lib throw a runtime exception,
            // which the catch below wraps as AppurifyClientException.
            final JSONObject jsonObject = JSONObject.fromObject(s);
            accessToken = jsonObject
                    .getJSONObject("response")
                    .getString("access_token");
        } catch (IOException | RuntimeException e) {
            throw new AppurifyClientException(e);
        }

        return accessToken;
    }

    /**
     * No check of the token happens here; an empty token is rejected later, when the source's
     * query runs.
     */
    @Override
    public AppurifyDeviceTypeSource getDeviceTypeSource(String accessToken) {
        return new AppurifyDeviceTypeSourceImpl(accessToken);
    }
}
