package com.obvelor.lisa.dradis.client;

/**
 * Kinds of component events stored in the event log; the database keeps the number.
 */
public enum EventTypeEnum {
    START(0, "Start"),
    STOP(1, "Stop"),
    RELATIONSHIP(2, "Relationship");

    private String resourceid;
    private int databaseValue;

    private EventTypeEnum(int databaseValue, String resourceid) {
        this.databaseValue = databaseValue;
        this.resourceid = resourceid;
    }

    public String toString() {
        return resourceid;
    }

    public int getDatabaseValue() {
        return databaseValue;
    }
}
