package com.obvelor.lisa.web20.types;

import java.util.List;

/**
 * One logical user action with the physical events it is made of, and its filters and assertions.
 */
public interface IEventBucket {

    String getGuid();

    IEventsList getContainer();

    void setContainer(IEventsList container);

    int getLogicalIndex();

    void setLogicalIndex(int logicalIndex);

    IWebEvent getLogicalEvent();

    void setLogicalEvent(IWebEvent evt);

    List<IWebEvent> getPhysicalEvents();

    List<IEventFilter> getFilters();

    List<IEventAssertion> getAssertions();

    int getUniqueIndex();

    void setUniqueIndex(int uniqueIndex);

    int size();

    boolean isExternal();

    IWebEvent getEvent(int i);

    IWebEvent getLast();

    String getResponse();

    String getShortDesc();

    String getIndexedName();

    boolean isSwing();

    boolean isSWT();

    boolean belongs(IWebEvent evt);

    void add(IWebEvent evt, IEventBucket previous);

    IWebEvent find(SelectionPredicate predicate);

    String toXML();
}
