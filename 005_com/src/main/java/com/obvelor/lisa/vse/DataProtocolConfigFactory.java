/*
 * Maps a protocol class name to its config type, falling back to the base config for unknown, null
 * or empty names.
 */
package com.obvelor.lisa.vse;

public class DataProtocolConfigFactory {
	private static final String REST_PROTOCOL_CLASSNAME = "com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol";
	private static final String COPYBOOK_PROTOCOL_CLASSNAME = "com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocol";
	private static final String CICS_COPYBOOK_PROTOCOL_CLASSNAME = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSCopybookDataProtocol";
	
	public static final String copyrightNotice = "Copyright 2015 CA, Inc. All rights reserved";

	public static DataProtocolConfig getConfig(String className)
	{
		DataProtocolConfig dph = new DataProtocolConfig();
		if ((className != null) && (className.length() != 0))
		{
			if(className.equals(REST_PROTOCOL_CLASSNAME))
				dph = new RestDataProtocolConfig();
			else if(className.equals(COPYBOOK_PROTOCOL_CLASSNAME))
				dph = new CopybookDataProtocolConfig();
			else if (className.equals(CICS_COPYBOOK_PROTOCOL_CLASSNAME))
				dph = new CICSCopybookDataProtocolConfig();
		}
		// Every result gets a new id and the class name as passed; for example null yields a base
		// config whose class name is null.
		dph.generateId();
		dph.setClassName(className);
		return dph;
	}
}
