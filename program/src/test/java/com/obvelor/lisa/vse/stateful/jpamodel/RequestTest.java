package com.obvelor.lisa.vse.stateful.jpamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class RequestTest {

    @Test
    public void bytesFollowANewBody() {
        Request request = new Request();
        request.setBodyText("first");
        request.getBodyBytes();
        request.setBodyText("second");
        assertEquals("second", new String(request.getBodyBytes()));
    }
}
