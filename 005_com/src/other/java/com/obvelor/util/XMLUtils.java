package com.obvelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XMLUtils contains a set of tools for doing useful work against an XML
 * document.  They are:
 *
 * <li>Open an XML Document given an fn or an InputStream</li>
 * <li>Serialize the doc to an Output Stream</li>
 * <li>pointer math: findChildElement, getParentElementOf</li>
 * <li>text extraction: getChildText</li>
 * <li>Properties translation: stringToProperties, translateXMLtoProps</li>
 * <li>suuport for ECP related XML construct in the spec</li>
 */

public class XMLUtils {


    /**
     * Used to write strings.
     */
    private static int INDENT_SIZE = 64;
    private static char []INDENT = new char [INDENT_SIZE];
    static {
	for (int i=0 ; i < INDENT_SIZE ; i++ ) {
	    INDENT[i] = ' ';
	}
    }

    private static Logger cat = Logger.getLogger(XMLUtils.class.getName());

    /**
     * The optional attribute to place in an element if its content is a Base64 encoding
     * of the intended value of its content. The value is binary, most likely.
     */
    public static final String OUR_ENCODE_ATTRIBUTE = "itko_enc";

    /**
     * The value used when the encoding is Base64.
     */
    public static final String BASE64ENC = "base64";

    private static final String XMLNS_ATTRIBUTE_NAME = "xmlns";
    private static final String XML_RESERVED_NAMESPACE = "xml";

    private static ThreadLocal<DOMParser> threadLocalDOMParser =
        new ThreadLocal<DOMParser>() {
            protected synchronized DOMParser initialValue() {
                DOMParser parser = new DOMParser();
                try {
                    disableExternalEntities(parser);
                } catch (SAXException e) {
                    cat.warn("Unable to configure DOMParser: ", e);
                }
                return parser;
            }
    };

    private static ThreadLocal<XPath> threadLocalXPath =
        new ThreadLocal<XPath>() {
            protected synchronized XPath initialValue() {
                XPathFactory factory = XPathFactory.newInstance();
                return factory.newXPath();
            }
    };

    /**
     * The predefined XML entities.
     */
    private static String[] predef = {"&lt;", "&gt;", "&amp;", "&apos;", "&quot;"};
    private static Properties entities = new Properties();
    static {
	for (int i=0; i < predef.length; i++) {
	    entities.put(predef[i], predef[i]);
	}
    }

    /**
     * Private.
     */
    private XMLUtils() { }

    /**
     * Detects the set of all prefixes declared in the XML document.
     * (Document that one-prefix-per-uri is not allowed in xml.)
     *
     * Returns a Map with prefix as key and the namespace uri as value.
     */
    public static Map<String, String> getPrefixToNamespaceUriMap(Node node) throws XPathExpressionException {
        final Map<String, Set<String>> prefixToNamespaceUriListMap = getPrefixToNamespaceUriListMap(node);
        final Map<String, String> prefixToNamespaceUriMap = new HashMap<String, String>();

        for (Map.Entry<String, Set<String>> entry : prefixToNamespaceUriListMap.entrySet()) {
            prefixToNamespaceUriMap.put(entry.getKey(), entry.getValue().iterator().next());
        }

        return prefixToNamespaceUriMap;
    }

    /**
     * Converts entry into Document and detects the set of all prefixes declared in the XML document.
     * (Document that one-prefix-per-uri is not allowed in xml.)
     *
     * Fills the input Map 'fillPrefixNameMap' with prefix as key and the namespace uri as value. The
     * Map can be already used before.
     *
     * @returns the Document
     */
    public static Document getPrefixToNamespaceUriMap(String xml, Map<String, String> fillPrefixNameMap)
            throws XPathExpressionException, IOException, SAXException {

        final Document document = openXMLDocFromStrBuffer(xml);
        final Map<String, Set<String>> prefixToNamespaceUriListMap = getPrefixToNamespaceUriListMap(document);

        for (Map.Entry<String, Set<String>> entry : prefixToNamespaceUriListMap.entrySet()) {
            fillPrefixNameMap.put(entry.getKey(), entry.getValue().iterator().next());
        }
        return document;
    }

    /**
     * Detects the set of all prefixes declared in the XML document. The document can have duplicated
     * prefixes. (One-prefix-per-uri is not allowed by xml!) and also duplicate prefixes.
     *
     * Returns a Map with prefix as key and the set of namespace uri as value.
     */
    public static Map<String, Set<String>> getPrefixToNamespaceUriListMap(Node node) throws XPathExpressionException {
        final Map<String,  Set<String>> prefixToNamespaceUriListMap = new LinkedHashMap<String,  Set<String>>();

        if (node == null) {
            return prefixToNamespaceUriListMap;
        }

        final XPath xPath = threadLocalXPath.get();
        xPath.reset();

        // get all existing namespaces
        NodeList nodeList = (NodeList) xPath.evaluate("//namespace::*",
                node,
                XPathConstants.NODESET);

        int beginIndex = (XMLNS_ATTRIBUTE_NAME + ":").length();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);

            String prefix = "";
            String nodeName = item.getNodeName();
            if (beginIndex < nodeName.length()) {
                prefix = nodeName.substring(beginIndex);
            }
            String namespaceUri = item.getNodeValue();

            // process prefix
            if (!XML_RESERVED_NAMESPACE.equals(prefix)) {
                if (!prefixToNamespaceUriListMap.containsKey(prefix)) {
                    Set<String> namespaceUriSet = new LinkedHashSet<String>();
                    namespaceUriSet.add(namespaceUri);
                    prefixToNamespaceUriListMap.put(prefix, namespaceUriSet);
                } else {
                    Set<String> namespaceUriList = prefixToNamespaceUriListMap.get(prefix);
                    namespaceUriList.add(namespaceUri);
                }
            }
        }

        xPath.reset();

        return prefixToNamespaceUriListMap;
    }

    /**
     * Read in an XML file and translate to java.util.Properties.
     *
     * @param fname path to XML file to translate to properties
     * @param tagName W/in fname, the XML tag to map to Properties entry (e.g. "sys_property")
     * @param keyName W/in tagName, the tag's attribute that is the Properties key (e.g. "name")
     * @param valName W/in tagName, the tag's attribute that is the Properties value (e.g. "value")
     * @return Properties - Java-style properties for easy storing/reading elsewhere
     *
     * @see #putElementsInTable(Element, String, String, String)
     */
    public static Properties translateXMLtoProps(String fname, String tagName, String keyName, String valName) {
        try {

            if (fname == null) { return null; }

            Document doc = openXMLDoc(StreamHelp.fileOpener(fname));
            Element p = doc.getDocumentElement();
            Hashtable<String,String> ht = putElementsInTable(p,tagName,keyName,valName);

            Properties props = new Properties();
            props.putAll(ht);
            return props;

        }
        catch (Exception ex) {
            cat.error("Exception in translateXMLToProps(): ", ex);
            return null;
        }
    }

    /**
     * Prints the structure of the XML file fn to o.
     */
    public static void dumpXML(PrintWriter o, String fn) {
        try {
	    Document doc = openXMLDoc(StreamHelp.fileOpener(fn));
	    Element el = doc.getDocumentElement();

	    printElement(o, el);
	    o.println("End document");
        }
        catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static void printElement(PrintWriter out, Element el) {

	int type;
	String en = el.getTagName();
	out.println("Start element: "+en);
	NamedNodeMap map = el.getAttributes();
	for (int i = 0;; i++) {
	    Attr attr = (Attr)map.item(i);
	    if (attr == null) { break; }
	    out.println("Attribute: "+attr.getName()+"="+attr.getValue());
	}
	if (el.hasChildNodes()) {
	    NodeList nl = el.getChildNodes();
	    for (int i=0;; i++) {
		Node n = nl.item(i);
		if (n==null) { break; }
		type = n.getNodeType();
		if (type == Node.ELEMENT_NODE) {
		    Element e = (Element)n;
		    printElement(out, e);
		}
		else if (type == Node.TEXT_NODE) {
		    Text t = (Text)n;
		    out.println("Text: "+t.getData());
		}
	    }
	}
	out.println("End Element: "+en);
    }

    // XML invalid chars http://www.w3.org/TR/REC-xml/#charsets
    /**
     *
     * Checks "an XML Char" To be absoultely correct the following should hold true
     * AsString = isAllSafeXMLBytes(string)
     * and _AnswerBytes = string.getBytes()
     * AsBase64String =  com.obvelor.util.Base64.encodeBytes(_AnswerBytes);
     * isAllSafeXMLBytes(AsBase64String) should always return true....
     *
     * Of course a Base64 encoding may bloat the original
     *
     * @param val
     * @return true if val is not null and contains only valid XML chars
     */
    public static boolean isAllSafeXMLBytes(final String val){
        if(val == null)return false;
        for(int i=0; i < val.length(); i++){
            char c = val.charAt(i);
            final int codePoint = (int)c;
            boolean ok = isSafeXmlChar(codePoint);
            if(!ok)return false;
        }//~for
        return true;
    }//end-isAllSafeXMLBytes

    private static boolean isSafeXmlChar(int codePoint) {
        return codePoint == 0x9 || codePoint == 0xa || codePoint == 0xD || //
            (codePoint >= 0x20 && codePoint <= 0xD7FF) || //
            (codePoint >= 0xE000 && codePoint <= 0xFFFD) || //
            (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
    }

    /**
     * Removes the illegal / invalid characters from the xml string.
     * Useful in case the string contains weird characters which are not handled by the xml parser / formatter.
     *
     * @param val string to fix
     */
    public static String toAllSafeXMLString(final String val) {
        StringBuilder buffer = null;

        int length = val.length();
        for(int i = 0; i < length; i += Character.charCount(val.codePointAt(i))) {
            int c = val.codePointAt(i);
            if (!isSafeXmlChar(c)) {
                if (buffer == null) {
                    //first match, create buffer & copy valid chars before illegal char
                    buffer = new StringBuilder(length);
                    buffer.append(val, 0, i);
                }
            }

            //buffer is not created = no unsafe chars found so far
            else if (buffer != null) {
                //buffer contains unsage chars, append characters only if buffer has been created
                buffer.appendCodePoint(c);
            }
        }

        //null means we didn't find any invalid characters -> return original string
        return buffer == null ? val : buffer.toString();
    }

    /**
     * Translate from the given string to a properly encoded
     * XML string.  All base characters greater than 128
     * and all artificial xml entities as shown in predef
     * are changed over the the xml entity representation.
     *
     * The opposite of this method is decodeString(String)
     *
     * @param string the string to be encoded
     *
     * @return the XML encoded string
     */
    public static String encodeString(String string){

	if (string == null) { return ""; }
	StringBuilder clean = new StringBuilder(string.length()+16);
	for (int loop=0; loop<string.length(); loop++) {
	    loop += encodeAt(clean, string, loop) - 1;
	}
	return clean.toString();
    }

    public static void encodeString(PrintWriter out, String string) {
	if (string == null) { return; }
	StringBuilder buffer = new StringBuilder(1032);
	for (int loop=0; loop<string.length(); loop++) {
	    loop += encodeAt(buffer, string, loop) - 1;
	    if (buffer.length() > 1024) {
		out.write(buffer.toString());
		buffer.setLength(0);
	    }
	}
	if (buffer.length() > 0) {
	    out.write(buffer.toString());
	}
    }

    private static int encodeAt(StringBuilder buffer, String string, int index) {
        int code = string.codePointAt(index);
        if (code >= 0x10000) {
            buffer.append("&#").append(code).append(';');
            return 2;
        }
        encode(buffer, string.charAt(index));
        return 1;
    }

    private static void encode(StringBuilder buffer, char ch) {
        switch(ch) {
            case '&': buffer.append("&amp;"); break;
	    case '>': buffer.append("&gt;"); break;
	    case '<': buffer.append("&lt;"); break;
	    case '\'': buffer.append("&apos;"); break;
	    case '"': buffer.append("&quot;"); break;
	    case '\t':
	    case '\n':
	    case '\r':
		buffer.append("&#").append((int) ch).append(';');
		break;
            default :
                int code = ch;
                if (code >= 32 && code < 127) {
                    buffer.append(ch);
                } else {
                    // surrogate check
                    if (code < 0x10FFFF && (code < 0xD800 || code > 0xDFFF)) {
                        buffer.append("&#").append(Integer.toString(code)).append(";");
                    }
                }

        }
    }

    /**
     * This decodes any HTML or XML entities into the corresponding
     * characters.
     */
    public static String decodeString(String encodedString){
	return HTMLDecoder.decodeHtml(encodedString);
    }

    /**
     * @param fn name of file to open and create an XML Document from
     * @return the created XML doc
     */
    public static Document openXMLDoc(String fn)
        throws FileNotFoundException, IOException, org.xml.sax.SAXException {
        return openXMLDoc(fn, true);
    }

    /**
     * @param  fn path to an XML file to read
     * @param htmlCheck if true, try to recover if the contents doesn't look like XML
     * @return the created XML doc
     */
    public static Document openXMLDoc(String fn,  boolean htmlCheck)
        throws FileNotFoundException, IOException, org.xml.sax.SAXException {

	InputStream in = StreamHelp.fileOpener(fn);
	return openXMLDoc(in, htmlCheck);

    }//end-openXMLDoc

    /**
     * @param is InputStream from which to read XML to create new doc
     * @return the created XML doc
     */
    public static Document openXMLDoc(InputStream is)
        throws IOException, org.xml.sax.SAXException {
        return openXMLDoc(is, true);
    }

    /**
     * @param is InputStream from which to read XML to create new doc
     * @param htmlCheck if true, try to recover if the contents doesn't look like XML
     * @return the created XML doc
     */
    public static Document openXMLDoc(InputStream is, boolean htmlCheck)
        throws IOException, org.xml.sax.SAXException {

	if (is == null) {
	    throw new NullPointerException("Empty InputStream send to openXMLDoc()");
	}

	Document doc = null;

	cat.debug("Reading XML doc");
	if (htmlCheck) {

    	    String buffer = StrUtil.safeString(StreamHelp.readFileIntoString(is));
    	    if (looksLikeXMLDocument(buffer)) {
    		doc = openXMLDocFromStrBuffer(buffer, false); // don't check with looksLikeXMLDocument again
    	    }
    	    else {
    		doc = openHTMLDocFromStrBuffer(buffer);
    	    }
	}
	else {
	    // to boost performance and optimize memory usage
	    // wrap the InputStream with a BufferedReader
	    Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 10 * 1024);
	    InputSource inputSource = new InputSource(reader);

	    // create a new Document
	    doc = newXMLDocument(inputSource);

	    reader.close();
	}

	return doc;
    }//end-openXMLDoc

    /**
     * Uses a ThreadLocal cached org.apache.xerces.parsers.DOMParser.
     *
     * @param inputSource the InputSource to parse to create a new Document
     */
    public static Document newXMLDocument(InputSource inputSource) throws SAXException, IOException {

        // get the parser from cache
        DOMParser parser = threadLocalDOMParser.get();

        // set up the parser so that everything gets reset to a default configuration
        parser.reset();
        disableExternalEntities(parser);

        // parse the wrapped document
        parser.parse(inputSource);

        // retrieve the DOM Document
        org.w3c.dom.Document doc = parser.getDocument();

        // tell the underlying parser to undo all its stuff and get ready to parse a new source
        parser.reset();

        return doc;
    }

    private static void disableExternalEntities(DOMParser parser) throws SAXException {
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * This should only be used in cases where you know whay you are doing.
     * Highly critical in these cases.
     *
     * @return the DOM parser cached for this thread.
     */
    public static DOMParser getThreadLocalDOMParser() {
        return threadLocalDOMParser.get();
    }

    public static boolean looksLikeXMLDocument(String buffer) {
	buffer = StrUtil.safeString(buffer);
	return buffer.startsWith("<?xml ")
	       && buffer.indexOf("<!DOCTYPE html") == -1
	       && buffer.indexOf("<!DOCTYPE HTML") == -1;
    }

    /**
     * @param buffer XML text from which to create a new doc
     * @return the created XML doc
     */
    public static Document openXMLDocFromStrBuffer(String buffer)
        throws IOException, org.xml.sax.SAXException {
        return openXMLDocFromStrBuffer(buffer, true);
    }

    /**
     * @param  buffer XML text from which to create a new doc
     * @param htmlCheck if true, try to recover if the contents doesn't look like XML
     * @return the created XML doc
     */
    public static Document openXMLDocFromStrBuffer(String buffer, boolean htmlCheck)
        throws IOException, org.xml.sax.SAXException {

	if (htmlCheck && ! looksLikeXMLDocument(buffer)) {
	    // looks more like HTML content
	    return openHTMLDocFromStrBuffer(buffer);
	}

	return openXMLDocFromStrBuffer(buffer, null);

    }//end-openXMLDocFromStrBuffer

    public static Document openXMLDocFromStrBuffer(String buffer, String uri)
        throws IOException, org.xml.sax.SAXException {

	cat.debug("Reading XML string");
	// wrap XML doc as a StringReader
	StringReader reader = new StringReader(buffer);

	// wrap Reader into SAX Input Source
	InputSource source = new InputSource(reader);
    if (uri != null) {
        source.setSystemId(uri);
    }

	// Create new Document
	Document doc = newXMLDocument(source);

	reader.close();

	return doc;
    }//end-openXMLDocFromStrBuffer

    public static Document openHTMLDoc(String fn)
	throws FileNotFoundException, IOException, org.xml.sax.SAXException {

	InputStream in = null;
	Document doc = null;

	in = StreamHelp.fileOpener(fn);
	doc = openHTMLDoc(in);

	return doc;
    }//end-openHTMLDoc

    public static Document openHTMLDoc(InputStream is)
	throws IOException, org.xml.sax.SAXException {

	// args is OK
	if (is == null) {
	    throw new NullPointerException("Empty InputStream send to openXMLDoc()");
	}

	Document doc = null;
	// Reader stream, creates Input source using this
	Reader in= new InputStreamReader(is, "UTF-8");

	String buffer = StrUtil.safeString(StreamHelp.readFileIntoString(is));

	doc = openHTMLDoc(new StringReader(buffer), buffer);

	in.close();

	return doc;

    }//end-openHTMLDoc

    public static Document openHTMLDocFromStrBuffer(String buffer)
	throws IOException, org.xml.sax.SAXException {

	// wrap HTML doc as a StringReader
	StringReader in = new StringReader(buffer);
	Document doc = openHTMLDoc(in, buffer);
	// clean up involved resources
	in.close();

	return doc;

    }//end-openHTMLDocFromStrBuffer

    public static Document openHTMLDoc(Reader in)
	throws IOException, org.xml.sax.SAXException {

	org.cyberneko.html.parsers.DOMParser ps = new org.cyberneko.html.parsers.DOMParser();
	ps.setFeature("http://xml.org/sax/features/namespaces", false);
	ps.parse(new InputSource(in));
	return ps.getDocument();
    }//end-openHTMLDoc

    public static Document openHTMLDoc(Reader in, String buffer)
	throws IOException, org.xml.sax.SAXException {

	org.cyberneko.html.parsers.DOMParser ps = new org.cyberneko.html.parsers.DOMParser();
	ps.setFeature("http://xml.org/sax/features/namespaces", false);
	if (   buffer.indexOf("<!DOCTYPE html") == -1
	    && buffer.indexOf("<!DOCTYPE HTML") == -1) {
	    // do not add default html tags if there is a DOCTYPE (it means the html code is coded by hand)
	    ps.setFeature("http://cyberneko.org/html/features/balance-tags/document-fragment", true);
	}
	ps.parse(new InputSource(in));
	return ps.getDocument();
    }//end-openHTMLDoc


    /**
     * Return the inheriting element of this Node.  Its the Element that
     * owns an Attribute.  Basic parent-node for all other Nodes.
     * Ignores Document nodes.
     */
    public static Element getParentElementOf(Node n) {
	if (n.getNodeType()==Node.ATTRIBUTE_NODE) {
	    return ((Attr)n).getOwnerElement();
	}
	Node p;
	while (true) {
	    p = n.getParentNode();
	    if (p==null) { break; }
	    if (p.getNodeType()==Node.ELEMENT_NODE) { break; }
	    if (p.getNodeType()==Node.DOCUMENT_NODE) { break; }
	    n = p;
	}
	// handle the document object
	if (p != null && p.getNodeType()==Node.DOCUMENT_NODE) { return null; }
	return (Element)p;
    }

    /**
     * This function is used to find a child element of an Element. It ensures
     * that only children are returned, not descendents.
     *
     * @param parent element whose children will be searched
     * @param tagName name of the child element sought
     *
     * @return child element of parent having the tagName passed,
     * undefined if there it has multiple There is an order dependency for the
     * children of the parent element.
     */
    public static Element findChildElement(Element parent, String tagName) {
	NodeList nl = parent.getElementsByTagName(tagName);
	for (int i=0;; i++) {
	    Node n = nl.item(i);
	    if (n == null) { break; }
	    if (n.getNodeType() != Node.ELEMENT_NODE) { continue; }
	    if (n.getParentNode().equals(parent)) { return (Element)n; }
	}
	return null;
    }

    /**
     * This function is used to find a child element of an Element. It ensures
     * that only children are returned, not descendents.
     *
     * @param parent element whose children will be searched
     * @param namespace The namespace URI of the child element of interest
     * @param localName The local name of the child element of interest
     *
     * @return child element of parent having the tagName passed,
     * undefined if there it has multiple There is an order dependency for the
     * children of the parent element.
     */
    public static Element findChildElement(Element parent, String namespace, String localName) {
	NodeList nl = parent.getElementsByTagNameNS(namespace, localName);
	for (int i=0;; i++) {
	    Node n = nl.item(i);
	    if (n == null) { break; }
	    if (n.getNodeType() != Node.ELEMENT_NODE) { continue; }
	    if (n.getParentNode().equals(parent)) { return (Element)n; }
	}

	return null;
    }

    /**
     * This function is used to find all the children of an Element. It ensures
     * that only children are returned, not descendents.
     *
     * @param parent element whose children will be searched
     * @param tagName name of the child element sought
     *
     * @return child element of parent having the tagName passed an
     * empty Element array if there are no children of the correct set.
     */
    public static Element[] findChildElements(Element parent, String tagName) {
        NodeList nl = parent.getElementsByTagName(tagName);
        return filterNonElements(parent, nl);
    }

    /**
     * This function is used to find all the children of an Element. It ensures
     * that only children are returned, not descendents.
     *
     * @param parent element whose children will be searched
     * @param namespace The namespace URI of the child element of interest
     * @param localName The local name of the child element of interest
     *
     * @return child element of parent having the tagName passed an
     * empty Element array if there are no children of the correct set.
    */
    public static Element[] findChildElements(Element parent, String namespace, String localName) {
	NodeList nl = parent.getElementsByTagNameNS(namespace, localName);
        return filterNonElements(parent, nl);
    }

    private static Element[] filterNonElements(Element parent, NodeList nl) {
	List<Element> results = new ArrayList<Element>();

	for (int i=0;; i++) {
	    Node n = nl.item(i);
	    if (n == null) { break; }
	    if (n.getNodeType() != Node.ELEMENT_NODE) { continue; }
	    if (n.getParentNode().equals(parent)) { results.add((Element)n); }
	}

        return (Element[]) results.toArray(new Element[0]);
    }

    /**
     * @see getChildNodeList(List,Element,String,boolean)
     */
    public static List<Element> getChildNodeList(Element parent, String tag) {
        return getChildNodeList(parent, tag, true);
    }

    /**
     * @see getChildNodeList(List,Element,String,boolean)
     */
    public static List<Element> getChildNodeList(Element parent, String tag, boolean immediateChildrenOnly) {
	ArrayList<Element> ll = new ArrayList<Element>();
	getChildNodeList(ll, parent, tag, immediateChildrenOnly);
	return ll;
    }

    /**
     * Fill the list with all children of the parent of the given
     * tag [Would like to have full fn on xpath implemented by crims,
     * though].
     *
     * @param fillme The list to add found Elements
     * @param parent The Element whose children are to be searched
     * @param tag The name of the child element(s) sought
     * @param immediateChildrenOnly indirect descendants aren't returned if true
     *
     * @return int number of children added to fillme
     */
    public static int getChildNodeList(List<Element> fillme, Element parent, String tag, boolean immediateChildrenOnly) {
	int count = 0;
	NodeList nl = parent.getElementsByTagName(tag);
	for (int i=0;; i++) {
	    Node n = nl.item(i);
	    if (n == null) { break; }
	    if (n.getNodeType() != Node.ELEMENT_NODE) { continue; }
	    if (!immediateChildrenOnly || n.getParentNode().equals(parent)) {
		fillme.add((Element)n);
		count++;
	    }
	}
	return count;
    }

    /**
     * Fill the list with all children of the parent of the given
     * tag [Would like to have a full fn on xpath implemented by crims].
     *
     * Element Nodes with a nullOrEmpty value of nodename are skipped.
     *
     * @param parent Element which contains all children that will be returned
     * @param immediateChildrenOnly controls recursive search; if false indirect descendents of parent are also returned
     *
     * @return List of Nodes contained within parent
     */
    public static List<Node> getChildNodeList(Node parent, boolean immediateChildrenOnly) {
        ArrayList<Node> ll = new ArrayList<Node>();
        NodeList nl = parent.getChildNodes();
        for (int i=0;; i++) {
            Node n = nl.item(i);
            if (n == null) { break; }
            if (n.getNodeType() != Node.ELEMENT_NODE) { continue; }
            // skip reserved Element nodes
            if (StrUtil.isEmpty(n.getNodeName())) { continue; }
            if (!immediateChildrenOnly || n.getParentNode().equals(parent)) {
                ll.add(n);
                // recursive check?
                if (n.getNodeType() == Node.ELEMENT_NODE && !immediateChildrenOnly) {
                    Iterator<Node> itr = getChildNodeList((Element) n, false).iterator();
                    while (itr.hasNext()) {
                        ll.add(itr.next());
                    }
                }
            }
        }
        return ll;
    }

    /**
     * @see #getChildNodeList(Element, String, boolean)
     *
     * Designed for use with the java.util.Enumeration. It allows someone
     * to get an searchlist to do while() loops.
     */
    public static Enumeration<Element> childEnumerator(Element parent, String childTag) {
	List<Element> l = getChildNodeList(parent, childTag);
	Vector<Element> v = new Vector<Element>(l);
	return v.elements();
    }

    /**
     * Extracts (and translates) from the child element with text data as its contents.
     *
     * Provides support for ecp encoding schemes by looking for the OUR_ENCODE_ATTRIBUTE in
     * the parameter. If it is present, then the actual text is to be decoded as base64.
     *
     * The opposite operation is setChildText.
     *
     * @param parent Element with a TEXT_NODE child
     *
     * @return the uninterpreted character context of parent
     *
     * @see #setChildText(Element, String)
     */
    public static String getChildText(Element parent) {
	if (parent==null) { return null; }

	boolean base64 = StrUtil.safeString(parent.getAttribute(OUR_ENCODE_ATTRIBUTE)).equals(BASE64ENC);

	Node n = parent.getFirstChild();
	if (n==null) { return null; }

	String text = null;

	if (n.getNodeType() == Node.TEXT_NODE) {
	    Text t = (Text)n;
	    text = t.getData();
	}
	else if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
	    Text t = (Text)n;
	    text = t.getData();
	}
	else {
	    return null;
	}

	if (base64) { text = new String(Base64.decode(text)); }
	return text;
    }//end-getChildText

    /**
     * The opposite operation is getChildText.
     * @see #getChildText(Element)
     */
    public static void setChildText(Element parent, String textContent) {
        if (parent==null) { return; }

        boolean base64 = StrUtil.safeString(parent.getAttribute(OUR_ENCODE_ATTRIBUTE)).equals(BASE64ENC);

        String text = textContent;
        if (base64) { text = Base64.encodeBytes(textContent.getBytes()); }

        Node n = parent.getFirstChild();
        if (n==null) { return; }

        if (n.getNodeType() == Node.TEXT_NODE) {
            Text t = (Text)n;
            t.setData(text);
        }
        else if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
            Text t = (Text)n;
            t.setData(text);
        }
    }//end-setChildText

/**
 * Writing helpers
 *
 */

    /**
     * Streams a String->String (toString()) Map as <Parameter>'s.
     */
    public static void streamMap(PrintWriter ps, Map<?, ?> map) {
        Parameter p = new Parameter("","");
        Iterator<?> i = map.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            p.setKey(e.getKey().toString());
            p.setValue(e.getValue().toString());
            p.writeXML(ps,2);
        }
    }

    /**
     * Turn the <Parameter> child elements of parent into a Map.
     */
    public static Map<String, String> readHashtable(Element parent) {
        Map<String, String> m = new HashMap<String, String>();
        List<Element> l = getChildNodeList(parent,"Parameter",true);
        Iterator<Element> i = l.iterator();
        while (i.hasNext()) {
            Element e = i.next();
            Parameter p = new Parameter(e);
            m.put(p.getKey(), p.getValue());
        }
        return m;
    }

    /**
     * Write an Object's data to this stream.  Specifically, serializes
     * the object with StrUtil.serializeToEncodedString(Object) and writes it
     * as the contents of tag tagName.
     */
    public static void streamObject(PrintWriter ps, String tagName, Serializable o)
        throws IOException {

        String blob = StrUtil.serializeToEncodedString(o);

        ps.print('<');
        ps.print(tagName);
        ps.print('>');

        // now the object blob
        ps.print(blob);

        ps.print("</");
        ps.print(tagName);
        ps.println(">");
    }//end-streamObject

    public static Object readObject(Element parent)
        throws IOException, ClassNotFoundException {

        String s = getChildText(parent);
        Object o = StrUtil.decodeStringToObject(s);
        return o;

    }//end-readObject

    /**
     * This function allows us to generate an index for a child node of a
     * parent. Returns -1 if the node isnt a child of the element passed.
     */
    public static int getOcurranceCountFromParent(Element parent, Element tag) {
	List<Element> all = getChildNodeList(parent, tag.getNodeName(), false);
	int index = all.indexOf(tag);
	return index;
    }

    /**
     * Build a list of the tree elements which connects kid to parent.  Parent
     * is not included in the list.  The list is in key-up order (kid->parent).
     *
     * If the passed parent is not in the ancestry of child, this will climb
     * to the root.
     *
     * @param parent the ancestor element of child
     * @param child retrieve a path from this node up to parent
     * @return Elements between parent and child
     */
    public static Element []getPathToParentOf(Element parent, Element child) {
	List<Element> ll = new ArrayList<Element>();
	Element cursor = child;

	while(true) {
	    cursor = getParentElementOf(cursor);
	    if ( cursor==null || cursor.equals(parent) ) { break; }
	    ll.add(cursor);
	}
	Element []path = (Element[])ll.toArray(new Element[ll.size()]);
	return path;

    }

    /**
     * Retrieves the value of an attribute from the XML, with it possible to be passed as a value element without attribute as well..
     *
     * @param parent Element containing the desired information
     * @param attribTag name of the attribute desired
     * @return the value corresponding to attribTag, null if none found
     */
    public static String getAttributeOrChildText(Element parent, String attribTag) {
    String v = parent.getAttribute(attribTag);
    if (StrUtil.isEmpty(v)) {
        v = findChildGetItsText(parent, attribTag);
    }
    return v;
    }

    public static String getChildFirstCDATAText(Element parent) {
	if (parent == null) { return null; }
    NodeList nl = parent.getChildNodes();

    for (int i=0;; i++) {
        Node n = nl.item(i);
        if (n == null) { return null; }

        if (n.getNodeType() != Node.CDATA_SECTION_NODE) { continue; }
        Text t = (Text)n;
        return t.getData();
    }
    }

    /**
     * @param parent
     * @param encryptedTag
     * @param unencryptedTag
     * @return the password
     */
    public static String findEncryptedChildGetItsText(Element parent, String encryptedTag, String unencryptedTag) {
        return findEncryptedChildGetItsText(parent, encryptedTag, unencryptedTag, null);
    }
    public static String findEncryptedChildGetItsText(Element parent, String encryptedTag, String unencryptedTag, String defaultVal) {
        String password = defaultVal;
        String encrypted = findChildGetItsText(parent, encryptedTag);
        if (encrypted != null) {
            try {
                password = AESCrypto.decrypt(encrypted);
            } catch (Exception e) {
                cat.error("Unable to decrypt the " + encryptedTag, e);
            }
        } else {
            String pwd = findChildGetItsText(parent, unencryptedTag);
            if (pwd != null) {
                password = pwd;
            }
        }
        return password;
    }

    /**
     * This function returns null if the child isnt found.
     *
     * @param parent The Element from which to find the child
     * @param tag The tag name of the desired child
     *
     * @return String The CDATA text of the specific tagged child
     */
    public static String findChildGetItsText(Element parent, String tag) {
        return findChildGetItsText(parent, tag, null);
    }

    /**
     * This function returns default value passed if the child isn't found.
     *
     * @param parent The Element from which to find the child
     * @param tag The tag name of the desired child
     *
     * @return String The CDATA text of the specific tagged child
     */
    public static String findChildGetItsText(Element parent, String tag, String defaultValue) {
        Element e = findChildElement(parent, tag);
        if (e == null) return defaultValue;

        return getChildText(e);
    }

    /**
     * This function returns the child text directly. If the child doesn't exist it
     * returns default value passed.
     *
     * @param parent The Element from which to find the child
     * @param namespace The namespace URI of the desired child
     * @param localName The local name of the desired child
     * @param defaultValue What to return if no child is found
     *
     * @return String The CDATA text of the specific tagged child
     */
    public static String findChildGetItsText(Element parent, String namespace, String localName, String defaultValue) {
        Element e = findChildElement(parent, namespace, localName);
        if (e == null) return defaultValue;

        return getChildText(e);
    }

    /**
     * Gets the attribute from a child element, and if the child doesn't
     * exist, it returns null.
     *
     * @param parent The Element whose child is to be searched
     * @param tag The chid element name
     * @param attribute Name of the attribute
     */
    public static String findChildGetAttribute(Element parent, String tag,
	String attribute) {

	String s = null;
	Element e = findChildElement(parent, tag);
	if (e != null) {
	    s = e.getAttribute(attribute);
	}
	return s;
    }

    public static String[] findChildrenGetTheirText(Element parent, String tag) {
        List<String> results = new ArrayList<String>();
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i=0; ; i++) {
            Node n = nl.item(i);
            if (n == null) { break; }
            if (n.getNodeType() != Node.ELEMENT_NODE) { continue; }
            if (n.getParentNode().equals(parent)) { results.add(getChildText((Element) n)); }
        }
        return (String[]) results.toArray(new String[0]);
    }

    /**
    * This function returns null if the child isnt found, otherwise it returns
    * the rawtext from its CDATA in it.
    *
    * @param parent The Element from which to find the child
    * @param tag The tag name of the desired child
    *
    * @return String The text of the child
    */
    public static String findChildGetItsFirstCDATAText(Element parent,
	String tag) {

	String s = null;
	Element e = findChildElement(parent, tag);
	if (e != null) {
	    s = getChildFirstCDATAText(e);
	}
	return s;
    }

/***
 * The following functions are geared towards extracting data from
 * the typical <WrapTag><Child><[attrib1, attrib2]></child></wraptag>
 *
 *
 * To wit:
 * <Wraptag> <Tag> <Attrib1><Attrib2> </Tag> <Tag>...</Tag>... </Wraptag>
 *
 * The data is either returned as lists, tables, strings, vectors, etc.
 *
 ****/

    /**
     * put elements inside the table
     *
     * @param parent first level element
     * @param tagName parent's children with this name
     * @param keyKey key
     * @param valueKey value
     */
    public static Hashtable<String, String> putElementsInTable(Element parent, String tagName, String keyKey, String valueKey) {

	NodeList nl = parent.getElementsByTagName(tagName);
	Hashtable<String, String> ht = new Hashtable<String, String>();

	for (int i=0;; i++) {
	    Node n = nl.item(i);
	    if (n==null) { break; }
	    if (n.getNodeType() != Node.ELEMENT_NODE) { continue; }
	    if (n.getParentNode().equals(parent)) {
		Element e = (Element)n;
		ht.put(e.getAttribute(keyKey), e.getAttribute(valueKey));
	    }
	}
	return ht;
    }//end-putElementsInTable

    /**
     * Reads in all of the text contents of any occurrance of tag + in
     * an n-v pair form and adds the name values found in each occurrance
     * to the ht table.
     * #see stringToProperties
     */
    public static Hashtable<String, String> putNVPairsInTable(Element parent, String tagName) {
	Hashtable<String, String> all = new Hashtable<String, String>();

	// extract the relevant text into a vector
	Vector<String> v = readAllSubElementText(parent, tagName);

	// turn each possible a=b&c=d stream into pairs, adding them to the table
	for (int i=0; i<v.size(); i++) {
	    String s = v.elementAt(i);
	    all.putAll(stringToProperties(s));
	}
	return all;
    }//end-putNVPairsInTable

    // parses name=value pairs separated by '&'
    public static Hashtable<String, String> stringToProperties(String sProperties) {

	Hashtable<String, String> properties = new Hashtable<String, String>();
	int nStateName = 1;
	int nStateValue = 2;
	int nState = nStateName;
	StringBuffer sName = new StringBuffer(32);
	StringBuffer sValue = new StringBuffer(32);
	boolean bErrorFound = false;

	char[] cCharArray = sProperties.toCharArray();

	for (int i=0;i<sProperties.length();i++) {
	    char    chr = cCharArray[i];

	    switch (chr) {
	    case '=':
		if (nState != nStateName || sName.length() == 0) {
		    bErrorFound = true;
		} else {
		    nState = nStateValue;
		}
		break;
	    case '&':
		if (nState != nStateValue) {
		    bErrorFound = true;
		} else {
		    properties.put(sName.toString(), sValue.toString());
		    sName.setLength(0);
		    sValue.setLength(0);
		    nState = nStateName;
		}
		break;
	    default:
		if (nState == nStateName) {
		    sName.append(chr);
		} else {
		    sValue.append(chr);
		}
		break;
	    }
	    if (bErrorFound) {
		cat.warn("Property setting has bad format: " + sProperties);
		return properties;
	    }
	}
	if (nState == nStateValue) properties.put(sName.toString(), sValue.toString());
	return properties;
    }

    /**
     * Append together ALL varieties of the given tag which may occur
     * in the parent xml doc and return them each as entries
     * in the vector.
     */
    public static Vector<String> readAllSubElementText(Element parent, String tagName) {
	NodeList nl = parent.getElementsByTagName(tagName);
	Vector<String> v = new Vector<String>();
	for (int i=0;; i++) {
	    Node n = nl.item(i);
	    if (n==null) { break; }
	    if (n.getParentNode().equals(parent)) {
		String s = getChildText((Element)n);
		if (s != null) {
		    v.add(s);
		}
	    }
	}
	return v;
    }//end-readAllSubElementText


    public static boolean getBooleanAttribute(Element e, String attr, boolean def) {
	boolean b = def;
	try {
	    String s = e.getAttribute(attr);
	    if (s!=null && s.length()>0) {
		Boolean bc = Boolean.valueOf(s);
		b = bc.booleanValue();
	    }
	}
	catch(Exception ex){ /* silent */ }
	return b;
    }

    /**
     * Given a wrapper tag, give me a list of values of the wrapped
     * element.
     *
     * So, from this:
     * <wraptag>
     * <child>data</child> <child>child data</child>
     * <child>child data</child>
     * </wraptag>
     *
     * I return a List with "data", "child data", "child data".
     */
    public static List<String> readChildStrings(Element comp, String wrapTag) {
	List<String> ofThem = new ArrayList<String>();
	Iterator<Element> iter = getChildNodeList(comp,wrapTag).iterator();
	while(iter.hasNext()){
	    ofThem.add(getChildText(iter.next()));
	}
	return ofThem;
    }

    ///=========================================================
    ///===================== StreamIO handlers =================
    ///=========================================================
    /**
     * Writes size spaces of indentation.
     */
    public static void streamIndent(PrintWriter pw , int size)  {
		int t;
		for (t = size; t >  INDENT_SIZE ; t -= INDENT_SIZE){
		    pw.write(INDENT);
		}
		pw.write(INDENT, 0, t);
    }

    /**
     *
     * @param ps
     */
    public static void streamXMLHeader(PrintWriter ps){
	      ps.println("<?xml version=\"1.0\" ?>");
	      ps.println();
    }//end-streamXMLHeader

    /**
     * Take a list of strings of length l, and stream <wraptag>l[0]</wraptag> ....
     { <wraptag>l[n]</wraptag> }
     **/
    public static void streamListOfStrings(PrintWriter ps,
					   List<?> list,
					   String wrapTag){
	  if(list == null || list.size()==0){return;}
	  Iterator<?> i = list.iterator();
	  while(i.hasNext()){
		Object o = i.next();
		if (o == null) { continue; }
		streamTagAndChild(ps,wrapTag,o.toString());
	  }
    }//end-streamListOfStrings


    public static void streamOpenTag(PrintWriter ps, String tagName) {
	streamOpenTag(ps, tagName, (String)null);
    }

    /**
     * Write an open tag which contains the attributes as <Parent A="a" B="b">.
     */
    public static void streamOpenTag(PrintWriter ps, String tagName, Map<?, ?> attribs) {
        streamOpenTag(ps, tagName, attribs, true);
    }

    /**
     * Write an open tag which contains the attributes as <Parent A="a" B="b"> if parameter hasChildren is true,
     * otherwise an empty tag like <Parent A="a" B="b"/> will be written.
     * @param ps
     * @param tagName
     * @param attribs
     * @param hasChildren the tag either will be closed or not
     */
    public static void streamOpenTag(PrintWriter ps, String tagName, Map<?, ?> attribs, boolean hasChildren) {
        ps.print("<");
        ps.print(tagName);

        if (attribs!=null) {
            Iterator<?> i = attribs.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry e = (Map.Entry)i.next();

                ps.print(" ");
                ps.print(e.getKey().toString());

                ps.print("=\"");
                if (e.getValue() != null) {
                    ps.print(encodeString(e.getValue().toString()));
                }
                ps.print("\"");
            }
        }
        if (hasChildren) {
            ps.print(">");
        } else {
            ps.print("/>");
        }
    }

    /**
     * Write an open tag which contains the attributes as <Parent A="a" B="b">.
     * @param ps
     * @param tagName
     * @param attribs
     */
    public static void streamOpenTag(PrintWriter ps, String tagName, String attribs) {
		ps.print("<");
		ps.print(tagName);
		if (attribs != null) {
		    ps.print(" ");
		    ps.print(attribs);
		}
		ps.println(">");
    }//end-streamOpenTag

    /**
     * Write close tag </tagName>
     * @param ps
     * @param tagName
     */
    public static void streamCloseTag(PrintWriter ps, String tagName) {
		ps.print("<");
		ps.print("/");
		ps.print(tagName);
		ps.println(">");
    }//end-streamCloseTag

    /**
     * Outputs the raw bytes with the CDATA tags around it.
     * @param ps
     * @param valid
     * @param s
     */
    public static void streamCDATA(PrintWriter ps, boolean valid, String s) {
		if (s == null) { return; }

		// cdata tag
		ps.print("<![CDATA[");
		if (valid) {
		    ps.print(s);
		}else{
		    ps.print(Base64.encodeBytes(s.getBytes()));
		}
		ps.print("]]>");
    }//end-streamCDATA

    /**
     * Outputs the raw bytes with the CDATA tags around it.
     * @param ps
     * @param tag
     * @param s
     */
    public static void streamCDATA(PrintWriter ps, String tag, String s) {
		if (s == null) { return; }
		boolean valid = isAllSafeXMLBytes(s);
		ps.print("<");
		ps.print(tag);

		if (!valid) {
		    ps.print(" ");
		    ps.print(OUR_ENCODE_ATTRIBUTE);
		    ps.print("=\"");
		    ps.print(BASE64ENC);
		    ps.print("\"");
		}

		ps.print(">");

		// cdata tag
		ps.print("<![CDATA[");
		if (valid) {
		    ps.print(s);
		} else {
		    ps.print(Base64.encodeBytes(s.getBytes()));
		}
		ps.print("]]>");
		ps.print("</");
		ps.print(tag);
		ps.println(">");
    }//end-streamCDATA


    /**
     * Streams a Child tag within the parent Tag.  The child is the s.
     * If s is null, then nothing is streamed.  If it contains
     * characters that are not kosher for xml to output, it
     * outputs an encoding of the string and streams the
     * encoding attribute. If tag is of the form <tag1>data of tag1</tag1>
     * then we will output <Wraptag><Tag><Attrib1>val1</attrib1></tag></Wraptag>
     * @param ps
     * @param tag
     * @param s
     */
    public static void streamTagAndChild(PrintWriter ps, String tag, String s){
        streamTagAndChild(ps, tag, s, false);
    }

    /**
     * Encrypt the parameter if feasible, otherwise use the clean
     * @param pw
     * @param encryptedTag
     * @param unencrytedTag
     * @param s
     */
    public static void streamTagAndEncryptedChild(PrintWriter pw, String encryptedTag, String unencrytedTag, String s) {
        if (s == null) { return; }
        try {
            streamTagAndChild(pw, encryptedTag, AESCrypto.encrypt(s));
        } catch (Exception e) {
            streamTagAndChild(pw, unencrytedTag, s);
            cat.error("Unable to encrypt the " + encryptedTag, e);
        }
    }

    /**
     * Streams a Child tag within the parent Tag.  The child is the s.
     * If s is null, then nothing is streamed.  If it contains
     * characters that are not kosher for xml to output, it
     * outputs an encoding of the string and streams the
     * encoding attribute. If tag is of the form <tag1>data of tag1</tag1>
     * then we will output <Wraptag><Tag><Attrib1>val1</attrib1></tag></Wraptag>
     * @param ps
     * @param tag
     * @param s
     * @param forceBase64Encode
     */
    public static void streamTagAndChild(PrintWriter ps, String tag, String s, boolean forceBase64Encode){

	if (s == null) { return; }

	boolean valid = !forceBase64Encode && isAllSafeXMLBytes(s);
	ps.print("<");
	ps.print(tag);

    // mark the content as base64 encoded
	if (!valid) {
	    ps.print(" ");
	    ps.print(OUR_ENCODE_ATTRIBUTE);
	    ps.print("=\"");
	    ps.print(BASE64ENC);
	    ps.print("\"");
	}

	ps.print(">");

	if(valid){
	    ps.print(encodeString(s));
	}else{
	    ps.print(Base64.encodeBytes(s.getBytes()));
	}
	ps.print("</");
	ps.print(tag);
	ps.println(">");
    }//end-streamTagAndChild

    /**
     * Take an array of strings of length l, and stream <wraptag>l[0]</wraptag> ....
     { <wraptag>l[n]</wraptag> }
     */
    public static void streamTagAndChildren(PrintWriter ps, String tag, String[]ss){
	for(int i=0; i<ss.length; i++){
	    String s = ss[i];
	    streamTagAndChild(ps,tag,s);
	}
    }//end-streamTagAndChildren

    /**
     * This function will add new lines before "<", except in
     * those cases where the XML tag immediately surrounds some of its text
     * data. Since we shouldnt insert new lines into any one of those cases.
     */
    public static String crudeFormatter(String xml) {

	StringBuffer sb = new StringBuffer(xml.length()+128);
	for (int i=0; i<xml.length(); i++) {
	    char ch = xml.charAt(i);
	    if (ch == '<') {
		if (i > 0
		    && (i+1 < xml.length() && xml.charAt(i+1) != '/'
			|| xml.indexOf("/>", i) == -1
			|| xml.indexOf("/>", i) > xml.indexOf(">",i))) {

		    sb.append("\n");
		}
	    }
	    sb.append(ch);
	}
	return sb.toString();
    }

    /**
     * Fills string with a minimal number of characters.
     * Modelled on jdom recipe.
     *
     * @see pretty formatter
     */
    public static String xmlCompactFormatter(String xml) {
        return xmlCompactFormatter(xml, true);
    }

    /**
     * Same as xmlCompactFormatter but lets caller toggle whether or not to use stack trace
     */
    public static String xmlCompactFormatter(String xml, boolean showException) {

	if (xml == null || xml.length() == 0) {
	    return xml;
	}
	try {
	    Format format = Format.getCompactFormat();
	    format.setLineSeparator("");
	    format.setIndent("");
	    return doFormat(xml, format);
	}

	catch(Exception e){
	    if (showException) {
	        cat.info("Exception in xmlCompactFormatter(): ", e);
	        e.printStackTrace();
	    } else {
	        cat.warn("Exception in xmlCompactFormatter(String xml): ");
	    }
	    return crudeFormatter(xml);
	}
    }

    /**
     * Makes some effort to format the XML in a human readable style.
     * May not always work.
     *
     * @return the nicely formatted xml String, if there is an error just
     *   return a crudely formatted version of the string;
     */
    public static String xmlPrettyFormatter(String xml) {
        return xmlPrettyFormatter(xml, true);
    }

    /**
     * Same as xmlPrettyFormatter but lets the caller toggle whether or not to use stack trace
     *
     */
    public static String xmlPrettyFormatter(String xml, boolean showException) {

	if (xml == null || xml.length()==0) { return xml; }

	try {
	    return doFormat(xml, Format.getPrettyFormat());
	}
	catch(Exception e){
        if (showException) {
	        cat.info("Exception in xmlPrettyFormatter(): ", e);
	        e.printStackTrace();
        } else {
            cat.warn("Exception in xmlPrettyFormatter(String xml): ");
        }
	}
	return crudeFormatter(xml);
    }//end-xmlPrettyFormatter

    private static String doFormat(String xml, Format format) throws JDOMException, IOException {

	if (xml == null) { return null; }

	SAXBuilder b = new SAXBuilder();
	b.setReuseParser(false);
	// do not resolve external entities while formatting
	b.setFeature("http://xml.org/sax/features/external-general-entities", false);
	b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	b.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	org.jdom.Document doc = b.build(new StringReader(xml));
	XMLOutputter outputter = new XMLOutputter(format);
	StringWriter stringWriter = new StringWriter(xml.length()+128);
	outputter.output(doc, stringWriter);
	return stringWriter.toString();
    }

    //DOM Document
    public static String xmlPrettyFormatter(Document xml) {
	    return xmlPrettyFormatter(xml, true);
    }

    public static String xmlPrettyFormatter(Document xml, boolean showException) {

        if (xml == null){
            return null;
        }

        try {
            org.jdom.Document doc;
            DOMBuilder b = new DOMBuilder();
            doc = b.build(xml);

            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            StringWriter stringWriter = new StringWriter(5000);
            outputter.output(doc, stringWriter);

            return stringWriter.toString();

        } catch (Exception e) {
          if (showException) {
              cat.debug("Exception in xmlPrettyFormatter(): ", e);
          } else {
              cat.warn("Exception in xmlPrettyFormatter(Document xml): ");
          }
        }
        return "unable to output xml";
    }//end-xmlPrettyFormatter

    /**
     * This wrapper method simply formats the data as pretty
     * XML if the data looks like XML.
     */
    public static String formatAsXMLIfItLooksLikeXML(String buffer) {
        buffer = StrUtil.safeString(buffer).trim();

	    boolean xml = buffer.startsWith("<?xml ");
	    if (xml) { return xmlPrettyFormatter(buffer, false); }

        boolean html = buffer.indexOf("<!DOCTYPE html") != -1
            || buffer.indexOf("<!DOCTYPE HTML") != -1
            || buffer.indexOf("<html") != -1
            || buffer.indexOf("<HTML") != -1;

	    if (html) {
	        if (buffer.indexOf('\n') == -1) {
	            return crudeFormatter(buffer);
	        } else {
	            return buffer;
	        }
	    }

	    if (hasMatchingTags(buffer)) {
	        String header = "<?xml version=\"1.0\" ?>\r\n";
	        buffer = header + buffer;
	        buffer = xmlPrettyFormatter(buffer, false);
	        return buffer.substring(buffer.indexOf("?>")+4);
	    }

	    return buffer;
    }//end-formatAsXMLIfItLooksLikeXML



    public static boolean hasMatchingTags(String buffer) {
	return countChars(buffer, '<') == countChars(buffer, '>');
    }

    private static int countChars(String s, char ch) {
	int c=0;
	for (int i=0; i<s.length(); i++) {
	    if (s.charAt(i) == ch) { c++; }
	}
	return c;
    }

    /**
     * Converts the given element into a String (XML).
     */
    public static String toXML(Element element) throws java.io.IOException {
        return toXML(element, true);
    }

    /**
     * Converts the given element into a String (XML).
     */
    public static String toXML(Element element, boolean omitXMLDeclaration) throws java.io.IOException {
        OutputFormat outputFormat = new OutputFormat();
        outputFormat.setOmitXMLDeclaration(omitXMLDeclaration);

        StringWriter stringWriter = new StringWriter();
        XMLSerializer serializer = new XMLSerializer(stringWriter, outputFormat);
        serializer.serialize(element);
        return stringWriter.toString();
    }

    /**
     * Parses the attribute format string.
     * <p>
     * The format is assumed to be in the following form:
     * <pre>
     *   <i>tag-path</i>[;<i>after-tag</i>]:<i>name-list</i>[|...]
     * </pre>
     * where <i>tag-path</i> is the node path relative to the top level of the
     * document, with nested nodes separated by forward slashes (e.g. "a/b").
     * The optional <i>after-tag</i> string following a semicolon is written
     * verbatim right after the tag name.
     * <p>
     * The <i>name-list</i> is a comma-separated list of attribute entries of the form:
     * <pre>
     *   <i>attr-name</i>[:<i>after-attr</i>]
     * </pre>
     * The listed attributes are written first, in the given order, each followed
     * verbatim by its optional <i>after-attr</i> string. The remaining attributes
     * follow in document order.
     * <p>
     * For example, the following puts "name", "qname" and "nclevel" first for
     * nodes with the path "a/b" and writes a new line after "nclevel":
     * <pre>
     *   a/b:name,qname,nclevel:\r\n
     * </pre>
     * More than one path can be given by separating the mappings with the bar
     * character (|).
     * @param attrFmt the attribute ordering information
     * @return the map used to control the reordering of attributes.
     */
    public static Map<String, Map<String, String>> parseAttrInfo(String attrFmt) {
        Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
        int p, q;

        do {
            p = attrFmt.indexOf(':');
            q = attrFmt.indexOf('|');
            String tag = attrFmt.substring(0, p);
            if (q < 0) {
                q = attrFmt.length();
            }
            Map<String, String> map = createSuffixMap(attrFmt.substring(p + 1, q));
            int p1 = tag.indexOf(';');
            if (p1 > 0) {
                map.put("$after$tag$", tag.substring(p1 + 1));
                tag = tag.substring(0, p1);
            }
            result.put(tag.trim(), map);
            attrFmt = q == attrFmt.length() ? "" : attrFmt.substring(q + 1);
        } while (attrFmt.length() > 0);

        return result;
    }

    private static Map<String, String> createSuffixMap(String attrFmt) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (attrFmt.trim().length() > 0) {
            String[] pieces = attrFmt.split(",");
            for (String piece : pieces) {
                int p = piece.indexOf(':');
                if (p < 0) {
                    map.put(piece, "");
                } else {
                    map.put(piece.substring(0, p), piece.substring(p + 1));
                }
            }
        }
        return map;
    }

    /**
     * Writes out the Document as XML with no indentation to file given.
     * @param file
     * @param document
     * @param compressedNodes
     */
    public static void writeXmlDocument(File file, Document document, List<String> compressedNodes, Map<String, Map<String, String>> attrFmtInfo) throws IOException {
        FileWriter writer = new FileWriter(file);
        PrintWriter out = new PrintWriter(writer);
        try {
            writeXmlDocument(out, document, compressedNodes, attrFmtInfo);
        } finally {
            out.close();
        }
    }

    /**
     * Writes out the Document as XML with no indentation to PrintWriter given.
     * @param out
     * @param document
     * @param compressedNodes
     */
    public static void writeXmlDocument(PrintWriter out, Document document, List<String> compressedNodes, Map<String, Map<String, String>> attrFmtInfo) {
        writeXmlDeclaration(out, document);
        writeChildNodes(out, document.getChildNodes(), "", compressedNodes, attrFmtInfo);
        out.println();
    }

    private static void writeXmlDeclaration(PrintWriter out, Document document) {
        String encoding = document.getXmlEncoding();
        out.print("<?xml version=\"" + document.getXmlVersion());
        if (encoding != null) {
            out.print("\" encoding=\"" + encoding);
        }
        if (document.getXmlStandalone()) {
            out.print("\" standalone=\"yes");
        }
        out.println("\" ?>");
        out.println();
    }

    /**
     * Writes out the Element as XML with no indentation to PrintWriter given.
     * @param out
     * @param element
     * @param compressedNodes
     */
    public static void writeElement(PrintWriter out, Element element, List<String> compressedNodes, Map<String, Map<String, String>> attrFmtInfo) {
        writeElement(out, element, "", compressedNodes, attrFmtInfo);
    }

    private static void writeElement(PrintWriter out, Element element, String path, List<String> compressedNodes, Map<String, Map<String, String>> attrFmtInfo) {
        String tag = element.getTagName();
        String fullPath = path + tag;
        String nextPath = fullPath + "/";
        Map<String, String> suffixInfo = attrFmtInfo == null ? null : attrFmtInfo.get(fullPath);
        boolean needClose = element.hasChildNodes() || ! compressedNodes.contains(fullPath);

        out.print("<" + tag);
        if (suffixInfo != null) {
            String suffix = suffixInfo.get("$after$tag$");
            if (suffix != null) {
                out.write(suffix);
            }
        }
        if (element.hasAttributes()) {
            writeAttributes(out, element.getAttributes(), suffixInfo);
        }
        out.print(needClose ? ">" : "/>");
        if (element.hasChildNodes()) {
            writeChildNodes(out, element.getChildNodes(), nextPath, compressedNodes, attrFmtInfo);
        }
        if (needClose) {
            out.print("</" + tag + ">");
        }
    }

    private static void writeAttributes(PrintWriter out, NamedNodeMap attrs, Map<String, String> suffixInfo) {
        if (suffixInfo == null) {
            for (int loop = 0; loop < attrs.getLength(); loop++) {
                writeAttribute(out, (Attr)attrs.item(loop), "");
            }
        } else {
            Map<String, Attr> work = new LinkedHashMap<String, Attr>();
            for (int loop = 0; loop < attrs.getLength(); loop++) {
                Attr attr = (Attr)attrs.item(loop);
                work.put(attr.getName(), attr);
            }

            for (Map.Entry<String, String> entry : suffixInfo.entrySet()) {
                Attr attr = work.remove(entry.getKey());
                if (attr != null) {
                    writeAttribute(out, attr, entry.getValue());
                }
            }
            for (Attr attr : work.values()) {
                writeAttribute(out, attr, "");
            }
        }
    }

    private static void writeAttribute(PrintWriter out, Attr attr, String suffix) {
            out.print(" " + attr.getName() + "=\"" + encodeString(attr.getValue()) + "\"" + suffix);
    }



    private static void writeChildNodes(PrintWriter out, NodeList nodes, String path, List<String> compressedNodes, Map<String, Map<String, String>> attrFmtInfo) {
        boolean leadingComments = false;

        for (int loop = 0; loop < nodes.getLength(); loop++) {
            Node node = nodes.item(loop);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE : {
                    if (leadingComments) {
                        out.println();
                    }
                    writeElement(out, (Element)node, path, compressedNodes, attrFmtInfo);
                    break;
                }
                case Node.TEXT_NODE : {
                    writeTextElement(out, (Text)node);
                    break;
                }
                case Node.COMMENT_NODE : {
                    out.print("<!--" + ((CharacterData)node).getData() + "-->");
                    if (path.length() == 0) {
                        out.println();
                        leadingComments = true;
                    }
                    break;
                }
                default : {
                    out.flush();
                    throw new RuntimeException("Can't handle node type of " + node.getNodeType());
                }
            }
        }

    }

    private static void writeTextElement(PrintWriter out, Text text) {
        // whitespace-only text is written as is, anything else gets encoded
        String value = text.getWholeText();
        boolean asis = true;
        for (int loop = 0; loop < value.length() && asis; loop++) {
            asis = Character.isWhitespace(value.charAt(loop));
        }
        if (! asis) {
            value = encodeString(value);
        }
        out.print(value);
    }


    // define some example text
    private static String example =
      "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "+
      "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "+
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"+
      "<soapenv:Body>"+
      "<ns1:getUser soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
      "xmlns:ns1=\"http://webservices.sample.example\">"+
      "<login xsi:type=\"xsd:string\">sample-fail</login>"+
      "</ns1:getUser>"+
      "</soapenv:Body></soapenv:Envelope>";

    public static void main(String []args) {
        String loc = "com.obvelor.util.sample.xml";

        if (args.length==1) {  loc = args[0]; }

        String nice = crudeFormatter(example);
        System.out.println(nice);

        dumpXML(new PrintWriter(System.out, true), loc);
    }

}//end-Class
