/*
 * Loads the filters declared in de-identify.xml. Each filter element under each volatiles child of
 * the root becomes an instance of the class its provider names; that instance is created by
 * reflection, initialized with its element and kept in document order. getDesensitizationProvider
 * wraps this list and falls back to an empty one.
 */
package com.obvelor.lisa.desensitize;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VolatileDesensitizers {
	private static final Log log = LogFactory
			.getLog(VolatileDesensitizers.class);

	private VolatileDesensitizers() {
	}

	public static List<VolatileDesensitizerStrategy> getRegisteredVolatileDesensitizers() {
		return getRegisteredVolatileDesensitizers(Environment.getLisaHomeFile(""));
	}

	public static List<VolatileDesensitizerStrategy> getRegisteredVolatileDesensitizers(
			String path) {
		List<VolatileDesensitizerStrategy> result = new ArrayList<VolatileDesensitizerStrategy>();
		// Puts a separator before the file name when the path lacks one; for example, "/opt/lisa"
		// becomes "/opt/lisa/de-identify.xml".
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		path += "de-identify.xml";
		try {
			Document doc = XMLUtils.openXMLDoc(path);
			for (Element volatiles : XMLUtils.getChildNodeList(
					doc.getDocumentElement(), "volatiles")) {
				parseFilters(XMLUtils.getChildNodeList(volatiles, "filter"),
						result);
			}
			return result;
		} catch (Throwable th) {
			log.error(th, th);
			throw new RuntimeException(th);
		}
	}

	private static final void parseFilters(List<Element> elements,
			List<VolatileDesensitizerStrategy> result) throws Exception {
		for (Element filter : elements) {
			String providerClass = XMLUtils.getAttributeOrChildText(
					filter, "provider");
			// Map any provider name ending in LisaPropReplacer to this package's class.
			if (providerClass.endsWith("desensitize.LisaPropReplacer")) {
				providerClass = LisaPropReplacer.class.getName();
			}
			Class clazz = Class.forName(providerClass);
			VolatileDesensitizerStrategy instance = (VolatileDesensitizerStrategy) clazz
					.newInstance();
			instance.initialize(filter);
			result.add(instance);
		}
	}

	/**
	 * @return the strategies of the de-identify.xml in the LISA home; none when that file is
	 *         missing or cannot be read
	 */
	public static DesensitizationProvider getDesensitizationProvider() {
		// When the file is missing, this returns an empty provider without trying to parse
		// anything.
		if (!new File(Environment.getLisaHomeFile("de-identify.xml")).isFile()) {
			return new DesensitizationProvider(new ArrayList<VolatileDesensitizerStrategy>());
		}
		try {
			return new DesensitizationProvider(getRegisteredVolatileDesensitizers());
		} catch (RuntimeException ex) {
			log.error("The de-identify.xml could not be read; nothing is de-identified.", ex);
			return new DesensitizationProvider(new ArrayList<VolatileDesensitizerStrategy>());
		}
	}
}
