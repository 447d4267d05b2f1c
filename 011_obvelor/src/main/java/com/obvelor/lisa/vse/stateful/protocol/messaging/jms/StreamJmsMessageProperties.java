/*
 * Converts a JMS StreamMessage to and from an XML body text held in a RequestResponseWrapper, so a
 * stream of values can be stored and edited as text. setBody parses the wrapper's XML, walks the
 * Payload's Entry elements in document order and writes each String or Bytes entry onto the
 * message. getBody reads the stream until it ends and writes the same Payload/Entry layout, then
 * resets the message. A Bytes entry nests Bytes, Bytes and Content, with base64 text in CDATA;
 * getBody also writes a PayloadInfo element that setBody never reads. createNewMessage supplies an
 * empty stream message from a session.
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
import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.Session;
import javax.jms.StreamMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class StreamJmsMessageProperties extends JmsMessageProperties<StreamMessage> {

    /**
     * Class token passed to the superclass by both constructors.
     */
    protected static Class<StreamMessage> messageClass = StreamMessage.class;

    public StreamJmsMessageProperties() {
        super(messageClass);
    }

    public StreamJmsMessageProperties(StreamMessage message) {
        super(messageClass, message);
    }

    @Override
    protected StreamMessage createNewMessage(Session session) throws JMSException {
        return session.createStreamMessage();
    }

    @Override
    protected void setBody(StreamMessage message, RequestResponseWrapper wrapper) throws JMSException {
        try {
            Element docElement;
            // Any read or parse failure of the body text lands in the catch below and leaves as a
            // JMSException.
            Document doc = XMLUtils.openXMLDoc(new StringReader(wrapper.getBodyText()), false);
            // Only the first Payload child of the root is used; when none is found, nothing is
            // written and the message body stays empty.
            docElement = XMLUtils.findChildElement(doc.getDocumentElement(), "Payload"); // "Payload" node

            if (docElement != null) {
                Element[] entries = XMLUtils.findChildElements(docElement, "Entry");

                if (entries != null && entries.length > 0) {
                    // Entries are written in document order, and that becomes the order in which
                    // readers of the stream get the values.
                    for (Element current : entries) {
                        String key = current.getAttribute("templateKey");

                        // An Entry whose templateKey is neither String nor Bytes matches no case
                        // and is skipped without any error.
                        switch (key) {
                            case "String":
                                current = XMLUtils.findChildElement(current, "String");

                                if (current != null) {
                                    String value = XMLUtils.getChildText(current);

                                    // A value that StrUtil.isEmpty reports as empty is written as
                                    // a null string; any other value is trimmed, so "  abc " is
                                    // written as "abc".
                                    if (StrUtil.isEmpty(value)) {
                                        value = null;
                                    } else {
                                        value = value.trim();
                                    }

                                    message.writeString(value);
                                }
                                break;

                            case "Bytes":
                                current = XMLUtils.findChildElement(current, "Bytes");

                                if (current != null) {
                                    // The path is Entry/Bytes/Bytes/Content; the outer Bytes also
                                    // holds the PayloadInfo element that getBody writes, which is
                                    // ignored here.
                                    current = XMLUtils.findChildElement(current, "Bytes");

                                    if (current != null) {
                                        current = XMLUtils.findChildElement(current, "Content");

                                        if (current != null) {
                                            String base64 = XMLUtils.getChildFirstCDATAText(current);
                                            byte[] bytes;

                                            // Content with no CDATA text is written as a null byte
                                            // array rather than as zero bytes.
                                            if (StrUtil.isEmpty(base64)) {
                                                bytes = null;
                                            } else {
                                                bytes = Base64.decode(base64);
                                            }

                                            message.writeBytes(bytes);
                                        }
                                    }
                                }
                                break;
                        }

                    }
                }
            }
        } catch (IOException | SAXException ex) {
            // The SAX or IO exception is kept as the cause so its stack trace is not lost.
            JMSException jmsEx = new JMSException("Cannot read VSE body format: " + ex.getMessage());
            jmsEx.initCause(ex);
            throw jmsEx;
        }

    }

    @Override
    protected void getBody(StreamMessage message, RequestResponseWrapper wrapper) throws JMSException {
        // The XML is built in memory and handed to the wrapper only after the whole stream has
        // been read.
        StringWriter out = new StringWriter();
        PrintWriter ps = new PrintWriter(out);
        Object value;

        XMLUtils.streamOpenTag(ps, "StreamMessage");
        XMLUtils.streamOpenTag(ps, "Payload");

        try {
            // Ends only when readObject throws MessageEOFException; values other than String or
            // byte[] (numbers, booleans, chars) are read and dropped, so they never reach the XML.
            while (true) {
                value = message.readObject();

                if (value instanceof String) {
                    LinkedHashMap<String, String> attr = new LinkedHashMap(2);

                    attr.put("templateKey", "String");
                    XMLUtils.streamOpenTag(ps, "Entry", attr);
                    XMLUtils.streamOpenTag(ps, "String");
                    XMLUtils.encodeString(ps, (String) value);
                    XMLUtils.streamCloseTag(ps, "String");
                    XMLUtils.streamCloseTag(ps, "Entry");
                } else if (value instanceof byte[]) {
                    LinkedHashMap<String, String> attr = new LinkedHashMap(2);

                    attr.put("templateKey", "Bytes");
                    XMLUtils.streamOpenTag(ps, "Entry", attr);
                    XMLUtils.streamOpenTag(ps, "Bytes");
                    // "[B" is the JVM class name of byte[]; setBody does not read this element.
                    XMLUtils.streamOpenTag(ps, "PayloadInfo", Collections.singletonMap("type", "[B"));
                    XMLUtils.streamCloseTag(ps, "PayloadInfo");
                    XMLUtils.streamOpenTag(ps, "Bytes");
                    XMLUtils.streamOpenTag(ps, "Content");
                    // Bytes are base64 encoded inside CDATA, the same form setBody decodes.
                    XMLUtils.streamCDATA(ps, true, Base64.encodeBytes((byte[]) value));
                    XMLUtils.streamCloseTag(ps, "Content");
                    XMLUtils.streamCloseTag(ps, "Bytes");
                    XMLUtils.streamCloseTag(ps, "Bytes");
                    XMLUtils.streamCloseTag(ps, "Entry");
                }

            }
        } catch (MessageEOFException e) { //EOS

        }
        // JMS reset makes the body read-only and moves the stream back to its start, so later
        // readers see every value again.
        message.reset();

        XMLUtils.streamCloseTag(ps, "Payload");
        XMLUtils.streamCloseTag(ps, "StreamMessage");

        // Flushes the PrintWriter so all buffered text reaches the StringWriter before toString.
        ps.flush();
        wrapper.setBodyText(out.toString());
    }

}
