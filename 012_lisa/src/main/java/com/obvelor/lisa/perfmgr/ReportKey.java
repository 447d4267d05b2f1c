/*
 * Abstract, serializable key naming one performance report by type, run, test case, host, user and
 * start time; subclasses supply pass status and how the report is fetched, loaded and deleted. A
 * static initializer runs once at class load: it resolves the local hostname, then settles the
 * report directory and creates it if absent. matchesFilter treats another ReportKey as a filter,
 * matching strings by prefix and the start time with one minute of leeway. equals and hashCode
 * cover all six fields plus the coordinator server.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Used to uniquely identify a performance report and retrieve it
 */
public abstract class ReportKey implements Serializable
{
    /**
     * Public names for the kinds of report. The protected tag names below are visible to
     * subclasses and to this package.
     */
    public static final String FULLREPORT_KEY = "FullReport";
    public static final String METRICSREPORT_KEY = "MetricsReport";
    public static final String PERFREPORT_KEY = "ReportStats";
    public static final String EVENTSREPORT_KEY = "EventsCSVReport";
    public static final String SUITESUMMARYREPORT_KEY = "SuiteSummaryReport";
    public static final String FUNCTIONALREPORT_KEY = "FunctionalReport";
    
    protected static final String KEY_TAG = "Key";
    protected static final String TYPE_TAG = "type";
    protected static final String RUN_TAG = "run";
    protected static final String TC_TAG = "tc";
    protected static final String HOST_TAG = "host";
    protected static final String USER_TAG = "user";
    protected static final String TIME_TAG = "time";

    /**
     * Fixed so that serialized keys stay readable after recompiling, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 4649378669730749841L;

    /**
     * Both are static, so they are never serialized with a key; each JVM computes its own values
     * at class load.
     */
    protected static String reportDir = "";
    protected static String hostname;

    static
    {
        // get hostname
        try
        {
            // Any failure of the lookup falls back to a localized placeholder, so hostname is
            // never left unset.
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception ex)
        {
            // could not find hostname
            hostname = Strings.get("perfmgr.repkey.unknownhost");
        }

        // start report dir code
        reportDir = System.getProperty("lisa.reports.dir");

        // The initial value is never read; both branches overwrite it before the check.
        char lastChar = 'c';
        // With no lisa.reports.dir property, the default is LISA_HOME plus "reports": "/opt/lisa"
        // becomes "/opt/lisa/reports/".
        if (reportDir == null)
        {
            reportDir = TestExec.lookupLisaPropsValue("{{LISA_HOME}}");
            lastChar = reportDir.charAt(reportDir.length() - 1);
            if ((lastChar != '\\') && (lastChar != '/'))
                reportDir = reportDir + File.separatorChar;
            reportDir = reportDir + "reports" + File.separatorChar;
        }

        // Applies to the property value too, so callers can append a file name directly; '\\' and
        // '/' are both accepted as an existing separator. "C:\\rpt" becomes "C:\\rpt\\" on
        // Windows.
        lastChar = reportDir.charAt(reportDir.length() - 1);
        if ((lastChar != '\\') && (lastChar != '/'))
            reportDir = reportDir + File.separatorChar;

        // If mkdirs fails, the RuntimeException surfaces as ExceptionInInitializerError and the
        // class cannot be used in this JVM.
        File dir = new File(reportDir);
        if (!dir.exists())
            if (!dir.mkdirs())
                throw new RuntimeException("Can't create dir " + dir);

    }

    /**
     * Transient, so a deserialized key has null here until setCoordinatorServer is called; equals
     * and hashCode still compare it.
     */
    protected transient CoordinatorServer cs = null;

    /**
     * Fields start as "" rather than null. "" is a prefix of every string, so a fresh key used as
     * a filter matches on all string fields.
     */
    protected String type = "";
    protected String run = "";
    protected String tc = "";
    protected String host = "";
    protected String user = "";
    /**
     * Defaults to construction time. A fresh key used as a filter therefore only matches reports
     * started after one minute before it was built.
     */
    protected Date   startTime = new Date();

    // returns the type of performance report
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    // returns the run this report belongs to
    public String getRun()
    {
        return run;
    }

    public void setRun(String run)
    {
        this.run = run;
    }

    // returns the test case used to create report
    public String getTc()
    {
        return tc;
    }

    public void setTc(String tc)
    {
        this.tc = tc;
    }

    /**
     * @return the host.
     */
    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    /**
     * @return true if each test intance pass that is part of this report
     */
    public abstract Boolean allTestsPassed();

    /**
     * Not exactly a compareTo method, it checks is this ReportKey was created
     * prior to the given date.
     *
     * @param d
     *            Date to compare
     * @return True if this ReportKey was created before the given date, false
     *         o.w.
     */
    public boolean olderThan(Date d)
    {
        // A null date counts as "not older".
        if (d == null)
            return false;

        // The comparison is strict: a key started at exactly d is not older.
        return startTime.before(d);
    }


    public void setCoordinatorServer(CoordinatorServer cs)
    {
        this.cs = cs;
    }

    public CoordinatorServer getCoordinatorServer()
    {
        return cs;
    }

    /**
     * Each subclass decides how to read, load and remove its report; any of these may throw
     * LisaException.
     */
    public abstract Document fetchReport() throws LisaException;

    public abstract void loadReport() throws LisaException;

    public abstract void deleteReport() throws LisaException;

    /**
     * Returns true if this ReportKey matches the filter given
     */
    public boolean matchesFilter(ReportKey filter)
    {
        // A null filter matches every key.
        if (filter == null)
            return true;

        // Every field must pass, checked in this order; the first mismatch returns false.
        if (!simpleCompare(filter.getTc(), getTc()))
            return false;
        if (!simpleCompare(filter.getRun(), getRun()))
            return false;
        if (!simpleCompare(filter.getUser(), getUser()))
            return false;
        if (!simpleCompare(filter.getHost(), getHost()))
            return false;
        if (!simpleCompare(filter.getType(), getType()))
            return false;
        if (!simpleCompare(filter.getStartTime(), getStartTime()))
            return false;

        return true;
    }

    protected static boolean simpleCompare(String filterS, String compareToS)
    {
        // A null on either side counts as a match, so a null filter field acts as a wildcard.
        if ((filterS == null) || (compareToS == null))
            return true;

        // Prefix match: filter "run1" matches "run1" and "run12" but not "myrun1".
        return compareToS.startsWith(filterS);
    }

    protected static boolean simpleCompare(Date filterDate, Date compareToDate)
    {
        if ((filterDate == null) || (compareToDate == null))
            return true;

        long fTime = filterDate.getTime();
        long compTime = compareToDate.getTime();

        // give the filter a minute of leeway
        fTime = fTime - 60000;

        return compTime > fTime;
    }

    /*
     * Static methods
     */

    public static String getCurrentUser()
    {
        // Falls back to a localized placeholder when the user.name property is absent.
        return 	  System.getProperty("user.name",
                  Strings.get("perfmgr.repkey.unknownuser"));
    }

    public static String getLocalHost()
    {
        // Resolved once at class load, not on each call.
        return hostname;
    }

    public static String getReportDir()
    {
        return reportDir;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets and keeps its own instance.
     */
    protected static final ThreadLocal<SimpleDateFormat> sdfRef = new ThreadLocal<SimpleDateFormat>();
    public static DateFormat getReportSDF()
    {
        SimpleDateFormat sdf = sdfRef.get();
        if (sdf == null)
        {
            // The pattern comes from the resource bundle, so report dates follow the localized
            // format.
            sdf = new SimpleDateFormat(Strings.get("perfmgr.repkey.dateformat"));
            sdfRef.set(sdf);
        }
        return (sdf);
    }

    /**
     * If two of the same class type have all their key values equal, then they
     * are the same report key.
     */
    @Override
	public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing getClass means keys of different subclasses are never equal, even when every
        // field matches.
        if (o == null || getClass() != o.getClass()) return false;

        ReportKey reportKey = (ReportKey) o;

        // The coordinator server takes part, so two keys differing only in it are unequal.
        if (cs != null ? !cs.equals(reportKey.cs) : reportKey.cs != null) return false;
        if (host != null ? !host.equals(reportKey.host) : reportKey.host != null) return false;
        if (run != null ? !run.equals(reportKey.run) : reportKey.run != null) return false;
        if (startTime != null ? !startTime.equals(reportKey.startTime) : reportKey.startTime != null) return false;
        if (tc != null ? !tc.equals(reportKey.tc) : reportKey.tc != null) return false;
        if (type != null ? !type.equals(reportKey.type) : reportKey.type != null) return false;
        if (user != null ? !user.equals(reportKey.user) : reportKey.user != null) return false;

        return true;
    }

    @Override
	public int hashCode()
    {
        int result;
        // Combines the same seven fields as equals, keeping the two consistent. Changing any field
        // after a key is put in a hash collection changes its hash.
        result = (cs != null ? cs.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (run != null ? run.hashCode() : 0);
        result = 31 * result + (tc != null ? tc.hashCode() : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        return result;
    }
}
