package com.obvelor.lisa.report.model;

import org.apache.log4j.Logger;

/**
 * One test event recorded in a Report.
 */
public class Event extends AbstractModelObject {

    private static final Logger LOG = Logger.getLogger(Event.class.getName());

    private static final String SHORT_NAME = "short";
    private static final String LONG_NAME = "value";

    private Integer id;
    private Integer eventId;
    private Long timestamp;
    private String shortInfo;
    private String longInfo;
    private Report report;

    public Event() {
        super();
    }

    public Event(Integer eventId, Long timestamp, String shortInfo, String longInfo) {
        this.eventId = eventId;
        this.timestamp = timestamp;
        setShortInfo(shortInfo);
        setLongInfo(longInfo);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getShortInfo() {
        return shortInfo;
    }

    public void setShortInfo(String shortInfo) {
        this.shortInfo = enforceColumnLength(LOG, Event.class, SHORT_NAME, shortInfo);
    }

    public String getLongInfo() {
        return longInfo;
    }

    public void setLongInfo(String longInfo) {
        this.longInfo = enforceColumnLength(LOG, Event.class, LONG_NAME, longInfo);
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }
}
