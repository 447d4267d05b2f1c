package com.obvelor.lisa.web20.types;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * The recorded event buckets of a rich-client step, in order.
 */
public interface IEventsList {

    String getGuid();

    String getVersion();

    String getName();

    int size();

    IEventBucket get(int i);

    int indexOf(IEventBucket bucket);

    boolean contains(IEventBucket bucket);

    boolean add(Object o);

    void toXML(Writer w);

    IEventsList fromXML(Reader r);

    Map<String, String> pullURLMap(Map<String, String> pmap);

    void pushURLMap(Map map);
}
