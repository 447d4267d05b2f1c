package com.obvelor.lisa.stats;

/**
 * A node of the SNMP object tree: a group (isObject false) or an object with its MIB name, OID
 * and description.
 */
public class StatsNodeItem {

    public String name;
    public String mibName;
    public String oid;
    public String desc;
    public boolean isObject;

    public StatsNodeItem(String name, String mibName, String oid, String desc, boolean isObject) {
        this.name = name;
        this.mibName = mibName;
        this.oid = oid;
        this.desc = desc;
        this.isObject = isObject;
    }

    /** The tree shows the name. */
    public String toString() {
        return name;
    }
}
