/*
 * Retrofit interface for the Rally REST calls: a JSON POST that creates a test case result and a
 * GET that queries test cases, each carrying the session key header and a query map.
 */
package com.obvelor.lisa.report.rally.rest.client;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.QueryMap;
import retrofit.mime.TypedString;

/**
 * Rally Report REST call interface.
 * 
 */
public interface ReportRestService {
  
    /**
     * Despite the constant's name, the header it sends is Content-Type, not Accept.
     */
    String ACCEPT_REPORT_JSON = "Content-Type: application/json";
    
    @Headers(ACCEPT_REPORT_JSON)
    @POST("/testcaseresult/create")
    Response createTestRun(@Header("zsessionid") String sessionIdKey,@QueryMap Map<String, String> queryParams, @Body TypedString json);
    
    
    @Headers(ACCEPT_REPORT_JSON)
    @GET("/testcase")
    Response getTestCaseID(@Header("zsessionid") String sessionIdKey,@QueryMap Map<String, String> queryParams);
}
