// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms.admin;

public class TopicInfo extends DestinationInfo {

    public TopicInfo(String name) {
        super(name);
    }

    public int getSubscriberCount() {
        return 0;
    }

    public int getDurableCount() {
        return 0;
    }

    public int getActiveDurableCount() {
        return 0;
    }
}
