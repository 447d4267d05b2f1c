package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A cookie set without a Domain attribute belongs to the host of the request that set it.
 */
class FilterHttpCookieTest {

    @Test
    void aHostOnlyCookieMatchesItsOwnHost() {
        FilterHttpCookie c = new FilterHttpCookie.FilterHttpCookieBuilder("sid", "1", "www.example.com/app").build();
        assertTrue(c.matchDomain("www.example.com"));
    }

    @Test
    void theHostIsTakenWithoutTheSchemeOfTheRequestUrl() {
        FilterHttpCookie c = new FilterHttpCookie.FilterHttpCookieBuilder("sid", "1", "http://www.example.com/app").build();
        assertEquals("www.example.com", c.getDomain());
    }
}
