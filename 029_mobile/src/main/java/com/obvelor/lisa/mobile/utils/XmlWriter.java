/*
 * Writes indented XML to a PrintWriter while a stack holds the names of open elements, so closeTag
 * and close emit matching end tags and the stack depth sets each line's indentation. The XML
 * declaration is printed whenever an opening tag is written while no element is open.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Stack;

public class XmlWriter {

	private final PrintWriter pw;
	private final String indent;
	private final Stack<String> tagStack;

	public XmlWriter(final PrintWriter pw) {
		this(pw, "   ");
	}

	public XmlWriter(final PrintWriter pw, final String indent) {
		this.tagStack = new Stack<String>();
		this.pw = pw;
		this.indent = indent;
	}

	public void leafTag(final String tag, final String... attrs) {
		writeOpenTag(tag, true, attrs);
	}

	public void cdataTag(final String tag, final String data) {
        writeIndent();
		XMLUtils.streamCDATA(pw, tag, data);
	}
	
	public void openTag(final String tag, final String... attrs) {
		writeOpenTag(tag, false, attrs);
	}

	private void writeOpenTag(final String tag, final boolean isLeaf, final String... attrs) {
		// Attributes come as alternating key and value strings, so an odd count is rejected.
		if (attrs.length % 2 != 0) throw new IllegalArgumentException();
		if (tagStack.size() == 0) pw.println("<?xml version=\"1.0\" ?>");
		writeIndent();
		// Leaf tags are self-closed and never pushed; pushing after writeIndent indents the tag at
		// its parent's depth.
		if (!isLeaf) tagStack.push(tag);
		pw.print("<"+tag);
		for (int i = 0; i < attrs.length; i+=2) {
			final String key = attrs[i];
			String value = attrs[i+1];
			// An attribute with a null value is left out entirely.
			if (value != null) {
				value = XMLUtils.encodeString(value);
				value = value.replaceAll("&apos;", "'");
				pw.print(" "+key+"=\""+value+"\"");
			}
		}
		pw.println(isLeaf ? "/>" : ">");
	}
	
	public void closeTag() {
		// Popping before indenting aligns the end tag with its opening tag; with no open element,
		// pop throws EmptyStackException.
		String tag = tagStack.pop();
        writeIndent();
		pw.println("</"+tag+">");
	}
	
	public void close() {
		while (!tagStack.isEmpty()) closeTag();
		flush();
	}
	
	public void writeIndent() {
		for (int i = 0; i < tagStack.size(); i++) 
			pw.print(indent);
	}

	public void flush() {
		pw.flush();
	}
}
