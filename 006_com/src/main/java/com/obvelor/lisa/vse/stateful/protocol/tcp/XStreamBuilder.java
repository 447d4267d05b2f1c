/*
 * Builds one XStream instance in the static initializer, with a pattern converter and a
 * package-wildcard type allow-list, and returns that same instance to every caller.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.obvelor.xstream.XStream;

public class XStreamBuilder {

	private static XStream instance = null;
	
	static {
		instance = new XStream();
		instance.registerConverter(new PatternConverter());
		instance.allowTypesByWildcard(new String[] { "com.obvelor.**" });
	}

	public static XStream getXStreamInstance() {
		return instance;
	}

}
