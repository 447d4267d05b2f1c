/*
 * JPA entity holding one string value under a namespace and key in table LISA_PERSISTENT_MAP,
 * keyed by the embedded PersistentMapPK. Because @EmbeddedId sits on a getter, the provider reads
 * and writes state through the protected getters and setters. touch stamps the time on every
 * insert and update. The two named queries read all entries of a namespace and delete entries
 * whose timestamp is older than a given time.
 */
package com.obvelor.lisa.utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@SuppressWarnings({"UnusedDeclaration"})
@Entity @NamedQueries({
    @NamedQuery(name = "getAllPersistentMapEntriesByNamespace",
        query = "select pme from PersistentMapEntry pme where pme.pk.namespace = :namespace"),
    @NamedQuery(name = "deleteAllPersistentMapEntriesByOlderThan",
        query = "delete from PersistentMapEntry pme where pme.timestamp < :timestamp"),
})
@Table(name = "LISA_PERSISTENT_MAP")
public class PersistentMapEntry implements Serializable {
    public static final String copyrightNotice="Copyright 2013 Sample Co.  All rights reserved";
    private static final long serialVersionUID = 1L;
    private PersistentMapPK pk;
    private String value;
    private Calendar timestamp;

    public PersistentMapEntry() {
    }

    // Building the key here validates the namespace and key, so an empty or overlong one throws
    // IllegalArgumentException. timestamp stays null until the first persist.
    public PersistentMapEntry(String namespace, String key, String value) {
        pk = new PersistentMapPK(namespace, key);
        this.value = value;
    }

    @EmbeddedId
    protected PersistentMapPK getPk() {
        return pk;
    }

    protected void setPk(PersistentMapPK pk) {
        this.pk = pk;
    }

    // @Lob with the maximum int length keeps the stored value free of an ordinary column length
    // limit.
    @Lob
    @Column(name = "MAP_ENTRY_VALUE", length = Integer.MAX_VALUE)
    protected String getValue() {
        return value;
    }

    protected void setValue(String value) {
        this.value = value;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_STAMP")
    protected Calendar getTimestamp() {
        return timestamp;
    }

    protected void setTimestamp(Calendar timestamp) {
        this.timestamp = timestamp;
    }

    // Runs before both insert and update, so any write resets timestamp.
    // deleteAllPersistentMapEntriesByOlderThan with time T therefore removes entries not written
    // since T.
    @PreUpdate @PrePersist
    protected void touch() {
        timestamp = new GregorianCalendar();
    }

    @Override
    public String toString() {
        return "PersistentMapEntry{" +
            "key='" + pk + '\'' +
            ", value='" + value + '\'' +
            ", timestamp=" + timestamp +
            '}';
    }                  
}
