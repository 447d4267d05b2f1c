/*
 * Stand-in for org.wsi.test.log.impl.LogReaderImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Reads a log written by LogImpl and MessageEntryImpl and hands each messageEntry to the handler.
 */
package org.wsi.test.log.impl;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.wsi.WSIException;
import org.wsi.WSIFileNotFoundException;
import org.wsi.test.log.LogReader;
import org.wsi.test.log.MessageEntry;
import org.wsi.test.log.MessageEntryHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LogReaderImpl implements LogReader {
    public void readLog(String logName, MessageEntryHandler handler) throws WSIException {
        try (Reader r = new FileReader(logName)) {
            readLog(r, handler);
        } catch (FileNotFoundException e) {
            throw new WSIFileNotFoundException("Log file not found: " + logName);
        } catch (IOException e) {
            throw new WSIException("Cannot read the log " + logName, e);
        }
    }

    public void readLog(Reader reader, MessageEntryHandler handler) throws WSIException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            root = f.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new WSIException("Cannot parse the log", e);
        }
        NodeList entries = root.getElementsByTagNameNS("*", "messageEntry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            MessageEntry m = new MessageEntryImpl();
            m.setId(attr(e, "ID"));
            m.setConversationId(attr(e, "conversationID"));
            m.setType(attr(e, "type"));
            m.setTimestamp(attr(e, "timestamp"));
            Element content = child(e, "messageContent");
            if (content != null) {
                m.setMessage(content.getTextContent());
                m.setEncoding(attr(content, "encoding"));
                m.setMimeContent("true".equals(attr(content, "mimeContent")));
                String bom = attr(content, "BOM");
                if (bom != null) {
                    m.setBOM(Integer.parseInt(bom));
                }
            }
            Element sender = child(e, "senderHostAndPort");
            m.setSenderHostAndPort(sender == null ? null : sender.getTextContent());
            Element receiver = child(e, "receiverHostAndPort");
            m.setReceiverHostAndPort(receiver == null ? null : receiver.getTextContent());
            Element headers = child(e, "httpHeaders");
            m.setHTTPHeaders(headers == null ? null : headers.getTextContent());
            if (handler != null) {
                handler.processMessageEntry(m);
            }
        }
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
