/*
 * Holds a collection of test events with an optional name, serialized under the TestEventList
 * schema. Both constructors set the same namespace and schema location.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * This class represents a single list of an instance.
 */
 public class TestEventList extends CommonAttributes {
    private Collection<TestEvent> testEventList;

    /**
     * Set by neither constructor, so it stays null until setName is called.
     */
    protected String name;

    public TestEventList() {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 TestEventList.xsd", null,
                null);
    }

    /**
     * Keeps the caller's collection itself, so later additions to it appear in this list.
     */
    public TestEventList(Collection<TestEvent> testEventList) {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 TestEventList.xsd", null,
                null);
        this.testEventList = testEventList;
    }

    public Collection<TestEvent> getTestEventList() {
        return testEventList;
    }

    public void setTestEventList(Collection<TestEvent> testEventList) {
        this.testEventList = testEventList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
