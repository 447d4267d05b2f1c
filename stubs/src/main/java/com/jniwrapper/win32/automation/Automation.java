// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.automation.types.Variant;

public class Automation {
    public Automation(IDispatch object, boolean own) {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }

    public Variant getProperty(String name) {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }

    public Variant invoke(String method) {
        throw new UnsupportedOperationException("The Internet Explorer control (JExplorer) is not present");
    }
}
