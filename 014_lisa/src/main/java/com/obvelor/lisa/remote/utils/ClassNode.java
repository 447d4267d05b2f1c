/*
 * Builds a tree of named nodes from dotted paths such as package and class names, and can be
 * serialized. addPath walks or creates one child per path segment and gives its modifiers only to
 * the last one; getDescendant walks existing children the same way, and getFullPath rebuilds the
 * dotted path through the parent links. Children sit in a TreeSet ordered by name through
 * compareTo, so siblings with equal names cannot both be in the set. The synchronized methods lock
 * only the node they are called on.
 */
package com.obvelor.lisa.remote.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ClassNode implements Serializable, Comparable {
	private static final long serialVersionUID = 1L;
	/**
	 * Line break written after each entry by toXML; if the property is unset, "\r\n" is used.
	 */
	private static final String CR = System.getProperty("line.separator",
			"\r\n");

	private String m_name;
	private String m_value;
	private String m_type;
	private long m_modifiers;
	private ClassNode m_parent;
	private Set m_children;
	/**
	 * Not serialized, so it reads as false after deserialization.
	 */
	private transient boolean m_excluded;

	public ClassNode() {
		this("", 0);
	}

	public ClassNode(String name, int modifiers) {
		this.m_children = new TreeSet();
		this.m_name = name.intern();
		this.m_modifiers = (long) modifiers;
	}

	public String getName() {
		return this.m_name;
	}

	/**
	 * The parent's TreeSet orders children by name, so the name should be set before the node is
	 * added; unlike the constructor, this does not intern the name.
	 */
	public void setName(String name) {
		this.m_name = name;
	}

	public String getValue() {
		return this.m_value;
	}

	public void setValue(String value) {
		this.m_value = value;
	}

	public String getType() {
		return this.m_type;
	}

	public void setType(String type) {
		this.m_type = type;
	}

	public int getModifiers() {
		// The cast keeps only the low 32 bits; getModifiersLong returns the full value.
		return (int) this.m_modifiers;
	}

	public long getModifiersLong() {
		return this.m_modifiers;
	}

	public void setModifiers(long modifiers) {
		this.m_modifiers = modifiers;
	}

	public ClassNode getParent() {
		return this.m_parent;
	}

	public void setParent(ClassNode parent) {
		this.m_parent = parent;
	}

	public Set getChildren() {
		return this.m_children;
	}

	public void setChildren(Set children) {
		this.m_children = children;
	}

	public boolean isExcluded() {
		return this.m_excluded;
	}

	public void setExcluded(boolean excluded) {
		this.m_excluded = excluded;
	}

	/**
	 * Scans the children one by one, comparing names with equals, and returns null when none
	 * matches.
	 */
	public synchronized ClassNode getChild(String name) {
		Iterator i = this.getChildren().iterator();

		while (i.hasNext()) {
			ClassNode child = (ClassNode) i.next();
			if (child.getName().equals(name)) {
				return child;
			}
		}

		return null;
	}

	/**
	 * "a.b" returns child a's child b, and a missing child gives null. An empty segment stops the
	 * walk at the node reached so far: "" returns this node and "a..b" returns a.
	 */
	public synchronized ClassNode getDescendant(String path) {
		String[] subPaths = path.split("\\.");
		ClassNode ret = this;
		int i = 0;

		for (; i < subPaths.length
				&& !"".equals(subPaths[i]) && ret != null; ++i) {
			ret = ret.getChild(subPaths[i]);
		}

		return ret;
	}

	public boolean isLeaf() {
		return this.getChildren().size() == 0;
	}

	/**
	 * A parent with an empty name, such as a root made by the default constructor, is left out, so
	 * root -> java -> lang gives "java.lang". A leading "$." is then cut, undoing the "$" group
	 * that addPath adds: "$.$Proxy5" becomes "$Proxy5".
	 */
	public String getFullPath() {
		String ret = this.getParent() != null
				&& !"".equals(this.getParent().getName()) ? this.getParent()
				.getFullPath() + "." + this.getName() : this.getName();
		if (ret.startsWith("$.$")) {
			ret = ret.substring(2);
		}

		return ret;
	}

	/**
	 * If a sibling already has this name, TreeSet.add leaves the set unchanged, but the new node
	 * still gets this node as its parent and is returned.
	 */
	public synchronized ClassNode add(String name, int modifiers) {
		ClassNode child = new ClassNode(name, modifiers);
		this.getChildren().add(child);
		child.setParent(this);
		return child;
	}

	public ClassNode addPath(String path, int modifiers) {
		return this.addPath(path, modifiers, '.');
	}

	public synchronized ClassNode addPath(String path, int modifiers, char delim) {
		// Array names starting with "[" are not added and give null; names starting with "$Proxy"
		// are filed under a "$" node.
		if (path.startsWith("[")) {
			return null;
		} else {
			if (path.startsWith("$Proxy")) {
				path = "$." + path;
			}

			String[] subPaths = StringUtils.split(path, delim);
			ClassNode current = this;

			for (int i = 0; i < subPaths.length; ++i) {
				ClassNode node = current.getChild(subPaths[i]);
				if (node == null) {
					// Intermediate nodes get modifiers 0, and a node that already exists keeps its
					// modifiers even when it is the last segment.
					node = new ClassNode(subPaths[i],
							i == subPaths.length - 1 ? modifiers : 0);
					current.getChildren().add(node);
					node.setParent(current);
				}

				current = node;
			}

			return current;
		}
	}

	/**
	 * Counts the nodes without children under this one, this node included when it has none.
	 */
	public int countLeaves() {
		int leaves = this.isLeaf() ? 1 : 0;
		Iterator i = this.m_children.iterator();

		while (i.hasNext()) {
			ClassNode c = (ClassNode) i.next();
			leaves += c.countLeaves();
		}

		return leaves;
	}

	public String toString() {
		return this.getName();
	}

	/**
	 * Equal names compare as 0, which is why the TreeSet treats same-named siblings as duplicates;
	 * any object that is not a ClassNode also compares as 0.
	 */
	public int compareTo(Object o) {
		if (o instanceof ClassNode) {
			ClassNode node = (ClassNode) o;
			return this.getName().compareTo(node.getName());
		} else {
			return 0;
		}
	}

	/**
	 * Writes one "[name: value]" line per node, indented one space per depth; a null value prints
	 * as "null". The visited set stops a node from being written twice.
	 */
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		this.toXML(sb, this, 0, new HashSet());
		return sb.toString();
	}

	private void toXML(StringBuffer sb, ClassNode node, int depth, Set visited) {
		for (int i = 0; i < depth; ++i) {
			sb.append(" ");
		}

		sb.append("[").append(node.getName()).append(": ")
				.append(node.getValue()).append("]").append(CR);
		visited.add(node);
		Iterator i = node.getChildren().iterator();

		while (i.hasNext()) {
			ClassNode cn = (ClassNode) i.next();
			if (!visited.contains(cn)) {
				this.toXML(sb, cn, depth + 1, visited);
			}
		}

	}

	/**
	 * Splits "java" on dots by hand; with no dot the loop never runs, one substring is added, and
	 * 1 is printed.
	 */
	public static void main(String[] args) {
		String path = "java";
		List subPaths = new ArrayList();
		int start = 0;

		int end;
		for (end = -1; start < path.length()
				&& (end = path.indexOf('.', start)) != -1; start = end + 1) {
			subPaths.add(path.substring(start, end));
		}

		subPaths.add(path.substring(start, path.length()));
		System.out.println(subPaths.size());
	}
}
