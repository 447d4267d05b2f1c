/*
 * Builds a Retrofit adapter over an OkHttp client, optionally routed through an HTTP proxy set by
 * environment properties, then uses the generated ReportRestService to post test case results to
 * Rally and look up test cases. The constructor runs init, which sets both restService and the
 * normalized baseUrl; every later call needs both. Each response goes through
 * getRetrofitJsonResponse, which turns a 200–300 status body into a JSONObject and yields null
 * otherwise. getTestCaseId then strips the "<baseUrl>/testcase/" prefix from the first result's
 * _ref to get the bare test case id.
 */
package com.obvelor.lisa.report.rally.rest.client;

import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.mime.TypedString;

/**
 * Rally REST Client instance. Do necessary API calls on Rally.
 * 
 */
public class ReportRestClient {

    private static final Logger log = LoggerFactory.getLogger(ReportRestClient.class);

    private ReportRestService restService;
    private String baseUrl;
    private static final String SLASH_SUFFIX = "/";
    
    public ReportRestClient(String baseUrl) {
        init(baseUrl);
    }

    
    /**
     * Initialize the ReportRestClient with base url.
     * @param baseUrl
     */
    public void init(final String baseUrl) {

        String url = baseUrl;
        if(url.endsWith(SLASH_SUFFIX)){
            url = url.substring(0,url.length()-1) ;
        }

        //Create the ok http client
        OkHttpClient okHttpClient = new OkHttpClient();

        //Proxy host, if one is configured
        String proxyHost = StrUtil.safeString(Environment.getProperty("rally.proxy.host"));

        //In case of proxy
        if (!StringUtils.isEmpty(proxyHost)) {
            Proxy proxy = null;

            // 8010 is the fallback port handed to safeIntValue when no port property is usable.
            int proxyPort = StrUtil.safeIntValue(Environment.getProperty("rally.proxy.port"), 8010);
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            okHttpClient.setProxy(proxy);
        }

        // Proxy credentials are read whether or not a proxy host was set, so the authenticator can
        // be installed without a proxy.
        final String username = StrUtil.safeString(Environment.getProperty("rally.proxy.username"));
        if (!StringUtils.isEmpty(username)) {
            final String password = StrUtil.safeString(Environment.loadEncryptedProp("rally.proxy.password","rally.proxy.password_enc"));
            Authenticator proxyAuthenticator = new Authenticator() {

                @Override
                public Request authenticate(Proxy proxy, Response response)
                        throws IOException {
                    // Returning null tells OkHttp not to answer a server 401 challenge, so only
                    // proxy challenges get credentials.
                    return null;
                }

                @Override
                public Request authenticateProxy(Proxy proxy, Response response)
                        throws IOException {
                    // On a proxy 407, OkHttp calls this method. The original request is rebuilt
                    // with a Basic Proxy-Authorization header and retried.
                    String credential = Credentials.basic(username, password);
                    return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                }

            };
            okHttpClient.setAuthenticator(proxyAuthenticator);
        }

        //Retrofit client with ok http client
        OkClient okClient = new OkClient(okHttpClient);

        //Create retrofit adapter
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(url).setClient(okClient).
                setLogLevel(log.isDebugEnabled() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).build();
        // This is stored after the slash is trimmed and must stay in step with the endpoint given
        // to the adapter.
        this.baseUrl = url;
        restService = restAdapter.create(ReportRestService.class);
    }


    /**
     * Check if the retrofit response status is between 200 and 300 and return JsonObject
     * @param res
     * @return the parsed body, or null on error
     */
    private JSONObject getRetrofitJsonResponse (retrofit.client.Response res) {
        // Check status and return as JsonObject
        int status = res.getStatus();

        // Both ends are inclusive, so 200 and 300 are parsed as success. Any other status logs an
        // error and returns null.
        if (status >= 200 && status <= 300) {
            BufferedReader rd;
            try {
                // The body is read line by line and joined without line breaks, which still leaves
                // valid JSON text for parsing.
                rd = new BufferedReader(new InputStreamReader(res.getBody().in()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                return new JSONObject(sb.toString());
            } catch (Exception e) {
                // A read or JSON parse failure is logged, and the method falls through to return
                // null.
                log.error(e.getMessage(),e);
            }
        } else {
            log.error("Rally Report: Update test case result error: Error in getting response from Rally");
        }
        return null;
    }

    /**
     * Create Test Result
     * @param sessionKey
     * @param queryParams
     * @param json
     * @return
     */
    public JSONObject createTestResult(String sessionKey,Map<String, String> queryParams, String json) {
        log.debug("createTestResult" + " ( Payload: " + json + " )");
        // The session key goes in the zsessionid header, queryParams become the query string, and
        // the JSON text is sent as the raw body.
        retrofit.client.Response res = restService.createTestRun(sessionKey,queryParams, new TypedString(json));
        return getRetrofitJsonResponse(res);
    }

    public String[] getTestCaseId(String sessionIdKey,Map<String, String> queryParams, String testCase, String testCaseId) {
        // Only the workspace entry of queryParams is logged.
        log.debug("getTestCaseId" + " ( Query Params: " + queryParams.get("workspace") + " )");
        ArrayList<String> testCaseIds = new ArrayList<>();
        retrofit.client.Response res = restService.getTestCaseID(sessionIdKey,queryParams);
        JSONObject json = getRetrofitJsonResponse(res);
        JSONObject queryResult = null;
        if (json != null) {
            // org.json's getJSONObject throws when QueryResult is absent, and nothing here catches
            // that.
            queryResult = json.getJSONObject("QueryResult");
        } else {
            log.error("Rally Report: Update test case result error: json object is null");
        }
        if (queryResult != null) {
            JSONArray result = queryResult.getJSONArray("Results");
            if (result != null && result.length() > 0) {
                // Only the first match is used, even when the query returns several test cases.
                JSONObject testcaseObj = (JSONObject)result.get(0);
                String referenceUrl = testcaseObj.getString("_ref");
                if (referenceUrl != null && referenceUrl.length() > (baseUrl+"/testcase/").length()) {
                    String tcId = referenceUrl.substring((baseUrl+"/testcase/").length(), referenceUrl.length());
                    testCaseIds.add(tcId);
                } else {
                    log.error("Rally Report: Update test case result error: Incorrect reference object returned for Test case id : " + testCaseId + " for "+testCase+", URL : "+referenceUrl);
                }
            } else {
                log.error("Rally Report: Update test case result error: No test case found for Test case id : " + testCaseId + " for "+testCase);
            }
        } else {
            log.error("Rally Report: Update test case result error: No test cases found for Test case : " + testCaseId + " for "+testCase);
        }

        // The list holds at most one id. On any failure above, an empty array is returned, never
        // null.
        if (!testCaseIds.isEmpty()) {
            String[] testcaseIdArr = new String[testCaseIds.size()];
            for (int i = 0; i < testCaseIds.size() ; i++) {
                testcaseIdArr[i] = testCaseIds.get(i);
            }
            return testcaseIdArr;
        }
        return new String[0];
    }
}
