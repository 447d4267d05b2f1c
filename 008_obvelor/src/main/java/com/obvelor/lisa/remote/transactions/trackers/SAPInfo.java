package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.XStreamFactory;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

/**
 * this is a simple tracker for the SAP destination (or connection) a call went to
 */
public class SAPInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_destinationClass;
	private String m_destinationName;
	private Properties m_destinationProperties;
	private String m_destinationAttributesClass;
	private Map m_destinationAttributes;
	private String m_connectionString;
	private String m_host;
	private String m_systemNumber;
	private String m_userName;
	private String m_password;
	private String m_language;
	private String m_client;
	private String m_sid;

	public String getDestinationClass() {
		return m_destinationClass;
	}

	public String getDestinationName() {
		return m_destinationName;
	}

	public Properties getDestinationProperties() {
		return m_destinationProperties;
	}

	public String getDestinationAttributesClass() {
		return m_destinationAttributesClass;
	}

	public Map getDestinationAttributes() {
		return m_destinationAttributes;
	}

	public String getConnectionString() {
		return m_connectionString;
	}

	public String getHost() {
		return m_host;
	}

	public String getSystemNumber() {
		return m_systemNumber;
	}

	public String getUserName() {
		return m_userName;
	}

	public String getPassword() {
		return m_password;
	}

	public String getLanguage() {
		return m_language;
	}

	public String getClient() {
		return m_client;
	}

	public String getSid() {
		return m_sid;
	}

	public String toXML() {
		return XStreamFactory.newSAPStream().toXML(this);
	}

	public SAPInfo fromXML(String xml) {
		return (SAPInfo) XStreamFactory.newSAPStream().fromXML(xml);
	}
}
