package com.obvelor.lisa.remote.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Criteria of a frame search; unset criteria do not restrict it.
 */
public class TransactionSearch implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date m_from;
	private Date m_to;
	private String m_frameId;
	private final List<Integer> m_categories = new ArrayList<Integer>();
	private String m_agentName;
	private String m_transactionId;
	private String m_sessionId;
	private String m_className;
	private String m_methodName;
	private String m_localIP;
	private String m_remoteIP;
	private int m_minimumDuration;
	private Map<String, String> m_tags;

	public Date getFrom() {
		return m_from;
	}

	public void setFrom(Date from) {
		m_from = from;
	}

	public Date getTo() {
		return m_to;
	}

	public void setTo(Date to) {
		m_to = to;
	}

	public String getFrameId() {
		return m_frameId;
	}

	public void setFrameId(String frameId) {
		m_frameId = frameId;
	}

	public List<Integer> getCategories() {
		return m_categories;
	}

	public void addCategory(Integer category) {
		m_categories.add(category);
	}

	public String getAgentName() {
		return m_agentName;
	}

	public void setAgentName(String agentName) {
		m_agentName = agentName;
	}

	public String getTransactionId() {
		return m_transactionId;
	}

	public void setTransactionId(String transactionId) {
		m_transactionId = transactionId;
	}

	public String getSessionId() {
		return m_sessionId;
	}

	public void setSessionId(String sessionId) {
		m_sessionId = sessionId;
	}

	public String getClassName() {
		return m_className;
	}

	public void setClassName(String className) {
		m_className = className;
	}

	public String getMethodName() {
		return m_methodName;
	}

	public void setMethodName(String methodName) {
		m_methodName = methodName;
	}

	public String getLocalIP() {
		return m_localIP;
	}

	public void setLocalIP(String localIP) {
		m_localIP = localIP;
	}

	public String getRemoteIP() {
		return m_remoteIP;
	}

	public void setRemoteIP(String remoteIP) {
		m_remoteIP = remoteIP;
	}

	public int getMinimumDuration() {
		return m_minimumDuration;
	}

	public void setMinimumDuration(int minimumDuration) {
		m_minimumDuration = minimumDuration;
	}

	public Map<String, String> getTags() {
		return m_tags;
	}

	public void setTags(Map<String, String> tags) {
		m_tags = tags;
	}
}
