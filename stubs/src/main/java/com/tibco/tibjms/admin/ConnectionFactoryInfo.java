// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms.admin;

public class ConnectionFactoryInfo {

    public String[] getJNDINames() {
        return new String[0];
    }

    public String getURL() {
        return null;
    }

    public int getDestinationType() {
        return 0;
    }

    public boolean getXAType() {
        return false;
    }

    public int getConnectAttemptCount() {
        return 0;
    }
}
