/*
 * Publishes a named message service in a lab of the test registry. It hands each incoming payload
 * to a callback after stamping it with a fresh UUID message id, and lets callers block until
 * responses carrying that id are added. Responses wait in one LinkedBlockingQueue per message id
 * inside pendingResponses, which is guarded by locking on the map itself. Either getResponses or
 * addResponses may run first, because both create the queue on demand. Separately, the server
 * keeps remote agents in a set ordered by name and pushes the current agent mode to every one of
 * them; these agent methods lock on the server instance. The constructor registers the service
 * unless the lab already lists it, and shutdown removes it again.
 */
package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.remote.engine.VSEMessageHandlerCallback;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSERemoteMessageServerImpl<T extends VSERemotePayload> extends
		LisaServerObjectImpl implements VSERemoteMessageServer<T> {

	private static final Logger log = LoggerFactory.getLogger(VSERemoteMessageServerImpl.class);
	
	private ServiceName serviceName;
	private String labName;

    /**
     * The TreeSet uses AgentComparator for equality as well as order, so two agents with the same
     * name count as one entry. Every add or remove calls getName remotely on the agents involved.
     */
    private Set<VSEAgent> agents = new TreeSet<VSEAgent>(new AgentComparator());
	/**
	 * Stays null until setAgentMode is first called, and registerAgent returns whatever value it
	 * holds.
	 */
	private VSEAgentMode agentMode;

    private VSEMessageHandlerCallback<T> callback;
	/**
	 * Maps a message id to the queue of responses for that id. Every access locks on this map.
	 */
	private final Map<String, BlockingQueue<T>> pendingResponses = new HashMap<String, BlockingQueue<T>>();

	/**
	 * If the lab already lists this name, a warning is logged and RemoteException is thrown, so
	 * the registry is left unchanged. Otherwise a client entry is put into the registry before
	 * register() runs.
	 */
	VSERemoteMessageServerImpl(String name, String labName, VSEMessageHandlerCallback<T> callback) throws RemoteException {
		this.callback = callback;
		this.labName = labName;
		serviceName = new ServiceName(name, 0);
		if (!labAlreadyHasService(labName, serviceName)) {
			Environment.getTestRegistry().putVSERemoteMessageServer(labName, new VSERemoteMessageClient(serviceName));
			register();
		} else {
			log.warn("The service with name {} IS already registered in lab {}. Ignoring the second attempt to register it.", serviceName, labName);
			throw new RemoteException(ModuleVSE.resources.get("VSERemoteMessageServerImpl.serviceIsAlreadyInLab", new String[] { serviceName.getName() }));
		}
	}

	VSERemoteMessageServerImpl(String name, VSEMessageHandlerCallback<T> callback) throws RemoteException {
		this(name, "Default", callback);
	}

	@Override
	public void shutdown() throws RemoteException {
		if (labAlreadyHasService(labName, serviceName)) {
			Environment.getTestRegistry().removeVSERemoteMessageServer(labName, serviceName);
			deregister();
		} else {
			log.warn("The service with name {} IS NOT registered in lab {}. Ignoring attempt to remove it.", serviceName, labName);
		}
	}

	/**
	 * Returns false when there is no registry, no lab of that name, or no service name. Otherwise
	 * membership is checked by the plain name string.
	 */
	private boolean labAlreadyHasService(String labName, ServiceName serviceName) throws RemoteException {
		if (Environment.getTestRegistry() == null) {
			return false;
		}
		if (Environment.getTestRegistry().getLab(labName) == null) {
			return false;
		}
		if (serviceName == null) {
			return false;
		}
		boolean result = Environment.getTestRegistry().getLab(labName).containsMember(serviceName.getName());
		return result;
	}

    @Override
    public ServiceName getServiceName() {
        return serviceName;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.remote.VSERemoteMessageServer#getClient()
     */
    @Override
    public ClientBase getClient() {
        // Builds a new client on every call instead of caching one.
        return new VSERemoteMessageClient(getServiceName());
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.remote.VSERemoteMessageServer#receiveMessage(T)
     */
    @Override
    public String receiveMessage(T payload) {
    	// The id is set on the payload before the callback sees it. Responses that carry the same
    	// id back are routed by addResponses to the queue that getResponses waits on.
    	String messageId = UUID.randomUUID().toString();
        payload.setMessageId(messageId);
        callback.receiveMessage(payload);
        return messageId;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.remote.VSERemoteMessageServer#getResponses(java.lang.String, long, java.util.concurrent.TimeUnit)
     */
	@Override
    public List<T> getResponses(String messageId, long timeout, TimeUnit unit) {
		// Creates the queue if no response has arrived yet, so the caller can start waiting before
		// addResponses runs.
		BlockingQueue<T> responseQueue = getResponseQueue(messageId);
		return tryToGetResponses(timeout, unit, responseQueue);
    }

	/**
	 * Returns null on timeout or interrupt, which differs from the empty list returned for a
	 * no-response marker. The interrupt flag is set again so code further up the stack still sees
	 * the interrupt.
	 */
	private List<T> tryToGetResponses(long timeout, TimeUnit unit, BlockingQueue<T> responseQueue) {
		try {
			return pollQueueThenDrainToList(responseQueue, timeout, unit);
		} catch (TimeoutException | InterruptedException ex) {
			log.debug("Waiting for responses timed out or was interrupted.", ex);
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		return null;
	}

	private List<T> pollQueueThenDrainToList(BlockingQueue<T> responseQueue, long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		// Only the first response is awaited. For example, with a timeout of 5 SECONDS and nothing
		// added, poll returns null, a TimeoutException is thrown, and getResponses returns null.
		T rsp = responseQueue.poll(timeout, unit);
		if (rsp == null) {
			throw new TimeoutException();
		}

		// When the first item is the callback's no-response marker, the marker is dropped and an
		// empty list is returned. Anything queued behind it stays for the next call.
		if (!callback.isNoResponseFlag(rsp)) {
			return saveRspAndDrainQueue(rsp, responseQueue);
		} else {
			return new ArrayList<>();
		}
	}

	private List<T> saveRspAndDrainQueue(T rsp, BlockingQueue<T> responseQueue) {
		List<T> responseList = new ArrayList<>();
		responseList.add(rsp);
		// The poll above does not hold the lock, so it can take the first item while addResponses
		// is partway through a batch. Taking the lock here waits until that batch has finished, so
		// the rest of the batch lands in this same list.
		synchronized (pendingResponses) {
			// Get any other waiting responses ASAP
			responseQueue.drainTo(responseList);
		}	// End sync
		return responseList;
	}

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.remote.VSERemoteMessageServer#addResponses(java.util.List)
     */
	@SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "Can't do anything about it.")
    @Override
    public void addResponses(List<T> payloads) {
		synchronized (pendingResponses) {
			for (T payload : payloads) {
				// Each payload goes to the queue for its own message id, so one batch can feed
				// several waiters. offer on an unbounded LinkedBlockingQueue does not block.
				getResponseQueue(payload.getMessageId()).offer(payload);
			}
		}	// End sync	
    }

	private BlockingQueue<T> getResponseQueue(String messageId) {
		BlockingQueue<T> queue;
		synchronized (pendingResponses) {
			// The same id always gets the same queue, whichever side asks for it first.
			if (!pendingResponses.containsKey(messageId)) {
				pendingResponses.put(messageId, new LinkedBlockingQueue<T>());
			}
			queue = pendingResponses.get(messageId);
		}	// End sync
		return queue;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.remote.VSERemoteMessageServer#registerAgent(com.obvelor.lisa.vse.remote.VSEAgentClient)
	 */
	@Override
	public synchronized VSEAgentMode registerAgent(VSEAgentClient agent) {
		// the client is stored through the raw set
		((Set) agents).add(agent);
		// A newly registered agent receives the mode last set, or null if no mode has been set
		// yet. An agent whose name matches an existing entry leaves the set unchanged.
		return agentMode;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.remote.VSERemoteMessageServer#shutdownAgent(com.obvelor.lisa.vse.remote.VSEAgentClient)
	 */
	@Override
	public synchronized void shutdownAgent(VSEAgentClient agent) {
		// The entry to remove is matched by name through AgentComparator, not by object identity.
		agents.remove(agent);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.remote.VSERemoteMessageServer#setAgentMode(com.obvelor.lisa.vse.remote.VSEAgentMode)
	 */
	@Override
	public synchronized void setAgentMode(VSEAgentMode mode) {
        // The mode is stored before the loop, so agents that register later receive it from
        // registerAgent.
        this.agentMode = mode;
		for (VSEAgent agent : agents) {
			setAgentModeAndSwallowExceptions(agent, mode);
		}
	}

	/**
	 * A RemoteException from one agent is logged and the loop goes on to the remaining agents.
	 */
	private void setAgentModeAndSwallowExceptions(VSEAgent agent, VSEAgentMode mode) {
		try {
			agent.setMode(mode);
		} catch (RemoteException e) {
			log.error("Failed to set agent mode to {}. Things probably won't work correctly.", mode);
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Comparator cannot throw checked exceptions, so a RemoteException from a remote getName is
	 * rethrown as a RuntimeException. That exception then leaves whichever set operation triggered
	 * the comparison.
	 */
	private final static class AgentComparator implements Comparator<VSEAgent> {
		
		@Override
		public int compare(VSEAgent o1, VSEAgent o2) {
			try {
				return o1.getName().compareTo(o2.getName());
			} catch (RemoteException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

	}
	
}
