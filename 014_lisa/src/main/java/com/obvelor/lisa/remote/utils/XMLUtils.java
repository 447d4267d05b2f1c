/*
 * Parses, reformats and builds XML and HTML text with the JAXP DOM parser and transformer, plus
 * some plain string scanning. One shared factory is configured once in the static block, with
 * validation, namespaces, DTD loading and external entities turned off. Every parse asks that
 * factory for a fresh DocumentBuilder, so two calls never share a builder. Parsed documents are
 * read through the child-element helpers, which keep only direct children, and serialize and toXML
 * turn DOM trees back into text. The append methods escape values into a StringBuffer, while
 * splitArguments cuts a serialized argument list into strings by counting tag depth rather than by
 * parsing.
 */
package com.obvelor.lisa.remote.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLUtils
{

   /**
    * Used by every parse method and changed only by the static block. Each call takes its own
    * builder from it because DocumentBuilder instances are not required to be thread-safe.
    */
   private static DocumentBuilderFactory s_dbf = DocumentBuilderFactory.newInstance();
   /**
    * Matches a script start tag and, lazily, everything up to the first closing script tag after
    * it. The closing part is optional, so an unclosed script tag loses only its '<script' word.
    * DOTALL lets a match span line breaks.
    */
   private static Pattern                s_noScript;

   static
   {
      // A failing setFeature only prints its trace, so the features after it stay unset while the
      // factory is still used.
      try
      {
         s_dbf.setValidating(false);
         s_dbf.setFeature("http://xml.org/sax/features/namespaces", false);
         s_dbf.setFeature("http://xml.org/sax/features/validation", false);
         // With these two off, a DOCTYPE does not make the parser fetch the DTD file during a
         // parse.
         s_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
         s_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         // never resolve external entities
         s_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         s_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (ParserConfigurationException pce)
      {
         pce.printStackTrace();
      }
      s_noScript = Pattern.compile("<script\\b(.*?</script>)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
   }

   /**
    * Returns the input unchanged when it is null, does not start with '<', or fails to parse or
    * serialize; otherwise the input is re-emitted indented by four spaces. A leading space
    * therefore skips formatting entirely.
    */
   public static String prettify(String xml)
   {
      if ((xml == null) || (!xml.startsWith("<")))
         return xml;
      try
      {
         StringWriter sw = new StringWriter();
         DocumentBuilder db = s_dbf.newDocumentBuilder();
         // Any system id ending in .dtd resolves to empty content, so a DOCTYPE reference does not
         // fetch anything. Returning null for other ids lets the parser use its default
         // resolution.
         db.setEntityResolver(new EntityResolver()
         {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
            {
               if (systemId.endsWith(".dtd"))
                  return new InputSource(new StringReader(""));
               return null;
            }
         });
         // The empty handlers keep the parser from reporting on its own. A fatal error still makes
         // parse fail, and the catch then returns the original text.
         db.setErrorHandler(new ErrorHandler()
         {
            public void warning(SAXParseException exception) throws SAXException
            {
               // no op
            }

            public void error(SAXParseException exception) throws SAXException
            {
               // no op
            }

            public void fatalError(SAXParseException exception) throws SAXException
            {
               // no op
            }
            
         });
         Document doc = db.parse(new InputSource(new StringReader(xml)));
         serialize(doc, sw);
         return sw.toString();
      }
      catch (Exception e)
      {
         return xml;
      }
   }

   /** The XML of a frame's text: indented when pretty, else with the space between tags taken out. */
   public static String makeXML(String xml, boolean pretty)
   {
      return pretty ? prettify(xml) : dirtify(xml);
   }

   /** Takes out the indentation prettify put between the tags. */
   public static String dirtify(String xml)
   {
      // For example '<a>\n    <b/>\n</a>' becomes '<a><b/></a>'. Whitespace-only text between a
      // '>' and a '<' goes too, so '<x> </x>' becomes '<x></x>'.
      return xml == null ? null : xml.trim().replaceAll(">\\s+<", "><");
   }

   /**
    * The name/value pairs of a state's list element (as &lt;RequestHeaders&gt;&lt;Header&gt;&lt;Name&gt;..&lt;Value&gt;..),
    * empty when the state has none.
    */
   public static Map<String, String> parseState(String state, String listTag, String keyTag, String valueTag)
   {
      Map<String, String> map = new LinkedHashMap<String, String>();
      try
      {
         // Every element named listTag anywhere in the document contributes. Each of its element
         // children is one pair, keyed by the text of its keyTag child and valued by the text of
         // its valueTag child, with null for a missing child. A repeated key overwrites the value
         // but keeps its first position, because the map is a LinkedHashMap. A null or unparsable
         // state throws before any put, so the map comes back empty.
         NodeList nl = openXMLDocFromStrBuffer(state).getElementsByTagName(listTag);
         for (int i = 0; i < nl.getLength(); i++)
         {
            for (Node n = nl.item(i).getFirstChild(); n != null; n = n.getNextSibling())
            {
               if (n instanceof Element)
                  map.put(findChildGetItsText((Element) n, keyTag, null), findChildGetItsText((Element) n, valueTag, null));
            }
         }
      }
      catch (Exception e)
      {
         // no state: no pairs
      }
      return map;
   }

   public static String getUrl(String xml)
   {
      try
      {
         DocumentBuilder db = s_dbf.newDocumentBuilder();
         // Every '&' is escaped first so that a bare ampersand in a query string does not break
         // the parse. The result is the text of the root's child node at index 1. In '<r>
         // <u>x</u></r>', item 0 is the space text node and item 1 is <u>, which gives 'x'. Any
         // failure returns null.
         Document doc = db.parse(new InputSource(new StringReader(xml.replaceAll("&", "&amp;"))));
         return doc.getDocumentElement().getChildNodes().item(1).getTextContent();
      }
      catch (Exception e)
      {
      }
      return null;
   }

   /**
    * Requests indentation with a four-space amount through the Apache indent-amount output
    * property, keeps the XML declaration, and writes to w.
    */
   private static void serialize(Document doc, java.io.Writer w) throws Exception
   {
      TransformerFactory tfactory = TransformerFactory.newInstance();
      Transformer serializer = tfactory.newTransformer();
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      serializer.transform(new DOMSource(doc), new StreamResult(w));
   }

   /**
    * Adds a BASE element so that relative links in the page resolve against url. It goes right
    * after the first '<head>' found ignoring case, otherwise into a new HEAD just after the
    * '<html' start tag; otherwise the HTML is returned unchanged. Positions found in the
    * lowercased copy are used to cut the original string. A head tag that has attributes does not
    * match '<head>' and takes the second branch.
    */
   public static String fixResponseLinks(String html, String url)
   {
      String headTag = "<head>";
      String lhtml = html.toLowerCase();
      int head = lhtml.indexOf(headTag);
      if (head > -1)
      {
         StringBuilder nhtml = new StringBuilder(html.length() + 128);
         nhtml.append(html.substring(0, head + headTag.length()));
         nhtml.append("<BASE HREF=\"").append(url).append("\"></BASE>");
         nhtml.append(html.substring(head + headTag.length()));
         return nhtml.toString();
      }

      int htmlt = lhtml.indexOf("<html");
      if (htmlt > -1)
      {
         // If the '<html' tag has no '>', htmlet is -1, so the inserted HEAD comes first and the
         // whole HTML follows it.
         int htmlet = lhtml.indexOf(">", htmlt);
         StringBuilder nhtml = new StringBuilder(html.length() + 128);
         nhtml.append(html.substring(0, htmlet + 1));
         nhtml.append("<HEAD><BASE HREF=\"").append(url).append("\"></BASE></HEAD>");
         nhtml.append(html.substring(htmlet + 1));
         return nhtml.toString();
      }
      return html;
   }

   public static String removeScripts(String html)
   {
      // Scripts are removed first. Then every lowercase 'applet' becomes 'noapplet', in tags and
      // text alike. This second replace is case-sensitive, so 'APPLET' is left alone.
      return s_noScript.matcher(html).replaceAll("").replaceAll("applet", "noapplet");
   }
   

   public static Document openXMLDocFromStrBuffer(String xml) throws ParserConfigurationException, SAXException, IOException
   {
      // No entity resolver or error handler is set here, so unlike prettify, parse failures reach
      // the caller as exceptions.
      DocumentBuilder db = s_dbf.newDocumentBuilder();
      return db.parse(new InputSource(new StringReader(xml)));
   }

   public static Document openXMLDocFromInputStream(InputStream in) throws ParserConfigurationException, SAXException, IOException
   {
      DocumentBuilder db = s_dbf.newDocumentBuilder();
      return db.parse(new InputSource(in));
   }

   public static Element findChildElement(Element parent, String tagName)
   {
      // getElementsByTagName searches all descendants in document order. The parent check keeps
      // only direct children, so the first direct child with the name is returned, or null if
      // there is none.
      NodeList nl = parent.getElementsByTagName(tagName);
      for (int i = 0; i < nl.getLength(); i++)
      {
         Node n = nl.item(i);
         if (n == null)
            break;
         if (n.getNodeType() == Node.ELEMENT_NODE && n.getParentNode().equals(parent))
            return (Element) n;
      }
      return null;
   }

   public static String findChildGetItsText(Element parent, String tag, String defaultValue)
   {
      // defaultValue covers only a missing child. A child that is present but empty, or whose
      // first node is an element, gives null from getChildText.
      Element e = findChildElement(parent, tag);
      if (e == null)
         return defaultValue;

      return getChildText(e);
   }

   public static String getChildText(Element parent)
   {
      if (parent == null)
         return null;

      // Only the first child node is read, so text split by a comment gives only its first piece:
      // '<a>x<!--c-->y</a>' gives 'x'.
      Node n = parent.getFirstChild();
      if (n == null)
         return null;

      String text;
      if (n.getNodeType() == Node.TEXT_NODE)
      {
         Text t = (Text) n;
         text = t.getData();
      }
      else if (n.getNodeType() == Node.CDATA_SECTION_NODE)
      {
         // This cast holds because CDATASection extends Text.
         Text t = (Text) n;
         text = t.getData();
      }
      else
      {
         return null;
      }
      return text;
   }

   @SuppressWarnings("unchecked")
   public static List findChildElements(Element parent, String tagName)
   {
      // Applies the same direct-child filter as findChildElement, but collects every match in
      // document order. The list is empty when nothing matches.
      NodeList nl = parent.getElementsByTagName(tagName);
      @SuppressWarnings("rawtypes")
      List list = new ArrayList(nl.getLength());
      for (int i = 0; i < nl.getLength(); i++)
      {
         Node n = nl.item(i);
         if (n == null)
            break;
         if (n.getNodeType() == Node.ELEMENT_NODE && n.getParentNode().equals(parent))
            list.add(n);
      }
      return list;
   }
   
   public static String toXML (Element element) {
		// By default the XML declaration is left out.
		return toXML (element, true);
	}
	
	/**
	 * Unlike serialize, this requests no indentation. Configuration and transform failures are
	 * rethrown as RuntimeException with the original cause attached.
	 */
	public static String toXML (Element element, boolean omitXMLDeclaration) {
		try {
			TransformerFactory tfactory = TransformerFactory.newInstance();
			Transformer serializer = tfactory.newTransformer();
			
			if (omitXMLDeclaration)
				serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					
			StringWriter stringWriter = new StringWriter ();
			serializer.transform (new DOMSource(element), new StreamResult (stringWriter));
			return stringWriter.toString();
		} catch (TransformerFactoryConfigurationError e) {
			throw new RuntimeException (e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException (e.getMessage(), e);
		} catch (TransformerException e) {
			throw new RuntimeException (e.getMessage(), e);
		}
	}

   /**
    * @param xml a document or fragment
    * @param tag an element name
    * @return the text of the first element of that name, entities resolved; null if there is none
    */
   public static String getSimpleElementText(String xml, String tag) {
      String text = new QuickParser().parseOne(xml, tag);
      if (text == null) return null;
      // '&amp;' is replaced last so that an escaped entity stays literal: '&amp;lt;' becomes
      // '&lt;', not '<'.
      return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
   }

   /**
    * Appends a value as element text: escaped, or as a CDATA section when it holds markup.
    *
    * @param value the value, nothing is appended for null
    * @param sb the buffer
    * @return the buffer
    */
   public static StringBuffer appendTextOrCDATA(String value, StringBuffer sb) {
      if (value == null) return sb;
      value = StringUtils.toSafeXMLString(value);
      // CDATA is used only when the value holds '<' or '&' and contains no ']]>', which would end
      // the section early. So 'a<b' becomes '<![CDATA[a<b]]>', while 'a]]>&' falls back to
      // escaping.
      if ((value.indexOf('<') != -1 || value.indexOf('&') != -1) && value.indexOf("]]>") == -1) {
         return sb.append("<![CDATA[").append(value).append("]]>");
      }
      return appendEscapedSafeText(value, sb);
   }

   public static StringBuffer appendTextOrCDATA(Object value, StringBuffer sb) {
      // A non-null object is appended as its String.valueOf form.
      return appendTextOrCDATA(value == null ? null : String.valueOf(value), sb);
   }

   /**
    * Appends a value escaped for element text or attribute values, dropping characters XML does not allow.
    *
    * @param value the value, nothing is appended for null
    * @param sb the buffer
    * @return the buffer
    */
   public static StringBuffer appendEscapedSafeText(String value, StringBuffer sb) {
      if (value == null) return sb;
      value = StringUtils.toSafeXMLString(value);
      // All five predefined entities are escaped, both quote marks included, so the output fits
      // attribute values in either quote style.
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '&': sb.append("&amp;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&apos;"); break;
         default: sb.append(c);
         }
      }
      return sb;
   }

   public static StringBuffer appendEscapedSafeText(Object value, StringBuffer sb) {
      return appendEscapedSafeText(value == null ? null : String.valueOf(value), sb);
   }

   /**
    * Splits serialized arguments into the XML of each argument.
    *
    * @param xml the serialized arguments
    * @param unwrap true if the arguments are the children of one enclosing element (an array)
    * @return the XML of each argument; none for null or empty input
    */
   public static String[] splitArguments(String xml, boolean unwrap) {
      List ret = new ArrayList();
      if (xml == null || xml.trim().length() == 0) return new String[0];
      xml = xml.trim();
      // Drops a leading declaration such as '<?xml version="1.0"?>' so that it is not counted as
      // an element.
      if (xml.startsWith("<?")) xml = xml.substring(xml.indexOf("?>") + 2).trim();
      List top = splitElements(xml);
      // Unwrapping happens only when there is exactly one top-level element. For
      // '<array><a/><b>1</b></array>', open is the index of the first '>' and close is the start
      // of '</array>', which yields '<a/>' and '<b>1</b>'.
      if (unwrap && top.size() == 1) {
         String root = (String) top.get(0);
         int open = tagEnd(root, 0);
         // A self-closing root such as '<array/>' means there are no arguments.
         if (root.charAt(open - 1) == '/') return new String[0];
         int close = root.lastIndexOf("</");
         ret = splitElements(root.substring(open + 1, close));
      } else {
         ret = top;
      }
      return (String[]) ret.toArray(new String[ret.size()]);
   }

   /** The top-level elements of a fragment, with their text. */
   private static List splitElements(String xml) {
      // Comments and CDATA sections are skipped whole, so a '<' inside them is never taken for a
      // tag. Text at depth 0 is dropped.
      List ret = new ArrayList();
      int depth = 0;
      int start = -1;
      int i = 0;
      while (i < xml.length()) {
         if (xml.startsWith("<!--", i)) {
            int close = xml.indexOf("-->", i);
            i = close < 0 ? xml.length() : close + 3;
         } else if (xml.startsWith("<![CDATA[", i)) {
            int close = xml.indexOf("]]>", i);
            i = close < 0 ? xml.length() : close + 3;
         } else if (xml.charAt(i) == '<') {
            int end = tagEnd(xml, i);
            if (xml.charAt(i + 1) == '/') {
               depth--;
               // The element ends when depth drops back to 0, so the slice runs from its start tag
               // through this '>'.
               if (depth == 0) ret.add(xml.substring(start, end + 1));
            } else if (xml.charAt(end - 1) == '/') {
               // At depth 0 a self-closing tag is an element on its own; deeper down it leaves
               // depth unchanged.
               if (depth == 0) ret.add(xml.substring(i, end + 1));
            } else {
               if (depth == 0) start = i;
               depth++;
            }
            i = end + 1;
         } else {
            i++;
         }
         if (i <= 0) break;
      }
      return ret;
   }

   /** The index of the '>' closing the tag opened at from, skipping quoted attribute values. */
   private static int tagEnd(String xml, int from) {
      // For '<a t="x>y">', the '>' inside the quotes is passed over and the index of the final '>'
      // is returned. If no closing '>' is found, the last index is returned, so callers slice to
      // the end of the string.
      char quote = 0;
      for (int i = from + 1; i < xml.length(); i++) {
         char c = xml.charAt(i);
         if (quote != 0) {
            if (c == quote) quote = 0;
         } else if (c == '"' || c == '\'') {
            quote = c;
         } else if (c == '>') {
            return i;
         }
      }
      return xml.length() - 1;
   }
}
