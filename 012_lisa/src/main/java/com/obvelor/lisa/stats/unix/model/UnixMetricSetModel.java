package com.obvelor.lisa.stats.unix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Unix metrics dialog returns: the SSH host, user and password, and the metrics chosen
 * (one UnixMetricModel each). UnixIntegration makes one collector per metric.
 */
public class UnixMetricSetModel {

    private String host;
    private String uname;
    private String password;
    private List<UnixMetricModel> metrics = new ArrayList<UnixMetricModel>();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<UnixMetricModel> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<UnixMetricModel> metrics) {
        this.metrics = metrics;
    }

    /** The password is left out. */
    public String toString() {
        return "UnixMetricSetModel[host=" + host + ", user=" + uname + ", metrics=" + (metrics == null ? 0 : metrics.size()) + "]";
    }
}
