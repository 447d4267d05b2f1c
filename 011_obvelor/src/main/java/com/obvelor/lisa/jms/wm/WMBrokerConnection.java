package com.obvelor.lisa.jms.wm;

import COM.activesw.api.client.BrokerConnectionDescriptor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

/**
 * Wrapper class for a WMB Connection Descriptor.
 */
public class WMBrokerConnection
{
	@NonNls
	private String host = "localhost";
	private String port = "6849";
	@NonNls
	private String brokerName = "Broker #1";
	private String clientGroup;
	private String clientID;
	private String monitorName;
	private BrokerConnectionDescriptor brokerDesc;
	
	public WMBrokerConnection()
	{
		super();
	}

	public WMBrokerConnection
	(
		String host,
		String port,
		String brokerName,
		String clientID,
		String clientGroup,
		String monitorName, 
		BrokerConnectionDescriptor brokerDesc
	)
	{
		// Empty or null host, port or broker name keeps the default rather than being stored; the
		// other fields are stored as given.
		if (!StrUtil.isEmpty(host) )
		{
			this.host = host;
		}
		if (!StrUtil.isEmpty(port))
		{
			this.port = port;
		}
		if (!StrUtil.isEmpty(brokerName))
		{
			this.brokerName = brokerName;
		}

		this.clientID = clientID;
		this.clientGroup = clientGroup;
		this.monitorName = monitorName;
		this.brokerDesc = brokerDesc;
	}

	public String getBrokerUrl()
	{
		String out = this.host;
		
		// An empty port yields just the host with no trailing colon, e.g. "localhost" instead of
		// "localhost:".
		if (!StrUtil.isEmpty(this.port))
		{
			out += ":" + port;
		}
		
		return out;
	}
	
	/**
	 * @return Returns the host.
	 */
	public String getHost()
	{
		return host;
	}
	/**
	 * @param host The host to set.
	 */
	public void setHost(String host)
	{
		// Unlike the constructor, setters store empty or null values, so getBrokerUrl can return
		// null when the host is set to null.
		this.host = host;
	}
	/**
	 * @return Returns the port.
	 */
	public String getPort()
	{
		return port;
	}
	/**
	 * @param port The port to set.
	 */
	public void setPort(String port)
	{
		this.port = port;
	}

	/**
	 * @return Returns the brokerName.
	 */
	public String getBrokerName()
	{
		return brokerName;
	}
	/**
	 * @param brokerName The brokerName to set.
	 */
	public void setBrokerName(String brokerName)
	{
		this.brokerName = brokerName;
	}
	/**
	 * @return Returns the clientGroup.
	 */
	public String getClientGroup()
	{
		return clientGroup;
	}
	/**
	 * @param clientGroup The clientGroup to set.
	 */
	public void setClientGroup(String clientGroup)
	{
		this.clientGroup = clientGroup;
	}
	
	/**
	 * @return Returns the clientID.
	 */
	public String getClientID()
	{
		return clientID;
	}
	/**
	 * @param clientID The clientID to set.
	 */
	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}
	/**
	 * @return Returns the monitorName.
	 */
	public String getMonitorName()
	{
		return monitorName;
	}
	/**
	 * @param monitorName The monitorName to set.
	 */
	public void setMonitorName(String monitorName)
	{
		this.monitorName = monitorName;
	}
	
	/**
	 * @return Returns the brokerDesc.
	 */
	public BrokerConnectionDescriptor getBrokerDesc()
	{
		return brokerDesc;
	}
	/**
	 * @param brokerDesc The brokerDesc to set.
	 */
	public void setBrokerDesc(BrokerConnectionDescriptor brokerDesc)
	{
		this.brokerDesc = brokerDesc;
	}
}
