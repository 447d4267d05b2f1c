/*
 * Holds one data-capable UI element found on a page, with its page id, position, label, element
 * type, xpath and sample value, and writes it to and reads it from a Property XML element.
 * Equality and hashing use only pageId and xpath, while ordering uses a string built from pageId,
 * pageLocation and xpath.
 */
package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.utils.XmlWriter;
import com.obvelor.lisa.model.IWriteXML;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * DataProperty representation of the UIDataState
 *
 * <pre>labelText=UserInput</pre>
 */
public class UIDataProperty implements IWriteXML, Comparable<UIDataProperty>, VoyagerXmlConstants {

    // logical key for table: pageid + xpath
    final String pageId;
    final String pageLocation;
    final String label;
    final String type;
    final String xpath;
    final String sample;

    UIDataProperty(String pageId,
                       String pageLocation,
                       String label,
                       String type,
                       String xpath,
                       String sample) {
        this.pageId = pageId;
        this.pageLocation = pageLocation;
        this.label = label;
        this.type = type;
        this.xpath = xpath;
        this.sample = sample;
    }

    public String getKey() {
        return getKey(pageId, xpath);
    }

    /**
     * For example pageId "p1" and xpath "/a" give "p1 /a".
     */
    public static String getKey(String pageId, String xpath) {
        return pageId + " " + xpath;
    }

    /**
     * Builds a lookup probe: only pageId and xpath count for equals and hashCode, so the empty
     * fields do not matter.
     */
    public static UIDataProperty makePropertyKey(String pageId, String xpath) {
        return new UIDataProperty(pageId, "", "", "", xpath, "");
    }

    /**
     * Compared as text, so location "10" sorts before "2" on the same page, since "p1-10 /a" is
     * less than "p1-2 /a".
     */
    private String getSortKey() {
        return pageId + "-" + pageLocation + " " + xpath;
    }

    @Override
    public String toString() {
        return UIPageGraph.getRootId(pageId) + (StringUtils.isEmpty(label) ? "" : " " + label) + " " + type;
    }

    @Override
    public void writeXML(PrintWriter pw) {
        writeXml(new XmlWriter(pw));
    }

    public void writeXml(XmlWriter xml) {
        xml.leafTag("Property", "pageId", pageId, "pageLocation", pageLocation, "label", label,
                "type", type, "xpath", xpath, "sample", sample);
    }

    /**
     * Reads the same attribute names writeXml emits; under the DOM API an absent attribute comes
     * back as an empty string.
     */
    static UIDataProperty loadDataProperty(final UIPageGraph parent, final Element xml) {
        UIDataProperty dataProperty = new UIDataProperty(xml.getAttribute("pageId"), xml
                .getAttribute("pageLocation"), xml.getAttribute("label"), xml.getAttribute("type"),
                xml.getAttribute("xpath"), xml.getAttribute("sample"));

        return dataProperty;
    }

	@Override
	public int compareTo(UIDataProperty o) {
		if (o != null) {
			return getSortKey().compareTo(o.getSortKey());
		} else {
			// A null argument ranks below this property.
			return 1;
		}
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UIDataProperty)) {
			return false;
		}
		return getKey().equals(((UIDataProperty) obj).getKey());
	}

}
