// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.event;

public interface NewWindowEventHandlerExt extends NewWindowEventHandler {
    class NewWindowManagerFlags {
    }

    NewWindowAction newWindow(String url, String name, NewWindowManagerFlags flags);
}
