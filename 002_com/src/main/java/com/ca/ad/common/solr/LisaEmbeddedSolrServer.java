/*
 * Runs one embedded Solr core named "path", indexes frame rows from a JDBC database into it, and
 * keeps the index in line with that database. The constructor reads the broker database's
 * connection details into shared static fields, starts the JMS listener, then initSolrPath copies
 * template config, writes the data-import config, loads the core and starts an initial import. It
 * then starts a daily timer that optimizes the index and compares frame counts in the database and
 * in Solr by bisecting time ranges, cleaning and reimporting each short range that differs.
 * Data-import commands return while the import keeps running, so most maintenance methods poll the
 * import status until it is no longer busy. Work that must not overlap with incoming messages
 * holds the listener's Lock/Unlock pair for its whole duration.
 */
package com.ca.ad.common.solr;

import com.obvelor.lisa.pf.PfPathJMSMessageListener;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LisaEmbeddedSolrServer {
    static Logger log = LoggerFactory.getLogger(LisaEmbeddedSolrServer.class);

    /**
     * Maps the status string from the data-import handler; UNKNOWN covers both an unrecognized
     * status and a failed status query.
     */
    public static enum State {
        IDLE, BUSY, UNKNOWN
    }

    /**
     * Singleton. The constructor sets it before any other work, and the static accessors create it
     * only when the enable property is "true".
     */
    static LisaEmbeddedSolrServer instance = null;

    /**
     * Embedded server for the "path" core, created in initSolrPath; almost every query, import and
     * delete here goes through it.
     */
    public EmbeddedSolrServer server_path = null;
    public EmbeddedSolrServer xml_server_path = null;

    private Thread syncThread = null;
    private Connection conn;

    /**
     * Connection details shared by static and instance code. The constructor writes them, and the
     * timer thread and the GetDBInfo worker read them, so they are volatile. The password is sent
     * as the "pwd" parameter on each data-import request rather than written into the generated
     * config.
     */
    private static volatile String password = "";
    private static volatile String user = "";
    private static volatile String url = "";
    private static volatile String driver = "";


    /**
     * Hour of day for the daily timer: 2 unless the syncUpHour property is set. initSolrPath must
     * set it before startCleanThread reads it, which the constructor's order ensures.
     */
    static int syncUpSchedule;

    /**
     * Returns the newest LAST_MODIFIED value, or -1 if no connection can be opened or the query
     * throws. An empty table gives 0, because getLong returns 0 for SQL NULL.
     */
    public static long get_max_lastmodified_from_DB() {
        Connection conn = null;
        try {
            conn = getConnection();
        } catch (Exception e) {
            return -1;
        }
        long rc = -1;
        long max = 0;
        PreparedStatement pStmt = null;
        try {
            String sqlQry = "SELECT MAX(LAST_MODIFIED) FROM LISA_TRANSACTION_FRAME";
            pStmt = conn.prepareStatement(sqlQry);
            ResultSet rs = pStmt.executeQuery();
            // An aggregate query yields a single row, so this loop runs at most once.
            while (rs.next()) {
                max = rs.getLong(1);
                rc = max;
            }

        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            // Each close is guarded separately so that a failing statement close still lets the
            // connection close; closing the statement also closes its ResultSet.
            try {
                if (pStmt != null)
                    pStmt.close();
            } catch (Exception e) {
            }

            try {
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            }
        }
        return rc;
    }

    /**
     * Counts database frames whose TIME lies in [T1, T2], both ends inclusive, matching the
     * inclusive Solr range in countSolr. Returns -1 if no connection can be opened or the query
     * fails.
     */
    private long countDB(long T1, long T2) {
        Connection conn = null;
        try {
            conn = getConnection();
        } catch (Exception e) {
            return -1;
        }
        long rc = -1;
        PreparedStatement pStmt = null;
        try {
            String sqlQry = "select COUNT(FRAME_ID) from LISA_TRANSACTION_FRAME where TIME>="
                    + (new Long(T1)).toString()
                    + " and TIME<=" + (new Long(T2)).toString();
            pStmt = conn.prepareStatement(sqlQry);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                long max = rs.getLong(1);
                rc = max;
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            try {
                if (pStmt != null)
                    pStmt.close();
            } catch (Exception e) {
            }
            try {
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            }
        }
        return rc;
    }

    /**
     * Counts indexed documents whose TIME lies in [T1, T2], both ends inclusive. Zero rows are
     * requested because only numFound is needed. Returns -1 on any query error.
     */
    private long countSolr(long T1, long T2) {
        long result = 0;
        EmbeddedSolrServer solrServer = getSolrServerPath();
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery("TIME:[" + (new Long(T1)).toString()
                + " TO " + (new Long(T2)).toString() + "]");

        solrQuery.setParam("wt", "json");
        solrQuery.setRows(0);
        try {
            SolrDocumentList docs = solrServer.query(solrQuery).getResults();
            result = docs.getNumFound();
        } catch (Exception e) {
            result = -1;
            log.error(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Mismatched time windows collected by recursiveFind. The daily task replaces this list with a
     * new empty one before each search.
     */
    private List<long[]> timeList;

    /**
     * Bisects [T1, T2] until database and Solr counts agree or the window is under five minutes.
     * Returns 1 on a match, 2 when the window was added to timeList, 0 after both halves were
     * searched, and -1 on any count failure. Example: a mismatched 20-minute range splits to 10
     * and then to 5 minutes, and 300000 ms is not below the limit, so it splits again; the
     * 2.5-minute windows are then recorded. The midpoint falls in both halves because both queries
     * are inclusive.
     */
    private int recursiveFind(long T1, long T2) {
        long countDB, countSolr1;
        countDB = countDB(T1, T2);
        if (countDB < 0)
            return -1;
        countSolr1 = countSolr(T1, T2);
        if (countSolr1 < 0)
            return -1;
        if (countDB == countSolr1)
            return 1;
        else if (T2 - T1 < 5 * 60 * 1000) {
            long[] m = {T1, T2};
            timeList.add(m);
            return 2;
        } else {
            int r1 = recursiveFind(T1, T1 + (T2 - T1) / 2);
            // A failure in the first half stops the search before the second half runs, but
            // windows already added stay in timeList.
            if (r1 < 0)
                return -1;
            int r2 = recursiveFind(T1 + (T2 - T1) / 2, T2);
            if (r2 < 0)
                return -1;
        }
        return 0;
    }

    /**
     * Asks the data-import handler for its status over POST. A response without a "status" entry
     * makes the switch on a null String throw, and the catch then leaves the result at UNKNOWN.
     */
    public State getIndexingState() {
        State result = State.UNKNOWN;
        EmbeddedSolrServer solrServer = getSolrServerPath();
        ModifiableSolrParams p = new ModifiableSolrParams();
        p.add("qt", "/dataimport");
        p.add("command", "status");
        p.add("pwd", password);
        try {
            QueryResponse rsp = solrServer.query(p, SolrRequest.METHOD.POST);
            String status = (String) rsp.getResponse().get("status");
            switch (status) {
                case "busy":
                    result = State.BUSY;
                    break;
                case "idle":
                    result = State.IDLE;
                    break;
            }

        } catch (Exception e) {

            log.error(e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Schedules the daily maintenance task. The first run is at syncUpSchedule:05:00 today, or
     * tomorrow if that time has passed, and the task repeats every 24 hours. Example: with hour 2
     * and a current time of 03:00, the first run is at 02:05 the next day.
     */
    private void startCleanThread() {


        Calendar cal = Calendar.getInstance(Locale.getDefault());
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());
        cal2.set(Calendar.HOUR_OF_DAY, syncUpSchedule);
        cal2.set(Calendar.MINUTE, 5);
        cal2.set(Calendar.SECOND, 0);
        if (cal.getTime().after(cal2.getTime()))
            cal2.add(Calendar.DATE, 1);
        cal2.set(Calendar.MINUTE, 5);


        // A daemon timer, so it does not keep the JVM alive at shutdown.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {  // runs once a day
                log.info("Start Solr optimizing");
                PfPathJMSMessageListener.Lock();
                try {
                    waitUntilNotBusy();
                    final EmbeddedSolrServer solrServer = getSolrServerPath();
                    solrServer.optimize(true, false);
                    waitUntilNotBusy();

                } catch (Exception e) {
                    log.error(e.getMessage());
                } finally {
                    PfPathJMSMessageListener.Unlock();
                }
                log.info("Solr optimizing completed");


                log.info("Start scheduled check");

                // Only a failed database connection (-1) cancels the check. An empty table or an
                // empty index gives 0 here instead.
                long t1 = getOldestTimeDB();
                if (t1 < 0)
                    return;
                long t2 = getOldestTimeSolr();
                timeList = new ArrayList<long[]>();

                // Starts from the earlier of the two oldest times, so frames that exist on only
                // one side are inside the searched range. The search ends at the current time.
                long t3 = t1 < t2 ? t1 : t2;
                int rc = recursiveFind(t3, System.currentTimeMillis());
                if (rc < 0)
                    return;

                // Each window is deleted from Solr first and then reimported with clean=false, so
                // the database rows replace whatever the window held. An exception stops the
                // remaining windows, but the finally block still unlocks.
                PfPathJMSMessageListener.Lock();
                try {
                    for (long[] m : timeList) {
                        cleanSolrByTime(m[0], m[1]);
                        importSolrByTime(m[0], m[1]);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                } finally {
                    PfPathJMSMessageListener.Unlock();
                }

            }
        }, cal2.getTime(), 24*60*60*1000);


    }

    /**
     * Order matters. instance is set first, so calls that reach the static accessors during
     * initialization find this object instead of constructing another one. The listener is
     * initialized before initSolrPath, which may call it. The timer is started last, after
     * initSolrPath has set syncUpSchedule.
     */
    public LisaEmbeddedSolrServer() {

        instance = this;

        // Array layout used here: 0 driver, 1 url, 2 user, 3 password.
        String[] dbinfo = ConnectionPoolManager.getInstance().getDbConnectInfo("broker");
        url = dbinfo[1];
        password = dbinfo[3];
        user = dbinfo[2];
        driver = dbinfo[0];

        // This built-in broker URL is used unless the port property is non-blank.
        String brokerurl = "tcp://localhost:2009";
        String port = Environment.getProperty("lisa.pathfinder.broker.port");
        if (port != null && !port.trim().equals("")) {
            brokerurl = "tcp://localhost:" + port;
        }
        PfPathJMSMessageListener.initialize(brokerurl);
        instance.initSolrPath();
        startCleanThread();
    }

    /**
     * Returns null when the enable property is anything other than "true", ignoring case.
     */
    public static LisaEmbeddedSolrServer getInstanceSolrServerPath() {

        if (instance == null) {
            String enableSolr = Environment
                    .getProperty("lisa.pathfinder.solr.enable");

            if ("true".equalsIgnoreCase(enableSolr)) {
                instance = new LisaEmbeddedSolrServer();
            }
        }

        return instance;
    }

    /**
     * Same lazy creation as getInstanceSolrServerPath, but returns the core's server. That is null
     * if initSolrPath caught an exception before creating it.
     */
    public static EmbeddedSolrServer getSolrServerPath() {

        if (instance == null) {
            String enableSolr = Environment
                    .getProperty("lisa.pathfinder.solr.enable");

            if ("true".equalsIgnoreCase(enableSolr)) {
                instance = new LisaEmbeddedSolrServer();
            }
        }
        return instance.server_path;

    }

    public static void shutdownSolrPath() {
        EmbeddedSolrServer solrServer = getSolrServerPath();
        try {
            solrServer.shutdown();
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens a new connection through DriverManager on every call, using the shared static
     * credentials. The caller must close it.
     */
    public static Connection getConnection() throws SQLException {
        Connection conn = null;
        Properties connectionProps = new Properties();
        connectionProps.put("user", user);
        connectionProps.put("password", password);
        conn = DriverManager.getConnection(url, connectionProps);
        return conn;

    }

    /**
     * Sorts by last_modified ascending and reads one row. Returns 0 for an empty index, a document
     * without the field, or a failed query.
     */
    public long getFirstIndexTime() {

        long result = 0;
        EmbeddedSolrServer solrServer = getSolrServerPath();
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery("*:*");
        solrQuery.setParam("wt", "json");
        solrQuery.setParam("sort", "last_modified asc");
        solrQuery.setRows(1);
        try {
            SolrDocumentList docs = solrServer.query(solrQuery).getResults();
            if (docs.size() > 0) {
                SolrDocument doc = docs.get(0);

                if (doc.getFieldNames().contains("last_modified"))
                    result = (Long) doc.getFieldValue("last_modified");


            }
        } catch (Exception e) {

            log.error(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as getFirstIndexTime but sorts descending, so it returns the newest last_modified
     * value, with the same 0 fallbacks.
     */
    public long getLastIndexTime() {

        long result = 0;
        EmbeddedSolrServer solrServer = getSolrServerPath();
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery("*:*");
        solrQuery.setParam("wt", "json");
        solrQuery.setParam("sort", "last_modified desc");
        solrQuery.setRows(1);
        try {
            SolrDocumentList docs = solrServer.query(solrQuery).getResults();
            if (docs.size() > 0) {
                SolrDocument doc = docs.get(0);
                if (doc.getFieldNames().contains("last_modified"))
                    result = (Long) doc.getFieldValue("last_modified");
            }
        } catch (Exception e) {

            log.error(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Oldest TIME in the index, or 0 when the index is empty, the field is missing or the query
     * fails. The daily task takes the earlier of this and the database minimum.
     */
    public long getOldestTimeSolr() {

        long result = 0;
        EmbeddedSolrServer solrServer = getSolrServerPath();
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery("*:*");
        solrQuery.setParam("wt", "json");
        solrQuery.setParam("sort", "TIME asc");
        solrQuery.setRows(1);
        try {
            SolrDocumentList docs = solrServer.query(solrQuery).getResults();
            if (docs.size() > 0) {
                SolrDocument doc = docs.get(0);
                if (doc.getFieldNames().contains("TIME"))
                    result = (Long) doc.getFieldValue("TIME");
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns -1 only when no connection can be opened. A query error or an empty table both
     * return 0, which callers cannot tell apart from a real oldest time of 0.
     */
    public long getOldestTimeDB() {
        Connection conn = null;
        try {
            conn = getConnection();
        } catch (Exception e) {
            return -1;
        }
        long rc = 0;
        PreparedStatement pStmt = null;
        try {
            String sqlQry = "select MIN(TIME) from LISA_TRANSACTION_FRAME";
            pStmt = conn.prepareStatement(sqlQry);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                long max = rs.getLong(1);
                rc = max;
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally {
            try {
                if (pStmt != null)
                    pStmt.close();
            } catch (Exception e) {
            }

            try {
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            }
        }
        return rc;
    }

    /**
     * Starts a full-import with clean=true, so the handler drops existing documents before
     * importing. The command returns while the import keeps running, which is why this then polls
     * until the handler is not busy. Only SolrServerException is caught here.
     */
    public synchronized void runFullIndex() {
        EmbeddedSolrServer solrServer = getSolrServerPath();
        ModifiableSolrParams p = new ModifiableSolrParams();
        p.add("qt", "/dataimport");
        p.add("command", "full-import");
        p.add("clean", "true");
        p.add("where", "1=1 or 0>");
        p.add("pwd", password);
        try {
            QueryResponse rsp = solrServer.query(p, SolrRequest.METHOD.POST);

            rsp.getResults();
        } catch (SolrServerException e) {

            log.error(e.getMessage());
            e.printStackTrace();
        }

        log.info("Performing Full-Import");
        waitUntilNotBusy();
        log.info("import completed");
    }

    /**
     * Same full-import command as runFullIndex but with clean=false, so existing documents stay
     * and imported rows are added on top. Blocks until the handler is idle.
     */
    public synchronized void runDeltaIndex() {
        EmbeddedSolrServer solrServer = getSolrServerPath();
        ModifiableSolrParams p = new ModifiableSolrParams();
        p.add("qt", "/dataimport");
        p.add("command", "full-import");
        p.add("clean", "false");
        p.add("where", "LAST_MODIFIED >=");
        p.add("pwd", password);
        try {
            QueryResponse rsp = solrServer.query(p, SolrRequest.METHOD.POST);

            rsp.getResults();
        } catch (SolrServerException e) {

            log.error(e.getMessage());
            e.printStackTrace();
        }
        log.info("Performing Delta-Import");
        waitUntilNotBusy();
        log.info("import completed");
    }

    public static Object fromString(String s) throws IOException,
            ClassNotFoundException {
        byte[] data = Base64.decode(s);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                data));
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    /**
     * Reads one serialized object from Base64 text. resolveClass rejects any class that
     * isQueryClass does not allow before it is loaded, and the top-level object must be a
     * SolrQuery. Both cases throw InvalidClassException, which reports "null" as the class name
     * for a null object.
     */
    private static SolrQuery queryFromString(String s) throws IOException,
            ClassNotFoundException {
        byte[] data = Base64.decode(s);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                if (!isQueryClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(),
                            "Unexpected class in query stream");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            Object o = ois.readObject();
            if (!(o instanceof SolrQuery)) {
                throw new InvalidClassException(o == null ? "null" : o.getClass().getName(),
                        "Not a SolrQuery");
            }
            return (SolrQuery) o;
        } finally {
            ois.close();
        }
    }

    /**
     * Allow-list for queryFromString. Names that start with SolrQuery's class name also admit its
     * nested classes, whose names end in $ and a suffix; all other names must match exactly.
     * "[Ljava.lang.String;" is the JVM name for String[]. Any new type stored inside a serialized
     * query has to be added here or decoding will fail.
     */
    private static boolean isQueryClass(String name) {
        return name.startsWith(SolrQuery.class.getName())
                || name.equals(ModifiableSolrParams.class.getName())
                || name.equals("org.apache.solr.common.params.SolrParams")
                || name.equals("java.lang.String")
                || name.equals("java.lang.Enum")
                || name.equals("[Ljava.lang.String;")
                || name.equals("java.util.ArrayList")
                || name.equals("java.util.HashMap")
                || name.equals("java.util.LinkedHashMap");
    }

    /** Returns a Base64 representation of the given serializable object. */
    public static String toString(Serializable o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        // Closing the object stream first flushes its buffered data into baos, so toByteArray sees
        // the complete stream.
        oos.close();
        return new String(Base64.encodeBytes(baos.toByteArray()));
    }

    /**
     * Decodes a Base64 serialized SolrQuery, runs it, and writes the QueryResponse as one
     * serialized object to out. Closing the object stream also closes out.
     */
    public static void search(String b64code, OutputStream out) {
        // Puts back '+' characters, which Base64 uses and which form-style URL decoding turns into
        // spaces.
        b64code = b64code.replace(" ", "+");
        EmbeddedSolrServer solrServer = getSolrServerPath();
        ObjectOutputStream oos = null;
        SolrQuery sq = null;

        try {

            // A decode or class-check failure returns without writing anything to out.
            sq = queryFromString(b64code);
        } catch (ClassNotFoundException | IOException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            QueryResponse response = solrServer.query(sq);
            BufferedOutputStream bos = new BufferedOutputStream(out);
            oos = new ObjectOutputStream(bos);
            oos.writeObject(response);

            oos.flush();
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (oos != null)
                    oos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Polls the status every 100 ms until it is not BUSY. UNKNOWN also ends the wait, so a failing
     * status query returns at once. An interrupted sleep is logged and the polling continues.
     */
    public void waitUntilNotBusy() {

        State state;
        while (true) {
            state = LisaEmbeddedSolrServer.getInstanceSolrServerPath().getIndexingState();
            if (state != State.BUSY) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    log.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Imports one time window with clean=false, so documents outside the window are kept. It waits
     * for idle before starting, so it does not overlap a running import, and again afterwards, so
     * callers see a finished import. The daily task calls it right after cleanSolrByTime for the
     * same window.
     */
    public synchronized void importSolrByTime(long T1, long T2) {
        waitUntilNotBusy();
        EmbeddedSolrServer solrServer = getSolrServerPath();
        ModifiableSolrParams p = new ModifiableSolrParams();
        p.add("qt", "/dataimport");
        p.add("command", "full-import");
        p.add("clean", "false");
        p.add(
                "where",
                "frame.time >= " + (new Long(T1)).toString()
                        + " and frame.time <= " + (new Long(T2)).toString()
                        + " or -1=");
        p.add("pwd", password);
        try {
            QueryResponse rsp = solrServer.query(p, SolrRequest.METHOD.POST);

            rsp.getResults();
        } catch (SolrServerException e) {

            log.error(e.getMessage());
            e.printStackTrace();
        }

        waitUntilNotBusy();
        log.info("import completed");

    }

    /**
     * Deletes documents whose TIME lies in [T1, T2], both ends inclusive, and commits so the
     * deletion is visible before a following import.
     */
    public synchronized void cleanSolrByTime(long T1, long T2) {
        waitUntilNotBusy();
        EmbeddedSolrServer solrServer = getSolrServerPath();
        try {

            solrServer.deleteByQuery("TIME:[" + (new Long(T1)).toString()
                    + " TO " + (new Long(T2)).toString() + "]");
            solrServer.commit();
        } catch (SolrServerException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
        waitUntilNotBusy();
        log.info("clean completed");
    }

    /**
     * Static synchronized, so it locks the class, not the instance that the synchronized instance
     * methods lock. It uses instance directly, so the singleton must already exist. Returns true
     * only when the delete, the commit and the optimize all succeed.
     */
    public static synchronized boolean cleanEntireSolr() {
        EmbeddedSolrServer solrServer = getSolrServerPath();
        instance.waitUntilNotBusy();
        try {

            solrServer.deleteByQuery("*:*");
            solrServer.commit();
            log.info("clean all completed");
            instance.waitUntilNotBusy();

            solrServer.optimize(true, false);
            instance.waitUntilNotBusy();
            return true;
        } catch (SolrServerException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
        instance.waitUntilNotBusy();
        return false;
    }

    /**
     * Empties the frame-related tables in one transaction, then clears the whole index. Returns
     * false if no connection can be opened, auto-commit cannot be disabled, or any later step
     * fails; the finally block closes the connection on every path.
     */
    public static synchronized boolean cleanDBSolr() {
        Connection c = null;
        try {
            boolean rc = true;
            try {
                c = getConnection();
                try {
                    c.setAutoCommit(false);
                } catch (SQLException e) {
                    log.error("cannot set autocommit to false.");
                    return false;
                }
                // now you have a connection with setAutoCommit(false)

                try {
                    Statement s = c.createStatement();

                    // Statements run in the order they are added; agent rows are removed only
                    // where FLAGS is 1, except for one fixed AGENT_ID.
                    s.addBatch("DELETE FROM LISA_FRAME_FLAGS");
                    s.addBatch("DELETE FROM LISA_FRAME_TAGS");
                    s.addBatch("DELETE FROM LISA_FRAME_SHARED");
                    s.addBatch("DELETE FROM LISA_MANUAL_CASE");
                    s.addBatch("DELETE FROM LISA_TRANSACTION_INFO");
                    s.addBatch("DELETE FROM LISA_TRANSACTION_USAGE");

                    s.addBatch("DELETE FROM LISA_FRAME_DATA");
                    s.addBatch("DELETE FROM LISA_TRANSACTION_FRAME");
                    s.addBatch("DELETE FROM LISA_UI_FRAME");
                    s.addBatch("DELETE FROM LISA_UI_STREAM");

                    s.addBatch("DELETE FROM LISA_STATISTICS");
                    s.addBatch("DELETE FROM LISA_TICKET");
                    s.addBatch("DELETE from LISA_AGENT WHERE FLAGS=1 AND AGENT_ID<>1088413135");

                    s.executeBatch();

                    s.close();

                    log.info("DBCleaner start commit");
                    c.commit();
                    log.info("DBCleaner completed");

                    // Solr is cleared only after the database commit. The rollback below therefore
                    // undoes the batch only when a failure comes before the commit; a Solr failure
                    // after it leaves the tables empty and returns false.
                    if (!cleanEntireSolr()) throw new Exception("Solr cleanup failed.");
                    else log.info("Solr clean good.");
                } catch (Exception e) {
                    rc = false;
                    try {
                        c.rollback();
                    } catch (SQLException re) {
                    }
                    log.error("DBCleaner ERROR:" + e.getMessage());
                }
            } catch (Exception e) {
                log.error("DBCleaner ERROR:" + e.getMessage());
                return false;
            }
            return rc;
        } finally {
            try {
                if (c != null)
                    c.close();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Deletes documents with TIME at or before the given time whose F4 and F21 are both 0, so
     * documents with either flag set survive. The built params are not sent; the deletion goes
     * through deleteByQuery.
     */
    public synchronized void purge(Long time) {
        EmbeddedSolrServer solrServer = getSolrServerPath();
        ModifiableSolrParams p = new ModifiableSolrParams();
        p.add("qt", "/update");
        p.add("stream.body","<delete><query>TIME:[* TO " + time.toString() + "] AND F4:0 AND F21:0</query></delete>");
        p.add("commit","true");
        try {
            solrServer.deleteByQuery("TIME:[* TO " + time.toString() + "] AND F4:0 AND F21:0");
            solrServer.commit();
        } catch (SolrServerException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
        waitUntilNotBusy();
        log.info("purge completed");
    }

    /**
     * Deletes every transaction that has any document from the agent. Each pass facets on
     * TRANSACTION_ID for that agent, gets up to 10000 distinct IDs with at least one hit, and
     * deletes all documents with those IDs. Passes repeat until the facet is empty. Example: 25000
     * transactions take passes of 10000, 10000 and 5000, and a fourth pass that returns 0 ends the
     * loop. The listener stays locked throughout.
     */
    public synchronized void deleteAgent(String agentId) {
        PfPathJMSMessageListener.Lock();
        try {
            waitUntilNotBusy();
            int count = 0;
            do {
                SolrQuery solrQuery = new SolrQuery();
                solrQuery.setFacet(true);
                solrQuery.addFacetField("TRANSACTION_ID");
                solrQuery.setStart(0);
                solrQuery.setRows(0);
                solrQuery.setQuery("AGENT_ID:\"" + agentId + "\"");
                solrQuery.setFacetMinCount(1);
                solrQuery.setFacetLimit(10000);
                List<FacetField> docs = server_path.query(solrQuery)
                        .getFacetFields();
                List<FacetField.Count> facet = docs.get(0).getValues();
                count = facet.size();
                if (count == 0) break;
                // Builds a query such as TRANSACTION_ID:("a" OR "b"). Because it matches
                // transaction IDs only, documents with those IDs are deleted whatever their agent.
                StringBuilder sb = new StringBuilder(400000);
                sb.append("TRANSACTION_ID:(");
                for (int i = 0; i < count; i++) {
                    sb.append("\"");
                    sb.append(facet.get(i).getName());
                    if (i == count - 1)
                        sb.append("\")");
                    else
                        sb.append("\" OR ");
                }
                waitUntilNotBusy();
                server_path.deleteByQuery(sb.toString());
                server_path.commit();
                waitUntilNotBusy();
            } while (true);

            log.info("delete agent completed");
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        } finally {
            PfPathJMSMessageListener.Unlock();
        }
    }


    public void setF4(String Ids,String value) {
        setFlag("F4",Ids, value);
    }

    public void setF21(String Ids,String value) {
        setFlag("F21",Ids, value);
    }

    /**
     * Applies an atomic "set" of one field to each comma-separated FRAME_ID, sent as a single add
     * followed by a commit. Example: Ids "7,9" and value "1" produce two documents that set the
     * flag to 1. An empty Ids string still yields one document with an empty ID, because split
     * returns [""].
     */
    public synchronized void setFlag(String flag,String Ids, String value) {
        EmbeddedSolrServer solrServer = getSolrServerPath();
        String[] IdArray = Ids.split(",");
        List<SolrInputDocument> list = new ArrayList<SolrInputDocument>();
        for  (String Id : IdArray) {
            SolrInputDocument doc = new SolrInputDocument();

            Map<String, String> partialUpdate = new HashMap<String, String>();
            partialUpdate.put("set", value);

            doc.addField("FRAME_ID", Id);
            doc.addField(flag, partialUpdate);
            list.add(doc);
        }

        try {
            solrServer.add(list);
            solrServer.commit();
        } catch (SolrServerException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
        waitUntilNotBusy();
        log.info("set flag completed");
    }


    /**
     * Returns the raw response of a one-row match-all query, or null if the query throws.
     */
    public NamedList<Object> PRT() {
        System.out.println("PPPRRRTTT");
        System.out.println("PPPRRRTTT");
        String queryString = "*:*";
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery(queryString);
        solrQuery.setParam("start", "0");
        solrQuery.setParam("rows", "1");
        solrQuery.setParam("wt", "json");
        solrQuery.setParam("indent", true);
        try {
            QueryResponse rsp = server_path.query(solrQuery);
            NamedList<Object> list = rsp.getResponse();
            return list;
        } catch (Exception e) {

            System.out.println("ERROR");


            return null;
        }

    }

    /**
     * Reads the db.dat template line by line and replaces each "<datasource/>" with ds, then
     * writes the result to db-data-config.xml in the same directory. If reading fails part way,
     * whatever was read, possibly nothing, is still written.
     */
    private void GenerateDBConfig(String path, String ds) {

        StringBuilder contents = new StringBuilder();

        try {
            BufferedReader input = new BufferedReader(new FileReader(new File(path + "/db.dat")));

            try {
                String line = null;

                while ((line = input.readLine()) != null) {
                    contents.append(line.replace("<datasource/>", ds));
                    contents.append(System.getProperty("line.separator"));
                }
            } finally {
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        BufferedWriter writer = null;
        try {

            File file = new File(path + "/db-data-config.xml");
            file.setWritable(true);
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(contents.toString());

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }

        }

    }

    /**
     * The ampersand is escaped first, so the entities added afterwards are not escaped again.
     * Example: a"b&c becomes a&quot;b&amp;c. A null input gives null.
     */
    private static String escapeXmlAttr(String s) {
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Records the driver and url that the index was built from. Later startups compare the current
     * values with this file to choose between a full and an incremental import.
     */
    private static void CreateDataSourceInfoFile(String filepath, String driver, String url) {
        Properties prop = new Properties();
        OutputStream output = null;

        try {

            output = new FileOutputStream(filepath);

            prop.setProperty("driver", driver);
            prop.setProperty("url", url);

            prop.store(output, null);

        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Fills datasource[0] with the driver and datasource[1] with the url. A missing or unreadable
     * file leaves the caller's values as they were, because the IOException is ignored. A missing
     * key sets null, which never equals the current value, so a full import follows.
     */
    private void ReadDataSourceInfoFile(String filepath, String[] datasource) {

        Properties prop = new Properties();
        InputStream input = null;

        try {

            input = new FileInputStream(filepath);

            // load a properties file
            prop.load(input);

            datasource[0] = prop.getProperty("driver");
            datasource[1] = prop.getProperty("url");

        } catch (IOException ex) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does the same config generation and import choice as initSolrPath, but on a new background
     * thread. It runs an incremental import when the stored driver and url match the current ones;
     * otherwise it rewrites the stored file and runs a full import. Nothing happens when driver is
     * empty.
     */
    public static void GetDBInfo(String rootpath) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String lisaPath = "localhost";
                    if (lisaPath != null && lisaPath != "") {
                        String batchsize="";
                        String batch =  Environment.getProperty("lisa.pathfinder.solr.batchSize");
                        if (batch != null && !batch.trim().equals("")){
                            batchsize="batchSize=\"" + batch+ "\"";
                        }
                        // A configured batchSize becomes an attribute, but a driver whose name
                        // contains "mysql" always gets batchSize -1.
                        if (driver != null && driver.toLowerCase().contains("mysql")){
                            batchsize="batchSize=\"-1\"";
                        }
                        // The password attribute is the request variable
                        // ${dataimporter.request.pwd}, filled from the "pwd" parameter that each
                        // data-import request here adds.
                        String ds = String.format("<dataSource type=\"JdbcDataSource\" driver=\"%s\" %s url=\"%s\" user=\"%s\" password=\"%s\"/>",
                                escapeXmlAttr(driver),
                                batchsize,
                                escapeXmlAttr(url),
                                escapeXmlAttr(user),
                                "${dataimporter.request.pwd}");
                        instance.GenerateDBConfig(rootpath + "/solr/path/conf", ds);

                        String temp[] = {"", ""};
                        instance.ReadDataSourceInfoFile(rootpath + "/solr/path/conf/indexds.properties", temp);
                        if (driver != null && !driver.equals("")) {
                            if (driver.equals(temp[0]) && url.equals(temp[1])) {

                                instance.runDeltaIndex();
                            } else {
                                CreateDataSourceInfoFile(rootpath + "/solr/path/conf/indexds.properties", driver
                                        , url);

                                instance.runFullIndex();
                                log.info(driver);
                                log.info(temp[0]);
                                log.info(url);
                                log.info(temp[1]);
                            }
                        }
                    }
                } catch (Exception e) {
                    String skip = System.getProperty("skipInvokeCall");
                    if (skip == null) skip = "false";
                    if (!skip.equals("true")) {
                        log.error(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Starts a full-import with clean=true on xml_server_path and returns without waiting for it
     * to finish.
     */
    private void importXML() {
        ModifiableSolrParams p = new ModifiableSolrParams();
        p.add("qt", "/dataimport");
        p.add("command", "full-import");
        p.add("clean", "true");
        p.add("where", "1=1 or 0>");
        p.add("pwd", password);
        try {
            QueryResponse rsp = xml_server_path.query(p, SolrRequest.METHOD.POST);
            rsp.getResults();
        } catch (SolrServerException e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    private Thread xmlThread = null;

    /**
     * Does nothing once server_path exists. The hour property is parsed before the core is loaded,
     * so a non-numeric value throws into the catch below and no core is created. Config comes from
     * searchData/template when it has a solr directory, otherwise from the fallback broker path,
     * and is loaded from searchData/solr.
     */
    private void initSolrPath() {



        if (server_path == null) {
            try {
                String skip = System.getProperty("skipInvokeCall");
                String rootpath = getCurrentPath() + "../../searchData/";

                syncUpSchedule = 2;
                String hour = Environment.getProperty("lisa.pathfinder.solr.syncUpHour");
                if (hour != null && !hour.trim().equals("")) {
                    syncUpSchedule = Integer.parseInt(hour);
                }

                String home_template_path = getCurrentPath() + "../../searchData/template";
                File home_template = new File(home_template_path + "/solr");
                if (!home_template.exists()) {
                    home_template_path = getCurrentPath() + "../../../../../lisa-remote/Broker";
                    home_template = new File(home_template_path + "/solr");
                }
                // copyFile overwrites on every start, so template changes take effect and edits
                // made to the copies are lost.
                FileUtils.copyFile(new File(home_template_path + "/solr/" + "solr.xml"), new File(rootpath + "solr/" + "solr.xml"));
                FileUtils.copyFile(new File(home_template_path + "/solr/path/conf/" + "db.dat"), new File(rootpath + "solr/path/conf/" + "db.dat"));
                FileUtils.copyFile(new File(home_template_path + "/solr/path/conf/" + "elevate.xml"), new File(rootpath + "solr/path/conf/" + "elevate.xml"));
                FileUtils.copyFile(new File(home_template_path + "/solr/path/conf/" + "schema.xml"), new File(rootpath + "solr/path/conf/" + "schema.xml"));
                FileUtils.copyFile(new File(home_template_path + "/solr/path/conf/" + "solrconfig.xml"), new File(rootpath + "solr/path/conf/" + "solrconfig.xml"));
                File home = new File(rootpath + "/solr");
                String absoluteHome = home.getAbsolutePath(); // the solr home directory
                File f = new File(absoluteHome, "solr.xml"); // the copied solr.xml file
                // Loads every core declared in the copied solr.xml; only the "path" core gets a
                // server here.
                CoreContainer container = CoreContainer.createAndLoad(rootpath + "/solr", f); // loads all cores
                server_path = new EmbeddedSolrServer(container, "path");

                if (skip == null) skip = "false";

                // The inline branch runs when skipInvokeCall is "true" or user is non-null.
                // Otherwise the password is cleared and GetDBInfo does the same work on a
                // background thread.
                if (skip.equals("true") || user != null) {
                    String batchsize = "";
                    String batch = Environment.getProperty("lisa.pathfinder.solr.batchSize");
                    if (batch != null && !batch.trim().equals("")) {
                        batchsize = "batchSize=\"" + batch + "\"";
                    }
                    if (driver != null && driver.toLowerCase().contains("mysql")) {
                        batchsize = "batchSize=\"-1\"";
                    }
                    String ds = String.format("<dataSource type=\"JdbcDataSource\" driver=\"%s\" %s url=\"%s\" user=\"%s\" password=\"%s\"/>",
                            escapeXmlAttr(driver),
                            batchsize,
                            escapeXmlAttr(url),
                            escapeXmlAttr(user),
                            "${dataimporter.request.pwd}");
                    GenerateDBConfig(rootpath + "/solr/path/conf", ds);

                    String temp[] = {"", ""};
                    ReadDataSourceInfoFile(rootpath + "/solr/path/conf/indexds.properties", temp);
                    // InitialImport gets true when the stored driver or url differs from the
                    // current one, including when no stored file exists, and false when both
                    // match.
                    if (driver != null && !driver.equals("")) {
                        if (driver.equals(temp[0]) && url.equals(temp[1])) {
                            PfPathJMSMessageListener.InitialImport(false);
                        } else {
                            CreateDataSourceInfoFile(rootpath + "/solr/path/conf/indexds.properties", driver
                                    , url);
                            PfPathJMSMessageListener.InitialImport(true);
                            log.info(driver);
                            log.info(temp[0]);
                            log.info(url);
                            log.info(temp[1]);
                        }
                    }
                } else {
                    password = "";
                    GetDBInfo(rootpath);
                }

            } catch (Exception e) {
                // The error is logged unless skipInvokeCall is "true", but the stack trace is
                // printed in every case.
                String skip = System.getProperty("skipInvokeCall");
                if (skip == null) skip = "false";
                if (!skip.equals("true")) {
                    log.error(e.getMessage());
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the directory that holds this class's code source, ending in a slash. URL escapes
     * are decoded first, so %20 becomes a space. On Windows, leading slashes are stripped.
     * Example: "/C:/app/lib/x.jar" becomes "C:/app/lib/", and a classes directory such as
     * "/opt/app/classes/" is returned unchanged.
     */
    private static String getCurrentPath() {

        String path = LisaEmbeddedSolrServer.class.getProtectionDomain()
                .getCodeSource().getLocation().getPath();

        String decodedPath = path;
        try {
            decodedPath = URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }

        while (decodedPath.startsWith("/")
                && System.getProperty("os.name").startsWith("Windows")) {
            decodedPath = decodedPath.substring(1);
        }
        return decodedPath.substring(0,
                decodedPath.lastIndexOf('/') + 1);

    }

    /**
     * Returns true if the query runs without an exception and false for any failure, parse errors
     * included. No rows are fetched.
     */
    public static boolean testQuery1(String query) {
        EmbeddedSolrServer solrServer = getSolrServerPath();
        SolrQuery solrQuery = new SolrQuery();
        solrQuery.setQuery(query);
        solrQuery.setParam("wt", "json");
        solrQuery.setStart(0);
        solrQuery.setRows(0);
        QueryResponse rsp;
        try {
            rsp = solrServer.query(solrQuery);
            NamedList<Object> list = rsp.getResponse();
        }
        catch (Exception se) {
            return false;
        }
        return true;
    }
}
