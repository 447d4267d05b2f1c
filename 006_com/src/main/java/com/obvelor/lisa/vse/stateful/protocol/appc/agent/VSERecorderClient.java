/*
 * Queues CPIC messages handed to process() and forwards each one to every remote message server in
 * the map, using one background worker. The constructor submits the worker to a single-thread
 * executor. The worker takes messages from the queue for as long as agentRunning is true. shutDown
 * clears that flag, forwards whatever is still queued on the calling thread, and then interrupts
 * the worker through shutdownNow. reset does nothing.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSERecorderClient implements APPCClient, APPCServer {
	
	@NonNls public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";
	
	private static Logger log = LoggerFactory.getLogger(VSERecorderClient.class);
	/**
	 * Only the values are used: each message goes to every server held here, in the map's
	 * iteration order.
	 */
	private Map<String,VSERemoteMessageServer<CPICMessage>> remoteMessageServers;
	/**
	 * With no capacity given, the queue holds up to Integer.MAX_VALUE messages, so put in
	 * process() waits only once that many are pending.
	 */
	private BlockingQueue<CPICMessage> messageQueue = new LinkedBlockingQueue<CPICMessage>();
	private AtomicBoolean agentRunning = new AtomicBoolean(true);
	/**
	 * A single thread means the worker forwards messages one at a time, in the order they were
	 * queued.
	 */
	private ExecutorService  recorderClientExecutor = Executors.newSingleThreadExecutor();
	private VSERecorderClientThread processingThread = new VSERecorderClientThread();
	
	@Override
	public void reset() {
	}
	
	
	
	private VSERecorderClient(Map<String,VSERemoteMessageServer<CPICMessage>> remoteMessageServers) {
		this.remoteMessageServers = remoteMessageServers;
		log.debug("VSERecorderClient instantiated");
		recorderClientExecutor.submit(processingThread);
	}
	
	@Override
	public void process(CPICMessage message) {
		try {
			// If the caller is interrupted while waiting here, the message is never queued and
			// only a warning is logged.
			messageQueue.put(message);
			log.debug("Added message {}",message);
		} catch (InterruptedException e) {
			log.warn("Interrupted put for message {}",message);
		}
	}

	@Override
	public void shutDown() {
		
		try {
			log.debug("Shutting down {}",messageQueue.size());
			// Clearing the flag stops the loop in run() only after its current take() returns, so
			// the worker is interrupted after the drain to release it from a take() on an empty queue.
			agentRunning.set(false);
			// This drain can run while the worker is still taking messages, but poll and take both
			// remove what they return, so each message is forwarded by only one of the two
			// threads.
			processingThread.shutdown();
			recorderClientExecutor.shutdownNow();
			log.debug("Shutdown complete  {}",messageQueue.size());
		} catch (RemoteException e) {
			log.error("Problem in shutting down VSERecorderClientThread",e);
		}
	
	}
	public static VSERecorderClient create(Map<String, VSERemoteMessageServer<CPICMessage>> remoteMessageServers){
		return new VSERecorderClient(remoteMessageServers);
	}

	private class VSERecorderClientThread implements Runnable {

		public void shutdown() throws RemoteException {
			// poll returns null once the queue is empty, including when the worker takes the last
			// message first.
			CPICMessage message;
			while ((message = messageQueue.poll()) != null) {
				processMessage(message);
			}
		}

		@Override
		public void run () {
			
			// After an InterruptedException the flag is checked again, so the loop ends only once
			// shutDown has cleared it.
			while (agentRunning.get() == true) {
				CPICMessage message;
				try {
					message = messageQueue.take();
					processMessage(message);
				} catch (InterruptedException | RemoteException e) {
					log.warn("Error in sending message to recorder",e);
				}

			}

		}

		private void processMessage(CPICMessage message) throws RemoteException {
			Iterator<VSERemoteMessageServer<CPICMessage>> iterator = remoteMessageServers.values().iterator();
			while (iterator.hasNext()) {
				VSERemoteMessageServer<CPICMessage> remoteMessageServer = iterator.next();
				// A RemoteException from one server is caught per server, so the servers after it
				// in the map still receive the message.
				try {
					log.debug("Sending message to remoteMessageServer");
					String messageId = remoteMessageServer.receiveMessage(message);
					log.debug("Message sent successfully messageId received {} for message {} ",messageId, message);
				} catch (RemoteException e) {
					log.error("Error in communicating with remoteMessageServer {}",remoteMessageServer.getServiceName(),e);
				}
			}
		}


	}
}
