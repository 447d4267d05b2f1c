// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms.admin;

public class ServerInfo {

    public String getServerName() {
        return null;
    }

    public String getURL() {
        return null;
    }

    public String getVersionInfo() {
        return "";
    }

    public long getUpTime() {
        return 0;
    }

    public int getConsumerCount() {
        return 0;
    }

    public int getSessionCount() {
        return 0;
    }
}
