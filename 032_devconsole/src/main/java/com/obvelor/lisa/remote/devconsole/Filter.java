/*
 * Groups class-name prefixes under library names and reports which group a class belongs to. The
 * static initializer fills the shared map through addFilter before any caller can use it.
 * addFilter strips a trailing "*" so that filterMatch can test each stored prefix with a plain
 * startsWith.
 */
package com.obvelor.lisa.remote.devconsole;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A filter for determining what to do about frames based on the class the frame references.
 */
public class Filter 
{
	/**
	 * Maps a group name to its prefixes; a HashSet per group means adding the same prefix twice
	 * keeps only one copy.
	 */
	private static final Map<String, Set<String>> s_filters = new HashMap<String, Set<String>>();

	static {
		addFilter("Apache", "org.apache.*");
		addFilter("Apache", "org.apache.*");
		addFilter("Apple",  "apple.*");
		addFilter("Apple",  "com.apple.*");
		addFilter("ATG",    "atg.*");
		addFilter("ATG",    "solid.*");
		addFilter("ATG",    "ssa.*");
		addFilter("Eclipse","eclipse.*");
		addFilter("GNU",    "gnu.*");
		addFilter("Groovy", "groovy.*");
		addFilter("Groovy", "org.codehaus.groovy.*");
		addFilter("ORM",    "org.hibernate.*");
		addFilter("IBM",    "com.ibm.*");
		addFilter("JBoss",  "com.arjuna.*");
		addFilter("JBoss",  "org.jboss.*");
		addFilter("JBoss",  "org.jbossmq.*");
		addFilter("JBoss",  "org.enhydra.*");
		addFilter("JBoss",  "org.hsql.*");
		addFilter("Jetty",  "listeners.*");
		addFilter("Jetty",  "compressionFilters.*");
		addFilter("Jetty",  "filters.*");
		addFilter("Jetty",  "org.eclipse.jetty.*");
		addFilter("JRE",    "java.*");
		addFilter("JRE",    "javax.*");
		addFilter("JRE",    "sun.*");
		addFilter("JRE",    "sunw.*");
		addFilter("JRE",    "com.sun.*");
		addFilter("JRE",    "org.omg.CORBA.*");
		addFilter("JRE",    "org.omg.CosNaming.*");
		addFilter("JRE",    "COM.rsa.*");
		addFilter("JRE",    "jrockit.*");
		addFilter("JRE",    "$Proxy*");
		addFilter("JUnit",  "junit.*");
		addFilter("Mule",   "org.mule.*");
		addFilter("Oracle", "oracle.*");
		addFilter("Resin",  "com.caucho.*");
		addFilter("Spring", "org.springframework.*");
		addFilter("TraceKit", "com.obvelor.activemq.*");
		addFilter("TraceKit", "com.obvelor.javassist.*");
		addFilter("TraceKit", "com.obvelor.lisa.remote.*");
		addFilter("TraceKit", "com.obvelor.lisa.xstream.*");
		addFilter("W3C",    "org.w3c.*");
		addFilter("Weblogic", "weblogic.*");
		addFilter("Weblogic", "com.beasys.*");
		addFilter("Weblogic", "com.bea.*");
		// Once the star is removed this is "c8" with no trailing dot, so it matches any class name
		// starting with "c8", not only a package.
		addFilter("Weblogic", "c8*");
		addFilter("Weblogic", "bsh.*");
		addFilter("Weblogic", "COM.cloudscape.*");
		addFilter("Weblogic", "antlr.*");
		addFilter("Weblogic", "com.octetstring.*");
		addFilter("Weblogic", "com.certicom.*");
		addFilter("Weblogic", "com.rsa.*");
		addFilter("Weblogic", "com.pointbase.*");
		addFilter("Weblogic", "com.asn1c.*");
		addFilter("Weblogic", "com.acumenat.*");
		addFilter("Weblogic", "com.adventnet.*");
		addFilter("Weblogic", "netscape.*");
		addFilter("XML",    "org.xml.*");
	}

	/**
	 * Adds a filter to the filter list.
	 * @param name the name of the filter
	 * @param prefix the prefix to add to the filter.
	 */
	public static void addFilter(String name, String prefix)
	{
		Set<String> filter = s_filters.get(name);
		if (filter == null)
		{
			// The new set is stored before the prefix is added, so the first call for a name
			// creates its group.
			s_filters.put(name, (filter = new HashSet<String>()));
		}
		
		// Only one trailing star is removed: "java.*" is stored as "java.", so "java.lang.String"
		// matches while "javax.swing.JPanel" does not match that entry (it matches "javax."
		// instead). A prefix without a star is stored unchanged.
		if (prefix.endsWith("*"))
		{
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		filter.add(prefix);
	}

	/**
	 * Returns the name of the first filter with a prefix matching the class name, or null if none matches.
	 */
	public static String filterMatch(String clazz)
	{
		// HashMap iteration order is unspecified, so if a class matches prefixes in more than one
		// group, which group name is returned is not fixed.
		for (Map.Entry<String, Set<String>> oe : s_filters.entrySet())
		{
			for (String prefix : oe.getValue())
			{
				if (clazz.startsWith(prefix))
				{
					return oe.getKey();
				}
			}
		}

		return null;
	}

}
