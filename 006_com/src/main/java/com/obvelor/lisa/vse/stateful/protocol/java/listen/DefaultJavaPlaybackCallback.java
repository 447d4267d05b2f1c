/*
 * Bridges VSE playback frames from one remote agent to in-process request queues keyed by class
 * pattern. Each frame is wrapped with two fresh queues and put on the matching request queue. The
 * caller then blocks on the response queue up to the frame's lookup timeout, and falls back to a
 * NO_MATCH frame on a missing queue, a timeout or an interrupt. A validating response leaves its
 * result queue under the frame id, and onFrameRecord uses that entry to deliver the recorded
 * frame. registerClass and unregisterClass guard the class map with a read-write lock and attach
 * or detach this object through the agent facade as the map fills or empties.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.listen;

import com.google.common.base.CharMatcher;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameWrapper;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacadeFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultJavaPlaybackCallback implements IVSECallback {
	private static final Logger log = LoggerFactory.getLogger(DefaultJavaPlaybackCallback.class);

	/**
	 * One callback per agent, keyed by IAgentInfo equality; every access locks on the class,
	 * either through synchronized getInstance or the explicit block in markAgentInfoAsOffline.
	 */
	private static volatile Map<IAgentInfo, DefaultJavaPlaybackCallback> playbackMap = new HashMap<IAgentInfo, DefaultJavaPlaybackCallback>();

	private AgentFacade agentFacade;

	private IAgentInfo iAgentInfo;

	/**
	 * Repeated calls with an equal agent return the same cached object, so they share its queues
	 * and registration state.
	 */
	public static synchronized DefaultJavaPlaybackCallback getInstance(IAgentInfo iAgentInfo) {
		log.debug("Getting callback for agent: {}", iAgentInfo);
		DefaultJavaPlaybackCallback result = playbackMap.get(iAgentInfo);
		if (result == null) {
			log.debug("Didn't have a callback already, so creating a new one.");
			result = new DefaultJavaPlaybackCallback(iAgentInfo);
			playbackMap.put(iAgentInfo, result);
		}
		return result;
	}

	private final ReadWriteLock classRegistrationLock = new ReentrantReadWriteLock();

	/**
	 * Maps frame id to result queue for validating responses; it is a synchronized map because
	 * onFramePlayback adds entries and onFrameRecord removes them, possibly on different threads.
	 */
	private Map<String, LinkedBlockingQueue<VSEFrameWrapper>> resultQueueMap = Collections.synchronizedMap(new HashMap<String, LinkedBlockingQueue<VSEFrameWrapper>>());
	/**
	 * Written under the write lock; playback lookups read it under the read lock.
	 */
	private Map<String, LinkedBlockingQueue<VSEFrameWrapper>> classToRequestQueue = new HashMap<String, LinkedBlockingQueue<VSEFrameWrapper>>();

	private boolean active;

	public DefaultJavaPlaybackCallback(IAgentInfo iAgentInfo) {

		// The facade is read from the factory here, so a test facade has to be installed before
		// the callback is created for this callback to use it.
		this.agentFacade = AgentFacadeFactory.getAgentFacade();
		this.iAgentInfo = iAgentInfo;
	}

	public VSEFrame onFramePlayback(VSEFrame frame) {
		log.debug("Starting up playback for a frame - this is {}", this);
		if (frame == null) {
			log.error("Frame is null");
			return frame;
		}
		if (log.isDebugEnabled()) {
			log.debug("Frame: {}", frame.toXML());
		}

		try {
			return processFrame(frame);
		} catch (InterruptedException e) { // NOSONAR
			log.error("Interrupted waiting for response", e);
			return returnNoMatchFrame(frame);
		}
	}

	private VSEFrame processFrame(VSEFrame frame) throws InterruptedException {
		// Both queues are new for each frame, so replies for concurrent frames can't mix; the
		// wrapper carries them to whoever takes the request.
		LinkedBlockingQueue<VSEFrameWrapper> responseQueue = new LinkedBlockingQueue<VSEFrameWrapper>();
		LinkedBlockingQueue<VSEFrameWrapper> resultQueue = new LinkedBlockingQueue<VSEFrameWrapper>();
		if (!dispatchRequest(frame, responseQueue, resultQueue)) {
			// Dispatch failed. Return NO_MATCH;
			return logAndReturnNoMatchForQueue(frame);
		}
		return waitOnResponseFromQueue(frame, responseQueue, resultQueue);
	}

	private boolean dispatchRequest(VSEFrame frame, LinkedBlockingQueue<VSEFrameWrapper> responseQueue, LinkedBlockingQueue<VSEFrameWrapper> resultQueue)
			throws InterruptedException {
		LinkedBlockingQueue<VSEFrameWrapper> requestQueue = getRequestQueue(frame);
		if (requestQueue == null) {
			return false;
		}
		requestQueue.put(new VSEFrameWrapper(frame, responseQueue, resultQueue));
		log.debug("Put frame wrapper into request queue {}, responseQueue is {}", requestQueue.hashCode(), responseQueue.hashCode());
		return true;
	}

	private LinkedBlockingQueue<VSEFrameWrapper> getRequestQueue(VSEFrame frame) {
		LinkedBlockingQueue<VSEFrameWrapper> requestQueue = null;
		classRegistrationLock.readLock().lock();
		try {
			// Pattern keys are tried first in HashMap order, so when several keys match the spec,
			// which queue wins is not fixed. Only if none matches is the virtualized resource URI
			// tried as an exact key, and null means neither found a queue.
			for (Entry<String, LinkedBlockingQueue<VSEFrameWrapper>> classToQueueEntry : classToRequestQueue.entrySet()) {
				if (keyMatchesSpec(classToQueueEntry.getKey(), frame.getSpec())) {
					requestQueue = classToQueueEntry.getValue();
					break;
				}
			}
			return (requestQueue != null) ? requestQueue : classToRequestQueue.get(frame.getVirtualizedResourceURI());
		} finally {
			classRegistrationLock.readLock().unlock();
		}
	}

	/**
	 * Uses the key up to its first '*'. Without a '*', the whole key must equal the spec. With
	 * one, the spec may extend the prefix by characters without '.' or '#': key p.Foo* matches
	 * p.Foo and p.FooBar but not p.Foo.Inner or p.Foo#run. Text after the '*' is ignored.
	 */
	private boolean keyMatchesSpec(String key, String spec) {
		int globIndex = key.indexOf("*"); //$NON-NLS-1$
		String matchPrefix = key.substring(0, globIndex > -1 ? globIndex : key.length());
		return matchPrefix.equals(spec) || (globIndex > -1 && spec.startsWith(matchPrefix) && CharMatcher.anyOf(".#").matchesNoneOf(spec.substring(matchPrefix.length()))); //$NON-NLS-1$
	}

	private VSEFrame logAndReturnNoMatchForQueue(VSEFrame frame) {
		log.error("Could not find request queue for Spec: {}, Virtualized resource: {}, callback: {}", frame.getSpec(), frame.getVirtualizedResourceURI(), this);
		log.error("Class to request queue map: {}", classToRequestQueueToString());
		return returnNoMatchFrame(frame);
	}

	/**
	 * Holds the read lock while iterating, so a concurrent registration can't change the map
	 * during the dump.
	 */
	private String classToRequestQueueToString() {
		StringBuilder classToRequestQueueDump = new StringBuilder();
		classToRequestQueueDump.append("Class to Request Queue map\n"); //$NON-NLS-1$
		classRegistrationLock.readLock().lock();
		try {
			for (Entry<String, LinkedBlockingQueue<VSEFrameWrapper>> entry : classToRequestQueue.entrySet()) {
				classToRequestQueueDump.append(entry.getKey()).append(" : ").append(entry.getValue().hashCode()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} finally {
			classRegistrationLock.readLock().unlock();
		}
		return classToRequestQueueDump.toString();
	}

	private VSEFrame waitOnResponseFromQueue(VSEFrame frame, LinkedBlockingQueue<VSEFrameWrapper> responseQueue, LinkedBlockingQueue<VSEFrameWrapper> resultQueue)
			throws InterruptedException {
		// Waits at most the frame's lookup timeout in milliseconds; a timeout of zero or less
		// returns at once, which gives NO_MATCH unless a reply is already queued.
		VSEFrameWrapper response = responseQueue.poll(frame.getLookupTimeout(), TimeUnit.MILLISECONDS);
		if (response == null) {
			return logAndReturnNoMatchForNoResponse(frame, responseQueue);
		}
		return prepareAndReturnGoodResponse(response, responseQueue, resultQueue);
	}

	private VSEFrame logAndReturnNoMatchForNoResponse(VSEFrame frame, LinkedBlockingQueue<VSEFrameWrapper> responseQueue) {
		log.error("Timed out waiting on response in queue {} for frame {}", responseQueue.hashCode(), frame);
		return returnNoMatchFrame(frame);
	}

	private VSEFrame returnNoMatchFrame(VSEFrame frame) {
		// Changes the incoming frame in place so that it uses code returning Rules.NO_MATCH; the
		// same frame object is returned.
		frame.setUseCode(true);
		frame.setCode("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;"); //$NON-NLS-1$
		return frame;
	}

	private VSEFrame prepareAndReturnGoodResponse(VSEFrameWrapper response, LinkedBlockingQueue<VSEFrameWrapper> responseQueue, LinkedBlockingQueue<VSEFrameWrapper> resultQueue) {
		log.debug("Got a response from response queue {}", responseQueue.hashCode()); //$NON-NLS-1$
		VSEFrame theFrame = response.getFrame();
		// Only validating responses keep their result queue, keyed by the returned frame's id,
		// which is what onFrameRecord looks up.
		if (response.isValidating()) {
			this.resultQueueMap.put(theFrame.getFrameId(), resultQueue);
		}
		return theFrame;
	}

	@Override
	public void onFrameRecord(VSEFrame frame) {
		// Removing the entry makes delivery one-shot: a second record for the same frame id, or a
		// record with no validating response, only logs a warning.
		LinkedBlockingQueue<VSEFrameWrapper> resultQueue = resultQueueMap.remove(frame.getFrameId());
		if (resultQueue != null) {
			try {
				log.debug("Putting frame {} into queue {}", frame.getFrameId(), resultQueue.hashCode());
				resultQueue.put(new VSEFrameWrapper(frame, null, null));
			} catch (InterruptedException e) {
				log.error("Interrupted while trying to put frame {} into result queue {}", frame.getFrameId(), resultQueue.hashCode());
			}
		} else {
			log.warn("Could not find result queue for frame {}", frame.getFrameId());
		}
	}

	/**
	 * Registering the same class again replaces its queue. Only the first registration while
	 * inactive attaches this callback through the facade.
	 */
	public void registerClass(String clazz, LinkedBlockingQueue<VSEFrameWrapper> requestQueue) {
		classRegistrationLock.writeLock().lock();
		try {
			log.debug("Registering class {} and request queue {} in callback {}", clazz, requestQueue.hashCode(), this);
			classToRequestQueue.put(clazz, requestQueue);
			if (!active) {
				agentFacade.registerVSECallback(getAgentInfo(), this);
				active = true;
			}
		} finally {
			classRegistrationLock.writeLock().unlock();
		}
	}

	public void unregisterClass(String clazz) {
		classRegistrationLock.writeLock().lock();
		try {
			log.debug("Unregistering class {} in callback {}", clazz, this);
			classToRequestQueue.remove(clazz);
			// Detaches only when the last class is gone; active is cleared even when agent info is
			// null, so the next registerClass registers again.
			if (classToRequestQueue.isEmpty()) {
				IAgentInfo agentInfo = getAgentInfo();
				if (agentInfo != null) {
					agentFacade.unregisterVSECallback(agentInfo, this);
				}
				active = false;
			}
		} finally {
			classRegistrationLock.writeLock().unlock();
		}
	}

	/**
	 * Drops this callback from the per-agent cache so the next getInstance builds a new one; this
	 * object's class map and agent registration are left as they are.
	 */
	public void markAgentInfoAsOffline() {
		synchronized (DefaultJavaPlaybackCallback.class) {
			log.debug("Removing callback for offline agent: {}", getAgentInfo());
			playbackMap.remove(getAgentInfo());
		}
	}

	private IAgentInfo getAgentInfo() {
		return iAgentInfo;
	}

}
