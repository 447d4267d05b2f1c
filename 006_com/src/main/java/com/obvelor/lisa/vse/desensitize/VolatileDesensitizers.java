package com.obvelor.lisa.vse.desensitize;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads the registered desensitizers from the de-identify.xml definition file.
 * <br/>
 * By default the file is looked up in the LISA home directory.
 * <br/>
 * Every "filter" and "pattern" element inside a "volatiles" element below the document root
 * is turned into an instance of the class named by its "provider".
 *
 * <pre>
 * &lt;volatiles&gt;
 *   &lt;filter type="attribute" caps="args" name=""&gt;       // not recommended as this may be different on subsequent calls to a same scenario
 *     &lt;key&gt;Server&lt;/key&gt;
 *     &lt;replacement&gt;${SCENARIO_NUMBER}&lt;/replacement&gt;
 *     &lt;provider&gt;com.obvelor.lisa.vse.desensitize.NVPairProvider&lt;/provider&gt;
 *   &lt;/filter&gt;
 *
 *   &lt;filter type="args" caps="args, attrs" name="accts"&gt;
 *     &lt;key&gt;Acct&lt;/key&gt;
 *     &lt;replacement&gt;${ACCT_NUM}&lt;/replacement&gt;
 *     &lt;provider&gt;javaclass.instance&lt;/provider&gt;
 *   &lt;/filter&gt;
 *
 *   &lt;pattern type="email" name="EMAIL" caps="args,attrs"&gt;
 *     &lt;regex&gt;[A-Za-z\.\-0-9]+@[A-Za-z\.\-0-9]+&lt;/regex&gt;
 *     &lt;replacement&gt;${lisa.newrandemail(${SCENARIO_NUMBER})}&lt;/replacement&gt;
 *     &lt;provider&gt;com.obvelor.lisa.vse.desensitize.LisaPropReplacer&lt;/provider&gt;  // specify your own if needed
 *   &lt;/pattern&gt;
 *
 *   &lt;pattern type="ssn" name="SSN" caps="args,attrs,md"&gt;
 *     &lt;regex&gt;[0-9]{3}-?[0-9]{2}-?[0-9]{4}&lt;/regex&gt;
 *     &lt;replacement&gt;${lisa.newrandssn(${SCENARIO_NUMBER})}&lt;/replacement&gt;
 *     &lt;provider&gt;com.obvelor.lisa.vse.desensitize.LisaPropReplacer&lt;/provider&gt;  // specify your own if needed
 *   &lt;/pattern&gt;
 * &lt;/volatiles&gt;
 * </pre>
 */
public class VolatileDesensitizers {

	private static final Log logger = LogFactory.getLog(VolatileDesensitizers.class);

	private VolatileDesensitizers() {
		// static helpers only
	}

	/**
	 * Reads the de-identify.xml from the LISA home directory.
	 *
	 * @return a list of VolatileDesensitizerStrategy
	 */
	public static List<VolatileDesensitizerStrategy> getRegisteredVolatileDesensitizers() {
		return getRegisteredVolatileDesensitizers(Environment.getLisaHomeFile(""));
	}

	/**
	 * Reads the de-identify.xml from the given directory.
	 * <br/>
	 * If any encountered XML is bad, then don't even try to salvage anything.
	 *
	 * @param path the directory holding the de-identify.xml
	 * @return a list of VolatileDesensitizerStrategy
	 */
	public static List<VolatileDesensitizerStrategy> getRegisteredVolatileDesensitizers(String path) {
		List<VolatileDesensitizerStrategy> ret = new ArrayList<VolatileDesensitizerStrategy>();

		// Adds a separator only when it is missing, so "home" and "home/" both resolve to the same
		// file.
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		path += "de-identify.xml";

		try {
			Document doc = XMLUtils.openXMLDoc(path);
			// Only "volatiles" elements directly under the root are read, and all filters are
			// loaded before any patterns within each element.
			for (Element volatiles : XMLUtils.getChildNodeList(doc.getDocumentElement(), "volatiles")) {
				parseFilters(XMLUtils.getChildNodeList(volatiles, "filter"), ret);
				parseFilters(XMLUtils.getChildNodeList(volatiles, "pattern"), ret);
			}

		} catch (Throwable th) {
			logger.error(th, th);
			throw new RuntimeException(th);
		}

		return ret;
	}

	private static final void parseFilters(List<Element> filters, List<VolatileDesensitizerStrategy> ret) throws Exception {
		for (Element elem : filters) {
			String provider = XMLUtils.getAttributeOrChildText(elem, "provider");
			// the replacement is looked up here, the instance reads it again itself in initialize
			XMLUtils.findChildGetItsText(elem, "replacement");

			// should be able make a class instance for this
			Class<?> clazz = Class.forName(provider);
			// The provider must name a class with a public no-argument constructor that implements
			// VolatileDesensitizerStrategy, otherwise the cast or the instantiation throws.
			VolatileDesensitizerStrategy vds = (VolatileDesensitizerStrategy) clazz.newInstance();
			vds.initialize(elem);
			ret.add(vds);
		}
	}
}
