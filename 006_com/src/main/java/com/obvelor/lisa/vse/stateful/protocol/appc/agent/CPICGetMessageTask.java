/*
 * Sends one CPICMessage to every VSERemoteMessageServer in the supplied map when the task runs,
 * calling receiveMessage on each server and logging the returned id. A RemoteException from one
 * server is logged with that server's service name, and the loop moves on so the other servers are
 * still tried. The result is always true, whether or not any send worked.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.concurrent.Task;
import com.obvelor.lisa.concurrent.TaskCompleter;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;

import java.rmi.RemoteException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPICGetMessageTask extends Task<Boolean> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static Logger log =
        LoggerFactory.getLogger(CPICGetMessageTask.class);
    private CPICMessage message;
    private Map<String, VSERemoteMessageServer<CPICMessage>> remoteMessageServers;

    public CPICGetMessageTask(CPICMessage message, Map<String, VSERemoteMessageServer<CPICMessage>> remoteMessageServers) {
        this.message = message;
        this.remoteMessageServers = remoteMessageServers;
        log.debug("CPICGetMessageTask instantiated. message = " + message);
    }

    @Override
    public Boolean call() throws Exception {
        log.debug("In the call() method");
        // Only the map's values are used, so an empty map sends nothing and still returns true.
        for (VSERemoteMessageServer<CPICMessage> remoteMessageServer : this.remoteMessageServers.values()) {
            try {
                log.debug("Sending message to remoteMessageServer");
                String messageId = remoteMessageServer.receiveMessage(message);
                log.debug("Message sent successfully messageId received " + messageId);
            } catch (RemoteException e) {
                log.error("Error in communicating with remoteMessageServer {}", remoteMessageServer.getServiceName(), e);
            }
        }

        return true;
    }

    @Override
    public TaskCompleter<? extends Task<Boolean>, Boolean> getCompleter() {
        return null;
    }
}
