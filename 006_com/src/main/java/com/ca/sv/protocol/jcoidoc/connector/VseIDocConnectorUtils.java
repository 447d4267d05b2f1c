/*
 * Formats one key-value pair for the periodic statistics line.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.obvelor.util.DateUtils;

public class VseIDocConnectorUtils {

	private VseIDocConnectorUtils() {
		//not called
	}
	
	static void addPulseKeyValue(StringBuilder sb, String key, Object value) {
		// A key containing "Time" must carry a Long, which DateUtils.upTimeString renders. Any
		// other value uses toString.
		String stringValue = key.contains("Time") ? 
			DateUtils.upTimeString(((Long)value).longValue()) :
			value.toString();
				
		sb.append(key).append(": ").append(stringValue).append(" ");
	}

}
