// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms.admin;

public class QueueInfo extends DestinationInfo {

    public QueueInfo(String name) {
        super(name);
    }

    public int getReceiverCount() {
        return 0;
    }

    public long getDeliveredMessageCount() {
        return 0;
    }

    public long getInTransitMessageCount() {
        return 0;
    }
}
