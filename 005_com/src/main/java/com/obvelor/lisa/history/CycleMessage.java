/*
 * JPA entity for one message recorded during a cycle run, stored in HST_CYCLE_MESSAGE and tied to
 * its CycleExecHistory. An instance can be built new, from a "Msg" XML element, or from a JDBC
 * row. It can be written out in three ways: child-element XML (read back by the Element
 * constructor), attribute XML with a CDATA body, or JSON. setTimeStamp keeps the millisecond value
 * and its Date copy in step. getCompanionInfo splits companion messages of the form "short`: [TYPE
 * HOOK] long" for JSON export.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.test.Hook;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

@Entity
@Table(name = "HST_CYCLE_MESSAGE")
public class CycleMessage extends Message {
	private static Logger LOGGER = Logger.getLogger(CycleMessage.class.getName());
	@Id
	@GeneratedValue(generator = "CycleMessageInfoSeq")
	@TableGenerator(name = "CycleMessageInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_CYCLE_MSG_INFO_SEQ", allocationSize = 25)
	@Column(name = "MESSAGE_ID")
	private Long id;

	/**
	 * -1 marks "never set"; because setTimeStamp ignores values of zero or less, it stays -1 and
	 * timeStampTS stays null until a positive stamp arrives.
	 */
	@Column(name = "TIME_STAMP")
	private long timeStamp = -1;
	
	@Temporal(TemporalType.TIMESTAMP)
    @Column(name="TIME_STAMP_TS")
	private Date timeStampTS;

	@Lob
	@Column(name = "MESSAGE_TXT", length = Integer.MAX_VALUE, nullable = false)
	private String message;

	@Column(name = "TYPE", length = 1)
	private String type;

	/**
	 * The relation mapping for this field is declared on getCycle rather than here.
	 */
	private CycleExecHistory cycle;

	/**
	 * Every Test Run will have an Id, and all Messages created for a given
	 * test run will have the same Id. It is taken from CycleExecHistory and
	 * populated into CycleMessage through setCycle()
	 */
	@Column(name = "TEST_RUN_ID", nullable = false, length = 50)
	private String testRunId;

	public CycleMessage() {
		setTimeStamp(System.currentTimeMillis());
	}

	public CycleMessage(String msg) {
		message = msg;
		setTimeStamp(System.currentTimeMillis());
	}

	/**
	 * The cycle must be non-null, since setCycle reads its staging unique into testRunId.
	 */
	public CycleMessage(String msg, String type, CycleExecHistory cycle) {
		message = msg;
		this.type = type;
		setTimeStamp(System.currentTimeMillis());
		setCycle(cycle);
	}

	/**
	 * Reads the child tags that writeXML emits. A missing or non-numeric "time" makes Long.valueOf
	 * throw NumberFormatException, and the current time is used instead.
	 */
	public CycleMessage(Element element) {
		message = XMLUtils.findChildGetItsText(element, "Body");
		type = XMLUtils.findChildGetItsText(element, "Type");
		testRunId = XMLUtils.findChildGetItsText(element,"TestRunId");
		try {
			setTimeStamp(Long.valueOf(XMLUtils.findChildGetItsText(element, "time")));
		} catch (NumberFormatException nfe) {
			setTimeStamp(System.currentTimeMillis());
		}
	}

	/**
	 * The cycle built here carries only its exec unique, taken from CYCLE_CYCLE_RUN_ID. A SQL NULL
	 * TIME_STAMP reads as 0, which setTimeStamp ignores, so the stamp stays -1.
	 */
	public CycleMessage(ResultSet rs) throws SQLException {
		id = rs.getLong("MESSAGE_ID");
		cycle = new CycleExecHistory();
		cycle.setExecUnique(rs.getString("CYCLE_CYCLE_RUN_ID"));
		setTimeStamp(rs.getLong("TIME_STAMP"));
		type = rs.getString("TYPE");
		message = rs.getString("MESSAGE_TXT");
		testRunId = rs.getString("TEST_RUN_ID");
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public Date getTimeStampTS() {
		return timeStampTS;
	}

	@Override
	public void setTimeStamp(long timeStamp) {
		// A zero or negative value leaves both fields unchanged; for example, setTimeStamp(0)
		// keeps any earlier stamp.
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
	
	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}

	@ManyToOne(optional = false)
	@JoinColumn(name = "CYCLE_RUN_ID", nullable = false)
	public CycleExecHistory getCycle() {
		return cycle;
	}

	public void setCycle(CycleExecHistory cycle) {
		this.cycle = cycle;
		// Dereferences cycle, so passing null throws NullPointerException.
		this.setTestRunId(cycle.getStagingUnique());
	}

	public static void readAllMessages(Element parent, Collection<CycleMessage> messages) {
		Element[] list = XMLUtils.findChildElements(parent, "Msg");
		for (Element msg : list) {
			messages.add(new CycleMessage(msg));
		}
	}

	public static void writeAllMessages(PrintWriter pw, Collection<CycleMessage> messages) {
		// A null collection writes nothing.
		if (messages != null) {
			for (CycleMessage msg : messages) {
				msg.writeXML(pw);
			}
		}
	}

	public void writeXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, "Msg");
		XMLUtils.streamTagAndChild(pw, "Body", message);
		XMLUtils.streamTagAndChild(pw, "Type", type);
		XMLUtils.streamTagAndChild(pw, "TestRunId", testRunId);
		// "time" is written even when it is still -1. Reading that back gives -1 again, because
		// setTimeStamp ignores it.
		XMLUtils.streamTagAndChild(pw, "time", String.valueOf(timeStamp));
		// Formats timeStampTS, which stays null when no positive stamp was ever set; the tag is then left out.
		if (timeStampTS != null)
			XMLUtils.streamTagAndChild(pw, "timestamp", CycleExecHistory.localDateFormatterRef.get().format(timeStampTS));
		XMLUtils.streamCloseTag(pw, "Msg");
	}
	
	// Adds the itko_enc attribute when the message body is not XML-safe
	public void exportAsXML(PrintWriter writer) {
		// The same check decides both the itko_enc attribute and the flag passed to streamCDATA,
		// so the marker and the body writing agree.
		boolean valid = XMLUtils.isAllSafeXMLBytes(message);
		HashMap<String, String> attrs = new HashMap<String, String>();
		if (timeStamp > 0)
			attrs.put("time", String.valueOf(timeStamp));
		attrs.put("Type", type);
		if (!valid)
			attrs.put("itko_enc", "base64");
		attrs.put("TestRunId", testRunId);
		XMLUtils.streamOpenTag(writer, "Msg", attrs);
		XMLUtils.streamCDATA(writer, valid, message);
		XMLUtils.streamCloseTag(writer, "Msg");
	}
	
	// Exports this CycleMessage into JSON format
	public void exportAsJson(JSONObject attrs) throws JSONException {
		boolean valid = XMLUtils.isAllSafeXMLBytes(message);
		if (timeStamp > 0)
			attrs.put("time", String.valueOf(timeStamp));
		attrs.put("Type", type);
		if (!valid)
			attrs.put("itko_enc", "base64");
		attrs.put("TestRunId", testRunId);
		// The body goes in as is under CDATA; only itko_enc records whether it passed the XML-safe
		// check.
		attrs.put("CDATA",  message);
	}
	
	/**
	 * Parses the companion message into tag name, hook flag, short message and long message.
	 * @return null if the message can't be parsed
	 */
	private List<String> getCompanionInfo() {
		List<String> companion = new ArrayList<String>();
		String fullMsg = getMessage();
		// Example: "Setup`: [STARTING HOOK] ran ok" gives shortMsg "Setup", then keys "STARTING
		// HOOK", then longMsg "ran ok".
		int idxSL = fullMsg.indexOf("`: ");
		if (idxSL == -1) {
			LOGGER.error("Unable to find event type info, full message : " + fullMsg);
			return null;
		}
		String shortMsg = fullMsg.substring(0, idxSL);
		String longMsg = fullMsg.substring(idxSL+"`: ".length());
		int idx = longMsg.indexOf("] ");
		if (idx == -1) {
			LOGGER.error("Unable to find event type info, long message : " + longMsg);
			return null;
		}
		// Skips exactly one character as the opening bracket, whatever that character is.
		String keys = longMsg.substring("[".length(), idx);
		longMsg = longMsg.substring(idx+"] ".length());
		
		String[] tokens = keys.split(" ");
		// Empty keys split into one empty token, which then fails valueOf and returns null.
		if (tokens.length != 1 && tokens.length != 2) { // not ( 1 or 2 )
			LOGGER.error("Unable to find companion type (starting/ended), long message : " + longMsg);
			return null;
		}
		// valueOf throws IllegalArgumentException for an unknown key; such a token yields null.
		Boolean isStarting;
		Boolean isHook;
		try {
			isStarting = StrUtil.COMPANION_EXEC_TYPE.STARTING.equals(StrUtil.COMPANION_EXEC_TYPE.valueOf(tokens[0]));
			isHook = (tokens.length==2)?
					Hook.HOOK_TYPE.HOOK.equals(Hook.HOOK_TYPE.valueOf(tokens[1])):
					false;
		} catch (IllegalArgumentException e) {
			LOGGER.error("Unknown companion or hook type, long message : " + longMsg);
			return null;
		}
		
		// Any companion type other than STARTING becomes PostCompanion.
		String tagName = (isStarting)?"PreCompanion":"PostCompanion";
		
		// The order here is tag, hook flag, short, long; exportCompanionAsJson reads the entries
		// by these positions.
		companion.add(tagName);
		companion.add(isHook.toString());
		companion.add(shortMsg);
		companion.add(longMsg);
		return companion;
	}
	
	/**
	 * Returns the tag name for the caller and fills Name, isHook and Message. When parsing fails
	 * it returns null and leaves attrs untouched.
	 */
	public String exportCompanionAsJson(JSONObject attrs) throws JSONException {
		List<String> companion = getCompanionInfo();
		if (companion!=null && companion.size() >0) {			
			attrs.put("Name", companion.get(2));
			attrs.put("isHook",  companion.get(1));
			attrs.put("Message", companion.get(3));
			return companion.get(0);
		}
		return null;
	}

	@Override
	public String toString() {
		// Uses the child-element XML form, so the output can be parsed back by the Element
		// constructor.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		return sw.toString();
	}
	
	@PrePersist
	@PreUpdate
	private void prePersist(){
		// Runs before both insert and update, passing each value through MakeSafeLength with the
		// column limits (1 for TYPE).
		this.message = JpaUtil.MakeSafeLength(message, Integer.MAX_VALUE);
		this.type = JpaUtil.MakeSafeLength(type, 1);
	}
}
