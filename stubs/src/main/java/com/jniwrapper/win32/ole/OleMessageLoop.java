// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ole;

public class OleMessageLoop {
    public void doInvokeAndWait(Runnable r) {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }

    public Object bindObject(Object o) {
        return o;
    }
}
