/*
 * Stores one test event as a JPA entity in HST_EVENT_INFO, linked to the step execution history it
 * belongs to. An instance is built from a live TestEvent, from an XML Event element or from a JDBC
 * row. It is written back out as nested XML elements (writeXML, also used by toString), as an XML
 * element with attributes and a CDATA body, or as JSON. setTimeStamp keeps the millisecond value
 * and its Date copy in step and ignores values that are not positive. Long messages are shortened
 * on entry by getMsgInMax, and both messages are length-capped before every insert or update.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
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

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

@Entity
@Table(name = "HST_EVENT_INFO")
public class EventInfo implements Serializable, Cloneable {
    @Id
    @GeneratedValue(generator = "EventInfoSeq")
    @TableGenerator(name = "EventInfoSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_EVENT_INFO_SEQ", allocationSize = 500)
    @Column(name = "EVENT_INFO_ID")
    private Long id;

    @Column(name="EVENT_ID",nullable=false)
    private int eventId;

    /**
     * Written only through setTimeStamp, together with timeStampTS, so that both columns hold the
     * same instant.
     */
    @Column(name = "TIME_STAMP")
    private long timeStamp;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP_TS")
    private Date timeStampTS;

    @Column(name = "SHORT_MSG")
    private String shortMsg;

    @Lob
    @Column(name="LONG_MSG", length = Integer.MAX_VALUE)
    private String longMsg;

    @ManyToOne
    @JoinColumn(name = "STEP_RUN_ID", nullable = false)
    NodeExecHistory stepHistory;

    @Column(name="TEST_RUN_ID", nullable=false, length=50)
    private String testRunId;

    private static final long serialVersionUID = 3293354827410267988L;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; it renders only
     * the time of day in the default time zone.
     */
    private static ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss");
        }
    };

    public EventInfo() {
    }

    /**
     * eventId must be set before getMsgInMax runs, because that method reads it through
     * isMonitoringEvent; a null stepHistory makes setStepHistory throw NullPointerException.
     */
    public EventInfo(TestEvent te, NodeExecHistory stepHistory) {
        eventId = te.getEventId();
        // With no timestamp, timeStamp stays 0 and timeStampTS stays null.
        if(te.getTimestamp() != null) {
            setTimeStamp(te.getTimestamp().getTime());
        }
        shortMsg = te.getShortDesc();
        longMsg = getMsgInMax(te.getLongDesc());
        setStepHistory(stepHistory);
    }

    public EventInfo(Element eventEl) {
        eventId = TestExec.convertStateInt(XMLUtils.findChildGetItsText(eventEl, "id"), 0);
        try {
            // Text that is not a number falls back to the current time; a parsed value of 0 or
            // less is dropped by setTimeStamp and leaves timeStamp at 0.
            setTimeStamp(Long.valueOf(XMLUtils.findChildGetItsText(eventEl, "time")));
        }
        catch(NumberFormatException nfe) {
            // fall back to current time
            setTimeStamp(System.currentTimeMillis());
        }
        shortMsg = XMLUtils.findChildGetItsText(eventEl, "short");
        // Unlike the TestEvent constructor and setLongMsg, this stores the text as read, and
        // stepHistory is left null while testRunId comes from the element.
        longMsg = XMLUtils.findChildGetItsText(eventEl, "long");
        testRunId = XMLUtils.findChildGetItsText(eventEl, "TestRunId");
    }

    /**
     * stepHistory becomes a bare NodeExecHistory carrying only its id; a TIME_STAMP of SQL NULL
     * reads as 0 and leaves timeStampTS null.
     */
    public EventInfo(ResultSet rs) throws SQLException {
        this.id = rs.getLong("EVENT_INFO_ID");
        this.eventId = rs.getInt("EVENT_ID");
        setTimeStamp(rs.getLong("TIME_STAMP"));
        this.shortMsg = rs.getString("SHORT_MSG");
        this.longMsg = rs.getString("LONG_MSG");
        this.stepHistory = new NodeExecHistory();
        this.stepHistory.setId(rs.getLong("STEP_RUN_ID"));
        this.testRunId = rs.getString("TEST_RUN_ID");
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * A non-positive value leaves both fields unchanged, so 0 also means the time was never set.
     */
    public void setTimeStamp(long timeStamp) {
        if(timeStamp > 0) {
            this.timeStamp = timeStamp;
            this.timeStampTS = new Date(timeStamp);
        }
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Date getTimeStampTS() {
        return timeStampTS;
    }

    public String getShortMsg() {
        return shortMsg;
    }

    public String getLongMsg() {
        return longMsg;
    }

    /**
     * Setter for property id.
     * @param id New value of property id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Setter for property longMsg.
     * @param longMsg New value of property longMsg.
     */
    public void setLongMsg(String longMsg) {
        this.longMsg=getMsgInMax(longMsg);
    }

    /**
     * Compares the boxed eventId against each code in TestEvent.monitoringFilter.
     */
    public boolean isMonitoringEvent() {
        Integer[] events = ArrayUtils.toObject(TestEvent.monitoringFilter);
        return Arrays.asList(events).contains(eventId);
    }

    /**
     * Null passes through; a monitoring event whose text contains "`{" is kept whole, and any
     * other text is shortened by StrUtil.getEventDataInMaxLen.
     */
    private String getMsgInMax(String longMsg){
        if(longMsg==null) return longMsg;
        if(isMonitoringEvent() && longMsg.indexOf("`{")>=0) return longMsg;
        return StrUtil.getEventDataInMaxLen(longMsg);
    }

    /**
     * Setter for property shortMsg.
     * @param shortMsg New value of property shortMsg.
     */
    public void setShortMsg(String shortMsg) {
        this.shortMsg = shortMsg;
    }

    public NodeExecHistory getStepHistory() {
        return stepHistory;
    }

    /**
     * Setter for property stepHistory.
     * @param stepHistory New value of property stepHistory.
     */
    public void setStepHistory(NodeExecHistory stepHistory) {
        // testRunId is overwritten with the step's run id so that the two stay consistent.
        this.stepHistory = stepHistory;
        this.testRunId = stepHistory.getTestRunId();
    }

    /**
     * Getter for property testRunId.
     * @return Value of property testRunId.
     */
    public String getTestRunId() {
        return testRunId;
    }
    
    /**
     * Setter for property testRunId.
     * @param testRunId New value of property testRunId.
     */
    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }

    /**
     * Writes the raw milliseconds as "time" and the same instant as HH:mm:ss under "timestamp"; a
     * timeStamp of 0 still produces a formatted time.
     */
    public void writeXML(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, "Event");
        XMLUtils.streamTagAndChild(ps, "id", String.valueOf(eventId));        
        XMLUtils.streamTagAndChild(ps, "time", String.valueOf(timeStamp));
        Date d = new Date(timeStamp);
        XMLUtils.streamTagAndChild(ps, "timestamp", sdf.get().format(d));
        XMLUtils.streamTagAndChild(ps, "short", shortMsg);
        XMLUtils.streamTagAndChild(ps, "long", StrUtil.getMsgOnlyInEvent(longMsg));
        XMLUtils.streamTagAndChild(ps, "TestRunId", testRunId);
        XMLUtils.streamCloseTag(ps, "Event");
    }
    
    public void exportAsXML(PrintWriter w) {
        // When longMsg fails the safe-bytes check, the itko_enc attribute marks the body as
        // base64, and the same flag tells streamCDATA how to write it.
        boolean valid = XMLUtils.isAllSafeXMLBytes(longMsg);
        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put("id", Integer.toString(eventId));
        // The time attribute is left out when no timestamp was set.
        if(timeStamp > 0) {
            attrs.put("time", Long.toString(timeStamp));
        }
        attrs.put("short", shortMsg);
        if (!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put("TestRunId", testRunId);
        XMLUtils.streamOpenTag(w, "Event", attrs);
        XMLUtils.streamCDATA(w, valid, longMsg);
        XMLUtils.streamCloseTag(w, "Event");
    }

    /**
     * Fills the caller's object with the same keys as exportAsXML; itko_enc is set by the same
     * check, but CDATA receives longMsg as it is stored.
     */
    public void exportAsJson(JSONObject attrs) throws JSONException{
        boolean valid = XMLUtils.isAllSafeXMLBytes(longMsg);
        attrs.put("id", Integer.toString(eventId));
        if(timeStamp > 0) {
            attrs.put("time", Long.toString(timeStamp));
        }
        attrs.put("short", shortMsg);
        if (!valid) {
            attrs.put("itko_enc", "base64");
        }
        attrs.put("TestRunId", testRunId);
        attrs.put("CDATA", longMsg);
    }
    
    /**
     * Runs before both insert and update, capping shortMsg at 255 characters.
     */
    @PrePersist
    @PreUpdate
    private void prePersist(){
        shortMsg=JpaUtil.MakeSafeLength(shortMsg, 255);
        longMsg=JpaUtil.MakeSafeLength(longMsg, Integer.MAX_VALUE);
    }

    /**
     * Renders the same element form that writeXML produces.
     */
    public String toString(){
        StringWriter sw=new StringWriter();
        PrintWriter pw=new PrintWriter(sw);
        writeXML(pw);
        return sw.toString();
    }
}
