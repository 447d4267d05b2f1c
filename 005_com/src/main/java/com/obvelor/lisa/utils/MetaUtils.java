package com.obvelor.lisa.utils;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Makes, reads and writes the meta data of documents. In XML the meta data is
 *
 * <pre>
 *   &lt;meta&gt;
 *     &lt;create version="..." buildNumber="..." author="..." source="..." date="..." host="..."/&gt;
 *     &lt;lastEdited version="..." .../&gt;
 *   &lt;/meta&gt;
 * </pre>
 */
public class MetaUtils {
	public static final String META_TAG = "meta";
	public static final String CREATE_TAG = "create";
	public static final String LAST_EDITED_TAG = "lastEdited";

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private static final MetaUtils instance = new MetaUtils();

	public static MetaUtils getInstance() {
		return instance;
	}

	/**
	 * @return meta data of a document made now, by this user on this host with this program version
	 */
	public Meta createNewMeta() {
		Meta meta = new Meta();
		meta.setCreateVersion(stampNow());
		return meta;
	}

	/**
	 * Marks the meta data as edited now.
	 */
	public void markEdited(Meta meta) {
		meta.setLastEditedVersion(stampNow());
	}

	private Meta.Version stampNow() {
		Meta.Version v = new Meta.Version();
		v.setVersionNumber(Environment.getVersionNumber());
		v.setBuildNumber(Environment.getBuildNumber());
		v.setAuthor(System.getProperty("user.name"));
		v.setDate(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		try {
			v.setHost(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			v.setHost("localhost");
		}
		return v;
	}

	/**
	 * Reads the meta element that is a child of the given element.
	 *
	 * @return the meta data, or null when there is none
	 */
	public Meta readMetaTag(Element parent) {
		Element me = parent == null ? null : XMLUtils.findChildElement(parent, META_TAG);
		if (me == null) {
			return null;
		}
		Meta meta = new Meta();
		Element c = XMLUtils.findChildElement(me, CREATE_TAG);
		if (c != null) {
			meta.setCreateVersion(readVersion(c));
		}
		Element l = XMLUtils.findChildElement(me, LAST_EDITED_TAG);
		if (l != null) {
			meta.setLastEditedVersion(readVersion(l));
		}
		return meta;
	}

	private static Meta.Version readVersion(Element e) {
		Meta.Version v = new Meta.Version();
		v.setVersionNumber(attr(e, "version"));
		v.setBuildNumber(attr(e, "buildNumber"));
		v.setAuthor(attr(e, "author"));
		v.setSource(attr(e, "source"));
		v.setDate(attr(e, "date"));
		v.setHost(attr(e, "host"));
		return v;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * Writes the meta element; nothing for null.
	 */
	public void writeMetaTag(PrintWriter pw, Meta meta) {
		if (meta == null) {
			return;
		}
		pw.println("  <" + META_TAG + ">");
		writeVersion(pw, CREATE_TAG, meta.getCreateVersion());
		writeVersion(pw, LAST_EDITED_TAG, meta.getLastEditedVersion());
		pw.println("  </" + META_TAG + ">");
	}

	private static void writeVersion(PrintWriter pw, String tag, Meta.Version v) {
		if (v == null) {
			return;
		}
		StringBuilder sb = new StringBuilder("    <").append(tag);
		attr(sb, "version", v.getVersionNumber());
		attr(sb, "buildNumber", v.getBuildNumber());
		attr(sb, "author", v.getAuthor());
		attr(sb, "source", v.getSource());
		attr(sb, "date", v.getDate());
		attr(sb, "host", v.getHost());
		pw.println(sb.append("/>").toString());
	}

	private static void attr(StringBuilder sb, String name, String value) {
		if (!StrUtil.isEmpty(value)) {
			sb.append(' ').append(name).append("=\"").append(XMLUtils.encodeString(value)).append('"');
		}
	}
}
