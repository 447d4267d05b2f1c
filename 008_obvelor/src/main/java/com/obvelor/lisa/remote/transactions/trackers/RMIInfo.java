/*
 * Holds an RMI url and server name, writes them as a small RMI XML fragment and reads them back
 * with a SAX parser. fromXML fills this same instance in place: the nested handler gathers text
 * for each element and sets the matching field when a Url or Server element ends. isPrivate is
 * true only when a server is set and the url parses with an explicit port.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * LISA TranscationInfo class for RMI.
 */
public class RMIInfo implements Serializable {

	private static final long	serialVersionUID	= 1L;

	private String				m_url;
	private String				m_server;

	/**
     * ctor
     */
	public RMIInfo() {
		// no impl
	}

	/**
     * ctor
	 * 
	 * @param url
	 *            url
	 * @param server
	 *            server
	 */
	public RMIInfo(String url, String server) {
		m_url = url;
		m_server = server;
	}

	public String getUrl() {
		return m_url;
	}

	public String getServer() {
		return m_server;
	}

	public boolean isPrivate() {
		try {
			// For example, a url with port 1099 gives true; a url without a port gives -1 and so
			// false; a url that cannot be parsed throws and gives false.
			return m_server != null && new URI(m_url).getPort() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();

		sb.append("<RMI>");
		// A null field is appended as the text null, and fromXML reads that back as the string
		// "null".
		sb.append("<Url>").append(m_url).append("</Url>");
		sb.append("<Server>").append(m_server).append("</Server>");
		sb.append("</RMI>");

		return sb.toString();
	}

	public RMIInfo fromXML(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return this;
		}
		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DefaultHandler handler = new RMIHandler(this);
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			xr.parse(new InputSource(new StringReader(xml)));

			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static class RMIHandler extends DefaultHandler {
		private RMIInfo			m_rmii;
		private StringBuffer	m_current;

		public RMIHandler(RMIInfo rmii) {
			m_rmii = rmii;
		}

		public void startElement(String uri, String name, String qName,
				Attributes atts) {
			// The buffer is reset at every start tag, so each field keeps only the text read since
			// its own opening tag.
			m_current = new StringBuffer();
		}

		public void endElement(String uri, String name, String qName) {
			if ("Url".equals(name)) {
				m_rmii.m_url = m_current.toString();
			}
			if ("Server".equals(name)) {
				m_rmii.m_server = m_current.toString();
			}
		}

		public void characters(char[] ch, int start, int length) {
			m_current.append(new String(ch, start, length));
		}
	}
}
