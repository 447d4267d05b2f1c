package com.obvelor.lisa.web20.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class EventsListUrlMapTest {

    private static DOMEvent load(EventsList list, String url) {
        DOMEvent evt = new DOMEvent();
        evt.setType("docload");
        evt.setUrl(url);
        list.add(evt);
        return evt;
    }

    @Test
    void pushKeepsUrlOfUnmappedHost() {
        EventsList list = new EventsList();
        DOMEvent evt = load(list, "http://bob:secret@web.example:8080/app/index.html?x=1");
        list.pushURLMap(new HashMap<String, String>());
        assertEquals("http://bob:secret@web.example:8080/app/index.html?x=1", evt.getUrl());
    }

    @Test
    void bucketPushKeepsUserInfo() {
        EventBucket bucket = new EventBucket();
        DOMEvent evt = new DOMEvent();
        evt.setType("docload");
        evt.setUrl("http://bob:secret@web.example:8080/app");
        bucket.add(evt, null);
        bucket.pushURLMap(new HashMap<String, String>());
        assertEquals("http://bob:secret@web.example:8080/app", evt.getUrl());
    }

    @Test
    void pullDropsUserInfoWithoutColon() {
        EventsList list = new EventsList();
        DOMEvent evt = load(list, "http://bob@web.example/app");
        list.pullURLMap(new HashMap<String, String>());
        assertEquals("http://{{SERVER0}}/app", evt.getUrl());
    }
}
