package com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Adding a rule keeps the order of the rules already there, as when saved rules are read back. */
public class RestUrlsTest {

    @Test
    public void addRuleKeepsGivenOrder() {
        RestUrls urls = new RestUrls();
        urls.addRule("POST /orders");
        urls.addRule("GET /items");
        assertEquals(0, urls.findIndexOf(RestUrl.createRule("POST /orders")));
        assertEquals(1, urls.findIndexOf(RestUrl.createRule("GET /items")));
    }
}
