package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.MetricCollector;

import org.apache.log4j.Logger;

/**
 * An SNMP metric of a Report: agent host and port, OID, name, community and protocol version.
 */
public class SNMPMetric extends Metric {

    private static final Logger LOG = Logger.getLogger(SNMPMetric.class.getName());

    private static final String HOST_COL = "host";
    private static final String OID_COL = "oid";
    private static final String NAME_COL = "name";
    private static final String COMMUNITY_COL = "community";

    private String host;
    private String oid;
    private String name;
    private String community;
    private int port;
    private boolean snmpV1;

    public SNMPMetric() {
        super();
    }

    public SNMPMetric(MetricCollector mc, int sampleRate, int intervalRate, String host, String oid, String name, String community, int port, boolean snmpV1) {
        super(mc, sampleRate, intervalRate);
        setHost(host);
        setOid(oid);
        setName(name);
        setCommunity(community);
        setPort(port);
        setSnmpV1(snmpV1);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = enforceColumnLength(LOG, SNMPMetric.class, HOST_COL, host);
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = enforceColumnLength(LOG, SNMPMetric.class, OID_COL, oid);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = enforceColumnLength(LOG, SNMPMetric.class, NAME_COL, name);
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = enforceColumnLength(LOG, SNMPMetric.class, COMMUNITY_COL, community);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSnmpV1() {
        return snmpV1;
    }

    public void setSnmpV1(boolean snmpV1) {
        this.snmpV1 = snmpV1;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SNMPMetric that = (SNMPMetric) o;

        if (host != null ? !host.equals(that.host) : that.host != null) return false;
        if (oid != null ? !oid.equals(that.oid) : that.oid != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (community != null ? !community.equals(that.community) : that.community != null) return false;
        if (port != that.port) return false;
        if (snmpV1 != that.snmpV1) return false;
        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (host != null ? host.hashCode() : 0);
        result = 29 * result + (oid != null ? oid.hashCode() : 0);
        result = 29 * result + (name != null ? name.hashCode() : 0);
        result = 29 * result + (community != null ? community.hashCode() : 0);
        result = 29 * result + port;
        result = 29 * result + (snmpV1 ? 1 : 0);
        return result;
    }
}
