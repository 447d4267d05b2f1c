// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms.admin;

public class DestinationInfo {

    private final String name;

    protected DestinationInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String[] getJNDINames() {
        return new String[0];
    }

    public boolean isTemporary() {
        return false;
    }

    public boolean isStatic() {
        return false;
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isFailsafe() {
        return false;
    }

    public long getPendingMessageCount() {
        return 0;
    }

    public int getConsumerCount() {
        return 0;
    }
}
