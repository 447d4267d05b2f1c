// Stand-in for the webMethods Integration Server client (wm-isclient), which no package registry serves: only the members the code calls.
package com.wm.app.b2b.client;

import com.wm.data.IData;

/** No Integration Server can be reached through this stand-in: connecting always fails. */
public class Context {

    private boolean connected;

    public void connect(String server) throws ServiceException {
        connect(server, null, null);
    }

    public void connect(String server, String user, String password) throws ServiceException {
        throw new ServiceException("Cannot connect to " + server + ": the webMethods Integration Server client library is not present");
    }

    public boolean isConnected() {
        return connected;
    }

    public IData invoke(String ifc, String service, IData input) throws ServiceException {
        throw new ServiceException("Not connected: cannot invoke " + ifc + ":" + service);
    }

    public void disconnect() {
        connected = false;
    }

    public void cleanUpConnection() {
        connected = false;
    }
}
