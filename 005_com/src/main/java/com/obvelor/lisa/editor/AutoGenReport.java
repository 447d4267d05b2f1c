package com.obvelor.lisa.editor;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A report a report generator writes by itself when it finishes: the file (empty for a new
 * temporary one), its format, and whether a time stamp is put in its name.
 */
public class AutoGenReport {

	private static final String FILE = "file";
	private static final String FORMAT = "format";
	private static final String ADD_TIMESTAMP = "add_timestamp";

	private String file;
	private String format;
	private boolean add_timestamp;

	/**
	 * Reads an {@code <autogen>} element.
	 */
	public AutoGenReport(Element el) {
		file = el.getAttribute(FILE);
		format = el.getAttribute(FORMAT);
		add_timestamp = Boolean.parseBoolean(el.getAttribute(ADD_TIMESTAMP));
	}

	public String getFile() {
		return file;
	}

	public String getFormat() {
		return format;
	}

	public boolean isAdd_timestamp() {
		return add_timestamp;
	}

	public void writeXML(PrintWriter ps, int indent) {
		ps.println(StrUtil.pad("", indent) + "<autogen " + FILE + "=\"" + XMLUtils.encodeString(StrUtil.safeString(file))
				+ "\" " + FORMAT + "=\"" + XMLUtils.encodeString(StrUtil.safeString(format)) + "\" " + ADD_TIMESTAMP
				+ "=\"" + add_timestamp + "\"/>");
	}
}
