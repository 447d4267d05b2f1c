package com.obvelor.lisa.vse.common;

import com.obvelor.lisa.annotations.NonNls;

/**
 * In browser terms:
 * NONE - Not ask for client certificate 
 * REQUEST - Ask for client certificate 
 * REQUIRE - Require client certificate
 */
@NonNls
public enum SSLClientAuthType {
	
	NONE("none"),
	REQUEST("request"),
	REQUIRE("require");
	
	
	private String type;
	
	public static SSLClientAuthType getType (String typeName)
	{
		for (SSLClientAuthType sslClientAuthType: values())
		{
			// Matching ignores case, so "REQUIRE" and "Require" both map to REQUIRE; a null name
			// never matches any constant.
			if (sslClientAuthType.getType().equalsIgnoreCase(typeName))
				return sslClientAuthType;
		}
		// return default if hit nothing
		return NONE;
	}
	
	
	private SSLClientAuthType(String type)
	{
		this.type = type;
	}
	
	
	public String getType()
	{
		return type;
	}
}
