package com.obvelor.lisa.stats;

import com.obvelor.lisa.report.model.Metric;

import org.apache.log4j.Logger;

/**
 * A Unix (over SSH) metric of a Report: host, user, the command run and the metric read from its
 * output. The password is taken by the constructor like the other connection values but is not
 * kept, so it never reaches the report database.
 */
public class UnixMetric extends Metric {

    private static final Logger LOG = Logger.getLogger(UnixMetric.class.getName());

    private static final String HOST_COL = "host";
    private static final String USER_COL = "username";
    private static final String COMMAND_COL = "command";
    private static final String METRIC_COL = "metric";

    private String host;
    private String user;
    private String command;
    private String metric;

    public UnixMetric() {
        super();
    }

    public UnixMetric(MetricCollector mc, int sampleRate, int intervalRate, String host, String password, String user,
            String command, String metric) {
        super(mc, sampleRate, intervalRate);
        setHost(host);
        setUser(user);
        setCommand(command);
        setMetric(metric);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = enforceColumnLength(LOG, UnixMetric.class, HOST_COL, host);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = enforceColumnLength(LOG, UnixMetric.class, USER_COL, user);
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = enforceColumnLength(LOG, UnixMetric.class, COMMAND_COL, command);
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = enforceColumnLength(LOG, UnixMetric.class, METRIC_COL, metric);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UnixMetric that = (UnixMetric) o;

        if (host != null ? !host.equals(that.host) : that.host != null) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;
        if (command != null ? !command.equals(that.command) : that.command != null) return false;
        if (metric != null ? !metric.equals(that.metric) : that.metric != null) return false;
        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (host != null ? host.hashCode() : 0);
        result = 29 * result + (user != null ? user.hashCode() : 0);
        result = 29 * result + (command != null ? command.hashCode() : 0);
        result = 29 * result + (metric != null ? metric.hashCode() : 0);
        return result;
    }
}
