// Stand-in for the webMethods Integration Server client (wm-isclient), which no package registry serves: only the members the code calls.
package com.wm.data;

/** A position in an IData: before the first entry until next or last moves it. */
public interface IDataCursor {

    boolean next();

    boolean last();

    String getKey();

    Object getValue();

    void insertAfter(String key, Object value);

    void destroy();
}
