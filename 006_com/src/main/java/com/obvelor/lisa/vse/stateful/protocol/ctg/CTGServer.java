/*
 * Keeps one server per socket address in a static cache; getServer returns the cached server and
 * creates one only when create is true. The PortServer calls createProtocolHandler for each
 * accepted socket, which returns an Interaction labelled with the client host and port.
 * handleRequest queues interactions, and getNextInteraction takes them one at a time, blocking
 * while the queue is empty. Users call registerInterest and deregisterInterest; when the count
 * drops below one the port is closed, and serverClosed clears the queue, posts the TERMINATING
 * marker and removes the server from the cache.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.sio.CloseListener;
import com.obvelor.lisa.vse.sio.PortServer;
import com.obvelor.lisa.vse.sio.ProtocolHandler;
import com.obvelor.lisa.vse.sio.ProtocolHandlerFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accepts connections on a server socket and queues the incoming interactions; one instance per address.
 */

final class CTGServer implements ProtocolHandlerFactory, CloseListener {
	
	@NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	private static final Log log = LogFactory.getLog(CTGServer.class);
	/**
	 * Shutdown marker placed in the queue; getNextInteraction returns null instead of this object.
	 */
	private static final Interaction TERMINATING = new Interaction(null, false, null);
	
	private static final String CLIENT_DNS_LOOKUP_PROPERTY = "lisa.vse.ctg.server.lookup.client.names";
	/**
	 * Read once from the system property when the class loads; when true, client host names are
	 * resolved, otherwise numeric addresses are used.
	 */
	private static final boolean DO_REVERSE_DNS = Boolean.getBoolean(CLIENT_DNS_LOOKUP_PROPERTY);
	
	private static final Map<SocketAddress, CTGServer> cache = new HashMap<SocketAddress, CTGServer>();
	
	
	static synchronized CTGServer getServer(SocketAddress address, VSESSLContext.SSLServerContext ssl, boolean create, ServerInfo info, boolean enablePing)  throws IOException{
		CTGServer server = cache.get(address);
		// Once a server is cached, the ssl, info and enablePing arguments of later calls are
		// ignored.
		if(server == null && create) {
			cache.put(address, server = new CTGServer(address, ssl, info, enablePing));
		}
		return server;
	}
	
	
	private ServerInfo info;
	private PortServer portServer;
	private BlockingQueue<Interaction> queue;
	private AtomicInteger interestedParties;
	private boolean enablePing;
	
	
	private CTGServer(SocketAddress address, VSESSLContext.SSLServerContext ssl, ServerInfo info, boolean enablePing) throws IOException {
		this.info = info;
		this.enablePing = enablePing;

		queue = new LinkedBlockingDeque<Interaction>();
		interestedParties = new AtomicInteger(0);
		portServer = PortServer.createPortServer(address, this, ssl);
		portServer.addCloseListener(this);
	}
	
	
	void registerInterest() {
		interestedParties.getAndIncrement();
	}
	
	
	void deregisterInterest() {
		// Example: two registrations followed by two deregistrations close the port on the second
		// deregistration; a deregistration with no earlier registration takes the count to -1 and
		// also closes it.
		if(interestedParties.decrementAndGet() < 1) {
			close();
		}
	}

	
	public ProtocolHandler createProtocolHandler(Socket socket) throws IOException {
		String client = DO_REVERSE_DNS ? socket.getInetAddress().getHostName() : socket.getInetAddress().getHostAddress();
		int port = socket.getPort();
		int index = client.indexOf('/');
		if(index == 0) {
			client = client.substring(1);
		} else if(index > 0) {
			client = client.substring(0, index);
		}
		return new Interaction(this, enablePing, client + ":" + port);
	}
	
	
	ServerInfo getServerInfo() {
		return info;
	}
	
	
	void handleRequest(Interaction interaction) {
		// The deque is built without a capacity, so offer fails only at Integer.MAX_VALUE entries;
		// a rejected interaction is closed.
		if(!queue.offer(interaction)) {
			interaction.close(true);
			log.error("Unable to post an interaction for processing.");
		}
	}
	
	
	Interaction getNextInteraction() {
		Interaction interaction = null;
		try {
			interaction = queue.take();
			// The marker is put back so that every other waiting or later caller also sees the
			// shutdown and gets null.
			if(TERMINATING.equals(interaction)) {
				interaction = null;
				if(!queue.offer(TERMINATING)) {
					log.error("Unable to post the shutdown signal.");
				}
			}
		} catch(InterruptedException ie) {
			// An interrupted wait closes the whole server and returns null.
			close();
		}
		return interaction;
	}
	
	
	void close() {
		portServer.close();
	}
	
	
	public void serverClosed(PortServer s) {
		// Pending interactions are dropped without being closed, so the marker is the only entry
		// left in the queue.
		queue.clear();
		if(!queue.offer(TERMINATING)) {
			log.error("Unable to post the shutdown signal.");
		}
		// Locks on the class, the same lock the static getServer holds, so removal cannot
		// interleave with a lookup.
		synchronized(CTGServer.class) {
			cache.values().remove(this);
		}
	}
	
	
}
