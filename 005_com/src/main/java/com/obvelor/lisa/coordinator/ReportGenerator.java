/*
 * Base for event consumers that receive test events from a coordinator, turn them into reports and
 * can email generated files. setupEvents finds every EventConsumer element in a staging document,
 * and makeReportGenerator builds each one by reflection. baseInit then loads the event filter, the
 * params and the autogen list, and attachEventConsumers registers the generator with a Coordinator
 * under that filter. Each event goes through testEvent, which forwards it to pushEvent and calls
 * finished() once when the test or suite ends. writeXML writes the same element shape back out.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AutoGenReport;
import com.obvelor.lisa.perfmgr.FileReportKey;
import com.obvelor.lisa.perfmgr.ReportKey;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedType;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.JavaMail;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class of all report generators.
 */
public abstract class ReportGenerator implements TestEventListener, NamedType {

    @NonNls
    public  static final  String  copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

    /**
     * Default event set, replaced in baseInit only when isUserAllowedToSetEventFilter returns
     * true.
     */
    private int[]                    filter         = TestEvent.eventFilterSet[2];
    private Coordinator              c              = null;
    /**
     * Stored by setCompletedReportKey, which also triggers autoGenReports with the same key.
     */
    private ReportKey                completedReportKey;
    /**
     * Cache for isSuiteCoordinator; stays null until a coordinator has been set and asked once.
     */
    private Boolean                  suiteCoordinator;

    public static final String       REPORT_TAG     = "EventConsumer";
    public static final String       TYPE_TAG       = "type";
    public static final String       FILTER_TAG     = "filter";
    public static final String       PARAMS_TAG     = "params";
    public static final String       AUTOGENLIST_TAG = "autogenlist";  //$NON-NLS-1$

    public static final String EMAIL_ADDR_KEY    = "rpt.autogen.email.replyaddr";
    public static final String EMAIL_HOST_KEY    = "rpt.autogen.email.host";
    public static final String EMAIL_SUBJECT_KEY = "rpt.autogen.email.subject";
    public static final String EMAIL_BODY_KEY    = "rpt.autogen.email.body";
    public static final String EMAIL_BODY_MIME_KEY = "rpt.autogen.email.mime";

    /**
     * Guards downCallFinished so that finished() completes at most once per generator.
     */
    private boolean                  finished       = false;
    private static final long serialVersionUID = 7627716375061871915L;
    private static final Logger LOG = LoggerFactory.getLogger(ReportGenerator.class.getName());
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern comes
     * from a resource with pseudo-localization undone, and the timestamps it formats make
     * createUniqueFile names distinct.
     */
    private static ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleLegacy.resources
                    .get("editor.autogenreport.timestamp")));
        }
    };
    /**
     * Supplies the state that createUniqueFile expands into configured file names.
     */
    private Map<String, Object> launchState;
    private List<AutoGenReport> autoGenParams = new ArrayList<AutoGenReport>();

    protected static final int DEFAULT_MAX_ERRORS = 100;
    protected int maxErrors = DEFAULT_MAX_ERRORS;
    protected Boolean recordMetrics = true;
    protected Boolean recordEvents = true;
    protected Boolean recordProps = true;
    protected Boolean recordReqResp = true;
    protected Boolean includeWarnings = true;

    @NonNls
    public  static final  String  INCLUDE_WARNINGS  = "includeWarnings";



    public abstract void initialize(ParameterList params) throws TestDefException;

    /**
     * Null is replaced with an empty list, so getAutoGenParameters never returns null and callers
     * can iterate without a check.
     */
    public void setAutoGenParameters(List<AutoGenReport> autoGen) {
        autoGenParams = (autoGen == null ? new ArrayList<AutoGenReport>() : autoGen);
    }

    public List<AutoGenReport> getAutoGenParameters() {
        return autoGenParams;
    }

    public abstract ParameterList getParameters();

    public String getDocumentation() {
        return "";
    }

    /**
     * Host and reply address are read from system properties whose defaults are the names of other
     * properties. If the lookup returns that name, ignoring case, it is resolved through the
     * second property, which falls back to localhost for the host.
     */
    public void sendEmail(String addrList, List filenames) {
        String host = System.getProperty(EMAIL_HOST_KEY, "lisa.alert.email.defHosts");
        host = host.equalsIgnoreCase("lisa.alert.email.defHosts") ? System.getProperty("lisa.alert.email.defHosts",
                "localhost") : host;
        String returnAddr = System.getProperty(EMAIL_ADDR_KEY, "lisa.alert.email.emailAddr");
        returnAddr = returnAddr.equalsIgnoreCase("lisa.alert.email.emailAddr") ? System.getProperty(
                "lisa.alert.email.emailAddr", "reports@mailer.example") : returnAddr;
        JavaMail jm = new JavaMail(host);
        // The MIME type, subject and body may contain state references, which are expanded against
        // Environment.lisaProps before sending.
        jm.setType(TestExec.parseInState(System.getProperty(EMAIL_BODY_MIME_KEY, "text/plain"),
                Environment.lisaProps));
        // filenames must hold only String paths, because toArray into a String[] rejects other
        // element types.
        String[] attachments = (String[]) filenames.toArray(new String[filenames.size()]);

        try {
            jm.sendMessage(makeAddrHash(addrList), null, null, returnAddr, returnAddr,
                    TestExec.parseInState(System.getProperty(EMAIL_SUBJECT_KEY, "Lisa Reports"), Environment.lisaProps),
                    TestExec.parseInState(System.getProperty(EMAIL_BODY_KEY, "Your Lisa Reports are ready.\n\n"),
                            Environment.lisaProps), attachments);
        } catch (Exception e) {
            // Send failures are logged and swallowed, so report generation carries on without
            // mail.
            LOG.error(ModuleLegacy.resources.get("perfmgr.rpteng.badsend") + " " + e.getMessage(), e);
        }

    }

    /**
     * Splits on spaces, commas and semicolons and drops blank tokens; for example "one,
     * two;;three" gives ["one", "two", "three"], and a blank input gives an empty array.
     */
    protected String[] parseEmailAddresses(String addr) {
        List<String> tmpList = new ArrayList();
        StringTokenizer st = new StringTokenizer(addr, " ,;");

        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() > 0) {
                tmpList.add(token);
            }
        }

        return tmpList.toArray(new String[tmpList.size()]);
    }

    /**
     * Each address is both key and value, so duplicate addresses collapse into one recipient.
     */
    protected Hashtable makeAddrHash(String addrList) {
        Hashtable h = new Hashtable();
        String[] addr = parseEmailAddresses(addrList);
        if (addr != null && addr.length != 0) {
            for (int count = 0; count < addr.length; ++count) {
                h.put(addr[count], addr[count]);
            }

            return h;
        } else {
            return h;
        }
    }

    /**
     * Expands state references in the configured name and resolves relative names against the
     * report directory. It returns that file unchanged unless a new name is needed.
     */
    protected File createUniqueFile(AutoGenReport ag) throws IOException {
        String fname = StrUtil.safeString(ag.getFile()).trim();
        fname = TestExec.parseInState(fname, this.getLaunchState());
        File f = new File(fname);
        if (!f.isAbsolute()) {
            f = new File(FileReportKey.getReportDir(), fname);
        }

        // A generated name is used when no name was configured, when a timestamp is requested, or
        // when the file already exists.
        if (fname.length() == 0 || ag.isAdd_timestamp() || f.exists()) {
            // With no configured name, f is the report directory itself, so the new file goes
            // inside it.
            File parent = fname.length() == 0 ? f : f.getParentFile();
            String n = f.getName();
            String pfx = "report";
            String sfx = ag.getFormat();
            // Splits at the last '.', so "out.pdf" becomes prefix "out" and suffix "pdf", and the
            // result is "out<timestamp>.pdf". A name without a dot keeps "report" and the
            // AutoGenReport format as the suffix.
            int i = n.lastIndexOf(46);
            if (i != -1) {
                pfx = n.substring(0, i);
                sfx = n.substring(i + 1);
            }

            File unique = new File(parent, pfx + sdf.get().format(new Date()) + "." + sfx);
            // Only auto-named files are scheduled for deletion at JVM exit; files with a
            // configured name are kept.
            if (StrUtil.safeString(ag.getFile()).trim().length() == 0) {
                unique.deleteOnExit();
            }

            return unique;
        } else {
            return f;
        }
    }

    /**
     * see {@link TestEventListener#isUserAllowedToSetEventFilter()}
     * @return always true unless overriden
     */
    public boolean isUserAllowedToSetEventFilter() {
        return true;
    }

    /**
     * Test if this report generator should be used in a Suite Test
     * @return default true
     */
    public boolean isAllowedOnSuite() {
        return true;
    }

    /**
     * Test if this report generator should be used in a single test in a Staging Area
     * @return default true
     */
    public boolean isAllowedOnStagingOneTest() {
        return true;
    }



    /**
     * What to do with incoming events?
     */
    public abstract void pushEvent(TestEvent ev);

    /** Called once when the test or suite is over. */
    protected abstract void finished();

    protected void setCoordinator(Coordinator c) {
        this.c = c;
    }

    public Coordinator getCoordinator() {
        return this.c;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value = "NP",
            justification = "documented null return"
    )
    public Boolean isSuiteCoordinator() {
        // The answer is derived from the coordinator's type: a TestCoordinator means a single test
        // (false) and any other coordinator means a suite (true). It is cached only once a
        // coordinator exists, and null is returned before that.
        if (this.suiteCoordinator != null) {
            return this.suiteCoordinator;
        } else if (this.c == null) {
            return null;
        } else {
            if (this.c instanceof TestCoordinator) {
                this.suiteCoordinator = Boolean.FALSE;
            } else {
                this.suiteCoordinator = Boolean.TRUE;
            }

            return this.suiteCoordinator;
        }
    }

    protected void setCompletedReportKey(ReportKey key) {
        this.completedReportKey = key;
        this.autoGenReports(key);
    }

    public void autoGenReports(ReportKey key) {
        HashMap email = new HashMap();
        List agList = this.getAutoGenParameters();
        Iterator i = agList.iterator();

        while (i.hasNext()) {
            AutoGenReport report = (AutoGenReport) i.next();
        }

        // Sends one message per address key in the email map, attaching that key's list of files.
        Iterator k = email.keySet().iterator();

        while (k.hasNext()) {
            String addr = (String) k.next();
            this.sendEmail(addr, (List) email.get(addr));
        }

    }

    public ReportKey getCompletedReportKey() {
        return this.completedReportKey;
    }

    private void baseInit(Element el, String fl) throws TestDefException {
        // The filter is loaded first, then the subclass initialize receives the params. The
        // autogen list is parsed afterwards, so any list set during initialize is replaced.
        if (this.isUserAllowedToSetEventFilter()) {
            this.filter = this.loadFilters(fl);
        }

        ParameterList pl = new ParameterList();
        Element ptag = XMLUtils.findChildElement(el, "params");
        if (ptag != null) {
            pl.addChildNodes(ptag);
        }

        this.initialize(pl);

        List<AutoGenReport> autogenList = new ArrayList<AutoGenReport>();
        ptag = XMLUtils.findChildElement(el, "autogenlist");
        if (ptag != null) {
            List l = XMLUtils.getChildNodeList(ptag, "autogen");

            Element agEl;
            // The loop's update clause adds an AutoGenReport built from the element fetched in the
            // body.
            for (Iterator i = l.iterator(); i.hasNext(); autogenList.add(new AutoGenReport(agEl))) {
                agEl = (Element) i.next();

            }
        }
        this.setAutoGenParameters(autogenList);
    }

    public void testEvent(TestEvent ev) {
        // The finally block runs the end-of-run check even when pushEvent throws. A suite
        // coordinator finishes only on EVENT_SUITE_FINISHED; a test coordinator finishes on a
        // whole-test over or failure event.
        try {
            this.pushEvent(ev);
        } finally {
            if (!this.finished) {
                boolean isSuite = this.isSuiteCoordinator();
                if (isSuite && ev.getEventId() == TestEvent.EVENT_SUITE_FINISHED) {
                    this.downCallFinished();
                } else if (!isSuite && (ev.isWholeTestOverEvent() || ev.isWholeTestFailureEvent())) {
                    this.downCallFinished();
                }
            }

        }

    }

    /**
     * The flag is set only after finished() returns, so if finished() throws, the next end event
     * calls it again.
     */
    private void downCallFinished() {
        LOG.info("Finished " + this);
        this.finished();
        this.finished = true;
    }

    public int[] getFilter() {
        return this.filter;
    }

    public void setFilter(int[] filter) {
        this.filter = filter;
    }

    /**
     * Joins the filter ids with commas; for example {1, 5, 9} gives "1,5,9".
     */
    public String getFilterString() {
        StringBuffer sb = new StringBuffer(32);

        for (int i = 0; i < this.filter.length; ++i) {
            sb.append(this.filter[i]);
            if (i + 1 < this.filter.length) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Node lookup failures yield null, but the coordinator must be a TestCoordinator because the
     * cast happens before the try.
     */
    protected TestNode getTestNodeByName(String name) {
        TestNode found = null;
        TestCoordinator c = (TestCoordinator) this.getCoordinator();

        try {
            found = c.getTestCase().getNode(name);
        } catch (Throwable t) {
            found = null;
        }

        return found;
    }

    /**
     * An empty string means no events at all, and "-1" alone means TestEvent.noFilter.
     */
    private int[] loadFilters(String tok) throws TestDefException {
        if (StrUtil.isEmpty(tok)) {
            return new int[0];
        } else {
            return tok.equals("-1") ? TestEvent.noFilter : this.tokenize(tok);
        }
    }

    /**
     * Each comma token is trimmed and then parsed as a number if it starts with a digit, or
     * otherwise mapped by event name; for example "1, 4" gives [1, 4]. "-1" tokens are skipped,
     * and an unknown name throws TestDefException.
     */
    private int[] tokenize(String tok) throws TestDefException {
        StringTokenizer st = new StringTokenizer(tok, ",", false);
        int[] a = new int[st.countTokens()];

        int i = 0;
        while(st.hasMoreElements()) {
            String s = (String) st.nextElement();
            if (s != null && s.length() != 0) {
                s = s.trim();
                if (!s.equals("-1")) {
                    if (Character.isDigit(s.charAt(0))) {
                        s = s.replace(' ', '0');
                        a[i++] = Integer.parseInt(s);
                    } else {
                        int e;
                        if ((e = TestEvent.getIDFromName(s)) != -1) {
                            a[i++] = e;
                        } else {
                            throw new TestDefException(ModuleLegacy.resources.get("rg.unknownEvent") + s + "]",
                                    null);
                        }
                    }
                }
            }
        }

        return a;
    }

    /**
     * Walks every EventConsumer element below the root in document order, stopping when item()
     * returns null past the end. Null results for legacy types are left out of the list.
     */
    public static List setupEvents(Element docRoot, Map<String, Object> launchState)
            throws TestDefException {
        ArrayList l = new ArrayList();
        NodeList nl = docRoot.getElementsByTagName("EventConsumer");

        int i = 0;
        while (true) {
            Element consumerEl = (Element) nl.item(i);
            if (consumerEl == null) {
                return l;
            }

            ReportGenerator generator = makeReportGenerator(consumerEl, launchState);
            if (generator != null) {
                l.add(generator);
            }

            ++i;
        }
    }

    private static ReportGenerator makeReportGenerator(Element el, Map<String, Object> launchState)
            throws TestDefException {
        // Both attributes pass through lisa property lookup, so a staging document can name the
        // class or the filter indirectly.
        String cl = el.getAttribute("type");
        cl = TestExec.lookupLisaPropsValue(cl);
        String fl = el.getAttribute("filter");
        fl = TestExec.lookupLisaPropsValue(fl);
        if (cl == null) {
            throw new TestDefException(ModuleLegacy.resources.get("rg.noType"), null);
        } else if (!"com.obvelor.lisa.coordinator.ReportGeneratorEvents2File".equals(cl) && !"com.obvelor.lisa.perfmgr.ReportGeneratorMetricData".equals(cl)
                && !"com.obvelor.lisa.coordinator.ReportGeneratorEvents2Screen".equals(cl) && !"com.obvelor.lisa.perfmgr.ReportGeneratorPerfReport".equals(cl)
                && !"com.obvelor.lisa.report.JasperFullReportGenerator".equals(cl) && !"com.obvelor.lisa.perfmgr.ReportGeneratorFunctionalReport".equals(cl) && !"com.obvelor.lisa.coordinator.ReportGeneratorPerfInfo2DB".equals(cl)
                && !"com.obvelor.lisa.coordinator.ReportGeneratorEvents2DB".equals(cl)) {
            // The class comes from the environment class loader and needs a public no-argument
            // constructor. Launch state is set before baseInit so that initialize can use it, and
            // any failure is rethrown as TestDefException.
            try {
                Class testOutClass = Environment.getClassLoader().loadClass(cl);
                ReportGenerator testOut = (ReportGenerator) testOutClass.newInstance();
                testOut.setLaunchState(launchState);
                testOut.baseInit(el, fl);
                return testOut;
            } catch (ClassNotFoundException e) {
                LOG.debug("Unexpected missing report generator class detected: " + cl);
                throw new TestDefException(ModuleLegacy.resources.get("rg.badMakeEventConsumer") + " " + cl + ": "
                        + e.toString(), null);
            } catch (Throwable tw) {
                throw new TestDefException(ModuleLegacy.resources.get("rg.badMakeEventConsumer") + " " + cl + ": "
                        + tw.toString(), null);
            }
        } else {
            LOG.warn("Legacy report generator detected ("
                    + cl
                    + "). This report generator is no longer available and has been removed. Please update the staging document with a new report generator if desired.");
            // The listed legacy class names produce no generator and only a warning, so the
            // staging document still loads.
            return null;
        }
    }

    /**
     * The coordinator is set before registration so that isSuiteCoordinator can answer when the
     * first event arrives. The list must hold only ReportGenerator instances.
     */
    public static void attachEventConsumers(Coordinator c, List consumers) throws RemoteException {
        Iterator i = consumers.iterator();

        while (i.hasNext()) {
            ReportGenerator consumer = (ReportGenerator) i.next();
            consumer.setCoordinator(c);
            c.addTestEventListener(consumer, consumer.getFilter());
        }

    }

    /**
     * Writes the runtime class name as type and the filter ids comma-joined, matching what
     * makeReportGenerator and baseInit read back. The params and autogenlist sections appear only
     * when non-empty.
     */
    public void writeXML(PrintWriter ps) {
        StringBuilder sb = new StringBuilder();
        sb.append("type=\"");
        sb.append(this.getClass().getName());
        sb.append("\" ");
        sb.append("filter=\"");
        int i;
        int f;
        if (this.filter != null) {
            for (i = 0; i < this.filter.length; ++i) {
                if (i > 0) {
                    sb.append(",");
                }

                f = this.filter[i];
                sb.append(String.valueOf(f));
            }
        }

        sb.append("\" ");
        XMLUtils.streamOpenTag(ps, "EventConsumer", sb.toString());
        // getParameters must not return null, since its size is checked directly.
        ParameterList pl = this.getParameters();
        if (pl.size() > 0) {
            XMLUtils.streamOpenTag(ps, "params");
            pl.writeSimpleUnsafeXML(ps, 4);
            XMLUtils.streamCloseTag(ps, "params");
        }

         List autoGenList = this.getAutoGenParameters();

         if (autoGenList.size() > 0) {
            XMLUtils.streamOpenTag(ps, "autogenlist");
            for (Object anAutoGenList : autoGenList) {
                AutoGenReport autogen = (AutoGenReport) anAutoGenList;
                autogen.writeXML(ps, 4);
            }
            XMLUtils.streamCloseTag(ps, "autogenlist");
        }

        XMLUtils.streamCloseTag(ps, "EventConsumer");
        ps.flush();
    }

    protected void setLaunchState(Map<String, Object> launchState) {
        this.launchState = launchState;
    }

    protected Map<String, Object> getLaunchState() {
        return this.launchState;
    }

    public void setMaxErrors(int maxErrors) {
        this.maxErrors = maxErrors;
    }

    public int getMaxErrors() {
        return this.maxErrors;
    }

    public Boolean getRecordMetrics() {
        return this.recordMetrics;
    }

    public void setRecordMetrics(Boolean recordMetrics) {
        this.recordMetrics = recordMetrics;
    }

    public Boolean getRecordEvents() {
        return this.recordEvents;
    }

    public void setRecordEvents(Boolean recordEvents) {
        this.recordEvents = recordEvents;
    }

    public Boolean getRecordProps() {
        return this.recordProps;
    }

    public void setRecordProps(Boolean recordProps) {
        this.recordProps = recordProps;
    }

    public Boolean getRecordReqResp() {
        return this.recordReqResp;
    }

    public void setRecordReqResp(Boolean recordReqResp) {
        this.recordReqResp = recordReqResp;
    }

    public Boolean getIncludeWarnings() { return this.includeWarnings; }

    public void setIncludeWarnings(Boolean includeWarnings) { this.includeWarnings = includeWarnings; }
}
