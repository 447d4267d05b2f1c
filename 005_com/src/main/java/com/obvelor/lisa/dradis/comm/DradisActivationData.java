/*
 * Holds the outcome of a registry activation request: the expiry time, the Base64 data string and
 * the signature, plus a flag telling whether a response actually arrived.
 */
package com.obvelor.lisa.dradis.comm;

public class DradisActivationData
{
	private String expireTimeString = null;
	private String dataString = null;
	private String signature = null;
	/**
	 * Stays false unless DradisAmqStrategy received a response and filled the other fields from
	 * it.
	 */
	private boolean validResponse = false;
	
	public DradisActivationData(){}

	public String getExpireTimeString()
	{
		return expireTimeString;
	}

	public void setExpireTimeString(String expireTimeString)
	{
		this.expireTimeString = expireTimeString;
	}

	public String getDataString()
	{
		return dataString;
	}

	public void setDataString(String dataString)
	{
		this.dataString = dataString;
	}

	public String getSignature()
	{
		return signature;
	}

	public void setSignature(String signature)
	{
		this.signature = signature;
	}

	public boolean isValidResponse()
	{
		return validResponse;
	}

	public void setValidResponse(boolean validResponse)
	{
		this.validResponse = validResponse;
	}
}
