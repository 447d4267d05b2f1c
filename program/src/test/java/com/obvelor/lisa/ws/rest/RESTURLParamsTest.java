package com.obvelor.lisa.ws.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.obvelor.util.Parameter;

/**
 * Swapping a path parameter of a REST step for a property keeps the rest of the step's URL.
 */
class RESTURLParamsTest {

    @Test
    void swappingAPathParameterKeepsThePath() {
        RESTNodeController ni = new RESTNodeController();
        ni.putAttribute("REST_NODE.URL", "http://localhost:8080/shop/cart;jsessionid=abc?item=1");

        assertTrue(RESTURLParams.swapAllParamValuesForThisKey(ni, new Parameter("jsessionid", "abc"), "sess"));
        assertEquals("http://localhost:8080/shop/cart;jsessionid={{sess}}?item=1", ni.getAttribute("REST_NODE.URL"));
    }
}
