package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the companions. Subclasses read their settings in {@link #initialize(Element)}, write
 * them in {@link #writeSubXML(PrintWriter)} and do their work in testStarting/testEnded.
 */
public abstract class CompanionBase implements CompanionInterface, NameGenerator, Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.CompanionBase");

	public static final String TAG = "Companion";

	protected String name;
	private String longMsg;
	private boolean logLongMsg;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract String getTypeName() throws Exception;

	public void initialize(Element e) throws TestDefException {
	}

	public void testStarting(TestExec ts) throws TestRunException {
	}

	public void testEnded(TestExec ts) throws TestRunException {
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * Sets the message that is logged for this companion once it has started.
	 *
	 * @param log true to log the message to the test's events
	 */
	public void setLongMsg(boolean log, String msg) {
		this.logLongMsg = log;
		this.longMsg = msg;
	}

	public String getLongMsg() {
		return longMsg;
	}

	public boolean isLogLongMsg() {
		return logLongMsg;
	}

	private transient Object customParams;

	/**
	 * The settings the editor shows: those the editor handed back, none by default.
	 */
	public Object getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Object params) {
		customParams = params;
	}

	public void writeXML(PrintWriter pw) {
		pw.println("    <" + TAG + " type=\"" + getClass().getName() + "\" name=\""
				+ XMLUtils.encodeString(StrUtil.safeString(name)) + "\">");
		writeSubXML(pw);
		pw.println("    </" + TAG + ">");
		pw.println();
	}

	/**
	 * Writes the companion's own settings. Nothing by default.
	 */
	public void writeSubXML(PrintWriter pw) {
	}

	public String generateName() {
		try {
			return getTypeName();
		} catch (Exception e) {
			return getClass().getName();
		}
	}

	public boolean isGeneratedName(String n) {
		return generateName().equals(n);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return name != null ? name : generateName();
	}

	public static CompanionInterface makeCompanion(String type) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		Class<?> c = Environment.getClassLoader().loadClass(type);
		return (CompanionInterface) c.newInstance();
	}

	/**
	 * Builds a companion from its {@code <Companion>} element.
	 */
	public static CompanionInterface companionFactory(Element el) throws TestDefException {
		String type = el.getAttribute("type");
		try {
			CompanionInterface c = makeCompanion(type);
			String n = el.getAttribute("name");
			c.setName(StrUtil.isEmpty(n) ? null : n);
			c.initialize(el);
			return c;
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(type, ModuleLegacy.resources.get("test.cr.badcreate") + " ", ex);
		}
	}

	/**
	 * Loads the companions that are direct children of the parent element.
	 */
	public static List<CompanionInterface> loadCompanions(Element parent) throws TestDefException {
		List<CompanionInterface> v = new ArrayList<CompanionInterface>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && TAG.equals(((Element) n).getTagName()))
				v.add(companionFactory((Element) n));
		}
		return v;
	}
}
