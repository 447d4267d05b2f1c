package com.obvelor.lisa.testing;

/**
 * A row of the audit editor's event table: an event term and whether it must be seen.
 */
class EventAuditRow {

    EventTerm et;
    Boolean mustSee;

    EventAuditRow(EventTerm et, boolean mustSee) {
        this.et = et;
        this.mustSee = Boolean.valueOf(mustSee);
    }
}
