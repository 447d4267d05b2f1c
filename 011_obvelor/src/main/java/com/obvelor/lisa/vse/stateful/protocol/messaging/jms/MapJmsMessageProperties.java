/*
 * Converts between a JMS MapMessage and the VSE XML body text kept in a RequestResponseWrapper.
 * setBody parses the XML and copies each String or Bytes entry under Payload into the map; getBody
 * walks the map names and writes them back in the same element layout. The subclass only supplies
 * the message class, creates MapMessage instances and does these two conversions; the base class
 * decides when they are called.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestResponseWrapper;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Works handling JMS Map messages.
 * 
 * String and byte array entries are converted to and from the VSE XML body format
 */
public class MapJmsMessageProperties extends JmsMessageProperties<MapMessage> {
	/**
	 * Handed to the base constructors as the message class this subclass works with.
	 */
	static protected Class<MapMessage> messageClass = MapMessage.class;
	public MapJmsMessageProperties() {
		super(messageClass);
	}

	public MapJmsMessageProperties(MapMessage message) {
		super(messageClass, message);
	}

	protected MapMessage createNewMessage(Session session) throws JMSException {
		return session.createMapMessage();
	}

	/**
	 * Reads the root's Payload child and each Entry under it, keyed by the key attribute. A
	 * missing Payload, no entries, or an unknown templateKey adds nothing. XML read errors become
	 * a JMSException whose cause is the original exception.
	 */
	protected void setBody(MapMessage message, RequestResponseWrapper payload) throws JMSException {
		try {
			Document document = XMLUtils.openXMLDoc(new StringReader(payload.getBodyText()), false);
			Element payloadElement = XMLUtils.findChildElement(document.getDocumentElement(), "Payload");
			if (payloadElement != null) {
				Element[] entryElements = XMLUtils.findChildElements(payloadElement, "Entry");
				if (entryElements != null && entryElements.length > 0) {
					for (Element entryElement: entryElements) {
						String key = entryElement.getAttribute("key");
						String templateKey = entryElement.getAttribute("templateKey");
						switch (templateKey) {
						case "String":
							// Blank text stores a null value; other text is trimmed, so an entry
							// holding "  abc  " is stored as "abc".
							String value = XMLUtils.getChildText(entryElement);
							if (StrUtil.isEmpty(value))
								value = null;
							else
								value = value.trim();
							message.setString(key, value);
							break;
						case "Bytes":
							Element element = XMLUtils.findChildElement(entryElement, "Bytes");
							if (element != null) {
								// Accepts either Entry/Bytes/Content, as written by getBody, or
								// one extra Bytes level, Entry/Bytes/Bytes/Content; an entry with
								// no Content element is skipped.
								Element nested = XMLUtils.findChildElement(element, "Bytes");
								if (nested != null)
									element = nested;
								element =  XMLUtils.findChildElement(element, "Content");
								if (element != null) {
									// The Content CDATA is Base64 text; an empty section stores
									// null, and anything else is decoded to the raw bytes.
									String base64 = XMLUtils.getChildFirstCDATAText(element);
									byte[] bytes;
									if (StrUtil.isEmpty(base64))
										bytes = null;
									else
										bytes = com.obvelor.util.Base64.decode(base64);
									message.setBytes(key, bytes);
								}
							}					
							break;
						}
					}
				}
			}
		} catch (IOException | SAXException e) {
			JMSException e2 = new JMSException("Cannot read VSE body format: " + e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}
	
	/**
	 * Writes MapMessage/Payload with one Entry per map name, in the order getMapNames returns
	 * them. Values that are neither String nor byte[] produce no Entry.
	 */
	protected void getBody(MapMessage message, RequestResponseWrapper payload) throws JMSException {
		StringWriter out = new StringWriter();
		PrintWriter ps = new PrintWriter(out);
		XMLUtils.streamOpenTag(ps, "MapMessage");
		XMLUtils.streamOpenTag(ps, "Payload");
		Enumeration<String> names = message.getMapNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			Object value = message.getObject(name);
			  if (value instanceof String) {
				  // LinkedHashMap keeps key before templateKey in the written tag.
				  LinkedHashMap<String, String> attr = new LinkedHashMap<String, String>(2);
				  attr.put("key", name);
				  attr.put("templateKey", "String");
				  XMLUtils.streamOpenTag(ps, "Entry", attr);
				  XMLUtils.encodeString(ps, (String)value);
				  XMLUtils.streamCloseTag(ps, "Entry");
			  } else if (value instanceof byte[]) {
				  LinkedHashMap<String, String> attr = new LinkedHashMap<String, String>(2);
				  attr.put("key", name);
				  attr.put("templateKey", "Bytes");
				  XMLUtils.streamOpenTag(ps, "Entry", attr);
				  // The PayloadInfo type is the JVM name of byte[]; setBody does not read this
				  // element.
				  XMLUtils.streamOpenTag(ps, "PayloadInfo", Collections.singletonMap("type", "[B"));
				  XMLUtils.streamCloseTag(ps, "PayloadInfo");
				  XMLUtils.streamOpenTag(ps, "Bytes");
				  XMLUtils.streamOpenTag(ps, "Content");
				  XMLUtils.streamCDATA(ps, true, com.obvelor.util.Base64.encodeBytes((byte[])value));
				  XMLUtils.streamCloseTag(ps, "Content");
				  XMLUtils.streamCloseTag(ps, "Bytes");
				  XMLUtils.streamCloseTag(ps, "Entry");
			  }
		}
		XMLUtils.streamCloseTag(ps, "Payload");
		XMLUtils.streamCloseTag(ps, "MapMessage");
		// Flushed before reading the StringWriter so all buffered output is in the body text.
		ps.flush();
		payload.setBodyText(out.toString());
	}
}
