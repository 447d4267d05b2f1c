/*
 * Loads XSD schemas from URLs into XmlSchema objects and builds sample XML documents from them.
 * processXSDSchemas installs the caller's TestExec on the current thread and optionally adds the
 * standard schemas. It then reads each URL through an XmlSchemaCollection whose resolver tries the
 * standard zipped locator before opening the URL. The createSampleXMLDocument overloads look up an
 * element or type in the loaded schemas, reset numbering state, and hand the tree building to
 * WSDLSchemaUtils before pretty-printing. A static flag turns parse errors from log entries into
 * RuntimeExceptions.
 */
package com.obvelor.lisa.ws.nx;

import com.ibm.wsdl.util.StringUtils;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WSUtilities.ZippedWSDLLocator;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils.BuildSampleOptions;
import com.obvelor.lisa.xml.CommTransEntityResolver;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.commons.schema.SchemaBuilder;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.apache.xerces.impl.xs.SchemaSymbols;
import org.xml.sax.InputSource;

/**
 * Helper for parsing XSD schemas.
 */
public class XSDSchemaUtils {

    private static final Log log = LogFactory.getLog(XSDSchemaUtils.class);

    private static ThreadLocal<Integer> nsIndex = new ThreadLocal<Integer>();

    /**
     * Static, so once turned on it affects every thread and every later call; nothing in this
     * class resets it.
     */
    private static boolean throwException = false;

    public static void turnOnThrowException() {
        throwException = true;
    }

    /**
     * When throwException is set, each of these helpers throws a RuntimeException carrying the
     * message, and the cause if one is given, instead of logging it.
     */
    private static void logWarnOrThrow(String s) {
        if (throwException) {
            throw new RuntimeException(s);
        } else {
            log.warn(s);
        }
    }

    private static void logErrorOrThrow(String s) {
        if (throwException) {
            throw new RuntimeException(s);
        } else {
            log.error(s);
        }
    }

    private static void logErrorOrThrow(String s, Exception e) {
        if (throwException) {
            throw new RuntimeException(s, e);
        } else {
            log.error(s, e);
        }
    }

    //
    // Parsing XSDs methods
    //

    public static List<XmlSchema> processXSDSchemas(final TestExec testExec, final boolean includeStandardSchemas, final String... schemaURLs) {

    	// The thread's current TestExec is saved and restored in the finally block, so later work
    	// on this thread sees its own TestExec again even if parsing throws.
    	TestExec oldTestExec = WebServiceNode.getTestExecFromThread();
    	WebServiceNode.setupJustTestExec(testExec);
    	try{

    		List<XmlSchema> schemaResults = new ArrayList<XmlSchema>();

    		if (includeStandardSchemas) {
    			List<XmlSchema> schemas = WSDLSchemaUtils.getStandardSchemas(testExec);
    			if (schemas != null) {
    				schemaResults.addAll(schemas);
    			}
    		}

    		// initCache and clearCache bracket all the reads, so the builder's cache is shared
    		// across the URLs of one call and emptied afterwards.
    		SchemaBuilder.initCache();

    		for (String schemaURL : schemaURLs) {

    			// Each URL gets its own visited set. schemaResults.contains then decides which of
    			// its schemas are added.
    			processXSDForSchemas(testExec, schemaResults, schemaURL, new HashSet<String>());

    		}

    		return schemaResults;

    	} finally {
    		SchemaBuilder.clearCache();
    		WebServiceNode.setupJustTestExec(oldTestExec);
    	}

    }//processXSDSchemas

    private static void processXSDForSchemas(final TestExec testExec, List<XmlSchema> schemaResults, final String schemaURL, HashSet<String> xsds) {
    	if (xsds.contains(schemaURL)) {
    		return;
    	}
    	xsds.add(schemaURL);

    	XmlSchemaCollection schemaCol = new XmlSchemaCollection();
    	// The base URI lets relative includes and imports inside the schema resolve against
    	// schemaURL.
    	schemaCol.setBaseUri(schemaURL);

    	CommTransEntityResolver entityResolver = new CommTransEntityResolver(testExec, WSUtilities.getStandardLocator());
    	schemaCol.setSchemaResolver(new URIResolver() {

    		@Override
    		public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {

    			log.debug("getImportInputSource: parentLocation: " + baseUri);
    			log.debug("getImportInputSource: importLocation: " + schemaLocation);

    			try {
    				// Relative locations resolve against the parent: base file:/d/a.xsd with
    				// location types/b.xsd gives file:/d/types/b.xsd. With an empty baseUri the
    				// location must be absolute. Otherwise new URL throws MalformedURLException,
    				// an IOException that is logged and answered with null.
    				URL parentURL = StrUtil.isEmpty(baseUri) ? null : new URL(baseUri);
    				URL url = new URL(parentURL, schemaLocation);

    				ZippedWSDLLocator standardLocator = WSUtilities.getStandardLocator();
    				// The standard locator wins when it can supply the import; only otherwise is
    				// the URL opened directly.
    				if (standardLocator != null) {
    					InputSource source = standardLocator.getImportInputSource(baseUri, schemaLocation);
    					if (source != null) { return source; }
    				}

    				InputSource source = new InputSource(StringUtils.getContentAsInputStream(url));
    				// Setting the system id to the resolved URL lets imports nested inside this
    				// schema resolve relative to it.
    				source.setSystemId(url.toExternalForm());
    				return source;
    			} catch (IOException e) {
    				log.error("Unable to resolve resource for targetNamespace= " + targetNamespace + " schemaLocation= " + schemaLocation + " baseUri= " + baseUri, e);
    				return null;
    			}

    		}
    	});
    	schemaCol.setEntityResolver(entityResolver);

    	try {

    		InputSource inputSource = new InputSource(StringUtils.getContentAsInputStream(new URL(schemaURL)));
    		inputSource.setSystemId(schemaURL);
    		schemaCol.read(inputSource, null);

    		// Keeps only schemas that have a source URI and are not already in the list. Read
    		// failures go through logErrorOrThrow, so results may be partial when throwing is off.
    		for (XmlSchema xmlSchema : schemaCol.getXmlSchemas()) {
    			if (xmlSchema.getSourceURI() != null) {
    				if (!schemaResults.contains(xmlSchema)) {
    					schemaResults.add(xmlSchema);
    				}
    			}
    		}

    	} catch (IOException e) {
    		logErrorOrThrow("Unable to load schema from " + schemaURL, e);
    	}

    }//processXSDForSchemas

    //
    // Sample Doc creation methods
    //

    public static String createSampleXMLDocument(List<XmlSchema> schemaResults, QName elementName, String sourceNS, BuildSampleOptions options) {

        XmlSchemaElement schemaElement = WSDLSchemaUtils.findSchemaElement(schemaResults, elementName, sourceNS);
        return createSampleXMLDocument(schemaResults, schemaElement, options);

    }//createSampleXMLDocument

    public static String createSampleXMLDocument(List<XmlSchema> schemaResults, XmlSchemaElement sample, BuildSampleOptions options) {

        // Counters and the namespace index restart for every document, so the same element gives
        // the same numbering and ns prefixes on each call.
        options.resetNums();
        WSDLSchemaUtils.resetNsIndex();

        OMFactory factory = OMAbstractFactory.getOMFactory();
        Stack<XmlSchemaElement> processedElements = new Stack<XmlSchemaElement>();
        Stack<QName> processedTypes = new Stack<QName>();

        OMDocument document = factory.createOMDocument();

        WSDLSchemaUtils.buildSampleForSchemaElement(factory, schemaResults, document, processedElements, processedTypes, sample, "", false, options);

        // Only the root element is serialized, then pretty-printed.
        return XMLUtils.xmlPrettyFormatter(document.getOMDocumentElement().toString());

    }//createSampleXMLDocument

    public static String createSampleXMLDocument(List<XmlSchema> schemaResults, QName typeName, String sourceNS, QName elementName, boolean forceEmptyNamespace, BuildSampleOptions options) {

    	XmlSchemaType schemaType = WSDLSchemaUtils.findSchemaType(schemaResults, typeName, sourceNS);
    	return createSampleXMLDocument(schemaResults, schemaType, elementName, forceEmptyNamespace, options);

    }//createSampleXMLDocument

    public static String createSampleXMLDocument(List<XmlSchema> schemaResults, XmlSchemaType sample, QName elementName, boolean forceEmptyNamespace, BuildSampleOptions options) {

        options.resetNums();
        WSDLSchemaUtils.resetNsIndex();

        OMFactory factory = OMAbstractFactory.getOMFactory();
        Stack<XmlSchemaElement> processedElements = new Stack<XmlSchemaElement>();
        Stack<QName> processedTypes = new Stack<QName>();

        OMDocument document = factory.createOMDocument();

        // A type carries no element name, so a root named elementName is built here.
        // forceEmptyNamespace gives it no namespace; otherwise it gets elementName's namespace
        // with a prefix from buildUniquePrefix.
        OMNamespace ns = forceEmptyNamespace ? null : factory.createOMNamespace(elementName.getNamespaceURI(), buildUniquePrefix(elementName.getNamespaceURI()));
        
        OMElement root = factory.createOMElement(elementName.getLocalPart(), ns);
        document.addChild(root);
        
        WSDLSchemaUtils.buildSampleContentForSchemaType(factory, schemaResults, root, processedElements, processedTypes, sample.getBaseSchemaTypeName(), elementName.getNamespaceURI(), sample, false, options);

        return XMLUtils.xmlPrettyFormatter(document.getOMDocumentElement().toString());

    }//createSampleXMLDocument

	/**
	 * Reserved namespaces keep their usual prefixes: xml, xmlns, xsi and xs. Any other namespace
	 * gets ns plus the next index from WSDLSchemaUtils, for example ns3 when that index is 3.
	 * createSampleXMLDocument calls resetNsIndex before building each document.
	 */
	private static String buildUniquePrefix(String namespaceURI) {
		if (XMLConstants.XML_NS_URI.equals(namespaceURI)) return XMLConstants.XML_NS_PREFIX;
		if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) return XMLConstants.XMLNS_ATTRIBUTE;
		if (SchemaSymbols.URI_XSI.equals(namespaceURI)) return "xsi";
		if (SchemaSymbols.URI_SCHEMAFORSCHEMA.equals(namespaceURI)) return "xs";
		return "ns" + WSDLSchemaUtils.getNexNSIndex()+"";
	}

}
