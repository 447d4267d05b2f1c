package com.obvelor.lisa.remote.capture;

import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class Ticket implements Serializable {
	private static final long serialVersionUID = 1;
	private static final ThreadLocal s_reader = new ThreadLocal();

	private String m_ticketId;
	private String m_sessionId;
	private String m_frameId;
	private Date   m_captureTime;
	private String m_defectId;
	private String m_customerId;
	private String m_reporterId;
	private String m_reporterEmail;
	private int    m_status;
	private int    m_severity;
	private String m_title;
	private String m_component;
	private String m_description;
	private String m_screenshot;

	public Ticket() {
	}

	public String getTicketId() {
		return m_ticketId;
	}

	public void setTicketId( String ticketId) {
		m_ticketId = ticketId;
	}

	public String getSessionId() {
		return m_sessionId;
	}

	public void setSessionId( String sessionId) {
		m_sessionId = sessionId;
	}

	public String getFrameId() {
		return m_frameId;
	}

	public void setFrameId( String frameId) {
		m_frameId = frameId;
	}

	public Date getCaptureTime() {
		return m_captureTime;
	}

	public void setCaptureTime( Date captureTime) {
		m_captureTime = captureTime;
	}

	public String getDefectId() {
		return m_defectId;
	}

	public void setDefectId( String defectId) {
		m_defectId = defectId;
	}

	public String getCustomerId() {
		return m_customerId;
	}

	public void setCustomerId( String customerId) {
		m_customerId = customerId;
	}

	public String getReporterId() {
		return m_reporterId;
	}

	public void setReporterId( String reporterId) {
		m_reporterId = reporterId;
	}

	public String getReporterEmail() {
		return m_reporterEmail;
	}

	public void setReporterEmail( String reporterEmail) {
		m_reporterEmail = reporterEmail;
	}

	public int getStatus() {
		return m_status;
	}

	public void setStatus( int status) {
		m_status = status;
	}

	public int getSeverity() {
		return m_severity;
	}

	public void setSeverity( int severity) {
		m_severity = severity;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle( String title) {
		m_title = title;
	}

	public String getComponent() {
		return m_component;
	}

	public void setComponent( String component) {
		m_component = component;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription( String description) {
		m_description = description;
	}

	public String getScreenshot() {
		return m_screenshot;
	}

	public void setScreenshot( String screenshot) {
		m_screenshot = screenshot;
	}

	public String toString() {
		return "[" + m_ticketId + "][" + m_title + "]";
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<ti");
		attr(sb, "id", m_ticketId);
		attr(sb, "sid", m_sessionId);
		attr(sb, "fid", m_frameId);
		if (m_captureTime != null)
			attr(sb, "ct", String.valueOf(m_captureTime.getTime()));
		attr(sb, "did", m_defectId);
		attr(sb, "cid", m_customerId);
		attr(sb, "rid", m_reporterId);
		attr(sb, "re", m_reporterEmail);
		attr(sb, "st", String.valueOf(m_status));
		attr(sb, "sv", String.valueOf(m_severity));
		attr(sb, "t", m_title);
		attr(sb, "c", m_component);
		sb.append(">");
		elem(sb, "d", m_description);
		elem(sb, "ss", m_screenshot);
		sb.append("</ti>");
		return sb.toString();
	}

	private static void elem( StringBuffer sb, String name, String value) {
		if (value != null)
			sb.append('<').append(name).append('>').append(StringUtils.toEscapedXMLString(value)).append("</").append(name).append('>');
	}

	private static void attr( StringBuffer sb, String name, String value) {
		if (value != null)
			sb.append(' ').append(name).append("='").append(StringUtils.toEscapedXMLString(value)).append("'");
	}

	public Ticket fromXML( String xml) {
		try {
			XMLReader xr = (XMLReader) s_reader.get();
			if (xr == null) {
				xr = XMLReaderFactory.createXMLReader();
				// do not resolve external entities from incoming documents
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				s_reader.set(xr);
			}
			DefaultHandler handler = new DefaultHandler() {
				private StringBuffer m_text;

				public void startElement( String uri, String name, String qName, Attributes atts) {
					if ("ti".equals(name) || "ti".equals(qName)) {
						m_ticketId = atts.getValue("id");
						m_sessionId = atts.getValue("sid");
						m_frameId = atts.getValue("fid");
						String ct = atts.getValue("ct");
						m_captureTime = ct != null ? new Date(Long.parseLong(ct)) : null;
						m_defectId = atts.getValue("did");
						m_customerId = atts.getValue("cid");
						m_reporterId = atts.getValue("rid");
						m_reporterEmail = atts.getValue("re");
						String st = atts.getValue("st");
						m_status = st != null ? Integer.parseInt(st) : 0;
						String sv = atts.getValue("sv");
						m_severity = sv != null ? Integer.parseInt(sv) : 0;
						m_title = atts.getValue("t");
						m_component = atts.getValue("c");
						m_description = null;
						m_screenshot = null;
					} else if ("d".equals(name) || "ss".equals(name)) {
						m_text = new StringBuffer();
					}
				}

				public void characters( char[] ch, int start, int length) {
					if (m_text != null)
						m_text.append(ch, start, length);
				}

				public void endElement( String uri, String name, String qName) {
					if ("d".equals(name))
						m_description = m_text.toString();
					else if ("ss".equals(name))
						m_screenshot = m_text.toString();
					m_text = null;
				}
			};
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			xr.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.getLogger().error("Error deserializing ticket: " + e.getMessage());
			return null;
		}
		return this;
	}
}
