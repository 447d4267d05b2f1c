// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms.admin;

/** No EMS server can be reached through this stand-in: connecting always fails. */
public class TibjmsAdmin {

    public TibjmsAdmin(String url, String user, String password) throws TibjmsAdminException {
        throw new TibjmsAdminException("Failed to connect to the server at " + url + ": the TIBCO EMS admin library is not present");
    }

    public ServerInfo getInfo() throws TibjmsAdminException {
        return new ServerInfo();
    }

    public long getConnectionId() {
        return 0;
    }

    public QueueInfo[] getQueues() throws TibjmsAdminException {
        return new QueueInfo[0];
    }

    public QueueInfo getQueue(String name) throws TibjmsAdminException {
        return null;
    }

    public TopicInfo[] getTopics() throws TibjmsAdminException {
        return new TopicInfo[0];
    }

    public TopicInfo getTopic(String name) throws TibjmsAdminException {
        return null;
    }

    public ConnectionFactoryInfo[] getConnectionFactories() throws TibjmsAdminException {
        return new ConnectionFactoryInfo[0];
    }

    public void close() throws TibjmsAdminException {
    }
}
