/*
 * Contract for managing JCo IDoc servers, each keyed by the RFC destination name that every
 * per-server method takes. Servers are started in a ServiceMode either for requests, which also
 * takes gateway host and service, or for responses. A server can have an IdocHandler attached, can
 * send messages, and can be stopped alone or with all the others. Query methods report state,
 * repository and handler per server.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.ca.sv.protocol.jcoidoc.IdocMessage;
import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.ca.sv.protocol.jcoidoc.server.IdocHandler;
import com.sap.conn.idoc.IDocRepository;

public interface IdocConnector {
	
	void startServerForRequests(ServiceMode serviceMode, String clientName, String rfcDestName, String sapSystemName, String gatewayHost, String gatewayService);
	void startServerForResponses(ServiceMode serviceMode, String clientName, String rfcDestName, String sapSystemName);
	void registerIdocListener(String rfcDestName, IdocHandler handler);
	void sendIdocMessage(String rfcDestName, IdocMessage message);
	void stopServer(String rfcDestName);
	void stopAllServers();
	boolean isListening(String rfcDestName);
	boolean isStopped(String rfcDestName);
	String getServerState(String rfcDestName);
	boolean isRemoved(String rfcDestName);
	IDocRepository getRepository(String rfcDestName);
	IdocHandler getIdocHandler(String rfcDestName);

    void setServiceMode(String rfcDestination, ServiceMode realtime);

    void resumePlayback(String rfcDestName);
}
