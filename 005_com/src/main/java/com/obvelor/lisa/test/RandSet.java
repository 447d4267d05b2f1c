package com.obvelor.lisa.test;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A named list of values of which a step that uses it picks one at random each time it runs
 * and stores it in the property of the same name. Kept in the test case as
 * {@code <RandSet name="..."><value>...</value>...</RandSet>}; a step names the sets it uses in
 * {@code <randrec>} elements.
 */
public class RandSet implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "RandSet";
	public static final String VALUE_TAG = "value";
	public static final String NODE_TAG = "randrec";

	private static final Random random = new Random();

	private String name;
	private final List<String> values = new ArrayList<String>();

	public RandSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}

	/**
	 * @return one of the values, or an empty string if there are none
	 */
	public String getRandom(TestExec ts) {
		if (values.isEmpty())
			return "";
		synchronized (random) {
			return values.get(random.nextInt(values.size()));
		}
	}

	public void writeXML(PrintWriter pw) {
		pw.println("  <" + TAG + " name=\"" + XMLUtils.encodeString(StrUtil.safeString(name)) + "\">");
		for (String v : values) {
			pw.print("    ");
			XMLUtils.streamTagAndChild(pw, VALUE_TAG, v);
		}
		pw.println("  </" + TAG + ">");
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> l = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(((Element) n).getTagName()))
				l.add((Element) n);
		}
		return l;
	}

	public static List<RandSet> loadRandSets(Element parent) {
		List<RandSet> l = new ArrayList<RandSet>();
		for (Element e : children(parent, TAG)) {
			RandSet r = new RandSet(e.getAttribute("name"));
			for (Element v : children(e, VALUE_TAG))
				r.values.add(XMLUtils.getChildText(v));
			l.add(r);
		}
		return l;
	}

	/**
	 * @return the names of the random sets a step uses
	 */
	public static Vector<String> getNodeRandoms(Element node) {
		Vector<String> v = new Vector<String>();
		for (Element e : children(node, NODE_TAG))
			v.add(XMLUtils.getChildText(e));
		return v;
	}
}
