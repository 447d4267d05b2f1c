package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacadeFactory;
import com.obvelor.util.StrUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the set of agents the user has selected, each entry either online (carrying its agent
 * info) or offline (name only), and tells subscribers when a selected agent goes online or
 * offline.
 */
public class LisaSelectedAgentList {

	private static final Logger log = LoggerFactory.getLogger(LisaSelectedAgentList.class.getName());

	private AgentFacade agentFacade;

	/**
	 * Entries are matched by equals, so an online and an offline entry for the same agent count as
	 * one; replacing an entry swaps its online or offline state without changing membership.
	 */
	private final Set<LisaAgentEntry> selectedAgents = Collections.synchronizedSet(new HashSet<LisaAgentEntry>());

	private Set<LisaAgentListUpdateSubscriber> subscribers = new HashSet<>();

	public LisaSelectedAgentList() {
		this.agentFacade = AgentFacadeFactory.getAgentFacade();
		// The listener runs for every agent event, selected or not; each handler first checks
		// whether the agent is in the selected set.
		agentFacade.addListener(new IAgentEventListener() {

			@Override
			public void onAgentOnline(IAgentInfo info) {
				markAsOnlineAndNotify(info);
			}

			@Override
			public void onAgentOffline(IAgentInfo info) {
				markAsOffline(info);
			}

			@Override
			public void onAgentStatusChanged(IAgentInfo info, long oldFlags, long newFlags) {
				updateAgentInfo(info);
			}
		});
	}

	/**
	 * Looks for the agent info in the selected list. If found, removes the online version and adds in the offline
	 * version, and notifies subscribers. If not present, nothing is changed.
	 * 
	 * @param info
	 */
	private synchronized void markAsOffline(IAgentInfo info) {
		String name = info.getName();
		if (StrUtil.isEmpty(name)) {
			return;
		}
		markAgentAsOfflineIfPresent(info);
		log.debug("(markAsOffline) {} was marked as offline", name);
	}

	private void markAgentAsOfflineIfPresent(IAgentInfo info) {
		LisaAgentEntry agent = LisaAgentEntry.createOfflineAgent(info.getName());
		// The offline entry is built only to look up the existing one; an agent that was never
		// selected stays unselected.
		if (selectedAgents.contains(agent) == false) {
			log.debug("(markAgentAsOfflineIfPresent) {} was not present", info.getName());
			return;
		}
		replaceAgentInSet(agent);
		notifySubscribersOfRemovedAgent(info);
		log.debug("(markAgentAsOfflineIfPresent) {} was present and was marked offline", info.getName());
	}

	/**
	 * @param agent
	 *            replaces an equivalent agent with {@code agent},
	 *            simply removing and adding.
	 * 
	 */
	private void replaceAgentInSet(LisaAgentEntry agent) {
		// Plain add would keep the old element because an equal one is present, so the old entry
		// must be removed first for the new state to be stored.
		selectedAgents.remove(agent);
		selectedAgents.add(agent);
	}

	private synchronized void markAsOnlineAndNotify(IAgentInfo info) {
		log.debug("(markAsOnlineAndNotify) {} is marked as online and subscribers notified", info.getName());
		// Subscribers are told only when the agent is one of the selected ones.
		boolean ponged = updateAgentInfo(info);
		if (ponged) {
			notifySubscribersOfAddedAgent(info);
		}
	}

	/**
	 * Updates the cached agent information.
	 * 
	 * @param info
	 * 
	 * @return true if this was something in the selected agent list, false
	 *         otherwise
	 */
	private synchronized boolean updateAgentInfo(IAgentInfo info) {
		// Agents with an empty name are never matched and never cause a notification.
		if (StrUtil.isEmpty(info.getName())) {
			return false;
		}
		return updateAgentInfoIfPresent(info);
	}

	/**
	 * If agent not already present, no update is made.
	 * 
	 */
	private boolean updateAgentInfoIfPresent(IAgentInfo info) {
		LisaAgentEntry agent = LisaAgentEntry.createOnlineAgent(info);
		if (selectedAgents.contains(agent) == false) {
			log.debug("(updateAgentInfoIfPresent) {} is not present", info.getName());
			return false;
		}
		replaceAgentInSet(agent);
		return true;
	}

	public synchronized void subscribe(LisaAgentListUpdateSubscriber subscriber) {
		subscribers.add(subscriber);
	}

	public synchronized void unsubscribe(LisaAgentListUpdateSubscriber subscriber) {
		subscribers.remove(subscriber);
	}

	public synchronized void deselectAllAgents() {
		selectedAgents.clear();
	}

	public synchronized void selectOnlineAgent(IAgentInfo agent) {
		log.debug("(selectOnlineAgent) adding online agent {}", agent.getName());
		selectedAgents.add(LisaAgentEntry.createOnlineAgent(agent));
	}

	public synchronized void selectOfflineAgent(String name) {
		log.debug("(selectOfflineAgent) adding offline agent {}", name);
		selectedAgents.add(LisaAgentEntry.createOfflineAgent(name));
	}

	/**
	 * Like {@link #deselectAgent(String)}, but builds the entry from {@code agent}.
	 * 
	 * @param agent
	 */
	public synchronized void deselectAgent(IAgentInfo agent) {
		log.debug("(deselectAgent) removing online agent {}", agent.getName());
		selectedAgents.remove(LisaAgentEntry.createOnlineAgent(agent));
	}

	/**
	 * The selected agents info is added and removed based on {@code equals}.
	 * This looks for the agent info with name {@code name} by building an
	 * LisaAgentEntry object with {@code name } the same as {@code name}, then
	 * removing it. If the agent is not in the selected list, it is a no-op.
	 * 
	 * @param name
	 */
	public synchronized void deselectAgent(String name) {
		log.debug("(deselectAgent) removing offline agent {}", name);
		selectedAgents.remove(LisaAgentEntry.createOfflineAgent(name));
	}

	/**
	 * Gets the names of all selected agents, online or offline.
	 * 
	 * @return an unmodifiable set.
	 */
	public Set<String> getAllSelectedAgentInfoNames() {
		Set<String> agentNames = new HashSet<>();
		// Iterating a synchronized set needs its own lock held by hand; the set's single-call lock
		// does not cover the loop.
		synchronized (selectedAgents) {
			for (LisaAgentEntry selectedAgent : selectedAgents) {
				agentNames.add(selectedAgent.getAgentName());
			}
		}
		return Collections.unmodifiableSet(agentNames);
	}

	/**
	 * This is used when sending message to make sure only online ones receive
	 * messages.
	 * 
	 * @return a set of IAgentInfo objects that are online.
	 */
	public Set<IAgentInfo> getOnlineSelectedAgentInfos() {
		Set<IAgentInfo> returnVal = new HashSet<>();
		synchronized (selectedAgents) {
			for (LisaAgentEntry agent : selectedAgents) {
				// Offline entries have no agent info, so only online ones are returned.
				if (agent.getAgentInfo() != null) {
					returnVal.add(agent.getAgentInfo());
				}
			}
		}
		return returnVal;
	}

	public Set<LisaAgentEntry> getAllSelectedAgents() {
		Set<LisaAgentEntry> returnVal = new HashSet<>();
		synchronized (selectedAgents) {
			returnVal.addAll(selectedAgents);
		}
		return Collections.unmodifiableSet(returnVal);
	}

	private synchronized void notifySubscribersOfAddedAgent(IAgentInfo agentInfo) {
		LisaAgentListEvent event = new LisaAgentListEvent(1, agentInfo);
		for (LisaAgentListUpdateSubscriber subscriber : subscribers) {
			log.debug("(notifySubscribersOfAddedAgent) sending notice {} is online", agentInfo.getName());
			subscriber.onLisaAgentListUpdateEvent(event);
		}
	}

	private synchronized void notifySubscribersOfRemovedAgent(IAgentInfo agentInfo) {
		LisaAgentListEvent event = new LisaAgentListEvent(2, agentInfo);
		for (LisaAgentListUpdateSubscriber subscriber : subscribers) {
			log.debug("(notifySubscribersOfRemovedAgent) sending notice {} was removed", agentInfo.getName());
			subscriber.onLisaAgentListUpdateEvent(event);
		}
	}

	public void initialize(Set<String> ainames) {
		for (String agentName : ainames) {
			initializeAgent(agentName);
		}
	}

	private void initializeAgent(String agentName) {
		log.debug("(initializeAgent) initializing {}", agentName);
		// An agent the facade cannot find right now is still selected, as offline, so it keeps its
		// place until it comes online.
		IAgentInfo agentInfo = agentFacade.getRemoteAgentInfo(agentName);
		if (agentInfo != null) {
			selectOnlineAgent(agentInfo);
		} else {
			selectOfflineAgent(agentName);
		}
	}

	/**
	 * Deselects an agent, using the agent info if present, otherwise the agent name.
	 * 
	 * @param agentEntry
	 */
	public void deselectAgent(LisaAgentEntry agentEntry) {
		log.debug("(deselectAgent) deselected {}", agentEntry);
		IAgentInfo agent = agentEntry.getAgentInfo();
		if (agent != null) {
			deselectAgent(agent);
		} else {
			deselectAgent(agentEntry.getAgentName());
		}
	}
	public void selectAgent(LisaAgentEntry agentEntry) {
		log.debug("(selectAgent) selected {}", agentEntry);
		IAgentInfo agent = agentEntry.getAgentInfo();
		if (agent != null) {
			selectOnlineAgent(agent);
		} else {
			selectOfflineAgent(agentEntry.getAgentName());
		}
	}

}
