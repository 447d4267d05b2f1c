/*
 * Extends the report Metric with the identity of a Hawk monitor: agent name, Hawk domain, agent
 * DNS, microagent, method, parameter string and attribute. The constructor copies these from a
 * HawkMonitorInfo. Every setter routes its value through the inherited enforceColumnLength under a
 * per-field column key, so the stored value is whatever that call returns, not necessarily the raw
 * input. equals and hashCode both cover the same seven fields on top of the Metric state, which
 * keeps the two methods consistent for hash-based collections.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import com.obvelor.lisa.report.model.Metric;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class HawkMetric extends Metric {
    private static final Logger LOG = Logger.getLogger(HawkMetric.class.getName());
    /**
     * Column keys passed to enforceColumnLength, one per stored field. Each setter names its field
     * by one of these, so renaming a key changes which column check applies to that field.
     */
    private static final String ATTRIBUTE_NAME = "attr";
    private static final String AGT_NAME = "agt_name";
    private static final String AGT_HAWK_DOMAIN = "agt_hawk_domain";
    private static final String AGT_DNS = "agt_dns";
    private static final String MICRO_AGT = "micro_agt";
    private static final String METHOD = "method";
    private static final String PARAMS = "params";
    private String attribute;
    private String agentName;
    private String agentHawkDomain;
    private String agentDNS;
    private String microAgent;
    private String method;
    private String parameters;

    /**
     * The first five arguments pass unchanged to Metric. When info is null, all seven Hawk fields
     * stay null. The parameters arrive as the single string from getParameterString and are stored
     * as one value.
     */
    public HawkMetric(BigDecimal _scale, Integer _valueType, String _description, int sampleRate, int intervalRate, HawkMonitorInfo info) {
        super(_scale, _valueType, _description, sampleRate, intervalRate);
        if (info != null) {
            setAgentName(info.getAgentName());
            setAgentHawkDomain(info.getAgentHawkDomain());
            setAgentDns(info.getAgentDNS());
            setMicroAgent(info.getMicroAgent());
            setMethod(info.getMethod());
            setParameters(info.getParameterString());
            setAttribute(info.getAttribute());
        }
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = enforceColumnLength(LOG, HawkMetric.class, ATTRIBUTE_NAME, attribute);
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = enforceColumnLength(LOG, HawkMetric.class, AGT_NAME, agentName);
    }

    public String getAgentHawkDomain() {
        return agentHawkDomain;
    }

    public void setAgentHawkDomain(String agentHawkDomain) {
        this.agentHawkDomain = enforceColumnLength(LOG, HawkMetric.class, AGT_HAWK_DOMAIN, agentHawkDomain);
    }

    public String getAgentDns() {
        return agentDNS;
    }

    public void setAgentDns(String agentDNS) {
        this.agentDNS = enforceColumnLength(LOG, HawkMetric.class, AGT_DNS, agentDNS);
    }

    public String getMicroAgent() {
        return microAgent;
    }

    public void setMicroAgent(String microAgent) {
        this.microAgent = enforceColumnLength(LOG, HawkMetric.class, MICRO_AGT, microAgent);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = enforceColumnLength(LOG, HawkMetric.class, METHOD, method);
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = enforceColumnLength(LOG, HawkMetric.class, PARAMS, parameters);
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain
     * HawkMetric. It then requires equal Metric state and compares each of the seven fields
     * null-safely: two nulls match, but a null and a non-null do not.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        HawkMetric that = (HawkMetric) o;

        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null) return false;
        if (agentName != null ? !agentName.equals(that.agentName) : that.agentName != null) return false;
        if (agentHawkDomain != null ? !agentHawkDomain.equals(that.agentHawkDomain) : that.agentHawkDomain != null)
            return false;
        if (agentDNS != null ? !agentDNS.equals(that.agentDNS) : that.agentDNS != null) return false;
        if (microAgent != null ? !microAgent.equals(that.microAgent) : that.microAgent != null) return false;
        if (method != null ? !method.equals(that.method) : that.method != null) return false;
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) return false;

        return true;
    }

    /**
     * Starts from the Metric hash and folds in each field with multiplier 29, counting a null as
     * 0. With every field null, the result is the Metric hash times 29 to the seventh power,
     * wrapping in int arithmetic. Adding a field to equals without adding it here, or the reverse,
     * breaks the equals/hashCode contract.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 29 * result + (agentName != null ? agentName.hashCode() : 0);
        result = 29 * result + (agentHawkDomain != null ? agentHawkDomain.hashCode() : 0);
        result = 29 * result + (agentDNS != null ? agentDNS.hashCode() : 0);
        result = 29 * result + (microAgent != null ? microAgent.hashCode() : 0);
        result = 29 * result + (method != null ? method.hashCode() : 0);
        result = 29 * result + (parameters != null ? parameters.hashCode() : 0);
        return result;
    }
}
