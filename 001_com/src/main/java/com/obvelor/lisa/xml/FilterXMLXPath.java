package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports properties from XML on the last node.
 * <p>
 * Since this gets executed very often, we implement a cache.
 *
 */
@Filter(
		nameKey = "com.obvelor.lisa.xml.FilterXMLXPath.name",
		descriptionKey = "com.obvelor.lisa.xml.FilterXMLXPath.description",
		moduleKey = "com.obvelor.lisa.xml.ModuleXML",
		category = {"xml", "xml_favorites"},
		controller = "com.obvelor.lisa.xml.FilterXMLXPathController",
		editor = "com.obvelor.lisa.xml.FilterXMLXPathEditor"
		)
public class FilterXMLXPath extends FilterBaseImpl {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc. All rights reserved";
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.xml.FilterXMLXPath");

	public static final String XPATH_Q_TAG = "xpathq"; //$NON-NLS-1$
	public static final String XPATH_Q_DESC = ModuleLegacy.resources.get("test.xmlxpath.xpathq.desc", new String[0]); //$NON-NLS-1$
	public static final String PROPKEY_TAG = "prop"; //$NON-NLS-1$
	public static final String PROPKEY_DESC = ModuleLegacy.resources.get("test.xmlxpath.propkey.desc", new String[0]); //$NON-NLS-1$
	public static final String NAMESPACE_MAPPING_TAG = "nsMap"; //$NON-NLS-1$
	public static final String NAMESPACE_MAPPING_DESCRIPTION = ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.0", new String[0]);

	/*
	 *  Counters for the hits and misses on the XPath and namespace map caches.
	 */
	private static final AtomicLong cacheHits = new AtomicLong(); 
	private static final AtomicLong cacheMisses = new AtomicLong(); 
	
	private ParameterList parameters = new ParameterList();
    private static final String TYPENAME = ModuleLegacy.resources.get("test.xmlxpath.filter", new String[0]); //$NON-NLS-1$

	// UNKNOWN means the duplicate-prefix check has not run yet for this filter instance.
	private static enum TriState {UNKNOWN, TRUE, FALSE};
	
	private TriState hasNamespaceDefinedMultipleTimes = TriState.UNKNOWN;
	
	public String getTypeName() { return TYPENAME; }

	// ------------------
    // method definitions
    // ------------------

	public void setXPathQuery(String xpath) {
        // These accessors assume initialize has already added the parameter; otherwise
        // getParameter is dereferenced on null.
        parameters.getParameter(XPATH_Q_TAG).setValue(xpath);
    }
	public String getXPathQuery() {
        return parameters.getParameter(XPATH_Q_TAG).getValue();
    }

	public void setPropKey(String propKey) {
        parameters.getParameter(PROPKEY_TAG).setValue(propKey);
    }
	public String getPropKey() {
        return parameters.getParameter(PROPKEY_TAG).getValue();
    }
	public ParameterList getParameters() {
        return parameters;
    }
	
	/**
	 * If the user has specified that the namespace prefix to URI map should be loaded from
	 * the test-script, then this method will return that map as defined in the test-script,
	 * otherwise it will return null in which case the namespace mappings (one way or
	 * another) need to be retrieved from the XML supplied. Example mappings that would be
	 * in a test-script:
	 * <pre>
	 * 	  SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/
	 * 	  SOAP-ENC=http://schemas.xmlsoap.org/soap/encoding/
	 * 	  xsi=http://www.w3.org/2001/XMLSchema-instance
	 * 	  xsd=http://www.w3.org/2001/XMLSchema
	 * </pre>
	 * 
	 * @return the prefix to namespace URI map, or null
	 */
	public Map<String, String> getPrefixToNamespaceUriMap() {
		String xml = parameters.getParameterValue(FilterXMLXPath.NAMESPACE_MAPPING_TAG);
		return (Map<String, String>) XMLObjectSerialization.xmlToObject(xml);
	}

	public boolean subPreFilter(TestExec ts){
		return false;
	}
	
	/**
	 * Evaluates the XPath query against the value to filter and stores the result
	 * in the property.
	 */
	@SuppressWarnings("deprecation")
	public boolean subPostFilter(TestExec ts) throws TestRunException{
    	// The value is fetched a second time below, so a non-null result here does not guarantee
    	// the conversion to XML succeeds.
    	Object r = getValueToFilter(ts);
    	if (r == null) {
    	    ts.warn("No content to filter", 
                    "The property value was empty, the property key was '"
                    + (StrUtil.isEmpty(getValueToFilterPropKey()) 
                            ? ModuleXML.resources.get("autogen.xml.FilterXMLXPath.str.0", new String[0]) 
                            : getValueToFilterPropKey())
                    + "'");//TODO: l10n
    		return false;
    	}
    	// Property references are expanded before the declaration is added, so the caches are
    	// keyed on the fully expanded text.
    	String xml = ts.parseInState(CXMLTools.getXMLFromRspPropObject(getValueToFilter(ts)));
        xml = CXMLTools.addXMLDeclarationIfMissing(xml);
    	try {
			String xpathQuery = ts.parseInState(getXPathQuery());
            String xpathResult;
            if (XMLXPathUtils.useVtd())
            {
                xpathResult = XMLXPathUtils.vtdXpath(xml, xpathQuery, null);
                
            }
            else
            {
                xpathResult = ossXPath(ts, xml, xpathQuery);
            }
			if (xpathResult!=null) {
				// The property receives the error message when the query is invalid, but is left
				// unchanged when the query matches nothing.
				ts.setStateValue(getPropKey(), xpathResult);
			} else {
				reportValueNotFound(ts, xpathQuery);
			}
		} catch (TransformerException e) {
            String message = ModuleXML.resources.get("autogen.xml.FilterXMLXPath.str.1", new String[]{e.getMessage()});
			ts.setStateValue(getPropKey(), message);
            log.info(message,e);
            ts.warn("Invalid XPath defined in XML XPath filter", "Invalid XPath defined in XML XPath filter: " + getXPathQuery(), e);
		} catch (Exception e) {
			log.error("Failed to execute XMLXPath filter. ", e);
            ts.warn("Unexpected error while executing XML XPath filter", "An Exception was thrown while trying to process XML XPath filter:\n" + getXPathQuery() + "\non\n" + StrUtil.getEventDataInMaxLen(xml), e);
		}
	    
	    return false;
	}

    /**
     * Evaluates the xpath expression against the parsed XML document, using the namespace
     * and XPath result caches.
     * 
	 * @param ts the test execution object
     * @param xml to evaluate the xpath expression against
     * @param xpathQuery the xpath query
     * @return the resulting xpath query
     * @throws Exception if any exceptional conditions occur
     */
	private String ossXPath(TestExec ts, String xml, String xpathQuery) throws Exception {
		Map<String,String> prefixToNamespaceUriMap = null,
                           prefixNamespaceMapFromXML;
        Document document = null;
        boolean useNamespaceCache = true;
        
        // The duplicate-prefix check runs once per filter instance, on the first document only;
        // its answer is then applied to every later document.
        synchronized (this) {
            if (hasNamespaceDefinedMultipleTimes == TriState.UNKNOWN) {
                // we need to determine if the same XML has a particular namespace prefix
                // defined multiple times, if so then don't use the cache for this XML document
                document = XMLUtils.openXMLDocFromStrBuffer(xml);
                Map<String,Set<String>> m = XMLUtils.getPrefixToNamespaceUriListMap(document);
                hasNamespaceDefinedMultipleTimes = TriState.FALSE;
                for (Set<String> defns : m.values()) {
                    if (defns.size()>1) {
                        // this XML document has a namespace prefix defined more than once, don't use
                        // the namespace cache
                        hasNamespaceDefinedMultipleTimes = TriState.TRUE;
                        // Only the call that finds duplicates skips the namespace cache; later
                        // calls leave useNamespaceCache true even though the state is TRUE.
                        useNamespaceCache = false;
                        break;
                    }
                }
            }
        }
        
        /* if we have a namespace prefix defined against a different URI in the same XML Doc, then
         * the namespace map is built without the cache
         */
        if (!useNamespaceCache) {
            ts.log(ModuleXML.resources.get("autogen.xml.FilterXMLXPath.str.2", new String[0]));
            // A mapping from the test script takes priority; otherwise the prefixes are read from
            // the document itself.
            prefixNamespaceMapFromXML = getPrefixToNamespaceUriMap();
            
            if (prefixNamespaceMapFromXML != null) {
                prefixToNamespaceUriMap = prefixNamespaceMapFromXML;
            } else {
                if (document==null) {
                    document = XMLUtils.openXMLDocFromStrBuffer(xml);
                }
                prefixToNamespaceUriMap = XMLUtils.getPrefixToNamespaceUriMap(document);
            }
		} else {
            prefixNamespaceMapFromXML = getPrefixToNamespaceUriMap();
            prefixToNamespaceUriMap = prefixNamespaceMapFromXML != null
                    ? prefixNamespaceMapFromXML
                    : XPathXmlCache.getNamespace(xml);
            if (prefixNamespaceMapFromXML == null && prefixToNamespaceUriMap != null && log.isDebugEnabled()) {
                log.debug("Cache hit on namespace map");
            }
            if (prefixToNamespaceUriMap==null) {
                if (log.isDebugEnabled()) {
                    log.debug("cache miss on namespace map");
                }
                
                // namespace map was not in cache, and the test script gives none: read it from
                // the document
                if (document==null) {
                    document = XMLUtils.openXMLDocFromStrBuffer(xml);
                }
                prefixToNamespaceUriMap = XMLUtils.getPrefixToNamespaceUriMap(document);
                
                // now put it in the cache since this document does not have any prefixes used to
                // defined different namespaces
                XPathXmlCache.putNamespace(xml, prefixToNamespaceUriMap);
            }
        }
        
		ts.log(getTypeName(), ModuleXML.resources.get("autogen.xml.AssertXMLXPath.str.3",new Object[]{prefixToNamespaceUriMap}));
		
		// Results are keyed on query, namespace map and xml text together, so the same query with
		// a different map misses the cache.
		String xpathResult = XPathXmlCache.getXPathResult(xpathQuery, prefixToNamespaceUriMap, xml); 
        if (xpathResult != null) {
            cacheHits.incrementAndGet();
            if (log.isDebugEnabled()) {
                log.debug("Xpath query cache hit. query: "+ xpathQuery + " result : "+ xpathResult) ;
            }
        }
		if (xpathResult==null) {
            if (log.isDebugEnabled()) {
                log.debug("cache miss on xpath query");
            }
            cacheMisses.incrementAndGet();
            // The document is parsed only once per call and reused if the namespace step already
            // parsed it.
            if (document==null) {
                document = XMLUtils.openXMLDocFromStrBuffer(xml);
            }
			xpathResult = XMLXPathUtils.buildStringFromXObject(XMLXPathUtils.executeXPath(xpathQuery, document, prefixToNamespaceUriMap));
			XPathXmlCache.putXPathResult(xpathQuery, prefixToNamespaceUriMap, xml, xpathResult);
		}
		
		return xpathResult;
	}


	private static void reportValueNotFound(TestExec ts, String qry) {
		StringBuffer sb = new StringBuffer(ModuleLegacy.resources.get("test.xmlxpath.failed.match", new String[0])); //$NON-NLS-1$
		sb.append(" ").append(qry); //$NON-NLS-1$
        String nn = (ts.getCurrentNode() == null) ? ModuleXML.resources.get("autogen.xml.AssertXMLDiff.str.3", new String[0]) : ts.getCurrentNode().getName();
		String msg = sb.toString();
        ts.warn(nn, msg);
	}

	
	public void initialize(Element node) throws TestDefException {
        // Marked thread-safe; the only shared mutable field is the tri-state, which is guarded by
        // synchronized in ossXPath.
        setThreadSafe(true);

		// load token
		String tmp = XMLUtils.findChildGetItsText(node, XPATH_Q_TAG);
		if (StrUtil.isEmpty(tmp)) {
			tmp = ""; //$NON-NLS-1$
		}
        parameters.addParameter(new Parameter(XPATH_Q_DESC, XPATH_Q_TAG, tmp, String.class));

		// load property key
		tmp = XMLUtils.findChildGetItsText(node, PROPKEY_TAG);
		if (StrUtil.isEmpty(tmp)) {
			tmp = ""; //$NON-NLS-1$
		}
        parameters.addParameter(new Parameter(PROPKEY_DESC, PROPKEY_TAG, tmp, TestExec.PROPERTY_PARAM_TYPE));

		int i = 0;
		String value;
		Map<String, String> namespacePrefixToUriMap = null;
		do { 
			// first check for nsMap0, if not exists, then check for nsMap1 and so forth until nothing
			// is found 
			value = XMLUtils.findChildGetItsText(node, NAMESPACE_MAPPING_TAG+String.valueOf(i));
			if (!StrUtil.isEmpty(value)) {
				// Entries are split at the first '='; an entry with no '=' makes indexOf return -1
				// and substring throw.
				String prefix = value.substring(0, value.indexOf('='));
				String namespaceUri = value.substring(value.indexOf('=')+1);
				if (namespacePrefixToUriMap == null) {
					// A LinkedHashMap keeps the script order, so writeXML numbers the entries back
					// out in the same order.
					namespacePrefixToUriMap = new LinkedHashMap<String, String>();
				}
				namespacePrefixToUriMap.put(prefix, namespaceUri);
			}
			i++;
		} while (!StrUtil.isEmpty(value));  

		// With no nsMap entries the parameter is left out, so getPrefixToNamespaceUriMap returns
		// null and the namespaces come from the XML.
		if (namespacePrefixToUriMap!=null) {
	        parameters.addParameter(
				new Parameter(
					NAMESPACE_MAPPING_DESCRIPTION, 
					NAMESPACE_MAPPING_TAG, 
					XMLObjectSerialization.safeObjectToXML(namespacePrefixToUriMap), 
					String.class));
		}
	}

	public void writeSubXML(PrintWriter ps) {
		writeXML(ps, getParameters());
	}
	public static void writeXML(PrintWriter ps, ParameterList pl) {
		com.obvelor.util.Parameter parameter = pl.getParameter(PROPKEY_TAG);
		XMLUtils.streamTagAndChild(ps, PROPKEY_TAG, parameter != null ? parameter.getValue() : "");
		parameter = pl.getParameter(XPATH_Q_TAG);
		XMLUtils.streamTagAndChild(ps, XPATH_Q_TAG, parameter != null ? parameter.getValue() : "");
        
        String xml = pl.getParameterValue(NAMESPACE_MAPPING_TAG);
        Map<String, String> namespacePrefixToUriMap = (Map<String, String>) XMLObjectSerialization.xmlToObject(xml);
        if (namespacePrefixToUriMap != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : namespacePrefixToUriMap.entrySet()) {
                // Entries are renumbered from 0 in map order, for example nsMap0=SOAP-ENV=...,
                // nsMap1=xsd=...; initialize reads them back the same way.
                XMLUtils.streamTagAndChild(ps, NAMESPACE_MAPPING_TAG+String.valueOf(i), entry.getKey()+"="+entry.getValue());
                i++;
            }
        }
	}

    /**
     * Clears the XPath and namespace caches and resets the hit and miss counters.
     */
    public static synchronized void resetCaches() {
        // The counters are static and shared by every filter instance.
        XPathXmlCache.clearCaches();
        cacheHits.set(0);
        cacheMisses.set(0);
    }

    /**
     * @return the total number of cache hits on the XPath result cache
     */
    public static long getCacheHits() {
        return cacheHits.longValue();
    }

    /**
     * @return the total number of cache misses on the XPath result cache
     */
    public static long getCacheMisses() {
        return cacheMisses.longValue();
    }
    
 }
