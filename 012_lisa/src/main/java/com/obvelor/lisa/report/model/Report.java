/*
 * Holds one test-run report row: its identifying strings, creation and completion times, four test
 * outcome counters and the collections of events, suites, steps, metrics and named custom
 * properties that belong to it. Each add method first points the child back at this report and
 * then stores it; each remove method drops the child and clears that link, so both sides stay
 * consistent. Steps and custom properties live in maps keyed by the child's name, while events,
 * suites and metrics sit in a list, collection and set. matchesFilter uses another Report as a
 * query template, and equals and hashCode compare only the scalar descriptive fields.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.test.LisaException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Report extends AbstractModelObject implements Serializable {
    
    private static final Logger LOG = Logger.getLogger(Report.class.getName());
    
    private static final String TYPE_NAME = "type";
    private static final String RUN_NAME = "run";
    private static final String TESTCASE_NAME = "testcase";
    private static final String HOST_NAME = "host";
    private static final String USER_NAME = "username";
    private static final String EVT_FILTER_NAME = "event_filter";
    
    private Integer id;
    
    private String type;
    
    private Integer version;
    
    private String run;
    
    private String testcase;
    
    private String host;
    
    private String user;
    
    /**
     * Stamped with the clock at construction, so two reports built in different milliseconds
     * differ in equals unless one is reset through setCreateMS.
     */
    private Long createMS = new Long(System.currentTimeMillis());
    
    private Long completedMS;
    
    private String eventFilter;
    
    private Integer testStartCount = new Integer(0);
    
    private Integer testPassCount = new Integer(0);
    
    private Integer testFailCount = new Integer(0);
    
    private Integer testStopCount = new Integer(0);
    
    /**
     * Keyed by ReportProperty name; unlike the collections below it is not transient, so it is
     * written with the report when serialized.
     */
    private Map props = new HashMap();
    
    /**
     * Transient, so Java serialization skips these four collections; field initializers are not
     * run on deserialization, so they come back null and must be set through their setters before
     * any add or remove call.
     */
    private transient List events = new ArrayList();
    
    private transient Set metrics = new HashSet();
    
    private transient Collection suites = new ArrayList();
    
    private transient Map steps = new HashMap();
    
    public Report() {
        super();
    }
    
    public Report(Integer id) {
        super();
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = enforceColumnLength(LOG, Report.class, TYPE_NAME, type);
    }

    public String getRun() {
        return run;
    }

    public void setRun(String run) {
        this.run = enforceColumnLength(LOG, Report.class, RUN_NAME, run);
    }

    public String getTestcase() {
        return testcase;
    }

    public void setTestcase(String testcase) {
        this.testcase = enforceColumnLength(LOG, Report.class, TESTCASE_NAME, testcase);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = enforceColumnLength(LOG, Report.class, HOST_NAME, host);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = enforceColumnLength(LOG, Report.class, USER_NAME, user);
    }

    public Long getCreateMS() {
        return createMS;
    }

    public void setCreateMS(Long ms) {
        this.createMS = ms;
    }

    public Long getCompletedMS() {
        return completedMS;
    }

    public void setCompletedMS(Long completedMS) {
        this.completedMS = completedMS;
    }
    
    public List getEvents() {
        return events;
    }
    
    public void setEvents(List eventList) {
        events = eventList;
    }

    /**
     * A null event is ignored; the back-reference is set before the event is appended, and the
     * same event can be appended twice because a list permits duplicates.
     */
    public void addEvent(Event e) {
        if (e != null) {
            e.setReport(this);
            events.add(e);
        }
    }
    
    /**
     * Clears the event's back-reference even when the list did not hold it; List.remove drops only
     * the first equal entry.
     */
    public void removeEvent(Event e) {
        if (e != null) {
            events.remove(e);
            e.setReport(null);
        }
    }
    
    public Map getCustomProperties() {
        return props;
    }
    
    public void setCustomProperties(Map propsMap) {
        props = propsMap;
    }
    
    /**
     * The map key is the property's name at add time, so a later property with the same name
     * replaces the earlier entry in the map.
     */
    public void addCustomProperty(ReportProperty p) {
        if (p != null) {
            p.setReport(this);
            getCustomProperties().put(p.getName(), p);
        }
    }
    
    /**
     * Removal is by name: whatever property is stored under that name is unlinked, which may be a
     * different object from p.
     */
    public void removeCustomProperty(ReportProperty p) {
        if (p != null) {
            ReportProperty foundp = (ReportProperty)props.remove(p.getName());
            if (foundp != null) {
                foundp.setReport(null);
            }
        }
    }
    
    public Collection getSuites() {
        return suites;
    }
    
    public void setSuites(Collection suiteCollection) {
        suites = suiteCollection;
    }
    
    public void addSuite(Suite s) {
        if (s != null) {
            s.setReport(this);
            getSuites().add(s);
        }
    }
    
    /**
     * The back-reference is cleared only when the collection actually held an equal suite.
     */
    public void removeSuite(Suite s) {
        if (s != null) {
            if (suites.remove(s)) {
                s.setReport(null);
            }
        }
    }

    public Integer getTestStartCount() {
        return testStartCount;
    }

    public void setTestStartCount(Integer testStartCount) {
        this.testStartCount = testStartCount;
    }
    
    /**
     * A null counter restarts at 1 rather than failing, e.g. null becomes 1 and 4 becomes 5; the
     * other three increment methods follow the same rule.
     */
    public void incrementTestStartCount() {
        if (testStartCount == null) {
            testStartCount = new Integer(1);
        } else {
            testStartCount = new Integer(testStartCount.intValue()+1);
        }
    }

    public Integer getTestPassCount() {
        return testPassCount;
    }

    public void setTestPassCount(Integer testPassCount) {
        this.testPassCount = testPassCount;
    }
    
    public void incrementTestPassCount() {
        if (testPassCount == null) {
            testPassCount = new Integer(1);
        } else {
            testPassCount = new Integer(testPassCount.intValue()+1);
        }
    }

    public Integer getTestFailCount() {
        return testFailCount;
    }

    public void setTestFailCount(Integer testFailCount) {
        this.testFailCount = testFailCount;
    }
    
    public void incrementTestFailCount() {
        if (testFailCount == null) {
            testFailCount = new Integer(1);
        } else {
            testFailCount = new Integer(testFailCount.intValue()+1);
        }
    }

    public Integer getTestStopCount() {
        return testStopCount;
    }

    public void setTestStopCount(Integer testStopCount) {
        this.testStopCount = testStopCount;
    }
    
    public void incrementTestStopCount() {
        if (testStopCount == null) {
            testStopCount = new Integer(1);
        } else {
            testStopCount = new Integer(testStopCount.intValue()+1);
        }
    }

    public String getEventFilter() {
        return eventFilter;
    }

    public void setEventFilter(String eventFilter) {
        this.eventFilter = enforceColumnLength(LOG, Report.class, EVT_FILTER_NAME, eventFilter);
    }

    public Map getSteps() {
        return steps;
    }

    public void setSteps(Map stepMap) {
        this.steps = stepMap;
    }

    /**
     * Returns null when no step is stored under that name; the cast assumes the map holds only
     * Step values, as addStep ensures.
     */
    public Step getStep(String name) {
        return (Step)getSteps().get(name);
    }
    

    public void addStep(Step s) {
        if (s != null) {
            s.setReport(this);
            getSteps().put(s.getName(), s);
        }
    }
    
    /**
     * Unlinks s only when an entry existed under its name, even if that entry was another Step
     * with the same name.
     */
    public void removeStep(Step s) {
        if (s != null) {
            // steps are keyed by name
            if (getSteps().remove(s.getName()) != null) {
                s.setReport(null);
            }
        }
    }

    public Set getMetrics() {
        return metrics;
    }

    public void setMetrics(Set metricSet) {
        this.metrics = metricSet;
    }
    
    /**
     * A Set ignores a metric equal to one already held, but its back-reference is still set to
     * this report.
     */
    public void addMetric(Metric m) {
        if (m != null) {
            m.setReport(this);
            metrics.add(m);
        }
    }
    
    public void removeMetric(Metric m) {
        if (m != null) {
            if (metrics.remove(m)) {
                m.setReport(null);
            }
        }
    }
    
    public void deleteReport() throws LisaException {
    }
    
    /**
     * Treats the argument as a template: a null filter, or any null field on either side, matches.
     * String fields must be prefixes of this report's values, e.g. filter run "nightly" matches
     * run "nightly-42" but not "late-nightly"; createMS is checked by the one-minute window below.
     */
    public boolean matchesFilter(Report filter) {
        if (filter == null) {
            return true;
        }
        
        if (!simpleCompare(filter.getTestcase(), getTestcase())) {
            return false;
        }
        if (!simpleCompare(filter.getRun(), getRun())) {
            return false;
        }
        if (!simpleCompare(filter.getUser(), getUser())) {
            return false;
        }
        if (!simpleCompare(filter.getHost(), getHost())) {
            return false;
        }
        if (!simpleCompare(filter.getType(), getType())) {
            return false;
        }
        if (!simpleDateCompare(filter.getCreateMS(), getCreateMS())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Prefix test, case-sensitive; an empty filter string matches any non-null value because every
     * string starts with "".
     */
    private static boolean simpleCompare(String filterS, String compareToS) {
        if (filterS == null || compareToS == null) {
            return true;
        }

        return compareToS.startsWith(filterS);
    }
    
    /**
     * Boxed millisecond values are wrapped in Date only to reuse the Date overload; a null on
     * either side matches.
     */
    private static boolean simpleDateCompare(Long filterDate, Long compareToDate) {
        if (filterDate == null || compareToDate == null) {
            return true;
        }

        return simpleCompare(new Date(filterDate.longValue()), new Date(compareToDate.longValue()));
    }
    
    private static boolean simpleCompare(Date filterDate, Date compareToDate) {
        if (filterDate == null || compareToDate == null) {
            return true;
        }

        long fTime = filterDate.getTime();
        long compTime = compareToDate.getTime();
        
        // give a 1 min range
        fTime -= 60000;
        
        // Matches any report created after the filter time minus one minute, with no upper bound:
        // filter 1,000,000 ms gives a threshold of 940,000, so 940,001 matches and 940,000 does
        // not.
        return compTime > fTime;
    }

    /**
     * Compares eight fields: completion and creation times, event filter, host, run, testcase,
     * type and user. The id, version, counters and child collections are ignored, so a saved and
     * an unsaved copy with the same values are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Report report = (Report) o;

        if (getCompletedMS() != null ? !getCompletedMS().equals(report.getCompletedMS()) : report.getCompletedMS() != null)
            return false;
        if (getCreateMS() != null ? !getCreateMS().equals(report.getCreateMS()) : report.getCreateMS() != null)
            return false;
        if (getEventFilter() != null ? !getEventFilter().equals(report.getEventFilter()) : report.getEventFilter() != null)
            return false;
        if (getHost() != null ? !getHost().equals(report.getHost()) : report.getHost() != null)
            return false;
        if (getRun() != null ? !getRun().equals(report.getRun()) : report.getRun() != null)
            return false;
        if (getTestcase() != null ? !getTestcase().equals(report.getTestcase()) : report.getTestcase() != null)
            return false;
        if (getType() != null ? !getType().equals(report.getType()) : report.getType() != null)
            return false;
        if (getUser() != null ? !getUser().equals(report.getUser()) : report.getUser() != null)
            return false;

        return true;
    }

    /**
     * Combines the same eight fields that equals compares, each null contributing 0, with a
     * multiplier of 29 between steps, keeping equal reports on equal hash codes.
     */
    public int hashCode() {
        int result;
        result = (getType() != null ? getType().hashCode() : 0);
        result = 29 * result + (getRun() != null ? getRun().hashCode() : 0);
        result = 29 * result + (getTestcase() != null ? getTestcase().hashCode() : 0);
        result = 29 * result + (getHost() != null ? getHost().hashCode() : 0);
        result = 29 * result + (getUser() != null ? getUser().hashCode() : 0);
        result = 29 * result + (getCreateMS() != null ? getCreateMS().hashCode() : 0);
        result = 29 * result + (getCompletedMS() != null ? getCompletedMS().hashCode() : 0);
        result = 29 * result + (getEventFilter() != null ? getEventFilter().hashCode() : 0);
        return result;
    }
    
    private static final long serialVersionUID = 8597626908006235265L;
}
