package com.ca.l2w;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.http.html.HtmlResponseWrapper;

import org.junit.jupiter.api.Test;

/**
 * Rewriting a request's Host header from the endpoint the Explorer sends it to.
 */
class BundleUtilsTest {

    @Test
    void endpointWithoutHostKeepsTheHostHeader() {
        HtmlResponseWrapper request = new HtmlResponseWrapper();
        String headers = "GET /orders HTTP/1.1\r\nHost: shop.example:8080\r\nAccept: */*";
        request.setHeaders(headers);

        BundleUtils.updateRequestHostHeader(request, "/orders?id=7");
        assertEquals(headers, request.getHeaders());

        BundleUtils.updateRequestHostHeader(request, "http://localhost:9090/orders");
        assertEquals("GET /orders HTTP/1.1\nHost: localhost:9090\nAccept: */*\n", request.getHeaders());
    }
}
