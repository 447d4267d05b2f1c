/*
 * Static helpers that parse XML or HTML text into DOM documents, pick out direct child elements,
 * and read or write element text. Text written by streamTagAndChild or streamCDATA carries the
 * itko_enc="base64" marker when it can't go out as plain XML, and getChildText and setChildText
 * read that same marker. Each thread keeps its own DOM parser, XPath and JDOM SAXBuilder, and
 * these are reset around each use. The writeXmlDocument family writes a DOM tree back out by hand.
 * Using slash-separated element paths, it decides which empty elements are self-closed and sets
 * each element's attribute order and trailing text. Other parts format XML text for display and
 * validate documents against schemas loaded from the classpath.
 */
package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.module.ModuleITKOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathContext;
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
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static methods and has no per-instance state.
 */
public class XMLUtils {
    @NonNls
    public static final String copyrightNotice =
            "Copyright 2013 Example Software Co.  All rights reserved";

    /**
     * Immutable empty defaults passed by the two-argument writeElement, so no element is
     * self-closed unless it has no children and no attribute reordering or suffix text is applied.
     */
    private static final List<String> EMPTY_COMPRESSED_NODES = Collections.emptyList();
    private static final Map<String,Map<String,String>> EMPTY_ATTR_INFO = Collections.emptyMap();

    /**
     * Length of the shared block of spaces. streamIndent writes larger indents as several whole
     * blocks followed by one partial block.
     */
    private static int INDENT_SIZE = 64;
    private static char[] INDENT = new char[XMLUtils.INDENT_SIZE];

    /**
     * Shared logger for every helper in this class. Several methods log a failure and return a
     * fallback value instead of throwing.
     */
    private static Logger cat = Logger.getLogger("com.obvelor.util.XMLUtils");

    /**
     * Marker attribute name. When its value equals BASE64ENC, the element's first text or CDATA
     * child holds base64 and not plain text.
     */
    @NonNls
    public static final String OUR_ENCODE_ATTRIBUTE = "itko_enc";

    @NonNls
    public static final String BASE64ENC = "base64";

    @NonNls
    private static final String XMLNS_ATTRIBUTE_NAME = "xmlns";
    @NonNls
    private static final String XML_RESERVED_NAMESPACE = "xml";

    /**
     * Each thread gets its own Xerces parser, so no parser instance is shared between threads.
     * newXMLDocument resets it before and after every parse.
     */
    private static ThreadLocal<DOMParser> threadLocalDOMParser = new ThreadLocal<DOMParser>() {
        protected synchronized DOMParser initialValue() {
            DOMParser parser = new DOMParser();
            // do not resolve external entities in parsed documents
            try {
                // Both entity features are switched off on each new parser. If the parser rejects
                // a feature, the failure is only logged and the parser is still returned with that
                // feature unchanged.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                cat.warn("Unable to disable external entities", e);
            }
            return parser;
        }
    };

    /**
     * One XPath object per thread, used by getPrefixToNamespaceUriListMap, which resets it before
     * and after each evaluation.
     */
    private static ThreadLocal<XPath> threadLocalXPath = new ThreadLocal<XPath>() {
        protected synchronized XPath initialValue() {
            XPathFactory factory = XPathFactory.newInstance();
            return factory.newXPath();
        }
    };

    /**
     * Per-thread JDOM builder used by doFormat. Reusing the parser means each thread keeps one
     * underlying SAX parser across builds.
     */
    private static ThreadLocal<SAXBuilder> threadLocalSaxBuilder = new ThreadLocal<SAXBuilder>() {
        protected synchronized SAXBuilder initialValue() {
            SAXBuilder sb = new SAXBuilder();
            sb.setReuseParser(true);
            // do not resolve external entities in parsed documents
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // With this feature off, a DOCTYPE that names an external DTD does not cause that DTD
            // to be fetched while formatting.
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return sb;
        }
    };

    static {
        // Fills the indent buffer with spaces once, at class load, so streamIndent can write
        // slices of it directly.
        for (int i = 0; i < XMLUtils.INDENT_SIZE; i++) {
            XMLUtils.INDENT[i] = ' ';
        }
    }

    @NonNls
    private static String[] predef = {"&lt;", "&gt;", "&amp;", "&apos;", "&quot;"};

    /**
     * Holds each of the five predefined entity references as both key and value. The first static
     * block below fills it from predef.
     */
    private static Properties entities = new Properties();

    static {
        for (int i = 0; i < predef.length; i++) {
            entities.put(predef[i], predef[i]);
        }
    }

    /**
     * Sample SOAP envelope that main passes to crudeFormatter to show its output.
     */
    @NonNls
    private static String example = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:getUser soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"http://webservices.samples.example\"><login xsi:type=\"xsd:string\">demo-fail</login></ns1:getUser></soapenv:Body></soapenv:Envelope>";

    private XMLUtils() {
        // utility class, not meant to be instantiated
    }

    /**
     * Collapses the per-prefix URI sets to one URI each by taking the first element of every
     * LinkedHashSet. That is the first binding for the prefix in the node set's order; any later
     * rebinding of the same prefix is dropped.
     */
    public static Map<String,String> getPrefixToNamespaceUriMap(Node node) throws XPathExpressionException {
        Map<String,Set<String>> prefixToNamespaceUriListMap = getPrefixToNamespaceUriListMap(node);
        Map<String,String> prefixToNamespaceUriMap = new HashMap<String,String>();

        for ( Map.Entry<String,Set<String>> entry : prefixToNamespaceUriListMap.entrySet()) {
            prefixToNamespaceUriMap.put(entry.getKey(), entry.getValue().iterator().next());
        }

        return prefixToNamespaceUriMap;
    }

    /**
     * Parses the string with the HTML check on and adds one URI per prefix to the caller's map, so
     * existing entries with the same prefix are overwritten. It returns the parsed document so the
     * caller does not have to parse it again.
     */
    public static Document getPrefixToNamespaceUriMap(String xml, Map<String,String> fillPrefixNameMap) 
     throws XPathExpressionException, IOException, SAXException 
    {
      // Input that does not start with "<?xml " goes through the HTML parser, which has namespaces
      // switched off. The namespace map for such input may therefore differ from what an XML parse
      // would give.
      Document document = openXMLDocFromStrBuffer(xml);
      Map<String,Set<String>> prefixToNamespaceUriListMap  = getPrefixToNamespaceUriListMap(document);
      
      for ( Map.Entry<String,Set<String>> entry : prefixToNamespaceUriListMap.entrySet()) {
      	fillPrefixNameMap.put(entry.getKey(), entry.getValue().iterator().next());
      }
      
      return document;
    }

    /**
     * @param node
     * @return Namespace mappings for all Namespaces that appear in the specified Document 
     * @throws XPathExpressionException
     */
    public static Map<String,Set<String>> getPrefixToNamespaceUriListMap(Node node) throws XPathExpressionException {
        // LinkedHashMap keeps prefixes in the order they first appear. A null node gives an empty
        // map instead of an exception.
        Map<String,Set<String>> prefixToNamespaceUriListMap = new LinkedHashMap<String,Set<String>>();

        if(node == null){
            return prefixToNamespaceUriListMap;
        }

        XPath xPath = threadLocalXPath.get();
        if(cat.isDebugEnabled()) {
            cat.debug("XPathContext class from " + Utilities.getCodeSourceLocation(XPathContext.class));
        }
        // Resets the cached per-thread XPath so state left by an earlier caller on this thread
        // does not affect this evaluation.
        xPath.reset();

        // The namespace axis yields the in-scope bindings of every element, so one declaration on
        // the root shows up once per descendant. The sets below absorb those duplicates.
        NodeList nodeList = (NodeList) xPath.evaluate("//namespace::*", node, XPathConstants.NODESET);

        // Skips "xmlns:" to get the prefix. For example, "xmlns:soapenv" gives offset 6 and prefix
        // "soapenv", while a bare "xmlns" (length 5) fails the length test and maps to the empty
        // default prefix.
        int beginIndex = XMLNS_ATTRIBUTE_NAME.length() + 1;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);

            String prefix = "";
            String nodeName = item.getNodeName();
            if (beginIndex < nodeName.length()) {
                prefix = nodeName.substring(beginIndex);
            }

            String namespaceUri = item.getNodeValue();

            // the reserved xml prefix is bound by default, omit it
            if (!XML_RESERVED_NAMESPACE.equals(prefix)) {
                // A prefix bound to different URIs in different parts of the document collects
                // every distinct URI, in the order found.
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

        // the XPath instance is cached per thread, so leave it reset
        xPath.reset();

        return prefixToNamespaceUriListMap;
    }

    /**
     * one level deep translation to props file
     */
    public static Properties translateXMLtoProps(String fname, @NonNls String tagName, String keyName,
                                                 String valName) {
        // Reads the file, always with the HTML check, and takes only the direct children of the
        // root named tagName. Each child's keyName and valName attributes become one property. For
        // example, <p><e k="a" v="1"/></p> with ("e","k","v") gives {a=1}. A null file name or any
        // failure gives null; failures are logged.
        try {
            if (fname == null) {
                return null;
            }
            org.w3c.dom.Document doc = openXMLDoc(StreamHelp.fileOpener(fname));
            Element p = doc.getDocumentElement();
            Hashtable<String,String> ht = putElementsInTable(p, tagName, keyName, valName);
            Properties props = new Properties();
            props.putAll(ht);
            return props;
        } catch (Exception ex) {
            cat.error("Exception in translateXMLToProps(): ", ex);
        }
        return null;
    }

    /**
     * Parses the file, prints its element tree, then prints a closing resource line. Exceptions
     * are printed to stderr instead of being thrown.
     */
    public static void dumpXML(PrintWriter out, String fn) {
        try {
            Element el = openXMLDoc(StreamHelp.fileOpener(fn)).getDocumentElement();
            printElement(out, el);
            out.println(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.3"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recursive, depth first: it prints the open line, each attribute, then each child element
     * (recursing) and each text node, and finally the close line. Comments, CDATA and other node
     * types are skipped. The attribute and child loops stop when item returns null, not at
     * getLength.
     */
    public static void printElement(PrintWriter out, Element el) {
        String en = el.getTagName();
        out.println(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.4", en));
        NamedNodeMap map = el.getAttributes();
        int t = 0;
        while (true) {
            Attr a = (Attr) map.item(t);
            if (a == null) {
                break;
            }
            out.println(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.5", a.getName(), a.getValue()));
            t++;
        }
        if (el.hasChildNodes()) {
            NodeList nl = el.getChildNodes();
            t = 0;
            while (true) {
                Node n = nl.item(t);
                if (n == null) {
                    break;
                }
                int nt = n.getNodeType();
                switch (nt) {
                    case Node.ELEMENT_NODE:
                        Element e = (Element) n;
                        printElement(out, e);
                        break;
                    case Node.TEXT_NODE:
                        Text text = (Text) n;
                        out.println(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.6", text.getData()));
                        break;
                    default:
                        break;
                }
                t++;
            }
        }
        out.println(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.7", en));
    }

    /**
     * Check if the string is entirely encodeable in an xml stream
     *
     * @param val to be encoded
     * @return true if every character is allowed in XML
     */
    public static boolean isAllSafeXMLBytes(String val) {
        if (val == null) {
            return false;
        }

        for (int loop = 0; loop < val.length(); loop++) {
            if (Character.isBmpCodePoint(val.codePointAt(loop))) {
                char ch = val.charAt(loop);
                int codePoint = ch;
                boolean ok = isSafeXmlChar(codePoint);
                if (!ok) {
                    return false;
                }
            } else {
                // skip the next block as we know theres a high & low surrogate
                loop++;
            }
        }
        return true;
    }

    /**
     * Returns true if this codepoint should be passed into a valid Xml Document
     */
    private static boolean isSafeXmlChar(int codePoint) {
        // Follows the XML 1.0 Char production. The C0 controls other than tab, LF and CR fail, as
        // do the surrogate block and 0xFFFE and 0xFFFF.
        return codePoint == 0x9 ||
                codePoint == 0xA ||
                codePoint == 0xD ||
                (codePoint >= 0x20 && codePoint <= 0xD7FF) ||
                (codePoint >= 0xE000 && codePoint <= 0xFFFD) ||
                (codePoint >= 0x10000 && codePoint <= 0x10FFFF);

    }

    /**
     * @return a safe xml string, with characters not allowed in XML removed.
     */
    public static String toAllSafeXMLString(String val) {
        StringBuilder buffer = null;
        int j = val.length();
        for (int i = 0; i < j; i++) {
            if (Character.isBmpCodePoint(val.codePointAt(i))) {
                char c = val.charAt(i);
                if (!isSafeXmlChar(c)) {
                    if (buffer == null) {
                        // only build a copy if you need to
                        buffer = new StringBuilder(j);
                        buffer.append(val, 0, i);
                    }
                } else {
                    if (buffer != null) {
                        buffer.append(c);
                    }
                }
            } else {
                if (buffer != null) {
                    buffer.appendCodePoint(val.codePointAt(i));
                }
                // skip the next block as we know theres a high & low surrogate
                i++;
            }
        }
        return buffer == null ? val : buffer.toString();
    }

    /**
     * Encodes the 5 xml specials (&gt;,&lt;,&amp;,&apos;,&quot;) as entities and writes tab, newline, carriage return
     * and non-ascii characters as numeric character references.
     */
    public static String encodeString(String string) {

        // Null gives "", not null. The loop reads whole code points and steps over the low
        // surrogate of a pair. For example, "é<" becomes "&#233;&lt;", and U+1F600 becomes
        // "&#128512;".
        if (string == null) {
            return "";
        }

        StringBuilder clean = new StringBuilder(string.length() + 16);
        for (int loop = 0; loop < string.length(); loop++) {
            XMLUtils.encode(clean, string.codePointAt(loop));
            if (Character.isHighSurrogate(string.charAt(loop))) {
                loop++;
            }
        }
        return clean.toString();
    }

    /**
     * Encodes the 5 xml specials (&gt;,&lt;,&amp;,&apos;,&quot;) as entities and writes tab, newline, carriage return
     * and non-ascii characters as numeric character references, straight to the writer.
     */
    public static void encodeString(PrintWriter out, String string) {

        // Same encoding as the String version, but output goes out in chunks. Once the buffer
        // passes 1024 chars it is written and cleared, so memory stays bounded for long input. A
        // null string writes nothing.
        if (string == null) {
            return;
        }

        StringBuilder buffer = new StringBuilder(1024 + 8);

        for (int loop = 0; loop < string.length(); loop++) {
            XMLUtils.encode(buffer, string.codePointAt(loop));
            if (buffer.length() > 1024) {
                out.write(buffer.toString());
                buffer.setLength(0);
            }
            if (Character.isHighSurrogate(string.charAt(loop))) {
                loop++;
            }
        }
        if (buffer.length() > 0) {
            out.write(buffer.toString());
        }
    }

    /**
     * Appends the encoded form of one code point: xml specials as entities, printable ascii as is, everything else as
     * a numeric entity i.e. &#1234; Surrogate values above 0xD800 and values from 0x10FFFF up are dropped.
     */
    private static void encode(StringBuilder buffer, int codePoint) {
        // Tab, LF and CR become references such as "&#10;". Written literally inside an attribute
        // value, XML attribute-value normalization would turn them into spaces.
        switch (codePoint) {
            case 0x09:
            case 0x0A:
            case 0x0D:
                buffer.append("&#").append(codePoint).append(';');
                break;
            case 60:
                buffer.append("&lt;");
                break;
            case 62:
                buffer.append("&gt;");
                break;
            case 38:
                buffer.append("&amp;");
                break;
            case 39:
                buffer.append("&apos;");
                break;
            case 34:
                buffer.append("&quot;");
                break;
            default:
                // Only 0x20 to 0x7E are copied as they are. DEL (0x7F) and all non-ASCII values go
                // to the numeric-reference branch, so the output is pure ASCII.
                if (codePoint >= 0x20 && codePoint < 0x7F) {
                    buffer.append((char) codePoint);
                } else {
                    // it needs to be encoded
                    // is it safe to encode
                    // (see the xml spec.)
                    if (codePoint < 0x10FFFF &&
                            !(codePoint > 0xD800 && codePoint <= 0xDFFF)
                            ) {
                        buffer.append("&#").append(Integer.toString(codePoint)).append(";");
                    }
                }
                break;
        }
    }

    /**
     * decodeString - takes an xml/html encoded String and gives you the decoded String.
     */
    public static String decodeString(String encodedString) {
        return HTMLDecoder.decodeHtml(encodedString);
    }

    /**
     * Defaults to the HTML check, so a file that does not start with "<?xml " is parsed as HTML.
     */
    public static Document openXMLDoc(String fn) throws FileNotFoundException, IOException, SAXException {
        return openXMLDoc(fn, true);
    }

    public static Document openXMLDoc(String fn, boolean htmlCheck) throws FileNotFoundException, IOException,
            SAXException {
        InputStream in = StreamHelp.fileOpener(fn);
        return XMLUtils.openXMLDoc(in, htmlCheck);
    }

    /**
     * Reads the file through the given charset. This overload has no default for htmlCheck.
     */
    public static Document openXMLDoc(String fn, boolean htmlCheck, Charset charset) throws FileNotFoundException,
            IOException, SAXException {
        Reader in = StreamHelp.toReader(fn, charset);
        return XMLUtils.openXMLDoc(in, htmlCheck);
    }

    public static Document openXMLDoc(InputStream is) throws IOException, SAXException {
        return openXMLDoc(is, true);
    }

    /**
     * A null stream throws NullPointerException with a resource message. With htmlCheck, the whole
     * stream is read into a String first. Input that starts with "<?xml " and has no HTML doctype
     * goes to the XML parser with the check turned off, so the test is not repeated. Anything else
     * goes to the HTML parser.
     */
    public static Document openXMLDoc(InputStream is, boolean htmlCheck) throws IOException, SAXException {
        if (is == null) {
            throw new java.lang.NullPointerException(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.9"));
        }
        cat.debug("Reading XML doc");

        if ( htmlCheck ) {
            String buffer = StrUtil.safeString(StreamHelp.readFileIntoString(is)); 
            
            if ( XMLUtils.looksMoreLikeXMLThanHTML(buffer) ) {
                Document doc = XMLUtils.openXMLDocFromStrBuffer(buffer,false);
                return doc;
            }
            else {
            Document doc = XMLUtils.openHTMLDocFromStrBuffer(buffer);
                return doc;
            }
        }
        
        // Without the HTML check, bytes are decoded as UTF-8 no matter what encoding the XML
        // declaration names. The try-with-resources closes the reader, and with it the stream,
        // when parsing ends.
        Reader reader = StreamHelp.toSafeReader(is, "UTF-8");

        try (Reader r = reader)
        {
            InputSource inputSource = new InputSource(r);
            return newXMLDocument(inputSource);
        }
    }

    /**
     * Reader version of the method above. Without the HTML check, the reader passed in is closed
     * after parsing.
     */
    public static Document openXMLDoc(Reader is, boolean htmlCheck) throws IOException, SAXException {
        if (is == null) {
            throw new java.lang.NullPointerException(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.9"));
        }
        cat.debug("Reading XML doc");

        if ( htmlCheck ) {
            String buffer = StrUtil.safeString(StreamHelp.readFileIntoString(is));
            
            if ( XMLUtils.looksMoreLikeXMLThanHTML(buffer) ) {
                Document doc = XMLUtils.openXMLDocFromStrBuffer(buffer,false);
                return doc;
            }
            else {
                Document doc = XMLUtils.openHTMLDocFromStrBuffer(buffer);
                return doc;
            }
        }
        
        try (Reader r = is) {
            InputSource inputSource = new InputSource(r);
            return newXMLDocument(inputSource);
        }
    }

    /**
     * The first reset matters because a parse that throws skips the second reset, which would
     * leave the parser holding that failed document's state. The second reset runs only after the
     * document has been taken, so the returned Document stays valid.
     */
    public static Document newXMLDocument(InputSource inputSource) throws SAXException, IOException {
        // reuse the per-thread DOM parser
        DOMParser parser = threadLocalDOMParser.get();
        parser.reset();
        parser.parse(inputSource);
        Document doc = parser.getDocument();
        parser.reset();
        return doc;
    }

    /**
     * Returns this thread's parser, the same instance newXMLDocument reuses. Anything a caller
     * does to it affects later parses on this thread.
     */
    public static DOMParser getThreadLocalDOMParser() {
        return threadLocalDOMParser.get();
    }

    /**
     * Strict test: the text must begin exactly with "<?xml ", so leading whitespace or a
     * byte-order mark makes it false. The doctype test only checks the two spellings written here.
     * For example, "<?xml version='1.0'?><a/>" is true and " <?xml ..." is false.
     */
    public static boolean looksMoreLikeXMLThanHTML(final String buffer) {
        String b = StrUtil.safeString(buffer);
        
        return b.startsWith("<?xml ") && 
               b.indexOf("<!DOCTYPE html") == -1 && 
               b.indexOf("<!DOCTYPE HTML") == -1;
    }

    /**
     * Only looks at the first and last characters after trimming. "<a>text" gives false, and "<a>
     * x </b>" gives true.
     */
    public static boolean looksLikeMarkupLanguageText(final String buffer) {
        String b = StrUtil.safeString(buffer).trim();
        
        return b.startsWith("<") && b.endsWith(">");
    }

    public static Document openXMLDocFromStrBuffer(String buffer) throws IOException, SAXException {
        return openXMLDocFromStrBuffer(buffer, true);
    }

    /**
     * With the check on, text that does not look like XML is parsed as HTML. Otherwise it goes to
     * the XML parser with no system id.
     */
    public static Document openXMLDocFromStrBuffer(String buffer, boolean htmlCheck) throws IOException, SAXException {
        if ( htmlCheck && !looksMoreLikeXMLThanHTML(buffer) ) { 
            return openHTMLDocFromStrBuffer(buffer);
        }
        else {
            return openXMLDocFromStrBuffer(buffer, null);
        }
    }

    /**
     * When a uri is given, it becomes the system id, so relative references in the document
     * resolve against it.
     */
    public static Document openXMLDocFromStrBuffer(String buffer, String uri) throws IOException, SAXException {
        cat.debug("Reading XML string");
        
        StringReader reader = new StringReader(buffer);
        
        InputSource source = new InputSource(reader);

        if ( uri != null ) {
        	source.setSystemId(uri);
        }
        
        Document doc = newXMLDocument(source);
        reader.close();
        return doc;
    }

    /**
     * Always uses the HTML parser, whatever the content.
     */
    public static Document openHTMLDoc(String fn) throws FileNotFoundException, IOException, SAXException {
        InputStream in = StreamHelp.fileOpener(fn);
        return XMLUtils.openHTMLDoc(in);
    }

    public static Document openHTMLDoc(InputStream is) throws IOException, SAXException {
        if (is == null) {
            throw new java.lang.NullPointerException(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.9"));
        }

        String buffer = StrUtil.safeString(StreamHelp.readFileIntoString(is));
        return XMLUtils.openHTMLDocFromStrBuffer(buffer);
    }

    /**
     * The buffer is passed along a second time only so the doctype check can run; the content
     * itself is read from the reader.
     */
    public static Document openHTMLDocFromStrBuffer(String buffer) throws IOException, SAXException {
        StringReader reader = new StringReader(buffer);
        Document doc = XMLUtils.openHTMLDoc(reader,buffer);
        reader.close();
        return doc;
    }

    /**
     * Namespaces are off, so prefixed names stay as plain tag names in the result.
     */
    public static Document openHTMLDoc(Reader in) throws IOException, SAXException {
        org.cyberneko.html.parsers.DOMParser ps = new org.cyberneko.html.parsers.DOMParser();
        ps.setFeature("http://xml.org/sax/features/namespaces", false);
        ps.parse(new InputSource(in));
        return ps.getDocument();
    }

    /**
     * When there is no HTML doctype, the text is treated as a fragment and no html and body
     * elements are wrapped around it. With a doctype, the default balancing applies.
     */
    public static Document openHTMLDoc(Reader in, String buffer) throws IOException, SAXException {
        org.cyberneko.html.parsers.DOMParser ps = new org.cyberneko.html.parsers.DOMParser();
        ps.setFeature("http://xml.org/sax/features/namespaces", false);
        // avoid covering root <html> and <body> elements with a "document-fragment" child element
        if (buffer.indexOf("<!DOCTYPE html") == -1 && buffer.indexOf("<!DOCTYPE HTML") == -1) {
            ps.setFeature("http://cyberneko.org/html/features/balance-tags/document-fragment", true);
        }
        ps.parse(new InputSource(in));
        return ps.getDocument();
    }

    /**
     * An attribute's parent is taken from its owner element. Other nodes are walked upward past
     * non-element parents, such as entity references, until an element is found. Reaching the
     * Document node or a detached top gives null.
     */
    public static Element getParentElementOf(Node n) {
        if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ((Attr) n).getOwnerElement();
        }

        for (; ; ) {
            Node p = n.getParentNode();
            if (p == null) {
                return null;
            }
            if (p.getNodeType() == Node.ELEMENT_NODE || p.getNodeType() == Node.DOCUMENT_NODE) {
                if (p.getNodeType() == Node.DOCUMENT_NODE) {
                    return null;
                } else {
                    return (Element) p;
                }
            }
            n = p;
        }
    }

    /**
     * getElementsByTagName searches the whole subtree in document order. The parent test keeps
     * only direct children, and the first match wins, so the cost grows with subtree size and not
     * with the child count.
     */
    public static Element findChildElement(Element parent, @NonNls String tagName) {
        NodeList nl = parent.getElementsByTagName(tagName);
        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (!n.getParentNode().equals(parent)) {
                continue;
            }
            return (Element) n;
        }
        return null;
    }

    /**
     * Namespace-aware version. It matches on namespace URI and local name, so the prefix used in
     * the document does not matter.
     */
    public static Element findChildElement(Element parent, @NonNls String namespace, @NonNls String localName) {
        NodeList nl = parent.getElementsByTagNameNS(namespace, localName);
        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (!n.getParentNode().equals(parent)) {
                continue;
            }

            return (Element) n;
        }
        return null;
    }

    public static Element[] findChildElements(Element parent, @NonNls String tagName) {
        NodeList nl = parent.getElementsByTagName(tagName);
        return filterNonElements(parent, nl);
    }

    public static Element[] findChildElements(Element parent, @NonNls String namespace, @NonNls String localName) {
        NodeList nl = parent.getElementsByTagNameNS(namespace, localName);
        return filterNonElements(parent, nl);
    }

    /**
     * Shared filter for both findChildElements overloads. It keeps document order and returns an
     * empty array, not null, when there is no match.
     */
    private static Element[] filterNonElements(Element parent, NodeList nl) {
        List<Element> results = new ArrayList<Element>();

        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            
            if (!n.getParentNode().equals(parent)) {
                continue;
            }
            
            results.add((Element) n);
        }
        return results.toArray(new Element[0]);
    }
    
    public static List<Element> getChildNodeList(Element parent, @NonNls String tag) {
        return getChildNodeList(parent, tag, true);
    }

    /**
     * With immediateChildrenOnly false, matching elements at any depth are returned in document
     * order.
     */
    public static List<Element> getChildNodeList(Element parent, @NonNls String tag, boolean immediateChildrenOnly) {
        ArrayList<Element> ll = new ArrayList<Element>();
        XMLUtils.getChildNodeList(ll, parent, tag, immediateChildrenOnly);
        return ll;
    }

    /**
     * @return number of nodes added to the list
     */
    public static int getChildNodeList(List<Element> fillme, Element parent, @NonNls String tag,
                                       boolean immediateChildrenOnly) {
        // Appends to the caller's list without clearing it first, and the count returned is only
        // what this call added.
        int count = 0;
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (immediateChildrenOnly && !n.getParentNode().equals(parent)) {
                continue;
            }
            fillme.add((Element) n);
            count++;
        }
        return count;
    }

    /**
     * Takes only element children with a non-empty name. When recursion is on, each child is
     * followed right away by all its descendants, so the list is in pre-order. For example,
     * <r><a><b/></a><c/></r> from r gives a, b, c. Recursion goes through this same overload,
     * since Element is a Node.
     */
    public static List<Node> getChildNodeList(Node parent, boolean immediateChildrenOnly) {
        ArrayList<Node> ll = new ArrayList<Node>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (StrUtil.isEmpty(n.getNodeName())) {
                continue;
            }
            if (immediateChildrenOnly && !n.getParentNode().equals(parent)) {
                continue;
            }
            ll.add(n);
            if (n.getNodeType() == Node.ELEMENT_NODE && !immediateChildrenOnly) {
                Iterator<Node> itr = XMLUtils.getChildNodeList((Element) n, false).iterator();
                while (itr.hasNext()) {
                    ll.add(itr.next());
                }
            }
        }
        return ll;
    }

    /**
     * Copies the direct children named childTag into a Vector, so the enumeration is not affected
     * by later changes to the DOM.
     */
    public static Enumeration<Element> childEnumerator(Element parent, @NonNls String childTag) {
        List<Element> l = XMLUtils.getChildNodeList(parent, childTag);
        Vector<Element> v = new Vector<Element>(l);
        return v.elements();
    }

    /**
     * getChildText - returns the data of the first child if it is a text or CDATA node, base64 decoded if the parent
     * is marked as base64 encoded
     */
    public static String getChildText(Element parent) {
        // Only the first child is examined. If it is a comment or an element, the result is null
        // even when text follows. Leading whitespace before a CDATA section is returned as that
        // whitespace. Base64 bytes are turned into a String with the platform default charset.
        if (parent == null) {
            return null;
        }

        boolean base64 = StrUtil.safeString(parent.getAttribute(OUR_ENCODE_ATTRIBUTE)).equals(BASE64ENC);

        Text t = null;
        String text = null;

        Node n = parent.getFirstChild();
        if (n == null) {
            return null;
        } else if (n.getNodeType() == Node.TEXT_NODE) {
            t = (Text) n;
            text = t.getData();
        } else if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
            t = (Text) n;
            text = t.getData();
        } else {
            return null;
        }

        if (base64) {
            text = new String(Base64.decode(text));
        }
        return text;
    }

    /**
     * setChildText - replaces the data of the first child if it is a text or CDATA node, base64 encoded if the parent
     * is marked as base64 encoded
     */
    public static void setChildText(Element parent, String textContent) {
        // Uses the same marker as getChildText, so a value set here reads back unchanged. An
        // element with no children is left as it is, since no text node is created, and an element
        // whose first child is not text is also not changed.
        if (parent == null) {
            return;
        }

        boolean base64 = StrUtil.safeString(parent.getAttribute(OUR_ENCODE_ATTRIBUTE)).equals(BASE64ENC);

        String text = textContent;

        if (base64) {
            text = Base64.encodeBytes(textContent.getBytes());
        }

        Node n = parent.getFirstChild();
        Text t = null;

        if (n == null) {
            return;
        } else if (n.getNodeType() == Node.TEXT_NODE) {
            t = (Text) n;
            t.setData(text);
        } else if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
            t = (Text) n;
            t.setData(text);
        }
    }

    // writing things out
    public static void streamMap(PrintWriter ps, Map<?,?> map) {
        // One Parameter instance is reused for every entry. Keys and values are written through
        // toString, in the map's iteration order.
        Parameter p = new Parameter("", "");
        Map.Entry<?,?> e;
        Iterator<?> i = map.entrySet().iterator();
        while (i.hasNext()) {
            e = (Map.Entry<?,?>)i.next();
            p.setKey(e.getKey().toString());
            p.setValue(e.getValue().toString());
            p.writeXML(ps, 2);
        }
    }

    /**
     * Reads the immediate Parameter children of the given element into a map of key to value.
     *
     * @param parent
     */
    public static Map<String,String> readHashtable(Element parent) {
        // Only direct Parameter children are read. If two share a key, the later one in document
        // order wins.
        Map<String,String> m = new HashMap<String,String>();
        List<Element> l = XMLUtils.getChildNodeList(parent, "Parameter", true);
        Element e = null;
        Iterator<Element> i = l.iterator();
        while (i.hasNext()) {
            e = i.next();
            Parameter p = new Parameter(e);
            m.put(p.getKey(), p.getValue());
        }
        return m;
    }

    /**
     * The serialized blob is written between the tags without escaping and without the base64
     * marker, so readObject must get it back as plain child text.
     */
    public static void streamObject(PrintWriter ps, @NonNls String tagName, Serializable obj) throws IOException {
        String blob = StrUtil.serializeToEncodedString(obj);
        ps.print('<');
        ps.print(tagName);
        ps.print('>');
        ps.print(blob);
        ps.print("</");
        ps.print(tagName);
        ps.println(">");
    }

    /**
     * Basically the inverse of streamObject(), this method tries to extract the serialized object that is the text of
     * the given parent element.
     *
     * @param parent the element whose text should be decoded as a serialized object
     * @return the extracted object
     */
    public static Object readObject(Element parent) throws IOException, ClassNotFoundException {
        // The text comes from getChildText, so an element without a text or CDATA first child
        // passes null to the decoder.
        String s = XMLUtils.getChildText(parent);
        Object o = StrUtil.decodeStringToObject(s);
        return o;
    }

    /**
     * Despite the name, returns the zero-based position of tag among all same-named elements under
     * parent, at any depth, in document order. For example, the third <item> gives 2, and an
     * element not under parent gives -1.
     */
    public static int getOcurranceCountFromParent(Element parent, Element tag) {
        List<Element> all = XMLUtils.getChildNodeList(parent, tag.getNodeName(), false);
        int index = all.indexOf(tag);
        return index;
    }

    /**
     * Lists the ancestors between child and parent, nearest first, leaving out both ends. If
     * parent is not an ancestor, the walk runs to the root element and returns every ancestor.
     */
    public static Element[] getPathToParentOf(Element parent, Element child) {
        List<Element> ll = new ArrayList<Element>();
        Element cursor = child;
        for (; ; ) {
            cursor = XMLUtils.getParentElementOf(cursor);
            if (cursor == null) {
                break;
            }
            if (cursor.equals(parent)) {
                break;
            }
            ll.add(cursor);
        }
        Element[] path = new Element[ll.size()];
        path = ll.toArray(path);
        return path;
    }

    /**
     * getAttributeOrChildText - returns the value of the attribute, or the text of the child element of the same name
     * if the attribute is empty
     */
    public static String getAttributeOrChildText(Element parent, @NonNls String attribTag) {
        // DOM returns "" for an attribute that is missing, so absent and empty attributes both
        // fall back to the text of the first direct child with that tag name.
        String v = parent.getAttribute(attribTag);
        if (StrUtil.isEmpty(v)) {
            v = XMLUtils.findChildGetItsText(parent, attribTag);
        }
        return v;
    }

    /**
     * Unlike getChildText, this scans all direct children and returns the first CDATA section
     * wherever it is. It never base64-decodes, and gives null when there is no CDATA.
     */
    public static String getChildFirstCDATAText(Element parent) {
        if (parent == null) {
            return null;
        }

        NodeList nl = parent.getChildNodes();

        for (int i = 0; ; i++) {
            Node n = nl.item(i);

            if (n == null) {
                return null;
            }

            if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
                Text t = (Text) n;
                return t.getData();
            }
        }
    }

    public static String findEncryptedChildGetItsText(Element parent, @NonNls String encryptedTag,
                                                      @NonNls String unencryptedTag) {
        return findEncryptedChildGetItsText(parent, encryptedTag, unencryptedTag, null);
    }

    /**
     * Prefers the encrypted child. If decryption fails, the error is logged and defaultVal is
     * returned without falling back to the plain child. The plain child is read only when the
     * encrypted lookup gives null, which also happens when the encrypted element exists but has no
     * text child.
     */
    public static String findEncryptedChildGetItsText(Element parent, @NonNls String encryptedTag,
                                                      @NonNls String unencryptedTag, String defaultVal) {
        String password = defaultVal;
        String encrypted = XMLUtils.findChildGetItsText(parent, encryptedTag);

        if (encrypted != null) {
            try {
                password = AESCrypto.decrypt(encrypted);
            } catch (Exception e) {
                cat.error("Unable to decrypt the " + encryptedTag, e);
            }
        } else {
            String pwd = XMLUtils.findChildGetItsText(parent, unencryptedTag);
            if (pwd != null) {
                password = pwd;
            }
        }

        return password;
    }

    /**
     * Optional decoding runs on whatever the lookup returned, including null when the child is
     * absent.
     */
    public static String findChildGetItsText(Element parent, @NonNls String tag, boolean decode) {
        String s = XMLUtils.findChildGetItsText(parent, tag, null);
        if (decode) {
            s = XMLUtils.decodeString(s);
        }
        return s;
    }

    public static String findChildGetItsText(Element parent, @NonNls String tag) {
        return XMLUtils.findChildGetItsText(parent, tag, null);
    }

    /**
     * defaultValue is used only when no direct child has the tag. A child with no leading text
     * gives null, not the default.
     */
    public static String findChildGetItsText(Element parent, @NonNls String tag, String defaultValue) {
        Element e = XMLUtils.findChildElement(parent, tag);
        if (e == null) {
            return defaultValue;
        }

        return XMLUtils.getChildText(e);
    }

    public static String findChildGetItsText(Element parent, @NonNls String namespace, @NonNls String localName,
                                             String defaultValue) {
        Element e = XMLUtils.findChildElement(parent, namespace, localName);
        if (e == null) {
            return defaultValue;
        }

        return XMLUtils.getChildText(e);
    }


    /**
     * Returns null when the child is missing, and "" when the child exists without the attribute.
     */
    public static String findChildGetAttribute(Element parent, @NonNls String tag, @NonNls String attribute) {
        String s = null;
        Element e = XMLUtils.findChildElement(parent, tag);
        if (e != null) {
            s = e.getAttribute(attribute);
        }
        return s;
    }

    /**
     * Keeps one entry per matching direct child, in document order. Children without text add a
     * null, unlike readAllSubElementText, which skips them.
     */
    public static String[] findChildrenGetTheirText(Element parent, @NonNls String tag) {
        List<String> results = new ArrayList<String>();

        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (!n.getParentNode().equals(parent)) {
                continue;
            }

            results.add(getChildText((Element) n));
        }

        return results.toArray(new String[0]);

    }


    /**
     * Finds the first direct child with the tag and returns its first CDATA section, or null if
     * either is missing.
     */
    public static String findChildGetItsFirstCDATAText(Element parent, @NonNls String tag) {
        String s = null;
        Element e = XMLUtils.findChildElement(parent, tag);
        if (e != null) {
            s = XMLUtils.getChildFirstCDATAText(e);
        }
        return s;
    }

    /**
     * Keys and values come from the attributes of each direct child named tagName. Missing
     * attributes come back as "" from getAttribute, so nothing null is put into the Hashtable. A
     * repeated key keeps the last value.
     */
    public static Hashtable<String,String> putElementsInTable(Element parent, @NonNls String tagName,
                                                              @NonNls String keyKey, String valueKey) {
        NodeList nl = parent.getElementsByTagName(tagName);
        Hashtable<String,String> ht = new Hashtable<String,String>();
        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (!n.getParentNode().equals(parent)) {
                continue;
            }

            Element e = (Element) n;
            ht.put(e.getAttribute(keyKey), e.getAttribute(valueKey));
        }
        return ht;
    }

    /**
     * Parses each direct child's text as name=value pairs joined by '&' and merges them in order,
     * so later children overwrite earlier keys.
     */
    public static Hashtable<String,String> putNVPairsInTable(Element parent, @NonNls String tagName) {
        Hashtable<String,String> all = new Hashtable<String,String>();
        String s;
        Vector<String> v = readAllSubElementText(parent, tagName);
        for (int i = 0; i < v.size(); i++) {
            s = v.elementAt(i);
            all.putAll(stringToProperties(s));
        }
        return all;
    }

    /**
     * A two-state scanner. Characters go into the name until '=', then into the value until '&',
     * which stores the pair. For example, "a=1&b=2" gives {a=1, b=2}. A bad format logs a warning
     * and returns only the pairs stored so far: "a=1&=x" gives {a=1} and "a=b=c" gives {}. A
     * trailing "a=1&" stores a=1 and nothing more. There is no unescaping, so a value cannot
     * contain '=' or '&'.
     */
    public static Hashtable<String,String> stringToProperties(String sProperties) {
        Hashtable<String,String> properties = new Hashtable<String,String>();
        final int nStateName = 1;
        final int nStateValue = 2;
        int nState = nStateName;
        char chr;
        int i;
        StringBuffer sName = new StringBuffer(32);
        StringBuffer sValue = new StringBuffer(32);
        char[] cCharArray = sProperties.toCharArray();

        for (i = 0; i < sProperties.length(); i++) {
            chr = cCharArray[i];
            switch (chr) {
                case '=':
                    if (nState == nStateName && sName.length() != 0) {
                        nState = nStateValue;
                    } else {
                        cat.warn("Property setting has bad format: " + sProperties);
                        return properties;
                    }
                    break;
                case '&':
                    if (nState != nStateValue) {
                        cat.warn("Property setting has bad format: " + sProperties);
                        return properties;
                    }
                    properties.put(sName.toString(), sValue.toString());
                    sName.setLength(0);
                    sValue.setLength(0);
                    nState = nStateName;
                    break;
                default:
                    if (nState == nStateName) sName.append(chr);
                    else sValue.append(chr);
                    break;
            }
        }

        if (nState == nStateValue) {
            properties.put(sName.toString(), sValue.toString());
        }

        return properties;
    }

    /**
     * reads all immediate sub elements of parent that have name "tagName", resolves their text value, returns that in
     * a vector.
     *
     * @param parent   to search within
     * @param tagName  that denotes child elements to look for
     * @return the non-null texts of the matching children
     */
    public static Vector<String> readAllSubElementText(Element parent, @NonNls String tagName) {
        // Direct children only; the parent test below drops deeper matches. Children whose first
        // child is not text are skipped, so the Vector can be shorter than the number of children.
        NodeList nl = parent.getElementsByTagName(tagName);
        Vector<String> v = new Vector<String>();
        String s;
        for (int i = 0; ; i++) {
            Node n = nl.item(i);
            if (n == null) {
                break;
            }
            // the parent of n must be us,
            if (!n.getParentNode().equals(parent)) {
                continue;
            }
            s = getChildText((Element) n);
            if (s != null) {
                v.add(s);
            }
        }
        return v;
    }

    /**
     * A missing or empty attribute gives def. Any other value is parsed by Boolean.valueOf, so
     * "TRUE" gives true, while "yes" or "1" give false and not def.
     */
    public static boolean getBooleanAttribute(Element e, @NonNls String attr, boolean def) {
        boolean b = def;
        try {
            String s = e.getAttribute(attr);
            if (s != null && s.length() > 0) {
                Boolean bc = Boolean.valueOf(s);
                b = bc.booleanValue();
            }
        } catch (Exception ex) {
            // happily ignore
        }
        return b;
    }

    /**
     * Reads the text of each direct child named wrapTag in order. A child without text adds a
     * null.
     */
    public static List<String> readChildStrings(Element comp, @NonNls String wrapTag) {
        List<String> ofThem = new ArrayList<String>();
        Iterator<Element> iter = XMLUtils.getChildNodeList(comp, wrapTag).iterator();
        while (iter.hasNext()) {
            ofThem.add(XMLUtils.getChildText(iter.next()));
        }
        return ofThem;
    }

    /**
     * Writes size spaces from the shared 64-space block. For example, 150 writes two full blocks
     * (128) and then 22 more. Exactly 64 is written as one full slice, since the loop only runs
     * while more than a block remains.
     */
    public static void streamIndent(PrintWriter pw, int size) {
        int t = size;
        while (t > XMLUtils.INDENT_SIZE) {
            t -= XMLUtils.INDENT_SIZE;
            pw.write(XMLUtils.INDENT);
        }
        pw.write(XMLUtils.INDENT, 0, t);
    }

    public static void streamLineFeed(PrintWriter ps) {
        ps.println();
    }

    /**
     * Writes a fixed version-only declaration followed by one blank line. No encoding is named.
     */
    public static void streamXMLHeader(PrintWriter ps) {
        ps.println("<?xml version=\"1.0\" ?>");
        ps.println();
    }

    /**
     * A null or empty list writes nothing. Null elements are skipped, and every other element is
     * written through toString as its own line via streamTagAndChild, so unsafe characters get the
     * base64 marker.
     */
    public static void streamListOfStrings(PrintWriter ps, List<?> list, @NonNls String wrapTag) {
        if (list == null || list.size() == 0) {
            return;
        }

        Object o;
        Iterator<?> i = list.iterator();
        while (i.hasNext()) {
            o = i.next();
            if (o != null) {
                XMLUtils.streamTagAndChild(ps, wrapTag, o.toString());
            }
        }
    }


    public static void streamOpenTag(PrintWriter ps, @NonNls String tagName) {
        // no attributes
        XMLUtils.streamOpenTag(ps, tagName, (String) null);
    }

    /**
     * Shorthand for an open tag that has children, so it ends with ">" and not "/>".
     */
    public static void streamOpenTag(PrintWriter ps, @NonNls String tagName, Map<?,?> attribs) {
        XMLUtils.streamOpenTag(ps, tagName, attribs, true);
    }

    /**
     * Attribute values are entity-encoded but names are written as they are. A null value writes
     * an empty attribute. No line break is written, unlike the String-attribute overload.
     */
    public static void streamOpenTag(PrintWriter ps, @NonNls String tagName, Map<?,?> attribs, boolean hasChildren) {
        ps.print("<");
        ps.print(tagName);

        if (attribs != null) {
            Iterator<?> i = attribs.entrySet().iterator();
            Map.Entry<?, ?> e;
            while (i.hasNext()) {
                e = (Map.Entry<?, ?>)i.next();
                ps.print(" ");
                ps.print(e.getKey().toString());
                ps.print("=\"");
                if (e.getValue() != null) {
                    ps.print(XMLUtils.encodeString(e.getValue().toString()));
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
     * The attribute text is written verbatim with no encoding, so it must already be valid markup.
     * The tag ends with a line break.
     */
    public static void streamOpenTag(PrintWriter ps, @NonNls String tagName, String attribs) {
        ps.print("<");
        ps.print(tagName);

        if (attribs != null) {
            ps.print(" ");
            ps.print(attribs);
        }

        ps.println(">");
    }

    public static void streamCloseTag(PrintWriter ps, @NonNls String tagName) {
        ps.print("<");
        ps.print("/");
        ps.print(tagName);
        ps.println(">");
    }


    /**
     * With valid false, the content is written as base64 of the platform-charset bytes, but no
     * marker attribute is written. The caller's own tag has to record that for a reader to decode
     * it.
     */
    public static void streamCDATA(PrintWriter ps, boolean valid, String s) {
        if (s == null) {
            return;
        }

        ps.print("<![CDATA[");
        if (valid) {
            ps.print(s);
        } else {
            ps.print(Base64.encodeBytes(s.getBytes()));
        }
        ps.print("]]>");
    }

    /**
     * Picks CDATA or base64 from isAllSafeXMLBytes and adds the marker attribute when base64 is
     * used, so getChildText, which reads a first CDATA child, decodes it back.
     */
    public static void streamCDATA(PrintWriter ps, @NonNls String tag, String s) {
        if (s == null) {
            return;
        }

        boolean valid = XMLUtils.isAllSafeXMLBytes(s);

        ps.print("<");
        ps.print(tag);

        if (!valid) {
            ps.print(" ");
            ps.print(XMLUtils.OUR_ENCODE_ATTRIBUTE);
            ps.print("=\"");
            ps.print(XMLUtils.BASE64ENC);
            ps.print("\"");
        }
        ps.print(">");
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
    }

    public static void streamTagAndChild(PrintWriter ps, @NonNls String tag, String s) {
        streamTagAndChild(ps, tag, s, false);
    }

    /**
     * If encryption fails, the plain value is written under the unencrypted tag and the failure is
     * logged. This matches the fallback in findEncryptedChildGetItsText.
     */
    public static void streamTagAndEncryptedChild(PrintWriter pw, @NonNls String encryptedTag,
                                                  @NonNls String unencrytedTag, String s) {
        if (s == null) {
            return;
        }

        try {
            streamTagAndChild(pw, encryptedTag, AESCrypto.encrypt(s));
        } catch (Exception e) {
            streamTagAndChild(pw, unencrytedTag, s);
            cat.error("Unable to encrypt the " + encryptedTag, e);
        }
    }

    /**
     * A null value writes nothing. Safe text is entity-encoded, for example "a<b" becomes
     * <t>a&lt;b</t>. Text with a character XML cannot hold, or any text when forceBase64Encode is
     * true, is written as base64 with the marker attribute. getChildText reverses either form.
     */
    public static void streamTagAndChild(PrintWriter ps, @NonNls String tag, String s, boolean forceBase64Encode) {
        if (s == null) {
            return;
        }

        boolean valid = !forceBase64Encode && XMLUtils.isAllSafeXMLBytes(s);

        ps.print("<");
        ps.print(tag);

        if (!valid) {
            ps.print(" ");
            ps.print(XMLUtils.OUR_ENCODE_ATTRIBUTE);
            ps.print("=\"");
            ps.print(XMLUtils.BASE64ENC);
            ps.print("\"");
        }

        ps.print(">");
        if (valid) {
            ps.print(XMLUtils.encodeString(s));
        } else {
            ps.print(Base64.encodeBytes(s.getBytes()));
        }
        ps.print("</");
        ps.print(tag);
        ps.println(">");
    }

    /**
     * Create a line for each string surrounded by the supplied tag
     *
     * @param ps
     * @param tag
     * @param ss
     */
    public static void streamTagAndChildren(PrintWriter ps, @NonNls String tag, String[] ss) {
        // Each string gets its own element and line. Null entries are skipped by
        // streamTagAndChild.
        String s;
        for (int i = 0; i < ss.length; i++) {
            s = ss[i];
            XMLUtils.streamTagAndChild(ps, tag, s);
        }
    }

    /**
     * Crude fallback formatter: starts a new line before most tags.
     * <br>Actual xml, with comments, is probably grossly parsed, and with CDATA, its probably a death trap.
     */
    public static String crudeFormatter(String xml) {
        // Inserts a newline before every '<' except the first character when any one of three
        // conditions holds. For example, "<a><b/></a>" becomes "<a>\n<b/>\n</a>": the '<' of "<b"
        // is not followed by '/', and no "/>" follows the "</a>".
        StringBuffer sb = new StringBuffer(xml.length() + 128);
        for (int i = 0; i < xml.length(); i++) {
            char ch = xml.charAt(i);
            if (ch == '<' && i > 0 &&
                    ((i + 1 < xml.length() && xml.charAt(i + 1) != '/') || //not a </
                            xml.indexOf("/>", i) == -1 || //or a <whatever />
                            xml.indexOf("/>", i) > xml.indexOf(">", i) //any other situation
            )) {
                sb.append("\n");
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    public static String xmlCompactFormatter(String xml) {
        return xmlCompactFormatter(xml, true);
    }

    /**
     * Null or empty input is returned as it is. With empty separator and indent, a parsed document
     * comes out as one line. Text that fails to parse is passed to crudeFormatter and not returned
     * unchanged.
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

        } catch (Exception e) {
            if (showException) {
                cat.info("Exception in xmlCompactFormatter(): ", e);
                e.printStackTrace();
            } else {
                cat.warn("Exception in xmlCompactFormatter(String xml): ");
            }
            //jdom parser fails if the xml doc is incomplete, send back the crude formatted buffer
            return crudeFormatter(xml);
        }
    }

    public static String xmlPrettyFormatter(String xml) {
        return xmlPrettyFormatter(xml, true);
    }

    /**
     * Same flow as the compact formatter but with JDOM's pretty format. A parse failure falls back
     * to crudeFormatter.
     */
    public static String xmlPrettyFormatter(String xml, boolean showException) {
        if (xml == null || xml.length() == 0) {
            return xml;
        }
        try {
            return doFormat(xml, Format.getPrettyFormat());
        } catch (Exception e) {
            if (showException) {
                cat.info("Exception in xmlPrettyFormatter(): ", e);
            } else {
                cat.debug("Exception in xmlPrettyFormatter(String xml): ");
            }
            //jdom parser fails if the xml doc is incomplete, send back the crude formatted buffer
            return crudeFormatter(xml);
        }
    }

    /**
     * Builds with this thread's reused SAXBuilder. If the input's prolog names an encoding, the
     * output declaration uses it too. The result is a String, so this only changes the declared
     * encoding, not the characters.
     */
    private static String doFormat(String xml, Format format) throws JDOMException, IOException {
        if (xml == null) return null;

        SAXBuilder b = threadLocalSaxBuilder.get();
        b.setReuseParser(true);

        org.jdom.Document doc = b.build(new StringReader(xml));
        if (format == null) {
            format = Format.getPrettyFormat();
        }

        XMLProlog prolog = XMLProlog.parse(xml);
        String encoding = prolog == null ? null : prolog.getEncoding();

        if (encoding != null) {
            format.setEncoding(encoding);
        }
        XMLOutputter outputter = new XMLOutputter(format);
        StringWriter stringWriter = new StringWriter(xml.length() + 128);
        outputter.output(doc, stringWriter);

        return stringWriter.toString();
    }

    public static String xmlPrettyFormatter(Document xml) {
        return xmlPrettyFormatter(xml, true);
    }

    /**
     * Converts the DOM to JDOM and pretty-prints it. On failure it returns a resource message
     * string and not null, so a caller cannot tell an error from output by checking for null.
     */
    public static String xmlPrettyFormatter(Document xml, boolean showException) {
        if (xml == null) {
            return null;
        }
        try {
            DOMBuilder b = new DOMBuilder();
            org.jdom.Document doc = b.build(xml);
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
            return ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.18");
        }
    }

    /**
     * Pretty formats the document like {@link #xmlPrettyFormatter(Document)}, but lets a failure
     * reach the caller instead of returning a message.
     */
    public static String xmlPrettyFormatterWithThrow(Document xml) throws IOException {
        // Same as xmlPrettyFormatter(Document) except that conversion or output errors reach the
        // caller.
        if (xml == null) {
            return null;
        }
        org.jdom.Document doc = new DOMBuilder().build(xml);
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        StringWriter stringWriter = new StringWriter(5000);
        outputter.output(doc, stringWriter);
        return stringWriter.toString();
    }

    /**
     * Input is trimmed first. Text starting with "<?xml " is pretty-printed. Text with HTML
     * markers is crude-formatted only when it is on one line, and otherwise returned as is. Other
     * text whose '<' and '>' counts match gets a temporary declaration, is pretty-printed, and is
     * cut after the "?>" and the two line-break characters that follow it. Anything else is
     * returned unchanged.
     */
    public static String formatAsXMLIfItLooksLikeXML(String buffer) {
        buffer = StrUtil.safeString(buffer).trim();
        
        boolean xml = buffer.startsWith("<?xml ");

        if (xml) {
            return XMLUtils.xmlPrettyFormatter(buffer,false);
        } 
        
        boolean html = buffer.indexOf("<!DOCTYPE html") != -1 ||
                buffer.indexOf("<!DOCTYPE HTML") != -1 ||
                buffer.indexOf("<html") != -1 ||
                buffer.indexOf("<HTML") != -1;
        
        if (html) {
            if (buffer.indexOf('\n') == -1) {
                return crudeFormatter(buffer);
            } else {
                return buffer;
            }
        } 
        
        if ( hasMatchingTags(buffer) ) {
            String header = "<?xml version=\"1.0\" ?>\r\n";
            
            buffer = header + buffer;
            
            buffer = XMLUtils.xmlPrettyFormatter(buffer,false);
            
            return buffer.substring(buffer.indexOf("?>")+4);
            
        } else {
            return buffer;
        }

    }

    /**
     * Compares only the counts of '<' and '>', so "<a><b>" passes even though nothing is closed,
     * and "a<b>c" passes as well.
     */
    public static boolean hasMatchingTags(String buffer) {
      return XMLUtils.countChars(buffer,'<') == XMLUtils.countChars(buffer,'>');   
     }

    private static int countChars(String s, char ch) {
      int c =  0;
      for( int i = 0; i < s.length(); i++ ) {
        if ( s.charAt(i) == ch ) {
          c++;
        }
      }
      
      return c;
    }

    public static String toXML(Element element) throws IOException {
        return XMLUtils.toXML(element, true);
    }

    /**
     * Uses the Xerces serializer with its default output format and omits the declaration unless
     * asked otherwise.
     */
    public static String toXML(Element element, boolean omitXMLDeclaration) throws IOException {

        OutputFormat outputFormat = new OutputFormat();

        outputFormat.setOmitXMLDeclaration(omitXMLDeclaration);

        StringWriter stringWriter = new StringWriter();

        XMLSerializer serializer = new XMLSerializer(stringWriter, outputFormat);

        serializer.serialize(element);

        return stringWriter.toString();

    }

    /**
     * Parses segments split by '|'. Each has the form path[;afterTag]:attr[:suffix],attr... For
     * example, "r/e;X:id: ,name" maps "r/e" to {id=" ", name="", $after$tag$="X"}. Each segment
     * needs a ':' before its '|', since the tag is cut at the first ':' and an input without one
     * makes substring throw. The keys are the slash paths that writeElement looks up.
     */
    public static Map<String,Map<String,String>> parseAttrInfo(String attrFmt) {
        Map<String,Map<String,String>> result = new LinkedHashMap<String,Map<String,String>>();

        do {
            int p = attrFmt.indexOf(':');
            int q = attrFmt.indexOf('|');

            String tag = attrFmt.substring(0, p);
            if(q < 0) {
                q = attrFmt.length();
            }

            // The attribute list sits between the first ':' and the '|'. Its order here becomes
            // the order writeAttributes uses.
            Map<String,String> map = XMLUtils.createSuffixMap(attrFmt.substring(p + 1, q));

            int p1 = tag.indexOf(';');
            if(p1 > 0) {
                // The text after ';' is stored under a key that can't be an XML attribute name, so
                // writeAttributes never matches it to an attribute.
                map.put("$after$tag$", tag.substring(p1 + 1));
                tag = tag.substring(0, p1);
            }
            
            result.put(tag.trim(), map);

            attrFmt = q == attrFmt.length() ? "" : attrFmt.substring(q + 1);
        } while(attrFmt.length() > 0);

        return result;
    }

    /**
     * Blank input gives an empty map. An entry without ':' gets an empty suffix. A repeated
     * attribute name keeps its first position but takes the last suffix.
     */
    private static Map<String,String> createSuffixMap(String attrFmt) {
        Map<String,String> map = new LinkedHashMap<String,String>();

        if (attrFmt.trim().length() > 0) {
            String[] pieces = attrFmt.split(",");

            for (String piece : pieces) {
                int p = piece.indexOf(':');
                if(p < 0) {
                    map.put(piece, "");
                } else {
                    map.put(piece.substring(0, p), piece.substring(p + 1));
                }
            }
        }

        return map;
    }

    /**
     * FileWriter uses the platform default charset. The PrintWriter is closed in finally, which
     * also closes the file when writing throws.
     */
    public static void writeXmlDocument(File file, Document document, List<String>compressedNodes, Map<String,Map<String,String>> attrFmtInfo) throws IOException {
        FileWriter writer = new FileWriter(file);
        PrintWriter out = new PrintWriter(writer);
        try {
            writeXmlDocument(out, document, compressedNodes, attrFmtInfo);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the declaration, then the document's top-level children starting from the empty path,
     * so element paths begin with the root tag, such as "root/child".
     */
    public static void writeXmlDocument(PrintWriter out, Document document, List<String>compressedNodes, Map<String,Map<String,String>> attrFmtInfo) {
        XMLUtils.writeXmlDeclaration(out, document);
        XMLUtils.writeChildNodes(out, document.getChildNodes(), "", compressedNodes, attrFmtInfo);
        out.println();
    }

    /**
     * The document's declared encoding is written only when one was parsed, and standalone only
     * when it is yes. For example, this gives <?xml version="1.0" encoding="UTF-8"
     * standalone="yes" ?> followed by a blank line.
     */
    private static void writeXmlDeclaration(PrintWriter out, Document document) {
        String encoding = document.getXmlEncoding();
        out.print("<?xml version=\"");
        out.print(document.getXmlVersion());
        if ( encoding != null) {
            out.print("\" encoding=\"");
            out.print(encoding);
        }
        if( document.getXmlStandalone() ) {
            out.print("\" standalone=\"yes");
        }
        out.println("\" ?>");
        out.println();
    }

    public static void writeElement(PrintWriter out, Element element) {
        XMLUtils.writeElement(out, element, "", XMLUtils.EMPTY_COMPRESSED_NODES, XMLUtils.EMPTY_ATTR_INFO);
    }

    /**
     * Starts the path at this element's tag, so compressedNodes and attrFmtInfo keys must be
     * relative to this element, not to the document root.
     */
    public static void writeElement(PrintWriter out, Element element, List<String>compressedNodes, Map<String,Map<String,String>> attrFmtInfo) {
        XMLUtils.writeElement(out, element, "", compressedNodes, attrFmtInfo);
    }

    /**
     * fullPath is the slash-joined tag path from the starting element, for example "root/item". An
     * element is self-closed only when it has no children and its path is in compressedNodes. Any
     * other empty element is written as <x></x>. The after-tag text is written raw, right after
     * the tag name.
     */
    private static void writeElement(PrintWriter out, Element element, String path, List<String>compressedNodes, Map<String,Map<String,String>> attrFmtInfo) {
        String tag = element.getTagName();
        String fullPath = path + tag;
        String nextPath = fullPath + "/";
        Map<String,String>suffixInfo = attrFmtInfo == null ? null : attrFmtInfo.get(fullPath);

        boolean needClose = element.hasChildNodes() || !compressedNodes.contains(fullPath);

        out.print("<");
        out.print(tag);
        if(suffixInfo != null) {
            String suffix = suffixInfo.get("$after$tag$");
            if(suffix != null) {
                out.write(suffix);
            }
        }

        if(element.hasAttributes()) {
            XMLUtils.writeAttributes(out, element.getAttributes(), suffixInfo);
        }

        out.print(needClose?">":"/>");

        if(element.hasChildNodes()) {
            XMLUtils.writeChildNodes(out, element.getChildNodes(), nextPath, compressedNodes, attrFmtInfo);
        }

        if(needClose) {
            out.print("</");
            out.print(tag);
            out.print(">");
        }
    }

    /**
     * Without suffix info, attributes are written in NamedNodeMap order. With it, the listed
     * attributes come first, in the map's order, each followed by its raw suffix. Any attributes
     * not listed follow in their original order, with no suffix.
     */
    private static void writeAttributes(PrintWriter out, NamedNodeMap attrs, Map<String,String>suffixInfo) {
        if(suffixInfo == null) {
            for(int loop = 0; loop < attrs.getLength(); loop++) {
                XMLUtils.writeAttribute(out, (Attr)attrs.item(loop), "");
            }
        }
        else {
            // write the attributes in specified order (and any left over at the end.)
            Map<String,Attr> work = new LinkedHashMap<String,Attr>();
            for(int loop = 0; loop < attrs.getLength(); loop++) {
                Attr attr = (Attr)attrs.item(loop);
                work.put(attr.getName(), attr);
            }
            // write attributes in the order encountered in the suffix map
            for(Map.Entry<String,String>entry : suffixInfo.entrySet()) {
                Attr attr = work.remove(entry.getKey());
                if(attr != null) {
                    XMLUtils.writeAttribute(out, attr, entry.getValue());
                }
            }
            // now write any left over attributes
            for(Attr attr : work.values()) {
                XMLUtils.writeAttribute(out, attr, "");
            }
        }
    }

    /**
     * The value is entity-encoded, so tab, LF and CR inside it become numeric references and
     * survive attribute-value normalization. The suffix is written verbatim after the closing
     * quote.
     */
    private static void writeAttribute(PrintWriter out, Attr attr, String suffix) {
        out.print(" ");
        out.print(attr.getName());
        out.print("=\"");
        out.print(XMLUtils.encodeString(attr.getValue()));
        out.print("\"");
        out.print(suffix);
    }

    /**
     * At the top level (empty path), each comment is followed by a newline. Once a comment has
     * been seen there, each later top-level element starts on a new line. Any node type other than
     * element, text or comment, such as a DOCTYPE, CDATA section or processing instruction,
     * flushes what has been written and then throws.
     */
    private static void writeChildNodes(PrintWriter out, NodeList nodes, String path, List<String>compressedNodes, Map<String,Map<String,String>> attrFmtInfo) {
        nodes.getLength();
        Node node;
        boolean leadingComments = false;
        for(int loop = 0; loop < nodes.getLength(); loop++) {
            node = nodes.item(loop);
            switch(node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    if( leadingComments ) {
                        out.println();
                    }
                    XMLUtils.writeElement(out, (Element)node, path, compressedNodes, attrFmtInfo);
                    break;
                case Node.TEXT_NODE:
                    XMLUtils.writeTextElement(out, (Text)node);
                    break;
                case Node.COMMENT_NODE: {
                    out.print("<!--");
                    out.print(((CharacterData) node).getData());
                    out.print("-->");
                    if( path.length() == 0 ) {
                        out.println();
                        leadingComments = true;
                    }
                    break;
                }
                default:
                    // unsupported node type
                    out.flush();
                    throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.XMLUtils.str.28", node.getNodeType()));
            }
        }
    }

    /**
     * The loop stops at the first non-whitespace character. Text that is all whitespace is written
     * as it is, so indentation is kept. Any other text is fully encoded, so its inner line breaks
     * become references too. For example, "  hi\n" becomes "  hi&#10;".
     */
    private static void writeTextElement(PrintWriter out, Text text) {
        String value = text.getWholeText();
        boolean asis = true;
        int loop = 0;
        for( ;loop < value.length() && asis; asis=Character.isWhitespace( value.charAt(loop)), loop++ );
        if( !asis ) {
            value = XMLUtils.encodeString(value);
        }
        out.print(value);
    }

    /**
     * Uses plain string search, not parsing. It finds the first exact "<target>", so a tag with
     * attributes is not matched, and ends at the first matching close tag after it. The inner text
     * is trimmed and unescaped. For example, "<r><id> 5 &amp; 6 </id></r>" with "id" gives "5 &
     * 6". No match, or no close tag, gives null.
     */
    public static String getSimpleElementText( String xml, String target ) {
        if ( xml == null || (!xml.startsWith("<") && !xml.trim().startsWith("<")) ) {
            return null;
        }
        
        String prefix = "<" + target + ">";
        int length = prefix.length();
        int start = xml.indexOf(prefix);
        
        if ( start < 0 ) {
            return null;
        }
        
        int end = xml.indexOf("</"+target+">", start);
        
        if ( end < start ) {
            return null;
        }
        
        String raw = xml.substring(start+length,end).trim();
        
        return unescape(raw);
    }

    /**
     * Escapes only '&' and '>'. '&' goes first so the new "&gt;" is not escaped again. For
     * example, "a>b&c" becomes "a&gt;b&amp;c".
     */
    public static String escape(String string) {
        if ( string == null ) return null;
        
        return string.replace("&", "&amp;")
                     .replace(">", "&gt;");
    }

    /**
     * Reverses escape. "&gt;" is handled before "&amp;", so "&amp;gt;" becomes "&gt;" and is not
     * turned into ">". Other entities are left as they are.
     */
    public static String unescape(String string ) {
        if ( string == null ) return null;
        
        return string.replace("&gt;",">")
                     .replace("&amp;","&");
    }

    /**
     * Prints the crude-formatted sample, then dumps the file named by the only argument, or the
     * default name when there isn't exactly one argument.
     */
    @NonNls
    public static void main(String[] args) {
        String loc = "com.obvelor.util.sample.xml";
        if (args.length == 1) {
            loc = args[0];
        }
        String nice = XMLUtils.crudeFormatter(XMLUtils.example);
        System.out.println(nice);
        XMLUtils.dumpXML(new PrintWriter(System.out, true), loc);
    }

    /**
     * Spaces become "_S" and underscores are doubled, so the encoding can be reversed. For
     * example, "my tag_1" becomes "my_Stag__1".
     */
    public static String encodeTagNameSpaceSafe(String tagName) {
        if (tagName == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tagName.length(); i++) {
            if (tagName.charAt(i) == ' ') {
                sb.append("_S");
            } else if (tagName.charAt(i) == '_') {
                sb.append("__");
            } else {
                sb.append(tagName.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Reads '_' together with the next character: "_S" gives a space, and '_' followed by anything
     * else gives '_' with that character dropped. A single '_' at the very end is dropped.
     * "my_Stag__1" gives back "my tag_1".
     */
    public static String decodeTagNameSpaceSafe(String encodedTagName) {
        if (encodedTagName == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encodedTagName.length(); i++) {
            if (encodedTagName.charAt(i) == '_') {
                if (i + 1 < encodedTagName.length()) {
                    if (encodedTagName.charAt(i + 1) == 'S') {
                        sb.append(' ');
                    } else {
                        sb.append('_');
                    }
                    i++;
                }
            } else {
                sb.append(encodedTagName.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * The document is parsed with namespaces on and both external entity features off. Each schema
     * path is loaded as a classpath resource, and imports and includes are resolved through the
     * classpath resolver. A validation failure prints its reason and returns false, but a parse
     * error in the XML itself is thrown, since it happens outside the try.
     */
    public static boolean isXMLValidForSchema(String xml, String[] schemaPaths) throws ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();

        parserFactory.setNamespaceAware(true);
        parserFactory.setValidating(false);
        // do not resolve external entities in the validated document
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        final DocumentBuilder parser = parserFactory.newDocumentBuilder();
        final Document document = parser.parse(new InputSource(new StringReader(xml)));


        final SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

        final StreamSource[] xsdSource = new StreamSource[schemaPaths.length];

        for (int i = 0; i < schemaPaths.length; i++) {

            xsdSource[i] = new StreamSource(XMLUtils.class.getClassLoader().getResourceAsStream(schemaPaths[i]));
        }

        factory.setResourceResolver(new ClassPathLSResourceResolver());

        final Schema schema = factory.newSchema(xsdSource);

        final Validator validator = schema.newValidator();

        try {
            validator.validate(new DOMSource(document));
            return true;
        } catch (SAXException e) {
            //displays why document is not valid
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves schema imports and includes by looking up the system id as a classpath resource
     * name, ignoring the base URI. Returning null when nothing is found leaves resolution to the
     * schema factory's default handling.
     */
    private static class ClassPathLSResourceResolver implements LSResourceResolver {
        @Override
        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {

            final InputStream inputStream = XMLUtils.class.getClassLoader().getResourceAsStream(systemId);

            if (inputStream != null) {

                final LSInput input = new DOMInputImpl();

                input.setByteStream(inputStream);

                return input;

            } else {
                System.err.println("XMLUtils Did not find schema for " + systemId);

                return null;
            }
        }
    }
}
