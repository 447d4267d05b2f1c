package com.obvelor.lisa.testing;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An event an audit must or must not see; the short description, when given, is a regular
 * expression the event's short description must match.
 */
public class EventTerm extends MonitorTerm {

    private static final long serialVersionUID = 1L;

    private int eventId;
    private String shortDesc;

    public EventTerm(int eventId, String shortDesc) {
        this.eventId = eventId;
        this.shortDesc = StrUtil.isEmpty(shortDesc) ? null : shortDesc;
    }

    public boolean hit(TestEvent event) {
        if (event.getEventId() != eventId) {
            return false;
        }
        if (shortDesc == null) {
            return true;
        }
        String desc = event.getShortDesc();
        if (desc == null) {
            return false;
        }
        try {
            return Pattern.compile(shortDesc).matcher(desc).find();
        } catch (PatternSyntaxException e) {
            return desc.contains(shortDesc);
        }
    }

    public int getEventId() { return eventId; }
    public void setEventId(int eventId) { this.eventId = eventId; }
    public String getShortDesc() { return shortDesc; }
    public void setShortDesc(String shortDesc) { this.shortDesc = StrUtil.isEmpty(shortDesc) ? null : shortDesc; }

    @Override
    public String getFailMessage() {
        return "Audit event " + TestEvent.getNameFromID(eventId) + (shortDesc == null ? "" : " (" + shortDesc + ")");
    }

    @Override
    public String toString() {
        return TestEvent.getNameFromID(eventId) + (shortDesc == null ? "" : " " + shortDesc);
    }
}
