// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.win32.automation.IDispatch;

public class Variant {
    public Object getValue() {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }

    public IDispatch getPdispVal() {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }
}
