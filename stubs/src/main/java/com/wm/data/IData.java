// Stand-in for the webMethods Integration Server client (wm-isclient), which no package registry serves: only the members the code calls.
package com.wm.data;

public interface IData {

    IDataCursor getCursor();
}
