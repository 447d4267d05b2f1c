package com.obvelor.lisa.testing;

import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.BaseCoordinator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.SuiteCoordinatorClient;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.GUID;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.graph.CycleDetector;
import com.obvelor.util.graph.DirectedGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SuiteCoordinator} implementation which handles both integrated and
 * stand-alone execution of suites.
 * 
 * @see Coordinator
 * @see SuiteCoordinator
 * @see TestRunner
 * @see #main(String[])
 */
public class StagedSuite extends BaseCoordinator implements SuiteCoordinator, TestEventListener, MonitoredObject {

  @NonNls public static final String copyrightNotice =
    "Copyright 2013 CA, Inc.  All rights reserved";

  // delay ms between starting successive regression threads.
  private static final int PARALLEL_THREAD_STAGGER_START_DELAY_MS =
    StrUtil.safeIntValue(System.getProperty("lisa.parallel.thread.delay.ms"),
      500);

  protected static Logger cat =
    LoggerFactory.getLogger(StagedSuite.class.getName());

  private GenericEventSink sink = new GenericEventSink();

  // our config & run parms
  private String configFile = null;

  private String runType = "serial";

  private boolean preview = false;

  // the suite object we run
  private TestSuite tSuite = new TestSuite();

  private boolean jUnitMode;

  private ModelArchiveInfo marInfo;

  // a list of failures
  private List<RegressionRunner> failedTests = new LinkedList<RegressionRunner>();

  private List<RegressionRunner> abortedTests =
    new LinkedList<RegressionRunner>();

  // keep a record of nested MARs we queue up. We must delete these from the tmp
  // dir as they aren't actually cleaned up when queued.
  private Map<String, ModelArchive> nestedMARs =
    new LinkedHashMap<String, ModelArchive>();

  private String primarySuitePath;
  private SuiteInfo si;

  private String startupTest;

  private String teardownTest;

  // statistic keeper for this suite
  private StatKeeper sk = null;

  // bookkeeping
  private transient int testsStaged;
  private transient int testsNotStaged;
  private volatile int completedTests;
  private int testsNotActive;

  // attributes coming in from the outside
  private Map<String, String> attrs;

  // currently executing tests
  private List<RegressionRunner> runningTests =
    Collections.synchronizedList(new LinkedList<RegressionRunner>());

  private volatile SuiteExecHistory seh;

  /** required for serialization */
  @SuppressWarnings("CanBeFinal") private static final long serialVersionUID =
    6677732927770587830L;
  private String user;
  private String password;
  private boolean runLocally = false;
  private boolean useWhateverCoordinator = false;
  private boolean isLoadTesting;
  private int[] eventFilter = null;

  /**
   * A class representing the event generated by a {@link StagedSuite}
   * execution.
   */
  public static class SuiteEvent extends EventObject {

    private int ev;

    private Date timestamp;

    public SuiteEvent(RegressionRunner rr, int ev) {
      super(rr);
      this.ev = ev;
      timestamp = new Date(System.currentTimeMillis());
    }

    public SuiteEvent(StagedSuite ss, int ev) {
      super(ss);
      this.ev = ev;
      timestamp = new Date(System.currentTimeMillis());
    }

    public int getEvent() {
      return ev;
    }

    public Date getTimestamp() {
      return timestamp;
    }

  }

  /**
   * Constructor for a stand-alone execution environment.
   * 
   * @throws RemoteException
   *           if a remote exception occurs
   */
  public StagedSuite() throws RemoteException {
    super(null, "suite");

    init();
  }

  /**
   * Constructor which binds to a name in the test registry.
   * 
   * @param cs
   *          Coordinator Server client
   * @param name
   *          name to bind
   * @throws RemoteException
   *           if a remote exception occurs
   */
  public StagedSuite(CoordinatorServerClient cs, String name)
    throws RemoteException {
    super(cs, name);

    init();
  }

  @Override
  public SuiteCoordinatorClient getClient() {
    return new SuiteCoordinatorClient(cs == null ? null : cs.getServiceName(),
      uniqueId);
  }

    /**
     * @return always null
     */
    @Override
    public String getLocator() {
        return null;
    }

    /**
     * The same suite filter is used for the StatKeeper listener and for getEventFilter, which
     * updateDependentFilters sends to running tests.
     */
    private void init() {
        sk = new StatKeeper();
        tem.addListener(sk, StatKeeper.useSuiteFilter());
        eventFilter = StatKeeper.useSuiteFilter();
    }

    /**
     * @return the StatKeeper of this suite
     */

    @Override public StatKeeper refreshStatKeeper() {
        return sk;
    }

    /**
     * Not implemented, always throws.
     *
     * @param uid this test id to get the stats for
     * @return never returns
     * @throws RemoteException always
     */
    @Override public StatKeeper getFinalStats(String uid) throws RemoteException {
        cat.warn("Not Implemented", new javax.help.UnsupportedOperationException());
        throw new RemoteException(ModuleCore.resources.get("autogen.testing.StagedSuite.str.0"));
    }

    /**
     * @return GenericEventSink for the tests that contains
     *         {@link SuiteEvent} objects.
     */
    public GenericEventSink getEventSink() {
        return sink;
    }

    /**
     * Who failed?.
     *
     * @return {@link java.util.List} of failed {@link RegressionRunner}s
     */

    public List<RegressionRunner> getFailedTests() {
        return failedTests;
    }

    public List<RegressionRunner> getAbortedTests() {
        return abortedTests;
    }

    // --------------------------------
    /*
     * -----------------------SuiteCoordinator implementation
     * ----------------------------
     */
    // --------------------------------

    /**
     * Start test from the stage as would be presented by
     * {@link Coordinator#startTest()} .
     * 
     * @throws TestRunException
     *           if an error occurs
     * @throws RemoteException
     *           if a remote exception occurs
     */

    @Override public void startTest() throws TestRunException, RemoteException {
        runNative();
    }

    /**
     * To be implemented, needed for Coordinator contract, currently does nothing
     * and returns -1 time.
     * 
     * @throws RemoteException
     *           if a remote exception occurs
     */
    @Override public long getEstimatedEndTime() throws RemoteException {
        return -1;
    }

    /**
     * Stops the running tests unless the suite has already stopped.
     * 
     * @param immediately
     *          not used
     * @throws RemoteException
     *           if a remote exception occurs
     * @see #startTest()
     * @see Coordinator#endTest(boolean)
     */

    @Override public void endTest(boolean immediately) throws RemoteException {
        // A status of 3 returns without stopping anything, so a repeated end request does not send
        // the suite-finished events a second time.
        if (getStatus() == 3) {
            return;
        }

        stopRunningNative();
    }

    /**
     * Set the run name of this suite. See {@link SuiteInfo} as this structure
     * may exercise a higher level of control on how to name this test.
     * 
     * @param runName
     *          name to set for this suite coordinator
     * @throws RemoteException
     *           if a remote exception occurs
     */
    @Override public void setRunName(String runName) throws RemoteException {
        this.runName = runName;
    }

    /**
     * Return the run name of this suite for external consumption.
     * 
     * @see Coordinator#getRunName()
     */

    @Override public String getRunName() {
        return _getRunName();
    }

    /**
     * The name is computed once and cached. Later changes to si do not rename the suite unless
     * setRunName is called.
     */
    private String _getRunName() {
        if (runName != null) {
            return runName;
        }
        if (si == null) {
            runName = ModuleCore.resources.get("autogen.testing.StagedSuite.str.1"); // default
        } else {
            runName = si.getName();
        }
        return runName;
    }

    /**
     * Return the {@link RunInfo} associated with this suite.
     * 
     * @see Coordinator#getRunInfo()
     */

    @Override public RunInfo getRunInfo() throws RemoteException {
        if (ri != null) {
            return ri;
        } else if (si != null) {
            ri = si.getRunInfo();
        }

        return ri;
    }

    /**
     * @param attributes
     *          set attributes on this suites regression runners
     */
    public void setAttributes(Map<String, String> attributes) {
        attrs = attributes;
    }

    // pass the current event filter on to the running tests
    @Override protected void updateDependentFilters() throws RemoteException {
        // The lock is the synchronized list, so iteration is not broken by concurrent staging or
        // completion.
        synchronized (runningTests) {
            for (RegressionRunner rr : runningTests) {
                rr.updateEventListener(getEventFilter());
            }
        }
    }

    // -------------------------------
    /* -----------------------SuiteCoordinator stuff ----------------------------- */
    // -------------------------------

    /**
     * Perform any cleanup as we are killed.
     * 
     * @throws RemoteException
     *           if a remote exception occurs
     */

    @Override public void destroy() throws RemoteException {
        // cleanup any mar's we put into tmp
        for (Map.Entry<String, ModelArchive> entry : nestedMARs.entrySet()) {
            String guid = entry.getKey();
            ModelArchive archive = entry.getValue();
            archive.removeFromTmp(guid);
        }
        nestedMARs.clear();

        // common cleanup
        destroyCommon();
        doArchiveCleanup();
    }

    /**
     * A special flag which will run the testing in a way compatible with JUnit.
     * If this is set to true, only active test enlisted in the suite are ran.
     * 
     * @return true if running in JUnit mode
     */
    public boolean isJUnitMode() {
        return jUnitMode;
    }

    /**
     * Set junit mode.
     * 
     * @see #isJUnitMode()
     * @param on
     *          on or off state
     */
    public void setJUnitMode(boolean on) {
        jUnitMode = on;
    }

    /**
     * Get the config file name.
     * 
     * @return String containing path to the config file
     */

    public String getConfigFile() {
        return configFile;
    }

    /**
     * Set the config file name.
     * 
     * @param configFile
     *          name of the file containing the configuration
     */
    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    /**
     * The run type is which type of run you want to occur on this 'runner'.
     * <li>Serial runs one asset at a time
     * <li>Concurrent follows similar behavior serial but each run is ran into a
     * different thread.
     */

    public String getRunType() {
        return runType;
    }

    /**
     * Set the type of service to do, currently serial and concurrent.
     * 
     * @param runType
     *          a string containing the kind of run
     * @see #getRunType()
     */

    public void setRunType(String runType) {
        this.runType = runType;
    }

    /**
     * A flag which marks a suite run as a preview.
     * 
     * @return true if running in preview mode
     */
    public boolean isPreview() {
        return preview;
    }

    /**
     * Set the suite runner in preview mode.
     * 
     * @param mode
     *          true if running in preview mode
     */
    public void setPreview(boolean mode) {
        preview = mode;
    }

    /**
     * Return the internal test suite object.
     */

    public TestSuite getSuite() {
        if (cat.isDebugEnabled()) {
            cat.debug("Going to run " + tSuite.countTestCases() + " tests.");
        }
        return tSuite;
    }

    /**
     * The suite info object.
     */

    public SuiteInfo getSuiteInfo() {
        return si;
    }

    // -------------------------------
    /* -----------------------Things that make it go ----------------------------- */
    // -------------------------------

    // ----------------------------
    // M.A.R. support
    // ----------------------------

    /**
     * Set a suite model archive to be used to form this test.
     * 
     * @param mar
     *          model archive
     * @throws Exception
     *           on any error
     */

    @Override public void setModelArchive(ModelArchive mar) throws Exception {
        setModelArchive(mar, ModelArchiveInfoType.SUITE, null);
    }

    /**
     * Similar to {@link #setModelArchive(ModelArchive)} but only does so if the
     * model archive is a suite monitor archive.
     * 
     * @param mar
     *          model archive
     * @throws Exception
     *           on any error
     */
    public void setMonitorArchive(ModelArchive mar) throws Exception {
        setModelArchive(mar, ModelArchiveInfoType.SUITE_MONITOR, null);
    }

    /**
     * The archive must match the expected type exactly, else IllegalArgumentException. A TEST or
     * TEST_MONITOR archive becomes one regression addressed by marName and its coordinator server,
     * and nothing is staged.
     */
    private void setModelArchive(ModelArchive mar, ModelArchiveInfoType type,
                                 String marName) throws Exception {
        marInfo = mar.getMARInfo();
        if (marInfo.getType() != type) {
            throw new IllegalArgumentException(
                ModuleCore.resources.get("autogen.testing.StagedSuite.str.2",
                    type.toString().toLowerCase()));
        }

        // a test archive is added as a single regression
        if (marInfo.getType() == ModelArchiveInfoType.TEST
            || marInfo.getType() == ModelArchiveInfoType.TEST_MONITOR) {
            String csName =
                marInfo.getDeploymentParameter("CoordinatorServerName");
            cat.debug("Adding " + marName + " " + csName + " "
                + marInfo.getType().toString());
            addTestToSuite(new RegressionRunner(this, marName, csName, null,
                null));
            return;
        }

        // The archive is staged before the project root is resolved, because the primary asset and
        // configuration are looked up under the staged root.
        stageModelArchive(mar);
        String projectRoot =
            ModelArchive.asProjectRoot(getUniqueId(), marInfo.getProjectRoot());
        String suiteDoc = ModelArchiveUtils.asFileName(projectRoot,
            marInfo.getDeploymentParameter("PrimaryAsset"));
        String cfg = marInfo.getDeploymentParameter("Configuration");
        if (cfg != null) {
            setConfigFile(ModelArchiveUtils.asFileName(projectRoot, cfg));
        }
        // Attributes from the archive replace any set through setAttributes.
        attrs = new HashMap<String, String>();
        marInfo.getDeploymentAttributes(attrs);

        addRegressions(suiteDoc);
    }

    public ModelArchiveInfo getMARInfo() {
        return marInfo;
    }

    /**
     * Inflate a MAR so it can be run as a nested activity.
     * 
     * @param mar
     *          the MAR
     * @return the location it was extracted to
     * @throws Exception
     *           if can't open it.
     */

    String queueMARExecution(ModelArchive mar) throws Exception {
        // Each nested archive gets its own GUID key, so the same archive queued twice extracts to
        // two separate temp locations. destroy removes each one.
        String guid = GUID.newGUID();
        nestedMARs.put(guid, mar);
        return mar.extractToTmp(guid);
    }

    // ------------------------------------
    // the old remote ties
    // ------------------------------------

    /**
     * Add a group of tests to the run.
     * 
     * @param spec
     *          regression specifier (a .ste file)
     */

    public void addRegressions(String spec) throws Exception {
        try {
            // build the individual regressions
            List<RegressionRunner> l = new ArrayList<RegressionRunner>(128);
            StreamHelp.Info info = StreamHelp.fileOpenerWithInfo(spec);
            // Only a relative file-system spec (type 1) is made absolute, so the stored suite path
            // does not depend on the working directory later.
            if (info.getType() == 1
                && StreamHelp.isRelativeOnFileSystem(spec)) {
                File f = new File(StreamHelp.stripStartingDotSlash(spec));

                spec = f.getAbsolutePath();
            }
            // The stream is only opened to classify the spec and is closed before the suite
            // document is parsed.
            StreamHelp.close(info.getStream());

            // remember the first suite processed, reported by getPath()
            if (primarySuitePath == null) {
                primarySuitePath = spec;
            }

            // Each top-level suite replaces si and the run type, so with several -s options the
            // last suite decides serial or concurrent.
            si = new SuiteInfo(new LisaDocument(spec, ".ste"));
            setRunType(si.getRunType());
            si.setSuiteDocPath(spec);
            si.setDefaultBasePathFrom(spec);
            // a setup or teardown test named in the suite replaces any earlier one
            startupTest = fullyQualify(si.getSetupTest(), startupTest);
            teardownTest = fullyQualify(si.getTeardownTest(), teardownTest);
            // The graph starts with this suite as its root. Nested suites add edges to it so a
            // cycle can be found before runners are built.
            DirectedGraph<SuiteInfo> visited = new DirectedGraph<SuiteInfo>();
            visited.addVertex(si);
            addRegressions(l, si, getConfigFile(), visited);

            // add them
            for (RegressionRunner rr : l) {
                addTestToSuite(rr);
            }

        } catch (TestDefException ted) {
            cat.warn(ted.getMessage(), ted);
            throw ted;
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("testing.rr.badread");
            cat.warn(msg, ex);
            throw ex;
        }
    }

    private String getTestCaseFromTestAsset(String testAsset) {
        File testFile = new File(testAsset);
        File project = new File(ProjectManager.getProjectRoot(testAsset));

        boolean isMari =
            ProjectManager.isValidProjectMARIFile(testFile, project);
        boolean isMar = ProjectManager.isValidProjectMARFile(testFile, project);
        if (isMari) {
            testFile =
                ModelArchiveUtils.asFile(project,
                    ModelArchiveInfo.getPrimaryAsset(testFile.getPath()));
        } else {
            if (isMar) {
                ModelArchive mar = new ModelArchive(testFile);
                testFile =
                    ModelArchiveUtils.asFile(project, mar.getMARInfo()
                        .getPrimaryAsset());
            }
        }
        return testFile.getPath();
    }

    /**
     * In JUnit mode inactive runners never enter the suite, so getTestCount and stillRunning do
     * not count them.
     */
    private void addTestToSuite(RegressionRunner rr) {
        if (jUnitMode) {
            if (rr.isActive()) {
                tSuite.addTest(rr);
            }
        } else {
            tSuite.addTest(rr);
        }
    }

    /**
     * The launch state is applied before the base path, so state references in the path are
     * resolved before it is made relative to the suite.
     */
    private String fullyQualify(String testPath, String defaultPath) {
        if (StrUtil.isEmpty(testPath)) {
            return defaultPath;
        }

        // First parse in state then base path
        testPath = TestExec.parseInState(testPath, si.getLaunchState());
        return SuiteEntry.applyBasePath(si.getBasePath(), testPath);
    }

    /**
     * The local si shadows the field on purpose, so a nested suite never replaces the top-level
     * SuiteInfo.
     */
    void addRegressions(List<RegressionRunner> l, String spec, String cf,
                        SuiteInfo parent, DirectedGraph<SuiteInfo> visited)
        throws TestDefException, Exception {
        try {
            // record the nesting so cyclic references can be detected
            SuiteInfo si = new SuiteInfo(new LisaDocument(spec, ".ste"));

            si.setSuiteDocPath(spec);
            si.setDefaultBasePathFrom(spec);
            visited.addVertex(si);
            visited.addEdge(parent, si);

            addRegressions(l, si, cf, visited);
        } catch (TestDefException tde) {
            throw tde;
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("testing.rr.badread");
            cat.warn(msg, ex);
            throw ex;
        }

    }

    private void addRegressions(List<RegressionRunner> l, SuiteInfo si, String cf,
                                DirectedGraph<SuiteInfo> visited)
        throws TestDefException, Exception {

        List<RegressionRunner> thisList = new ArrayList<RegressionRunner>();

        // The cycle check runs on every recursion, so a suite that includes itself, directly or
        // indirectly, fails with TestDefException before any runners are built.
        CycleDetector<SuiteInfo> checker = new CycleDetector<SuiteInfo>(visited);
        if (checker.hasCycles()) {
            checker.logError(cat, SuiteInfoToStringConverter.buildSuiteInfoConverter());
            throw new TestDefException(ModuleCore.resources.get("error.circularDependency"),
              new Exception(ModuleCore.resources.get("error.circularDependency")));
        }

        // make the regression runners themselves
        si.makeRegressionRunners(thisList, this, cf, visited);

        // now remove the duplicates
        // using a linear list, very inefficient on large tests but these are
        // probably not that large
        // could later use a map
        if (!si.isAllowDuplicates()) {
            List<String> temp = new ArrayList<String>(thisList.size());
            List<RegressionRunner> realList =
                new ArrayList<RegressionRunner>(thisList.size());
            RegressionRunner rr;

            for (RegressionRunner aThisList : thisList) {
                rr = aThisList;
                String tc = rr.getTestCase();
                if (!temp.contains(tc)) {
                    realList.add(rr);
                    temp.add(tc);
                }
            }

            // put the real list back into the 'out' list
            thisList.clear();
            thisList.addAll(realList);
        }

        // add the regressions
        l.addAll(thisList);
    }

    public void addSingleRegression(String doc, String tc, String csName,
                                    String auditDoc) {
        cat.debug("Adding " + doc + " " + tc + " " + csName + " " + auditDoc);
        addTestToSuite(new RegressionRunner(this, doc, tc, null, csName,
            auditDoc, null, true));
    }

    // runs a single test case the same way as an entry in a .ste file
    public void addSingleRegression(String testCase) throws TestDefException {
        // A single test case is wrapped as a "testCase=" suite line, so it gets the same parsing
        // as a .ste entry.
        SuiteEntry se =
            SuiteInfo.parseRegressionFromString("testCase=" + testCase);
        List<RegressionRunner> l = new ArrayList<RegressionRunner>();
        // Without a loaded suite an empty SuiteInfo is used. Each call gets a fresh graph, so no
        // cycle tracking spans calls.
        se.addRegressionRunners(l, this, (si == null ? new SuiteInfo() : si),
            getConfigFile(), sink,
            new DirectedGraph<SuiteInfo>());
        for (int i = 0; i < l.size(); i++) {
            addTestToSuite(l.get(i));
        }
    }

    // adds the tests described by a mari file
    public void addTestByMARInfo(String marInfoFileName)
        throws TestDefException {
        List<RegressionRunner> l = new ArrayList<RegressionRunner>();
        SuiteEntry se = new SuiteEntry();
        se.setType("mari");
        se.setSpec(marInfoFileName);

        se.addRegressionRunners(l, this, (si == null ? new SuiteInfo() : si),
            getConfigFile(), sink,
            new DirectedGraph<SuiteInfo>());
        for (RegressionRunner rr : l) {
            addTestToSuite(rr);
        }

    }

    /**
     * Get all the current configured tests.
     * 
     * @return a List which will contain RegressionRunner objects.
     */
    @Override @SuppressWarnings("unchecked") public List<Test> getAllTests() {
        List<Test> all = new ArrayList<Test>();
        // A null suite gives an empty list. The list is a copy, so changing it does not change the
        // suite.
        if (tSuite == null) {
            return all;
        }
        Enumeration<Test> e = tSuite.tests();
        while (e.hasMoreElements()) {
            Test o = e.nextElement();
            all.add(o);
        }
        return all;
    }

    @Override public void configureForLoadTest() throws RemoteException {
        super.configureForLoadTest();

        cat.info("Staged Suite configured for load testing");

        isLoadTesting = true;
    }

    public void runNative() {
        cat.debug("(runNative) entered.");
        notifySuiteStarted();

        // run the startup test if there is one; on failure the suite has already been stopped
        if (!runStartUpTest()) {
            return;
        }
        cat.info("Ran startup test and it passed");

        List<Test> all = getAllTests();
        completedTests = 0;
        testsNotActive = 0;

        if (cat.isInfoEnabled()) {
            cat.info("Executing {} tests", all.size());
        }

        // kick off the non-active tests and async starts
        Iterator<Test> i = all.iterator();
        // Submission stops as soon as the status becomes 3. Tests not yet reached are neither run
        // nor counted as not active.
        while (i.hasNext() && (getStatus() != 3)) { // we might have
            // had a test
            // stop us

            final RegressionRunner rr = (RegressionRunner) i.next();

            // Attributes are pushed into every runner before its active check, including runners
            // that are then skipped.
            rr.setAttributes(attrs);

            // don't even submit it if it isn't active.
            if (!rr.isActive()) {
                notifyTestNotActive(rr);
                continue;
            }

            // Any run type other than exactly "concurrent" runs the test inline on this thread.
            // Only the inline path applies load-test configuration.
            if (getRunType().equals("concurrent")) {
                cat.info("Starting test in new thread: {}", rr);

                Thread t = new Thread(new Runnable() {
                    @Override public void run() {
                        rr.runTest();
                    }
                });
                // The worker is a daemon, so the JVM may exit while it runs. main relies on
                // runNative or runTextRegression returning, not on these threads.
                t.setDaemon(true); // don't keep the JVM alive
                t.setName(
                    ModuleCore.resources.get("autogen.testing.StagedSuite.str.7",
                        rr.getName()));

                // Each concurrent start first waits PARALLEL_THREAD_STAGGER_START_DELAY_MS (500 ms
                // by default, or the lisa.parallel.thread.delay.ms property). Ten tests therefore
                // take about 5 s just to be launched. An interrupt only logs a warning and the
                // thread is started anyway.
                try {
                    Thread.currentThread();
                    Thread
                        .sleep(PARALLEL_THREAD_STAGGER_START_DELAY_MS);
                } catch (InterruptedException e) {
                    cat.warn(e.getMessage(), e);
                }

                t.start();

            } else {
                if (cat.isInfoEnabled()) {
                    cat.info("Starting test {}", rr.getName());
                }
                if (isLoadTesting) {
                    rr.configureForLoadTest();

                }
                rr.runTest();
            }
        } // end of while

        // wait for testing to finish, which means a notifyFinishedTest will be
        // sent back to me
        while (stillRunning()) { // loop while running OK
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        cat.debug("(runNative) calling runTearDownTest...");
        // Teardown runs after every test has finished or the status has changed, and before the
        // suite-finished events.
        runTearDownTest();

        try {
            cat.debug("(runNative) calling notifySuiteFinished...");
            notifySuiteFinished();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean runTearDownTest() {
        boolean passed =
            runSetupTeardownTest(teardownTest, ModuleCore.resources.get("autogen.testing.StagedSuite.str.8"),
                false);
        if (!passed) {
            // A failed setup or teardown is reported by renaming the first runner of the suite.
            // That runner then shows under the setup or teardown name in failedTests.
            RegressionRunner rr = (RegressionRunner) tSuite.testAt(0);

            String newName =
                ModuleCore.resources.get("autogen.testing.StagedSuite.str.9", teardownTest);
            rr.setName(newName);
            rr.setTestCase(newName);
            notifyTestFailed(rr);
            failedTests.add(rr);
            cat.info("Teardown test FAILED");
        }
        return passed;
    }

    public boolean runStartUpTest() {
        boolean passed =
            runSetupTeardownTest(startupTest,
                ModuleCore.resources.get("autogen.testing.StagedSuite.str.5"), true);
        if (!passed) {
            // The same first-runner reuse applies for the startup test. Its test case name is
            // overwritten, so the failure summary lists the startup test instead.
            RegressionRunner rr = (RegressionRunner) tSuite.testAt(0);

            String newName =
                ModuleCore.resources.get("autogen.testing.StagedSuite.str.6", startupTest);
            rr.setName(newName);
            rr.setTestCase(newName);
            notifyTestFailed(rr);
            failedTests.add(rr);
            cat.info("Startup test FAILED");
        }
        return passed;
    }

    /**
     * The suite counts as still running only while its status is 2 and the completed plus inactive
     * tests have not yet reached the size of the suite. Any other status ends the wait in
     * runNative at once.
     */
    private boolean stillRunning() {
        if (getStatus() != 2) {
            return false;
        }
        // Example: with 10 tests in the suite, 7 completed and 2 inactive, 9 != 10, so the wait
        // goes on. The last completed test makes it 10 and ends the wait.
        return !((completedTests + testsNotActive) == getTestCount());
    }

    private boolean runSetupTeardownTest(String testAsset, String onFailedMsg,
                                         boolean setup) {
        String output = null;

        try {

            // An empty or null asset counts as a pass, so suites without setup or teardown go
            // straight on.
            if (StrUtil.isEmpty(testAsset)) {
                cat.debug("Either setup or teardown was not provided so we'll pass");
                return true;
            }

            String name = getTestCaseFromTestAsset(testAsset);

            // now strip the extension if there is one.
            int p = name.lastIndexOf('.');
            if (p >= 0) {
                name = name.substring(0, p);
            }
            int p1 = name.lastIndexOf('/');
            int p2 = name.lastIndexOf(File.separator);

            if (p1 >= 0 || p2 >= 0) {
                // Whichever of '/' and the platform separator appears last decides the cut. That
                // way mixed separators on Windows still yield the last path segment.
                p = p1 < 0 ? p2 : (p2 < 0 ? p1 : Math.max(p1, p2));
                name = name.substring(p);
            }

            String msg =
                ModuleCore.resources.get("autogen.testing.StagedSuite.str.12", name,
                    (setup ? ModuleCore.resources.get("autogen.testing.StagedSuite.str.10") : ModuleCore.resources
                        .get("autogen.testing.StagedSuite.str.11")));
            cat.info(msg);

            TestEvent te = testEventFactory(35, null);
            te.setLongDesc(msg);
            tem.pushEvent(te);

            // run without thinking or sampling
            RunInfo riNoReporting = getRunInfo();
            if (riNoReporting == null) {
                riNoReporting = makeRunInfoForSetupTearDown();
            }
            riNoReporting.setThinking(0);
            riNoReporting.setSampleRate(0);

            String csName = (cs == null) ? null : cs.getName();
            Project project =
                Project.loadProject(new File(ProjectManager
                    .getProjectRoot(testAsset)));
            boolean isMari =
                ProjectManager.isValidProjectMARIFile(testAsset, project);
            boolean isMar =
                ProjectManager.isValidProjectMARFile(testAsset, project);

            // A .mar is used directly. A .mari is loaded, and any other asset is wrapped in a
            // generated archive built from the test case, config file and run document.
            ModelArchive mar = null;
            if (isMar) {
                mar = new ModelArchive(new File(testAsset));
            } else {
                ModelArchiveInfo marInfo = null;
                if (isMari) {
                    marInfo = ModelArchiveInfo.load(new File(testAsset));
                } else {
                    marInfo =
                        TestMariBuilder.newBuilder().testCase(testAsset)
                            .configFile(getConfigFile())
                            .stagingDoc(riNoReporting.asRunDocument(),
                                project.getName()).build();
                }
                // The coordinator server name is only set on archives built or loaded here, not on
                // a ready .mar file.
                if (!StrUtil.isEmpty(csName)) {
                    marInfo.setDeploymentParameter("CoordinatorServerName",
                        csName);
                }
                mar = new ModelArchive(project, marInfo);
            }

            // change default filters
            for (ReportGenerator rg : riNoReporting.getReportGenerators()) {
                rg.setFilter(TestEvent.makeFilterGetOnly(TestEvent.noFilter));
            }

            Coordinator c = TestRunner.stageTest(this, mar, project);

            // the output file to report to
            File f =
                File.createTempFile(
                    ModuleCore.resources.get("autogen.testing.StagedSuite.str.13"), "tmp");
            // The report file is a temp file removed at JVM exit. The stream is closed after the
            // audits, whatever the outcome.
            f.deleteOnExit();

            FileOutputStream fos = new FileOutputStream(f);
            PrintStream ps = new PrintStream(fos);

            TestAuditor ta =
                new TestAuditor(c, "com.obvelor.lisa.files.DefaultAudit.aud");
            int exit = TestRunner.runThisTest(c, 1, ps);

            // wait for the test to complete and then run audits
            ta.waitForEvents(HistoryWriteSupport.EVENT_WAIT_TIMEOUT);
            ta.performPostAudit();

            ps.close();

            // Failing to record the setup or teardown run name in history is logged and does not
            // fail the test.
            try {
                SuiteExecHistory history = getSuiteExecHistory();
                if (setup) {
                    history.setStartupTest(c.getRunName());
                } else {
                    history.setTeardownTest(c.getRunName());
                }
            } catch (RemoteException re) {
                cat.info("Problem tracking with SuiteExecHistory: "
                    + re.getMessage(), re);
                // but never mind, let's continue anyway
            }

            // The auditor is detached on both the pass and fail paths. Success needs both exit
            // code 0 and no failed audit term.
            try {
                if ((exit == 0) && !ta.failed()) {
                    te = testEventFactory(35, null);
                    te.setLongDesc(ModuleCore.resources.get("autogen.testing.StagedSuite.str.14", name));
                    tem.pushEvent(te);

                    return true; // we're all good
                }
            } finally {
                ta.detach();
            }

            // else we failed
            output =
                ta.failed() ? ta.getFailedTerm().toString()
                    : TestAuditor.makeFailedTermMsg(name,
                        ta.getFailedTerm(),
                        ta.getSavedEvents());

        } catch (LisaException le) {
            output =
                ModuleCore.resources.get("autogen.testing.StagedSuite.str.15", _getRunName(), le.getMessage());
        } catch (IOException ioe) {
            output =
                ModuleCore.resources.get("autogen.testing.StagedSuite.str.15", _getRunName(),
                    ioe.getMessage());
        }

        // if we got here, we've failed to do it correctly!
        getSuiteExecHistory().setSuiteSkippedMsg(output);

        TestEvent te = testEventFactory(34, null);
        te.setLongDesc(output);
        tem.pushEvent(te);

        cat.info(onFailedMsg);
        cat.info(output);

        try {
            this.endTest(true);
        } catch (RemoteException e) {
            cat.debug("Can't even stop ourselves: " + e.getMessage(), e);
        }

        return false;
    }

    public RunInfo makeRunInfoForSetupTearDown() {
        return RunInfo.makeRunInfoForSetupTearDown();
    }

    /**
     * This is synchronized so only one history and one forwarding listener are ever created. Later
     * calls return the same instance.
     */
    @Override public synchronized SuiteExecHistory getSuiteExecHistory() {
        if (seh == null) {
            seh = new SuiteExecHistory(this);
            tem.addListener(new TestEventListener() {

                @Override public void testEvent(TestEvent e) throws Exception {
                    seh.notifyEventFired(e);
                }
            }, SuiteExecHistory.getEventFilter());
        }
        return seh;

    }

    /**
     * @return path of the first suite document added
     */

    public String getPath() {
        return primarySuitePath;
    }

    /**
     * Called when the app is stopped.
     * 
     * @throws RemoteException
     *           if a remote exception occurs
     */
    public void stopRunningNative() throws RemoteException {
        stopRunningNative(false, false);
    }

    /**
     * The suite-finished notification is sent before the running coordinators are told to end. The
     * immediately flag is not used here.
     */
    private void stopRunningNative(boolean immediately, boolean manually) throws RemoteException {
        notifySuiteFinished();

        // The lock is the synchronized list itself, the same monitor that updateDependentFilters
        // takes. Each runner is removed right after its coordinator is asked to end, so the outer
        // loop stops once the list is empty.
        synchronized (runningTests) {
            while (runningTests.size() > 0) {
                Iterator<RegressionRunner> i = runningTests.iterator();
                while (i.hasNext()) {
                    RegressionRunner rr = i.next();
                    Coordinator c = rr.getRunningCoordinator();
                    // A runner that has no running coordinator is still removed; it just gets no
                    // end call.
                    if (c != null) {
                        c.endTest(false, manually);
                    }
                    
                    // remove it so it is not kept as staged after the stop
                    i.remove();
                }
            }
        }
    }

    /**
     * Reporting setup runs before the start events are pushed, so reporters set up in onSuiteStart
     * also see the start event.
     */
    public void notifySuiteStarted() {
        onSuiteStart();
        SuiteEvent se = new SuiteEvent(this, 29);
        sink.pushEvent(se);
        TestEvent te = testEventFactory(29, null);
        tem.pushEvent(te);

    }

    public void notifySuiteFinished() throws RemoteException {
        cat.debug("(notifySuiteFinished) entered");
        // History is marked done before its XML is taken, so the pushed snapshot reflects the
        // finished state.
        getSuiteExecHistory().setDone(true);
        TestEvent ee =
            new HistoryEvent(getUniqueId(), 54,
                getSuiteExecHistory());
        ee.setLongDesc(getSuiteExecHistory().toXML(true));

        cat.debug(
            "(notifySuiteFinished) pushing {} event to TestEventMgr {}",
            ee.getEvent(), tem.getOwner());
        tem.pushEvent(ee);
        SuiteEvent se = new SuiteEvent(this, 54);
        cat.debug("(notifySuiteFinished) pushing {} event to {}",
            TestEvent.getNameFromID(se.getEvent()), se.getClass().getName());
        sink.pushEvent(se);
        TestEvent te = testEventFactory(33, null);
        cat.debug(
            "(notifySuiteFinished) pushing {} event to TestEventMgr: {}",
            TestEvent.getNameFromID(te.getEventId()), tem.getOwner());
        tem.pushEvent(te);
        // The common end processing comes after all finished events are pushed, and onSuiteEnd
        // then tears down via destroyCommon.
        endTestCommon(false, System.currentTimeMillis());

        onSuiteEnd();
    }

    public void notifyTestNotActive(RegressionRunner rr) {
        // This count adds to completedTests in stillRunning. Missing it would keep runNative
        // waiting.
        testsNotActive++;
        SuiteEvent se = new SuiteEvent(rr, 59);
        sink.pushEvent(se);
        TestEvent te = testEventFactory(59, rr);
        tem.pushEvent(te);

        SuiteEvent se2 = new SuiteEvent(rr, 71);
        sink.pushEvent(se2);
        TestEvent te2 = testEventFactory(71, rr);
        tem.pushEvent(te2);
    }

    /**
     * A staged runner joins runningTests. It leaves only through notifyTestEndCommon or a stop.
     */
    public void notifyTestStaged(RegressionRunner rr) {
        testsStaged++;
        runningTests.add(rr);
        SuiteEvent se = new SuiteEvent(rr, 30);
        sink.pushEvent(se);
        TestEvent te = testEventFactory(30, rr);
        tem.pushEvent(te);

        SuiteEvent se2 = new SuiteEvent(rr, 72);
        sink.pushEvent(se2);
        TestEvent te2 = testEventFactory(72, rr);
        tem.pushEvent(te2);

        //we should send a notification in case any listeners need to know that they are now staged
        onTestStart(rr.getRunningCoordinator());
    }

    public void notifyTestNotStaged(RegressionRunner rr) {
        testsNotStaged++;
        SuiteEvent se = new SuiteEvent(rr, 76);
        sink.pushEvent(se);
        TestEvent te = testEventFactory(76, rr);
        tem.pushEvent(te);

        SuiteEvent se2 = new SuiteEvent(rr, 77);
        sink.pushEvent(se2);
        TestEvent te2 = testEventFactory(77, rr);
        tem.pushEvent(te2);
    }

    public void notifyTestFailed(RegressionRunner rr) {
        SuiteEvent se = new SuiteEvent(rr, 32);
        sink.pushEvent(se);
        TestEvent te = testEventFactory(32, rr);
        tem.pushEvent(te);

        SuiteEvent se2 = new SuiteEvent(rr, 69);
        sink.pushEvent(se2);
        TestEvent te2 = testEventFactory(69, rr);
        tem.pushEvent(te2);

        notifyTestEndCommon(rr);
    }

    public void notifyTestAborted(RegressionRunner rr) {
        SuiteEvent se = new SuiteEvent(rr, 64);
        sink.pushEvent(se);
        TestEvent te = testEventFactory(64, rr);
        tem.pushEvent(te);

        SuiteEvent se2 = new SuiteEvent(rr, 68);
        sink.pushEvent(se2);
        TestEvent te2 = testEventFactory(68, rr);
        tem.pushEvent(te2);

        notifyTestEndCommon(rr);
    }

    public void notifyTestPassed(RegressionRunner rr) {
        SuiteEvent se = new SuiteEvent(rr, 31);
        sink.pushEvent(se);
        TestEvent te = testEventFactory(31, rr);
        tem.pushEvent(te);

        SuiteEvent se2 = new SuiteEvent(rr, 70);
        sink.pushEvent(se2);
        TestEvent te2 = testEventFactory(70, rr);
        tem.pushEvent(te2);

        notifyTestEndCommon(rr);

    }

    /**
     * This is shared by the pass, fail and abort paths, so each finished runner is counted and
     * removed exactly once per notification.
     */
    private void notifyTestEndCommon(RegressionRunner rr) {

        // history tracking must not stop the bookkeeping below
        try {
            if (rr != null) {
                Coordinator c = rr.getRunningCoordinator();
                getSuiteExecHistory().addTestCompleted(c);
            }
        } catch (Throwable stupid) {
        }

        // A null runner is passed to remove as is. The counter is only touched when the runner is
        // non-null.
        runningTests.remove(rr);
        // Only active runners count as completed. Inactive ones are counted separately in
        // notifyTestNotActive, and both counts together must reach getTestCount.
        if ((rr != null) && rr.isActive()) {
            synchronized (this) {
                completedTests++;
            }
        }

        onTestEnd();
    }

    /**
     * Every event carries the suite run name and unique id. The runner name is empty for
     * suite-level events.
     */
    private TestEvent testEventFactory(int event, RegressionRunner rr) {
        TestEvent te =
            new TestEvent(ModuleCore.resources.get("autogen.testing.StagedSuite.str.16"),
                _getRunName(), "", -1, -1, event, uniqueId,
                (rr == null ? "" : rr.getName()), null, null);
        return te;
    }

    /**
     * Without SuiteInfo nothing is set up. Any setup error is logged and the suite still runs,
     * just without reporting.
     */
    private void onSuiteStart() {
        if (si == null) {
            return; // only if we have something to work from!
        }

        // Setting ri here replaces any RunInfo cached by getRunInfo with the suite's own.
        ri = si.getRunInfo();
        try {
            // set up reporting for the suite like any other coordinator
            runDocSetupCommon();
            startTestCommon();
        } catch (Throwable tw) {
            cat.error("Could not setup reporting for the suite " + _getRunName() +
                " due to error: " + tw.getMessage(), tw);
        }
    }

    private void onTestStart(Coordinator c) {
        // Noop
    }

    private void onTestEnd() {
        // Noop
    }

    /**
     * Shutdown errors are logged, so notifySuiteFinished still completes.
     */
    private void onSuiteEnd() {
        cat.debug("(onSuiteEnd) entered");
        try {
            destroyCommon();
        } catch (Throwable tw) {
            cat.error("Error shutting down the Suite execution: " + tw.getMessage(), tw);
        }
    }

    @Override protected int[] getEventFilter() {
        return eventFilter;
    }

    @Override public void testEvent(TestEvent event) {
        tem.pushEvent(event);
    }

    /**
     * Events are forwarded in array order.
     */
    public void testEvent(TestEvent[] events) throws Exception {
        for (int i = 0; i < events.length; i++) {
            tem.pushEvent(events[i]);
        }
    }

    // -------------------------------
    /* ----------------------Accessors -------------------------------*/
    // -------------------------------
    /**
     * @return List which represents the active regression runners.
     */
    @Override public List<RegressionRunner> getCurrentTests() {
        return runningTests;
    }

    /**
     * @return # total tests in these regressions
     */
    public int getTestCount() {
        return tSuite.countTestCases();
    }

    /**
     * @return non-active, skipped tests
     */
    public int getTestsNotActive() {
        return testsNotActive;
    }

    /**
     * @return # completed tests
     */
    public int getCompletedTests() {
        return completedTests;
    }

    /**
     * @return number staged
     */
    public int getTestsStaged() {
        return testsStaged;
    }

    /**
     * @return number not staged
     */
    public int getTestsNotStaged() {
        return testsNotStaged;
    }

    @Override public String toString() {
        return super.toString();
    }

    // ------------------------------------------------------------
    // these are all 'native' calls
    // ------------------------------------------------------------
    private static void usage() {
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage1"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage2"));

        System.out.println();
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage3"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage4"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage5"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage6"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage7"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage8"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage9"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage10"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage11"));
        System.out.println(ModuleLegacy.resources.get("testing.rr.usage12"));
    }

    /**
     * Works off the command-line arguments
     * 
     * @param args
     *          the argument string
     * @return true if the suite was set up from the arguments
     */
    public boolean setupRegression(String[] args) throws RuntimeException {
        // if there is no input, we can't really do anything
        if (args.length == 0) {
            usage();
            return false;
        }

        // process the args
        try {
            // get config file & contact
            String trName = null;

            // The config file is taken in a first pass, before the registry is contacted and
            // before any suite is read. Only the first -config counts.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-config")) {
                    if (i + 1 == args.length) {
                        usage();
                        return false;
                    }
                    setConfigFile(TestExec.lookupLisaPropsValue(args[++i]));
                    break;
                }
            }

            // now the options
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-m")) {
                    if (i + 1 == args.length) {
                        usage();
                        return false;
                    }
                    trName = args[++i];
                    trName = TestExec.lookupLisaPropsValue(trName);
                    // "local" is replaced by the default registry URL.
                    if ("local".equals(trName)) {
                        System.out.println(ModuleCore.resources.get("autogen.testing.StagedSuite.str.17"));
                        trName = NetConstants.getDefaultRegistryUrl();
                    }
                } else if (args[i].equalsIgnoreCase("-u")) {
                    // -u and -p read the next argument without a bounds check.
                    user = args[++i];
                } else if (args[i].equalsIgnoreCase("-p")) {
                    password = args[++i];
                }
            }

            // contact the registry
            try {
                TestRegistry tr = Environment.getTestRegistry();
                // if we aren't already connected to a TR
                if (tr == null) {
                    tr = Environment.setTestRegistry(trName);
                } else {
                    // if they didn't set a TR name, don't try to connect to a
                    // different TR
                    if ((trName != null) && !trName.equals(tr.getName())) {
                        cat.warn("Cannot connect to Registry " + trName
                            + ", already connected to Registry " + tr.getName());
                    }
                }

                // With security on, explicit credentials must both be given. Otherwise the default
                // runtime user must authenticate, or setup fails.
                if (tr.isSecurityEnabled()) {
                    if ((user != null) && (password != null)) {
                        System.out.println(ModuleCore.resources.get("autogen.testing.StagedSuite.str.19"));

                        Map<String, String> credentials =
                            LisaSecurityManager.getCredentials(args);
                        if (LisaSecurityManager.authenticateUser(credentials) == null) {
                            throw new Exception(ModuleCore.resources.get("autogen.testing.StagedSuite.str.20"));
                        }
                        System.out.println(ModuleCore.resources.get("autogen.testing.StagedSuite.str.21"));
                    } else {
                        if (LisaSecurityManager.authenticateDefaultRuntimeUser() == null) {
                            System.out.println(ModuleCore.resources.get("autogen.testing.StagedSuite.str.18"));
                            usage();
                            return false;
                        }
                        System.out
                            .println("Warning:: Security is enabled but no user credentials were supplied.");
                        System.out.println("Warning:: Using default runtime user credentials");
                    }
                }
            } catch (Exception ex) {
                System.out.println(ModuleLegacy.resources.get("testing.rr.badtr")
                    + " " + ex.getMessage());
                ex.printStackTrace(System.out);
                return false;
            }

            // now pull it off
            for (int i = 0; i < args.length; i++) {
                String sw = args[i];
                if (sw.equalsIgnoreCase("-1") || sw.equalsIgnoreCase("-spec")) {
                    if (i + 1 == args.length) {
                        usage();
                        return false;
                    }
                    String sing = args[++i];

                    sing = TestExec.lookupLisaPropsValue(sing);
                    addSingleRegression(sing);
                } else if (sw.equalsIgnoreCase("-m")) {
                    i++;

                } else if (sw.equalsIgnoreCase("-mari")) {
                    if (i + 1 == args.length) {
                        usage();
                        return false;
                    }
                    String marInfoName = args[++i];

                    marInfoName = TestExec.lookupLisaPropsValue(marInfoName);
                    addTestByMARInfo(marInfoName);
                } else if (sw.equalsIgnoreCase("-mar")) {
                    if (i + 1 == args.length) {
                        usage();
                        return false;
                    }
                    String marName = args[++i];

                    marName = TestExec.lookupLisaPropsValue(marName);
                    ModelArchive mar = new ModelArchive(new File(marName));
                    ModelArchiveInfo marInfo = mar.getMARInfo();
                    // A suite archive goes through the suite path. A test archive is added as one
                    // regression under its file name.
                    if (marInfo.getType() != ModelArchiveInfoType.TEST
                        && marInfo.getType() != ModelArchiveInfoType.TEST_MONITOR) {
                        setModelArchive(mar);
                    } else {
                        setModelArchive(mar, marInfo.getType(), marName);
                    }
                } else if (sw.equalsIgnoreCase("-s") || sw.equalsIgnoreCase("-f")) {
                    if (i + 1 == args.length) {
                        usage();
                        return false;
                    }
                    String doc = args[++i];

                    doc = TestExec.lookupLisaPropsValue(doc);
                    addRegressions(doc);
                } else if (sw.equalsIgnoreCase("-preview")) {
                    setPreview(true);
                } else if (sw.equalsIgnoreCase("-config")) {
                    i++;
                } else if (sw.equalsIgnoreCase("-u")) {
                    i++;
                } else if (sw.equalsIgnoreCase("-p")) {
                    i++;
                } else {
                    usage();
                    return false;
                }
            }

            return true;

        } catch (Exception ex) {
            cat.info(ModuleLegacy.resources.get("testing.rr.badparam") + " "
                + ex.toString(), ex);
            System.out.println(ModuleLegacy.resources.get("testing.rr.badparam")
                + " " + ex.toString());
            usage();
            throw new RuntimeException(ex);
        }
    }

    /**
     * This takes the suite and runs in a text mode, with results routed to the
     * print stream.
     * 
     * @param pw
     *          the PrintStream to show a textual report to.
     * @return the number of failed tests
     */
    public int runTextRegression(PrintStream pw) {
        // Tests run through the JUnit text runner instead of runNative, so setup and teardown
        // tests are not run here.
        notifySuiteStarted();

        junit.textui.TestRunner.run(getSuite());

        // print a summary of any failures
        if (failedTests.size() > 0) {
            PrintWriter o = new PrintWriter(pw);
            o.println();
            buildFailureSummary(o);
        }

        try {
            notifySuiteFinished();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }

        // The return value is the failure count, which main uses as the exit code. Aborted tests
        // are not included.
        return failedTests.size();
    }

    /**
     * Print a textual failure summary.
     * 
     * @param o
     *          a writer to the output
     */
    public void buildFailureSummary(PrintWriter o) {
        // Each failure prints its failed audit term and its exception stack trace when these
        // exist.
        if (failedTests.size() == 0) {
            return;
        }

        o.print(ModuleLegacy.resources.get("testing.rr.failuresummary"));
        for (RegressionRunner rr : failedTests) {
            o.print(" " + rr.getTestCase() + " : ");
            if ((rr.getTestAuditor() != null)
                && (rr.getTestAuditor().getFailedTerm() != null)) {
                o.print(ModuleLegacy.resources.get("testing.rr.failedterm") + " ");
                o.println(rr.getTestAuditor().getFailedTerm().toString());
            }
            if (rr.getFailException() != null) {
                o.print(ModuleLegacy.resources.get("testing.rr.ex") + " ");
                o.print(rr.getFailException().toString());
                rr.getFailException().printStackTrace(o);
            }
        }
        o.flush();
    }

    /**
     * Command-line entry point. Exits with the number of failed tests, 1 if
     * the arguments could not be set up, or 255 on an unexpected error.
     */
    public static void main(String[] args) {
        @SuppressWarnings("unused") Environment env =
            new Environment(
                ModuleLegacy.resources.get("testing.rr.title"),
                5);
        Environment.banner(ModuleLegacy.resources.get("testing.rr.banner"));

        try {
            StagedSuite ss = new StagedSuite();

            boolean setup = ss.setupRegression(args);
            // A setup that returns false exits with 1, while setup exceptions exit with 255.
            if (!setup) {
                System.exit(1);
            }
            int failed = ss.runTextRegression(System.out);

            // An exit code above 255 is reduced modulo 256 by most operating systems, so 256
            // failures can read as success.
            System.exit(failed);
        } catch (Throwable tw) {
            tw.printStackTrace();
            System.exit(255);
        }
    }

    public void setRunLocally(boolean runLocally) {
        this.runLocally = runLocally;
    }

    public boolean isRunLocally() {
        return runLocally;
    }

    public boolean isUseWhateverCoordinator() {
        return useWhateverCoordinator;
    }

    /**
     * @param useWhateverCoordinator
     *          The useWhateverCoordinator to set.
     */
    public void setUseWhateverCoordinator(boolean useWhateverCoordinator) {
        this.useWhateverCoordinator = useWhateverCoordinator;
    }

    /**
     * Unlike endTest(boolean), this stops again even if the status is 3.
     */
    @Override public void endTest(boolean immediately, boolean manually) throws RemoteException {
        stopRunningNative(immediately, manually);
    }
}
