package com.obvelor.lisa.history;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A message of a suite run (for example "S", a test that failed to stage), kept with the suite's
 * history. Written like the cycle messages.
 */
@Entity
@Table(name = "HST_SUITE_MESSAGE")
public class SuiteMessage extends Message {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "SuiteMessageInfoSeq")
	@TableGenerator(name = "SuiteMessageInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_SUITE_MSG_INFO_SEQ", allocationSize = 25)
	@Column(name = "MESSAGE_ID")
	private Long id;

	@Column(name = "TIME_STAMP")
	private long timeStamp = -1;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "TIME_STAMP_TS")
	private Date timeStampTS;

	@Lob
	@Column(name = "MESSAGE_TXT", length = Integer.MAX_VALUE, nullable = false)
	private String message;

	@Column(name = "TYPE", length = 1)
	private String type;

	private SuiteExecHistory suite;

	public SuiteMessage() {
		setTimeStamp(System.currentTimeMillis());
	}

	public SuiteMessage(String msg, String type, SuiteExecHistory suite) {
		message = msg;
		this.type = type;
		setTimeStamp(System.currentTimeMillis());
		setSuite(suite);
	}

	public SuiteMessage(Element element) {
		message = XMLUtils.findChildGetItsText(element, "Body");
		type = XMLUtils.findChildGetItsText(element, "Type");
		try {
			setTimeStamp(Long.valueOf(XMLUtils.findChildGetItsText(element, "time")));
		} catch (NumberFormatException nfe) {
			setTimeStamp(System.currentTimeMillis());
		}
	}

	public SuiteMessage(ResultSet rs) throws SQLException {
		id = rs.getLong("MESSAGE_ID");
		setTimeStamp(rs.getLong("TIME_STAMP"));
		type = rs.getString("TYPE");
		message = rs.getString("MESSAGE_TXT");
	}

	public Long getId() {
		return id;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public Date getTimeStampTS() {
		return timeStampTS;
	}

	@Override
	public void setTimeStamp(long timeStamp) {
		if (timeStamp > 0) {
			this.timeStamp = timeStamp;
			this.timeStampTS = new Date(timeStamp);
		}
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@ManyToOne(optional = false)
	@JoinColumn(name = "SUITE_RUN_ID", nullable = false)
	public SuiteExecHistory getSuite() {
		return suite;
	}

	public void setSuite(SuiteExecHistory suite) {
		this.suite = suite;
	}

	public static void readAllMessages(Element parent, Collection<SuiteMessage> messages) {
		if (parent == null) {
			return;
		}
		Element[] list = XMLUtils.findChildElements(parent, "Msg");
		for (Element msg : list) {
			messages.add(new SuiteMessage(msg));
		}
	}

	public static void writeAllMessages(PrintWriter pw, Collection<SuiteMessage> messages) {
		if (messages != null) {
			for (SuiteMessage msg : messages) {
				msg.writeXML(pw);
			}
		}
	}

	public void writeXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, "Msg");
		XMLUtils.streamTagAndChild(pw, "Body", message);
		XMLUtils.streamTagAndChild(pw, "Type", type);
		XMLUtils.streamTagAndChild(pw, "time", String.valueOf(timeStamp));
		if (timeStampTS != null) {
			XMLUtils.streamTagAndChild(pw, "timestamp", CycleExecHistory.localDateFormatterRef.get().format(timeStampTS));
		}
		XMLUtils.streamCloseTag(pw, "Msg");
	}

	/** Writes the message as a report element; a body that is not XML-safe is written base64 with itko_enc. */
	public void exportAsXML(PrintWriter writer) {
		boolean valid = XMLUtils.isAllSafeXMLBytes(message);
		HashMap<String, String> attrs = new HashMap<String, String>();
		if (timeStamp > 0)
			attrs.put("time", String.valueOf(timeStamp));
		attrs.put("Type", type);
		if (!valid)
			attrs.put("itko_enc", "base64");
		XMLUtils.streamOpenTag(writer, "Msg", attrs);
		XMLUtils.streamCDATA(writer, valid, message);
		XMLUtils.streamCloseTag(writer, "Msg");
	}

	public void exportAsJson(JSONObject attrs) throws JSONException {
		boolean valid = XMLUtils.isAllSafeXMLBytes(message);
		if (timeStamp > 0)
			attrs.put("time", String.valueOf(timeStamp));
		attrs.put("Type", type);
		if (!valid)
			attrs.put("itko_enc", "base64");
		attrs.put("CDATA", message);
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		pw.flush();
		return sw.toString();
	}

	@PrePersist
	@PreUpdate
	private void prePersist() {
		this.message = JpaUtil.MakeSafeLength(message, Integer.MAX_VALUE);
		this.type = JpaUtil.MakeSafeLength(type, 1);
	}
}
