/*
 * Evaluates XPath over XML by two routes: Xalan's XPathAPI against a DOM Document, and VTD-XML
 * against raw text. The static initializer reads the system property lisa.xpath.useVtd and logs a
 * Xalan environment check at debug level. It also forces VTD off if the VTD classes cannot be
 * loaded; callers read useVtd() to pick a route. Each VTD method builds a fresh AutoPilot through
 * createAutoPilot, which encodes and parses the text and declares namespace prefixes.
 * makeStringResponse and its helpers turn Xalan results into plain text.
 */
package com.obvelor.lisa.xml;

import com.obvelor.util.XMLProlog;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.xpath.XALANPrefixResolver;
import com.ximpleware.AutoPilot;
import com.ximpleware.EOFException;
import com.ximpleware.EncodingException;
import com.ximpleware.EntityException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xalan.xslt.EnvironmentCheck;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLXPathUtils {

  protected static Log log = LogFactory.getLog("com.obvelor.lisa.xml.XMLXPathUtils");
  
  /**
   * True only when the property asks for VTD and the VTD classes are found at class
   * initialization.
   */
  private static boolean useVtd = false;
  
  static {
    // Boolean.getBoolean yields true only when the property exists and equals "true", ignoring
    // case; an absent property leaves VTD off.
    useVtd = Boolean.getBoolean("lisa.xpath.useVtd");
    logXalanSystemCheck();
    if (useVtd) {
      try {
        // Loading AutoPilot by name checks that VTD-XML is on the classpath before any VTD method
        // is used.
        Class.forName("com.ximpleware.AutoPilot");
      } catch (Exception e) {
        log.error("You have told LISA to use vtd but it's not in the classpath???? fix that or set lisa.xpath.useVtd=false", e);
        useVtd = false;
      }
    }
  }
  
  public static final boolean useVtd() {
    return useVtd;
  }
  
  public static XObject executeXPath(String expression, Document document, Map<String, String> prefixToNamespaceUriMap) throws Exception {
  
    // Namespace prefixes in the expression are resolved through the given map.
    XALANPrefixResolver prefixResolver = new XALANPrefixResolver(prefixToNamespaceUriMap);
    return XPathAPI.eval(document, expression, prefixResolver);
  
  }

  /**
   * Only a NodeList or an XObject is converted; any other input, including null, returns null. A
   * non-null result is trimmed.
   */
  public static String makeStringResponse(Object in) throws Exception {
    String out = null;
    if (in instanceof NodeList) {
      out = buildXMLStringFromNodeList((NodeList)in);
    } else if(in instanceof XObject) {
      out = buildStringFromXObject((XObject)in);
    }
    if (out != null) {
      out = out.trim();
    }
    return out;
  }

  public static String buildXMLStringFromNodeList(NodeList list) throws IOException {
    if (list == null) {
      return null;
    }
    StringBuffer xml = new StringBuffer(list.getLength()*67);
    for (int i=0; i < list.getLength(); i++) {
      Node n = list.item(i);
      // Elements are serialized as XML, and any other node adds its node value. A newline
      // separates items, with none after the last, so three nodes give two newlines.
      if (n instanceof Element) {
        xml.append(XMLUtils.toXML((Element)n));
        if (list.getLength() > 1 && i < (list.getLength() -1)) {
          xml.append("\n");
        }
      } else {
        xml.append(n.getNodeValue());
        if (list.getLength() > 1 && i < (list.getLength() -1)) {
          xml.append("\n");
        }
      }
    }
    return xml.toString();

  }

  public static String buildStringFromXObject(XObject xo) throws Exception {
    if (xo == null) {
      return null;
    }
    String out;
    // A node-set result goes through the same node-list serializer; every other result type uses
    // its string value.
    if (xo.getType() == org.apache.xpath.objects.XObject.CLASS_NODESET) {
      out = buildXMLStringFromNodeList(xo.nodelist());
    } else {
      out = xo.str();
    }
    return out;
  }

  public static String vtdXpath(String xml, String xpathQuery, Map<String, String> prefixToNamespaceUriMap) throws Exception {
    String result;
    try {
      // Any failure, from parsing through evaluation, is logged and rethrown wrapped in a plain
      // Exception.
      AutoPilot ap = createAutoPilot(xml, prefixToNamespaceUriMap);
      ap.selectXPath(xpathQuery);
      result = ap.evalXPathToString();
    } catch (Exception vtdException) {
      log.error(vtdException);
      throw new Exception(vtdException);
    }
    return result;
  }

  /**
   * Fallback that parses the namespace mappings out of the raw xml text and declares them
   * so they can be used in xpath queries.
   *
   * @param xml            The xml response (as well as string representation as extracted by whatever xpath fn
   * @param ap             The way to declare xpath namespaces to use in xpath queries.
   */
  private static void parseNamespaces(String xml, AutoPilot ap) {
    // Only prefixed declarations are found, because the search text includes the colon; a default
    // xmlns="..." declaration is never matched.
    try {
      final String XMLNS = "xmlns:";
      final String doubleQuote = "\"";
      final String singleQuote = "'";

      int endQuoteOfUri;
      // Each search resumes at the closing quote of the previous URI. For example, xmlns:a="u1"
      // xmlns:b='u2' declares a->u1 and then b->u2.
      for( int i=xml.indexOf(XMLNS); i>-1; i = xml.indexOf(XMLNS, endQuoteOfUri) ) {
        // want to go from xmlns:myFoo="blah" to myFoo=blah-uri

        int equalsIndex = xml.indexOf("=",i);
        // The prefix is every character between "xmlns:" and the next "=", taken as is.
        String prefix = xml.substring(i+XMLNS.length(), equalsIndex);
        // Takes whichever of a double or single quote comes first; the closing quote must match
        // whichever opened the value.
        int  startQuoteOfUri = findNextSymbol(xml, equalsIndex, doubleQuote, singleQuote);
        String quoteSymbol = xml.substring(startQuoteOfUri, startQuoteOfUri+1);
        endQuoteOfUri = findNextSymbol(xml, startQuoteOfUri+1, quoteSymbol, null);
        // A value with no closing quote of the same kind aborts namespace parsing with an
        // XMLParsingException.
        if( endQuoteOfUri<0 ) {
          throw new XMLParsingException("No matching end quotes found for "+quoteSymbol);
        }
        String uri = xml.substring(startQuoteOfUri+1, endQuoteOfUri);

        // The reserved xml prefix is skipped; every other prefix found is declared.
        if (!"xml".equals(prefix)) {
          ap.declareXPathNameSpace(prefix, uri);
        }
      }
    } catch (RuntimeException e) {
      log.error("Possible malformed xml payload, could not parse namespace mappings", e);
      throw e;
    }

  }

  /**
   * Returns the earlier of the two symbols found from startIndex, or -1 if neither occurs. For
   * example, a double quote at 15 and a single quote at 12 give 12.
   */
  private static int findNextSymbol(String xml, int startIndex, String symbol, String altSymbol) {
    int index = xml.indexOf(symbol, startIndex);
    if( altSymbol!=null ) {
      int altIndex = xml.indexOf(altSymbol, startIndex);
      if( altIndex>-1 && (index<0 || altIndex<index) )
        index = altIndex;
    }
    return index;
  }


  public static void logXalanSystemCheck() {
    // Runs only when debug logging is on. Errors as well as Exceptions are caught, so a failing
    // check cannot break class initialization.
    if (log.isDebugEnabled()) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);

      try {
        boolean environmentOK = new EnvironmentCheck().checkEnvironment(pw);
        log.debug("Xalan env check ok: " + environmentOK);
        log.debug(sw.toString());
      } catch (Error e) {
        log.debug("", e);
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        sw.close();
        pw.close();
      } catch (Throwable e) {
        log.error("failed to close writers : non-fatal ", e);
      }
    }
  }

  public static boolean vtdAssertXPathBooleanExpression(String xpath, String xml, Map<String, String> prefixToNamespaceUriMap) throws Exception {
    boolean result;
    try {
      AutoPilot ap = createAutoPilot(xml, prefixToNamespaceUriMap);
      ap.selectXPath(xpath);
      // Evaluated as a boolean, so a node-set result counts as true when it is non-empty.
      result = ap.evalXPathToBoolean();
    } catch (Exception vtdException) {
      log.error(vtdException);
      throw new Exception(vtdException);
    }
    return result;
  }

  public static int vtdNodeCount(String xpath, String xml, Map<String, String> prefixToNamespaceUriMap) throws Exception {
    int nodeCount;
    try {
      AutoPilot ap = createAutoPilot(xml, prefixToNamespaceUriMap);
      ap.selectXPath(xpath);
      nodeCount=0;
      // Counts matches by stepping evalXPath until it returns -1, so no match gives 0.
      while (ap.evalXPath() != -1){
        nodeCount++;
      }
      if (log.isDebugEnabled()) {
        log.debug("Nodecount "+nodeCount);
      }
    } catch (Exception vtdException) {
      log.error(vtdException);
      throw new Exception(vtdException);
    }
    return nodeCount;
  }

  // parses the whole document on every call
  private static AutoPilot createAutoPilot(String xml, Map<String, String> prefixToNamespaceUriMap) throws EncodingException, EOFException, EntityException, ParseException {
    // Encodes the text in the encoding its declaration names, else as UTF-8, regardless of the
    // platform default charset, so the bytes match what VTD reads. parse(true) turns on namespace
    // awareness.
    XMLProlog prolog = XMLProlog.parse(xml);
    byte[] bytes;
    try {
      bytes = xml.getBytes(prolog != null && prolog.getEncoding() != null ? prolog.getEncoding() : "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // An encoding name the JVM does not support falls back to UTF-8 bytes.
      bytes = xml.getBytes(Charset.forName("UTF-8"));
    }
    VTDGen vg = new VTDGen();
    vg.setDoc(bytes);
    vg.parse(true);
    VTDNav vn = vg.getNav();
    AutoPilot ap = new AutoPilot(vn);
    // A non-empty map is used on its own: only its prefixes are declared, and the text's xmlns
    // attributes are not read.
    if (prefixToNamespaceUriMap != null && !prefixToNamespaceUriMap.isEmpty()) {
      for (Map.Entry<String, String> e : prefixToNamespaceUriMap.entrySet()) {
        ap.declareXPathNameSpace(e.getKey(), e.getValue());
      }
    } else {
      // no mappings were handed in, so parse the namespace declarations out of the xml text
      parseNamespaces(xml, ap);
    }
    return ap;
  }

}
