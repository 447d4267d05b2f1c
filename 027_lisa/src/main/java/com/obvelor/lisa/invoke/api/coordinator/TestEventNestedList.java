/*
 * Groups TestEventList objects into one collection with an optional name, serialized under the
 * TestEventNestedList schema. Events are thus nested two levels deep: this object, then each
 * TestEventList, then its TestEvent items.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * This class represents a single list of lists representing all instances of a
 * simulation.
 */
 public class TestEventNestedList extends CommonAttributes
{

    private Collection<TestEventList> testEventLists;

    /**
     * Stays null unless setName is called; neither constructor sets it.
     */
    protected String name;

    public TestEventNestedList()
    {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 TestEventNestedList.xsd",
                null, null);
    }

    /**
     * Stores the collection by reference; a null argument leaves the outer list null, the same as
     * the no-argument constructor.
     */
    public TestEventNestedList(Collection<TestEventList> testEventLists)
    {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 TestEventNestedList.xsd",
                null, null);
        this.testEventLists = testEventLists;
    }

    public Collection<TestEventList> getTestEventLists()
    {
        return testEventLists;
    }

    public void setTestEventLists(Collection<TestEventList> testEventLists)
    {
        this.testEventLists = testEventLists;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
