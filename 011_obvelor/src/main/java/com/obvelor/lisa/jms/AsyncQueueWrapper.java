package com.obvelor.lisa.jms;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsyncQueueWrapper extends ManagedState implements MessageListener, PulseCallback {

	protected static Log 						log = LogFactory.getLog("com.obvelor.lisa.jms.AsyncQueueWrapper");
	
	
	/**
	 * Small class to store the queued messages together with the step name.
	 * Messages received directly by the wrapper carry a null step name.
	 */
	public static class MessageEntry {
		private final String stepName;
		private final Object message;
		
		public MessageEntry(String stepName, Object message) {
			this.stepName = stepName;
			this.message = message;
		}
		
		public String getStepName() {
			return stepName;
		}
		
		public Object getMessage() {
			return message;
		}
	}

	private String 					name;
	private boolean 		invalid;
	protected LinkedBlockingQueue<MessageEntry> 	messages;
	protected ArrayList 			registeredEngines = new ArrayList();
	protected String targetDescription = null;

	protected ArrayList<AsyncQueueWrapperListener> listeners;
	
	/**
	 * constructor
	 * 
	 * @param name
	 * @param engine
	 */
	public AsyncQueueWrapper(String name, JMSEngine engine) {
		this.name = name;
		this.messages = new LinkedBlockingQueue<MessageEntry>();
		addEngine(engine);
	}
	
	/**
	 * adds a jms engine to this queue wrapper
	 * 
	 * @param engine
	 */
	public void addEngine(JMSEngine engine){
		if (engine == null) return;
		registeredEngines.add(engine);
		String engineDescription = engine.describeTarget();
		// With several engines the descriptions are joined with ", ". For example "A" and then "B"
		// gives "A, B".
		if (targetDescription == null) targetDescription = engineDescription;
		else targetDescription = targetDescription+", "+engineDescription+"";
	}
	
	public String getTargetDescription() {
		return this.targetDescription;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	/**
	 * Allows a message or exception to be added to the queue internally.
	 * 
	 * @param message
	 */
	public void addMessage(Object message, String stepName) {
		// A null message is dropped silently, since LinkedBlockingQueue rejects null elements.
		if (message!=null) {
			MessageEntry messageEntry = new MessageEntry(stepName, message);
			addMessage(messageEntry);
		}
	}
	
	/**
	 * Adds an entry to the queue and notifies the registered listeners.
	 * 
	 * @param messageEntry
	 */
	protected void addMessage(MessageEntry messageEntry) {
		messages.add(messageEntry);
		processListeners();
	}
	
	public void addException(Exception e, String stepName) {
		addMessage(e, stepName);
	}

	public MessageEntry getNextMessageEntry(long timeout, TimeUnit unit) throws Exception {
		MessageEntry message = messages.poll(timeout, unit);
		// Exceptions are queued like messages and rethrown to the caller that dequeues them, which
		// surfaces asynchronous failures in the consuming step.
		if (message!=null && message.getMessage() instanceof Exception) throw (Exception)message.getMessage();
		return message;
	}

	public MessageEntry getNextMessageEntry() throws Exception {
		MessageEntry message = messages.poll();
		if (message!=null && message.getMessage() instanceof Exception) throw (Exception)message.getMessage();
		return message;
	}
	
	public Object getNextMessage(long timeout, TimeUnit unit) throws Exception {
		MessageEntry entry = getNextMessageEntry(timeout, unit);
		return entry == null ? null : entry.getMessage();
	}


	public Object getNextMessage() throws Exception {
		MessageEntry entry = getNextMessageEntry();
		return entry == null ? null : entry.getMessage();
	}

	public int getDepth() {
		return messages.size();
	}
	
	
	public void onMessage(Message message) {
		addMessage(new MessageEntry(null, message));
	}

	
	/**
	 * Adds a AsyncQueueWrapperListener to this wrapper's listener list
	 * 
	 * @param l
	 *            - The listener
	 */
	public void addAsyncQueueWrapperListener(AsyncQueueWrapperListener l) {
		if (listeners == null) {
			listeners = new ArrayList<AsyncQueueWrapperListener>();
		}
		listeners.add(l);
	}

	/**
	 * Removes a AsyncQueueWrapperListener
	 * 
	 * @param l
	 *            - the listener to remove
	 */

	public void removeAsyncQueueWrapperListener(AsyncQueueWrapperListener l) {
		if (listeners != null) {
			listeners.remove(l);
		}
	}

	protected void processListeners() {
		// With no listeners, messages stay queued for polling. With listeners, each add
		// immediately dequeues one entry and pushes it to all of them, so pollers would not see
		// it.
		if (listeners == null || listeners.size()==0) return;
		try {
			// hand the next queued message to every listener
			MessageEntry messageEntry = getNextMessageEntry();
			// If the queued entry was an Exception, getNextMessageEntry throws it, and it is only
			// debug-logged instead of reaching the listeners.
			for (AsyncQueueWrapperListener l : listeners) l.onMessage(messageEntry.getMessage(), messageEntry.getStepName());
		} catch (Exception e) {
			log.debug("Failing to process messages for AsyncQueueWrapperListeners: ", e);
		}
	}

	public String toString() {
		String className = this.getClass().getName();
		return ModuleESB.resources.get("autogen.jms.AsyncQueueWrapper.str.0", new Object[] {className.substring(className.lastIndexOf(".")+1), getDepth(), getName(), isInvalid(), registeredEngines.size()});
	}
	
	/**
	 * Clears all messages from the queue in a threadsafe manner.
	 */
	public void clearMessages() {
		// LinkedBlockingQueue.clear is thread-safe against concurrent adds and polls.
		if (messages!=null) messages.clear();
	}
	
	public void specialMessageProcessing(TestExec exec, Object message) {
		// hook for subclasses; does nothing by default
	}
	
	public void specialMessageErrorProcessing(TestExec exec, Object message) {
		// hook for subclasses; does nothing by default
	}
	
	/**
	 * The method that comes from ManagedState so we can handle the engine closing in a clean way.
	 * 
	 * This marks the registered engines as dirty and schedules their clean up.
	 * 
	 */
	public void destroy(TestExec exec) {
		if (log.isDebugEnabled()) log.debug("Calling destroy from: "+toString());
		// A wrapper shared from a parent test must outlive this subprocess, so cleanup is skipped
		// in that case.
		if (!exec.isPassedFromParentTest()) {
			// Engines are first flagged dirty right away. The actual release and destroy then
			// happen later on a one-shot pulse, off the calling thread.
			setRegisteredEnginesAsInvalid();
			Pulse.addOneTimer(1, this);
		} else if (log.isDebugEnabled()) log.debug("Destroy was called on an async wrapper, but it was marked as from a parent test so we ignore it.  NOTE: this could leave dangling assets if the subproc is ececuted on it's own.");
	}

	
	/**
	 * Runs the deferred destroy logic scheduled by destroy(TestExec).
	 */
	public void pulse() {
		if (log.isDebugEnabled()) log.debug("Pulse is executing destroy logic from: "+toString());
		// This is synchronized so that concurrent pulses do not tear down the same engine list
		// twice. Each engine failure is logged and the loop moves on to the rest.
		synchronized (this) {
			if (registeredEngines.size()>0) {
				Iterator iterator = registeredEngines.iterator();
				JMSEngine jmsEngine = null;
				while (iterator.hasNext()) {
					try {
						jmsEngine = (JMSEngine)iterator.next();
						jmsEngine.releaseAllSharedJMSObjects();
						jmsEngine.setIsEngineDirty(true);
						jmsEngine.destroy();					
					}catch (Throwable t) {
						if (log.isDebugEnabled()) log.debug("Failed to destroy engine from wrapper: "+toString(), t);
					}
				}
				// Once cleared, a later pulse finds no engines and does nothing.
				registeredEngines.clear();
			}
		}
	}
	
	private void setRegisteredEnginesAsInvalid() {
		if (registeredEngines.size()>0) {
			Iterator iterator = registeredEngines.iterator();
			JMSEngine jmsEngine = null;
			while (iterator.hasNext()) {
				try {
					jmsEngine = (JMSEngine)iterator.next();
					jmsEngine.setIsEngineDirty(true);
				}catch (Throwable t) {
					if (log.isDebugEnabled()) log.debug("Failed to destroy engine from wrapper: "+toString(), t);
				}
			}
		}
	}
}
