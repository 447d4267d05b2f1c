package com.obvelor.lisa.http.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HtmlResponseWrapperTest {

    @Test
    void reusedWrapperDropsOldHeaders() {
        HtmlResponseWrapper w = new HtmlResponseWrapper();
        w.setFullResponse("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n<html>old</html>");
        w.setFullResponse("plain text");
        assertEquals("", w.getHeaders());
        assertEquals("plain text", w.getFullResponse());
    }
}
