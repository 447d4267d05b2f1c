/*
 * Runs an XPath query against XML taken from the step response and passes when the query selects
 * nodes or evaluates to true. The query is first expanded through test state. One of two engines
 * then runs it: a VTD route in XMLXPathUtils, or a DOM route that parses into a Document and
 * evaluates to an XObject. Node results from both routes go through assertOnNodeCount, which sets
 * the fail detail according to isAssertTrue but returns only whether nodes were found. Settings
 * sit in a ParameterList: the query as plain text and the namespace map as a serialized XML map.
 * initialize and writeSubXML convert that map to and from numbered nsMap children of the form
 * prefix=uri.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Assertion(
           nameKey = "com.obvelor.lisa.xml.AssertXMLXPath.name",
           descriptionKey = "com.obvelor.lisa.xml.AssertXMLXPath.description",
           moduleKey = "com.obvelor.lisa.xml.ModuleXML",
           category = "xml",
           controller = "com.obvelor.lisa.xml.AssertXMLXPathController",
           editor = "com.obvelor.lisa.xml.AssertXMLXPathEditor"
        )
public class AssertXMLXPath extends CheckResult {

	@NonNls
	public static final String copyrightNotice =
			"Copyright 2013 Example Vendor. All rights reserved";

	//=========================================================================
	// Member Data
	//=========================================================================

	private static Log log = LogFactory.getLog("com.obvelor.lisa.xml.AssertXMLXPath");
	public static final String XPATH_QUERY_TAG            = "xpathq";
	public static final String XPATH_QUERY_DESC           = ModuleLegacy.resources.get("test.xmlxpath.query.desc");

	public static final String NAMESPACE_MAPPING_TAG 	  = "nsMap";
	public static final String NAMESPACE_MAPPING_DESCRIPTION = ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.0");

	/**
	 * Holds the xpathq entry and, only when namespace mappings were read, an nsMap entry.
	 */
	private ParameterList     parameters              = new ParameterList();

	//=========================================================================
	// Implemented Methods
	//=========================================================================

	@Override
    public String getTypeName()                   {  return ModuleLegacy.resources.get("test.xmlxpath.typeNameMsg");  }
	public void setXPathQ(String param)                   {  parameters.addParameter(new Parameter(XPATH_QUERY_DESC, XPATH_QUERY_TAG, param, String.class));  }
	/**
	 * A missing query parameter reads as an empty string, not null.
	 */
	public String getXPathQ()                             {  Parameter p = parameters.getParameter(XPATH_QUERY_TAG);  return (p==null)?"":p.getValue();  }


	//=========================================================================
	// Overridden Methods
	//=========================================================================

	@Override
    protected boolean evaluate(TestExec ts, Object oresult) {
		// These are given values before the try so that the finally block has something to record
		// if a later step throws.
		String xpath    = getXPathQ();
		String xml      = oresult.toString();
		try {
			xpath = ts.parseInState(getXPathQ());  // handle params/props in the query
			if (StrUtil.isEmpty(xpath)) {
				// The TestDefException is caught below, so an empty query ends as a fail detail
				// and a false result.
				throw new TestDefException(ts.getCurrentNodeName(), ModuleLegacy.resources.get("test.xmlxpath.musthavequery"), null);
            }
			xml = CXMLTools.getXMLFromRspPropObject(oresult);
			if (StrUtil.isEmpty(xml)) {
                // Returns false without setting any fail detail when the response yields no XML.
                return false;
            }
			xml = CXMLTools.addXMLDeclarationIfMissing(xml);

			// The engine is chosen globally through XMLXPathUtils.useVtd, not per assertion.
			if (! XMLXPathUtils.useVtd()) {
				return ossXPathAssert(ts, xpath, xml);
			} else {
				return vtdXPathAssert(xpath, xml);
			}
		} catch (Throwable tw) {
       		log.error(ModuleLegacy.resources.get("test.xmlxpath.failing"), tw);
    		setFailDetail(ModuleLegacy.resources.get("test.xmlxpath.failing") + tw.toString());
			return false;
       	} finally {
            // This runs on every exit, including returns from either engine, and records the last
            // xml and xpath values.
            setValueDetail(xml, xpath);
       	}
	}

	/**
	 * Determine if string representation of an xpath appears to be a boolean expression or a node expression
	 *
	 * @return true if xpath appears to be a boolean expression
	 */
	private boolean probableBooleanExpression(String xpath) {
		// This is a plain substring test. For example, "//item[@id='3']" contains '=' and so takes
		// the boolean route even though it selects nodes, while "//item" has none of these tokens
		// and is counted as nodes.
		String[] tokens = { "=", "<", ">", "!=" };

		boolean ret = false;

		for (String token : tokens) {
			if (xpath.contains(token)) {
			   ret = true;
			   break;
			}
		}

		return ret;
	}

	private boolean vtdXPathAssert(String xpath, String xml) throws Exception {
		int nodeCount;
		// The configured map is passed to the VTD calls as is, even when null; unlike the DOM
		// route, this route does not fall back to the document's own declarations.
		Map<String,String> prefixToNamespaceUriMap = this.getPrefixToNamespaceUriMap();

		if (probableBooleanExpression(xpath) ) {
			return XMLXPathUtils.vtdAssertXPathBooleanExpression(xpath, xml, prefixToNamespaceUriMap);
		}

		// node expression
		nodeCount = XMLXPathUtils.vtdNodeCount(xpath, xml, prefixToNamespaceUriMap);

        /**
         * Handle negative condition when negate flag is checked
         *
         */
        return assertOnNodeCount(xpath, nodeCount);
    }
	
	private boolean ossXPathAssert(TestExec ts, String xpath, String xml) throws IOException, SAXException, XPathExpressionException, Exception, TransformerException {
		Object rez;
		int nodeCount;
		Document document = XMLUtils.openXMLDocFromStrBuffer(xml);
		Map<String,String> prefixToNamespaceUriMap = this.getPrefixToNamespaceUriMap();

		if (prefixToNamespaceUriMap == null) {
			// Without a configured map, the prefixes declared in the parsed document are used
			// instead.
			prefixToNamespaceUriMap = XMLUtils.getPrefixToNamespaceUriMap(document);
		}

		ts.log(getTypeName(), ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.3", new Object[] { prefixToNamespaceUriMap }));
		rez = XMLXPathUtils.executeXPath(xpath, document, prefixToNamespaceUriMap);

		if (rez != null) {
			XObject xo = (XObject)rez;
			if (xo.getType() == XObject.CLASS_NODESET) {
				// A node-set result is judged by its length, the same way as on the VTD route.
				nodeCount = xo.nodelist().getLength();
		        /**
		         * Handle negative condition when negate flag is checked
		         *
		         */
		        return assertOnNodeCount(xpath, nodeCount);
			} else {
				String str = xo.str();
				// Other result types are converted with Boolean.valueOf(String), which is true
				// only for "true" in any case. A number such as "3" or the string "yes" therefore
				// counts as false. The fail detail follows assertOnNodeCount, with "1" as the
				// count.
				if ( !Boolean.valueOf(str) && !isAssertTrue()) {
		        	setFailDetail(ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.5", new String[] { xpath }));
		        } else if ( Boolean.valueOf(str) && isAssertTrue()) {
					setFailDetail(ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.6", new String[] { "1", xpath }));
				}
				return Boolean.valueOf(str);
			}
		} else {
			// A null result from executeXPath fails with its own detail message.
			setFailDetail(ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.4", new String[] { xpath }));
			return false;
		}
	}
	
    private boolean assertOnNodeCount(String xpath, int nodeCount) {
        // Only the fail detail depends on isAssertTrue; the return value does not. A count of 0
        // with isAssertTrue false gives the str.5 detail and false. A count of 2 with isAssertTrue
        // true gives the str.6 detail with 2 and true. A count of 2 with isAssertTrue false gives
        // no detail and true.
        if (nodeCount == 0 && !isAssertTrue()) {
        	setFailDetail(ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.5", new String[] { xpath }));
        } else if (nodeCount != 0 && isAssertTrue()) {
			setFailDetail(ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.6", new Object[] { Integer.valueOf(nodeCount), xpath }));
		}

        return (nodeCount > 0);
    }
            
	public ParameterList getCustomParameters() {
		return parameters;
	}
			
    /**
     * @return the configured prefix to namespace URI mapping, or null if none is set
     */
    public Map<String,String> getPrefixToNamespaceUriMap() {
        String xml = parameters.getParameterValue(NAMESPACE_MAPPING_TAG);
        // Each call parses the stored XML again; there is no cached map.
        return (Map<String,String>) XMLObjectSerialization.xmlToObject(xml);
    }

	public void initialize(Element node) throws TestDefException {
		String tmp = XMLUtils.findChildGetItsText(node, XPATH_QUERY_TAG);
		if (StrUtil.isEmpty(tmp)) {
            // A missing or empty query element is stored as an empty string.
            tmp = "";
        }
		parameters.addParameter(new Parameter(XPATH_QUERY_DESC, XPATH_QUERY_TAG, tmp, String.class));
		
		Map<String, String> namespacePrefixToUriMap = null;
		int i = 0;
		String value;
		
		// Reads nsMap0, nsMap1, ... until the first missing or empty entry.
		do {
			value = XMLUtils.findChildGetItsText(node, NAMESPACE_MAPPING_TAG + i);

			if (!StrUtil.isEmpty(value)) {
				// The value is split at the first '=', so "a=urn:b=c" gives prefix "a" and URI
				// "urn:b=c". A value with no '=' makes indexOf return -1, and substring then
				// throws StringIndexOutOfBoundsException out of initialize.
				String prefix = value.substring(0, value.indexOf('='));
				String namespaceUri = value.substring(value.indexOf('=') + 1);

				if (namespacePrefixToUriMap == null) {
					// LinkedHashMap keeps the entries in the order they were read before the map
					// is serialized.
					namespacePrefixToUriMap = new LinkedHashMap();
				}

				namespacePrefixToUriMap.put(prefix, namespaceUri);
			}

			i++;
		} while (!StrUtil.isEmpty(value));

		// With no entries, no nsMap parameter is added at all.
		if (namespacePrefixToUriMap != null) {
			parameters.addParameter(new Parameter(NAMESPACE_MAPPING_DESCRIPTION, NAMESPACE_MAPPING_TAG, 
					XMLObjectSerialization.safeObjectToXML(namespacePrefixToUriMap), String.class));
		}
	}    

	public void writeSubXML(PrintWriter pw) {
		writeSubXML(pw, getCustomParameters());
	}
    
    public static void writeSubXML(PrintWriter pw, ParameterList parameterList) {
        Parameter parameter = parameterList.getParameter(XPATH_QUERY_TAG);
        // The xpathq element is always written, as an empty element when there is no query.
        XMLUtils.streamTagAndChild(pw, XPATH_QUERY_TAG, (parameter != null) ? parameter.getValue() : "");
        
		String xml = parameterList.getParameterValue(NAMESPACE_MAPPING_TAG);
        Map<String, String> namespacePrefixToUriMap = (Map<String, String>) XMLObjectSerialization.xmlToObject(xml);

		if (namespacePrefixToUriMap != null) {
			int i = 0;
			
			// Entries are renumbered from 0 in the stored map's iteration order, so gaps in the
			// original numbering do not survive. Each entry is written as key=value, the form that
			// initialize splits at the first '='.
			for (Map.Entry<String, String> entry : namespacePrefixToUriMap.entrySet()) {
				XMLUtils.streamTagAndChild(pw, NAMESPACE_MAPPING_TAG + i, entry.getKey() + '=' + entry.getValue());
				i++;
			}
		}        
    }

}
