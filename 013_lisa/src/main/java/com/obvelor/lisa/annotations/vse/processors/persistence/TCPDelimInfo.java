package com.obvelor.lisa.annotations.vse.processors.persistence;

/**
 * Bean to represent the info from a {@link com.obvelor.lisa.annotations.vse.TCPDelim} annotation.
 */
public class TCPDelimInfo extends VSEObjectInfo {
    private static final long serialVersionUID = 1L;

    private boolean forRequests;
    private boolean forResponses;
    private boolean payloadsAreText;
    private String configLabelKey;

    public TCPDelimInfo() {
    }

    public TCPDelimInfo(TCPDelimInfo other) {
        super(other);
        forRequests = other.forRequests;
        forResponses = other.forResponses;
        payloadsAreText = other.payloadsAreText;
        configLabelKey = other.configLabelKey;
    }

    public boolean getForRequests() {
        return forRequests;
    }

    public void setForRequests(boolean forRequests) {
        this.forRequests = forRequests;
    }

    public boolean getForResponses() {
        return forResponses;
    }

    public void setForResponses(boolean forResponses) {
        this.forResponses = forResponses;
    }

    public boolean getPayloadsAreText() {
        return payloadsAreText;
    }

    public void setPayloadsAreText(boolean payloadsAreText) {
        this.payloadsAreText = payloadsAreText;
    }

    public String getConfigLabelKey() {
        return configLabelKey;
    }

    public void setConfigLabelKey(String configLabelKey) {
        this.configLabelKey = configLabelKey;
    }
}
