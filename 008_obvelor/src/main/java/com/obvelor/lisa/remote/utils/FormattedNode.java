package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.IAgentInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * The FormattedNode class is a wrapper object returned from methods that can be used in presentation layers, like a UI.
 */
public class FormattedNode {
	/**
	 * Set only by the IAgentInfo constructor; the other fields are set only by the address
	 * constructor.
	 */
	private IAgentInfo m_info;

	private String m_address;

	private int m_port;

	private int m_type;

	private boolean m_client;

	private Set m_clientList = new HashSet();

	/** Running state only used if an agent */
	private boolean m_running;

	/** Dispatching state, only applies if an agent */
	private boolean m_dispatchingPaused;

	/**
	 * Constructor.
	 * @param info IAgentInfo 
	 */
	public FormattedNode(IAgentInfo info) {
		m_info = info;
		m_running = info.isRunning();
		// Only agents can be paused; other node kinds always start as not paused.
		m_dispatchingPaused = (info.isAgent() && !info.isDispatching());
	}

	/**
	 * Constructor
	 * @param address node address
	 * @param port node port
	 * @param type node type
	 * @param client true if the node is a client
	 */
	public FormattedNode(String address, int port, int type, boolean client) {
		m_address = address;
		m_port = port;
		m_type = type;
		m_client = client;
	}

	/**
	 * Get IAgentInfo instance.
	 * @return IAgentInfo 
	 */
	public IAgentInfo getInfo() {
		return m_info;
	}

	/**
	 * Get address.
	 * @return String
	 */
	public String getAddress() {
		return m_address;
	}

	/**
	 * Get type.
	 * @return int
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * Get port.
	 * @return int
	 */
	public int getPort() {
		return m_port;
	}

	/**
	 * True if is client.
	 * @return boolean
	 */
	public boolean isClient() {
		return m_client;
	}

	/**
	 * Get clients.
	 * @return Set
	 */
	public Set getClientList() {
		return m_clientList;
	}

	/**
	 * True if running.
	 * @return boolean
	 */
	public boolean isRunning() {
		return m_running;
	}

	/**
	 * Set running value.
	 * @param b running state
	 */
	public void setRunning(boolean b) {
		m_running = b;
	}

	/**
	 * True if in paused dispatching state.
	 * @return boolean
	 */
	public boolean isDispatchingPaused() {
		return m_dispatchingPaused;
	}

	/**
	 * Set dispatching state.
	 * @param b true if dispatching is paused
	 */
	public void setDispatchingPaused(boolean b) {
		m_dispatchingPaused = b;
	}

	/**
	 * Present item.
	 * @return display text
	 */
	public String toString() {
		if (m_client) {
			return "";
		}
		if (m_info == null) {
			return m_address;
		}
		if (m_info.isBroker()) {
			return "[" + m_info.getName() + "]";
		}
		if (m_info.isConsole()) {
			return "[" + m_info.getName() + "]";
		}
		// The pid part is left out when it is -1.
		return "[" + m_info.getName() + "]" + "[" + m_info.getGuid() + "]" + (m_info.getPid() != -1 ? "[" + m_info.getPid() + "]" : "");
	}
	
	/**
	 * Determine if equals another object.
	 * @param o object to compare
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Info-based nodes compare by info only; address-based nodes compare by address and client
		// flag, and by port too unless both are clients.
		if (o instanceof FormattedNode) {
			FormattedNode fn = (FormattedNode) o;
			if (m_info != null) {
				return m_info.equals(fn.m_info);
			}
			if (m_address != null) {
				return m_address.equals(fn.m_address) && m_client == fn.m_client && (m_client || m_port == fn.m_port);
			}
		}
		return false;
	}
	
	/**
	 * Get hashcode.
	 * @return int
	 */
	public int hashCode() {
		// Uses only the info and address, so nodes that equals treats as equal hash the same.
		int hashCode = 0;
		if (m_info != null) {
			hashCode += m_info.hashCode();
		}
		if (m_address != null) {
			hashCode += m_address.hashCode();
		}
		return hashCode;
	}
}
