// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.automation.types;

public class VariantBool {
    private final boolean value;

    public VariantBool(boolean value) {
        this.value = value;
    }

    public boolean getBooleanValue() {
        return value;
    }
}
