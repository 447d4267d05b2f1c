package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.Serializable;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * LISA TranscationInfo class for webMethods service invocations.
 */
public class WMInfo implements Serializable {

	private static final long	serialVersionUID	= 1L;

	private String				m_host;
	private int					m_port;
	private String				m_interface;
	private String				m_service;
	private String				m_username;
	private String				m_password;

	public WMInfo() {
	}

	public WMInfo(String host, int port, String ifc, String service, String username, String password) {
		m_host = host;
		m_port = port;
		m_interface = ifc;
		m_service = service;
		m_username = username;
		m_password = password;
	}

	public String getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	public String getInterface() {
		return m_interface;
	}

	public String getService() {
		return m_service;
	}

	/** The full service name, interface:service */
	public String getName() {
		return m_interface + ":" + m_service;
	}

	public String getUsername() {
		return m_username;
	}

	public String getPassword() {
		return m_password;
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<WM>");
		sb.append("<Host>").append(esc(m_host)).append("</Host>");
		sb.append("<Port>").append(m_port).append("</Port>");
		sb.append("<Interface>").append(esc(m_interface)).append("</Interface>");
		sb.append("<Service>").append(esc(m_service)).append("</Service>");
		sb.append("<Username>").append(esc(m_username)).append("</Username>");
		sb.append("<Password>").append(esc(m_password)).append("</Password>");
		sb.append("</WM>");
		return sb.toString();
	}

	private static String esc(String s) {
		return s == null ? "" : StringUtils.toEscapedXMLString(s);
	}

	public WMInfo fromXML(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return this;
		}
		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DefaultHandler handler = new DefaultHandler() {
				private StringBuffer m_current = new StringBuffer();

				public void startElement(String uri, String name, String qName, Attributes atts) {
					m_current = new StringBuffer();
				}

				public void endElement(String uri, String name, String qName) {
					String v = m_current.toString();
					if ("Host".equals(qName)) m_host = v;
					else if ("Port".equals(qName)) m_port = v.length() > 0 ? Integer.parseInt(v.trim()) : 0;
					else if ("Interface".equals(qName)) m_interface = v;
					else if ("Service".equals(qName)) m_service = v;
					else if ("Username".equals(qName)) m_username = v;
					else if ("Password".equals(qName)) m_password = v;
				}

				public void characters(char[] ch, int start, int length) {
					m_current.append(ch, start, length);
				}
			};
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			xr.parse(new InputSource(new StringReader(xml)));
			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
