package com.obvelor.lisa.vse.stateful.protocol.java.companion;

import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentPlaybackFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaSelectedAgentList;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameWrapper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shares one playback facade among overlapping tests; the facade is built once and started or
 * stopped only by the first and last user.
 */
public class JavaProtocolCompanionDelegate {

	private volatile LisaAgentPlaybackFacade playbackFacade = null;

	private AtomicInteger useCount = new AtomicInteger(0);
	
	public void init(LisaSelectedAgentList selectedAgents, Set<String> targetClasses, Set<String> targetProtocols, Map<String, Map<String, String>> configuration){

		// Double-checked locking; the volatile field makes the facade fully visible to threads
		// that skip the lock.
		if ( playbackFacade == null ){
			
			synchronized ( this ){
				
				if ( playbackFacade == null ){
					playbackFacade = new LisaAgentPlaybackFacade( selectedAgents, targetClasses, targetProtocols, configuration );
				}
			}
		}
	}

	public synchronized void testStarting(){
		
		// Only the first concurrent test starts playback. init must have run first, or this throws
		// a NullPointerException.
		if ( useCount.incrementAndGet() == 1 ){
			
			playbackFacade.startPlayback();
			playbackFacade.registerClassesAndProtocols();
		}		
	}
	
	public synchronized void testEnded(){
		
		// Playback stops only when the last running test ends; an unmatched call drives the count
		// below zero.
		if ( useCount.decrementAndGet() == 0 ){
			
			if ( playbackFacade != null ){
				playbackFacade.stopPlayback();
			}
		}
	}
	
	public LinkedBlockingQueue<VSEFrameWrapper> getRequestQueue() {
		return playbackFacade.getRequestQueue();
	}
	
	public void startValidation(){
		playbackFacade.startValidation();
	}
	
	public void startPlayback(){
		playbackFacade.startPlayback();
	}
	
	public LisaAgentPlaybackFacade getPlaybackFacade(){
		return playbackFacade;
	}
}
