package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.MetricCollector;

import org.apache.log4j.Logger;

/**
 * A test event metric of a Report: the event id, the optional expression that filters its text, and whether it counts events.
 */
public class TestEventMetric extends Metric {

    private static final Logger LOG = Logger.getLogger(TestEventMetric.class.getName());

    private static final String EXPRESSION_COL = "expression";

    private int eventId;
    private String expression;
    private boolean counter;

    public TestEventMetric() {
        super();
    }

    public TestEventMetric(MetricCollector mc, int sampleRate, int intervalRate, int eventId, String expression, boolean counter) {
        super(mc, sampleRate, intervalRate);
        setEventId(eventId);
        setExpression(expression);
        setCounter(counter);
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = enforceColumnLength(LOG, TestEventMetric.class, EXPRESSION_COL, expression);
    }

    public boolean isCounter() {
        return counter;
    }

    public void setCounter(boolean counter) {
        this.counter = counter;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TestEventMetric that = (TestEventMetric) o;

        if (eventId != that.eventId) return false;
        if (expression != null ? !expression.equals(that.expression) : that.expression != null) return false;
        if (counter != that.counter) return false;
        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + eventId;
        result = 29 * result + (expression != null ? expression.hashCode() : 0);
        result = 29 * result + (counter ? 1 : 0);
        return result;
    }
}
