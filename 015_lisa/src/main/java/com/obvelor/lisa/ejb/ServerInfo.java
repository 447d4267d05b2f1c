/*
 * Loads j2eeservers.xml from the home directory into a map of ServerInfo objects keyed by server
 * name. Each Server child element becomes one ServerInfo, whose fields come from the texts of its
 * named child elements and are then only read through getters. getAllNames lists the keys of a map
 * that buildServerInfoMap built.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Wrapper for server info read from the j2eeservers.xml file.
 */
public class ServerInfo {
	
    /**
     * Keys compare ignoring case, so names such as "Alpha" and "alpha" share one entry, and the
     * later Server element replaces the earlier one's value. Iteration order is alphabetical
     * without regard to case.
     */
    public static Map buildServerInfoMap() {
		Map map = new TreeMap(new Comparator<String>() {
		    public int compare(String a, String b) {
		        if (a == null) {
		            throw new NullPointerException();
		        }
		        if (b == null) {
		            throw new NullPointerException();
		        }
		        return a.compareToIgnoreCase(b);
		    }
		});
		// The caught checked exceptions can only come from opening the document, since nothing in
		// the loop declares them. A missing, unreadable or malformed file therefore yields an
		// empty map rather than an error.
		try {
		    Document doc = XMLUtils.openXMLDoc(Environment.getLisaHomeFile(
		            "j2eeservers.xml"));
		    Element top = doc.getDocumentElement();
		    Element e = null;
		    Iterator i = XMLUtils.getChildNodeList(top, "Server", true)
		            .iterator();
		    while (i.hasNext()) {
		        e = (Element)i.next();
		        ServerInfo si = new ServerInfo(e);
		        map.put(si.getName(), si);
		    }
		} catch (FileNotFoundException fnf) {
		} catch (IOException ioex) {
		} catch (SAXException sex) {
		}
		return map;
    }

    /**
     * Returns the names in the map's case-insensitive key order.
     */
    public static String[] getAllNames(Map map) {
        return (String[])map.keySet().toArray(new String[0]);
    }

    /**
     * Each text field passes through safeString, and the two flags are converted by
     * convertStateBoolean with true as the second argument.
     */
    private ServerInfo(Element e) {
        name = StrUtil.safeString(XMLUtils.findChildGetItsText(e, "name"));
        jndiDriver = StrUtil.safeString(XMLUtils.findChildGetItsText(e, "jndiDriver"));
        jndiUrlPrefix = StrUtil.safeString(XMLUtils.findChildGetItsText(e, "jndiUrlPrefix"));
        jndiPkgPrefixes = StrUtil.safeString(XMLUtils.findChildGetItsText(e, "jndiPkgPrefixes"));
        jndiDefPort = StrUtil.safeString(XMLUtils.findChildGetItsText(e, "jndiDefPort"));
        jndiNeedsClass = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, "jndiNeedsClass"), true);
        clientJarMsg = StrUtil.safeString(XMLUtils.findChildGetItsText(e, "clientJarMsg"));
        jarName = StrUtil.safeString(XMLUtils.findChildGetItsText(e, "jarName"));
        noEJBClientMsg = StrUtil.safeString(XMLUtils.findChildGetItsText(e, "noEJBClientMsg"));
        doEJBCopy = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, "doEJBCopy"), true);
    }

    private String name;
    private String jndiDriver;
    private String jndiUrlPrefix;
    private String jndiPkgPrefixes;
    private String jndiDefPort;
    private boolean jndiNeedsClass;
    private String clientJarMsg;
    private String jarName;
    private String noEJBClientMsg;
    private boolean doEJBCopy;	

    public String getName() { return name; }
    public String getJndiDriver() { return jndiDriver; }
    public String getJndiUrlPrefix() { return jndiUrlPrefix; }
    public String getJndiPkgPrefixes() { return jndiPkgPrefixes; }
    public String getJndiDefPort() { return jndiDefPort; }
    public boolean getJndiNeedsClass() { return jndiNeedsClass; }
    public boolean getDoEJBCopy() { return doEJBCopy; }
    public String getClientJarMsg() { return clientJarMsg; }
    public String getJarName() { return jarName; }
    public String getNoEJBClientMsg() { return noEJBClientMsg; }

}
