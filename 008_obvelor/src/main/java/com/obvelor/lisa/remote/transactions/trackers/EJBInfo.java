package com.obvelor.lisa.remote.transactions.trackers;

import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * LISA TranscationInfo class for EJB: the state the EJB interceptor writes into the frame.
 */
public class EJBInfo implements Serializable {

	private static final long	serialVersionUID	= 1L;

	private Map					m_values			= new HashMap();

	public String getFactory() {
		return (String) m_values.get("java.naming.factory.initial");
	}

	public String getProviderUrl() {
		return (String) m_values.get("java.naming.provider.url");
	}

	public String getName() {
		return (String) m_values.get("jndi.name");
	}

	public String getRemoteIfc() {
		return (String) m_values.get("remoteIfc");
	}

	public String getRemoteHomeIfc() {
		return (String) m_values.get("remoteHomeIfc");
	}

	public boolean isEjb3() {
		return Boolean.valueOf((String) m_values.get("isEjb3")).booleanValue();
	}

	public boolean isSerializedFully() {
		return Boolean.valueOf((String) m_values.get("serializedFully")).booleanValue();
	}

	/** A bean found without a provider URL was looked up locally. */
	public boolean isPrivate() {
		return getProviderUrl() == null || getProviderUrl().trim().length() == 0;
	}

	public EJBInfo fromXML(String xml) {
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
					m_values.put(qName, m_current.toString());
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
