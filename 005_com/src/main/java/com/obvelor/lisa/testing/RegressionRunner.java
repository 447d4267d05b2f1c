/*
 * Stages and runs one test, or one nested suite, for a StagedSuite and reports the outcome back to
 * that suite. The three constructors take a model archive file (test or suite), a model archive
 * info file (test only), or a staging document with a test case and a config; all of them store
 * their fields through setMetaData. runTest calls initialize, which stages a Coordinator and
 * registers the suite as its event listener, and then execute, which runs the test, checks it with
 * an optional TestAuditor and tells the suite whether it passed, failed or aborted. cleanup
 * detaches and destroys the Coordinator. The flags run, running and active, with failException and
 * ta, then drive didRegressionFail, didRegressionAbort and makeStatusMsg. In JUnit mode every
 * failure is also raised through fail().
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegressionRunner extends TestCase implements LisaTestCase {
    private static Log			cat						= LogFactory.getLog(RegressionRunner.class.getName());

    /**
     * Used when no staging document is given, both by initialize and by getStagingDocPath.
     */
    private static final String		DEFAULT_STAGING_DOC		= "com.obvelor.lisa.files.Run1User1Cycle.stg";

    private StagedSuite				ss;
    private String				marFileName;
    private String				marInfoFileName;
    private String				stagingDoc;
    private String				testCase;
    private String				configFile;
    private String				csName;
    private String				taDoc;
    private String				suiteDocFullPath;
    /**
     * Null unless setAttributes was called before initialize.
     */
    private Map<String, String>	attrs;
    /**
     * Holds the Coordinator from the latest staging; it is null before initialize and after
     * cleanup.
     */
    private Coordinator			c;
    private TestAuditor			ta;
    /**
     * Is set when staging or running throws, and cleared at each initialize.
     */
    private Throwable			failException;
    /**
     * Is set only by the model archive file constructor and stays false for the other two. It
     * changes the name format and makes initialize stage a nested suite.
     */
    private boolean				archiveIsSuite;
    /**
     * cleanup sets this to the active flag. running is true from initialize until cleanup.
     */
    private boolean				run;
    private boolean				running;
    private boolean				active					= true;		// whether we can run

    /**
     * When true, initialize registers the listener with the load test event filter.
     */
    private boolean				isLoadTest;

    public RegressionRunner(StagedSuite ss, String marFileName, String csName, String taDoc, String suiteDocFullPath) {
        super("runTest");
        this.marFileName = marFileName;
        // The archive's info decides the mode. marInfoFileName is passed as null, so the
        // parameters are not resolved against a project root, and active is forced to true.
        ModelArchive mar = new ModelArchive(new File(this.marFileName));
        ModelArchiveInfo marInfo = mar.getMARInfo();
        switch (marInfo.getType()) {
            case TEST:
                setMetaData(ss, null, marInfo, csName, taDoc, suiteDocFullPath, true);
                archiveIsSuite = false;
                break;
            case SUITE:
                setMetaData(ss, null, marInfo, csName, taDoc, suiteDocFullPath, true);
                archiveIsSuite = true;
                break;
            default:
                // Any archive type other than TEST or SUITE throws IllegalArgumentException.
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.1"));
        }
    }

    public RegressionRunner(StagedSuite ss, String marInfoFileName, String csName, String taDoc,
            String suiteDocFullPath, boolean active) {
        super("runTest");
        ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(marInfoFileName));
        // Only TEST info files are accepted here.
        if (marInfo.getType() != ModelArchiveInfoType.TEST) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.2"));
        }
        setMetaData(ss, marInfoFileName, marInfo, csName, taDoc, suiteDocFullPath, active);
    }

    public RegressionRunner(StagedSuite ss, String stagingDoc, String testCase, String configFile, String csName,
            String taDoc, String suiteDocFullPath, boolean active) {
        super("runTest");
        setMetaData(ss, null, stagingDoc, testCase, configFile, csName, taDoc, suiteDocFullPath, active);
    }

    private void setMetaData(StagedSuite ss, String marInfoFileName, ModelArchiveInfo marInfo, String csName,
            String taDoc, String suiteDocFullPath, boolean active) {
        String testCase = marInfo.getDeploymentParameter("PrimaryAsset");
        String stagingDoc = marInfo.getDeploymentParameter("StagingDocument");
        String configFile = marInfo.getDeploymentParameter("Configuration");
        // A project root is looked up only when an info file path exists. Resolution under it
        // happens only if a root was found; otherwise the deployment parameters are used exactly
        // as stored.
        String projectRoot = marInfoFileName == null ? null : ProjectManager.getProjectRoot(marInfoFileName);
        if (projectRoot != null) {
            // The test case is always resolved; the staging document and the configuration are
            // resolved only when present.
            testCase = ModelArchiveUtils.asFileName(projectRoot, testCase);
            if (stagingDoc != null) {
                stagingDoc = ModelArchiveUtils.asFileName(projectRoot, stagingDoc);
            }
            if (configFile != null) {
                configFile = ModelArchiveUtils.asFileName(projectRoot, configFile);
            }
        }
        setMetaData(ss, marInfoFileName, stagingDoc, testCase, configFile, csName, taDoc, suiteDocFullPath, active);
    }

    private void setMetaData(StagedSuite ss, String marInfoFileName, String stagingDoc, String testCase,
            String configFile, String csName, String taDoc, String suiteDocFullPath, boolean active) {
        if (cat.isDebugEnabled()) {
            cat.debug("Creating " + stagingDoc + "-" + testCase + "-" + taDoc);
        }
        this.ss = ss;
        this.marInfoFileName = marInfoFileName;
        this.stagingDoc = stagingDoc;
        this.testCase = testCase;
        this.configFile = configFile;
        this.csName = csName;
        this.taDoc = taDoc;
        this.suiteDocFullPath = suiteDocFullPath;
        this.active = active;
    }

    /**
     * @see junit.framework.TestCase#getName()
     */
    public String getName() {
        StringBuffer sb = new StringBuffer(128);
        String type = (archiveIsSuite ? "suite" : "test");

        // Boolean.getBoolean reads the system property, so long names appear only when it equals
        // "true".
        if (Boolean.getBoolean("lisa.junit.long.names")) {
            sb.append(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.3")).append(type).append("|").append(StrUtil.safeString(testCase));
            if (!archiveIsSuite) {
                sb.append(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.4")).append(StrUtil.safeString(stagingDoc));
            }
            sb.append(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.5")).append(StrUtil.safeString(suiteDocFullPath));
        } else {
            // The short form joins base names with "|". Example: tests/a.tst, s/run.stg,
            // suites/all.ste and no config give "a.tst|run.stg|all.ste". Only this form appends
            // the config file, and only when it is non-empty.
            sb.append(new File(StrUtil.safeString(testCase)).getName());
            if (!archiveIsSuite) {
                sb.append("|").append(new File(StrUtil.safeString(stagingDoc)).getName());
            }
            sb.append("|").append(new File(StrUtil.safeString(suiteDocFullPath)).getName());
            String configFile = StrUtil.safeString(this.configFile);
            if (!StrUtil.isEmpty(configFile)) {
                sb.append("|").append(new File(configFile).getName());
            }
        }

        return sb.toString();
    }

    public Coordinator getRunningCoordinator() {
        return c;
    }

    /**
     * Custom test method for running.
     */
    public void runTest() {
        if (cat.isDebugEnabled()) {
            cat.debug("Now going to stage and run test " + testCase);
        }
        // In preview mode nothing is staged or run, so JUnit counts the test as passing without
        // doing any work.
        if (!ss.isPreview()) {
            initialize();
            execute();
        }
    }

    /**
     * Initialize/Stage the test.
     */
    public void initialize() {
        if (cat.isDebugEnabled()) {
            cat.debug("(initialize) enter: testCase=" + testCase);
            if (attrs != null) {
                cat.debug("(initialize) this.attrs.PARENT_SUITE_RUN_ID: " + attrs.get("PARENT_SUITE_RUN_ID"));
            }
            if ((ss != null) && (ss.getSuiteExecHistory() != null)) {
                cat.debug("(initialize) this.ss.suiteExecHistory. " + ss.getSuiteExecHistory().getStagingUnique());
            }
        }
        // Per-run state is reset so that the results of a previous run do not carry into this one.
        ta = null;
        failException = null;
        run = false;
        running = true;
        try {
            // A model archive file takes precedence; a staging document is used when there is no
            // info file; otherwise the info file is used.
            if (marFileName != null) {
                if (archiveIsSuite) {
                    // For a nested suite, the new StagedSuite itself acts as the Coordinator, with
                    // the outer suite's client as its parent.
                    StagedSuite nested = new StagedSuite(); // cool to just
                                                            // create here, this
                                                            // is a nested
                                                            // suite!
                    ModelArchive mar = new ModelArchive(new File(marFileName));
                    nested.setParent(ss.getClient());
                    nested.setModelArchive(mar);
                    c = nested;
                } else {
                    c = TestRunner.stageTestByMAR(ss, marFileName, csName, attrs);
                }
            } else if (marInfoFileName == null) {
                ModelArchiveInfo ssMari = ss.getMARInfo();
                if (StrUtil.isEmpty(stagingDoc)) {
                    // fallback to default
                    stagingDoc = RegressionRunner.DEFAULT_STAGING_DOC;
                }
                c = TestRunner.stageTest(ss, stagingDoc, testCase, configFile, csName,
                        ssMari == null ? null : ssMari.getExtraFileNames(), attrs);
            } else {
                c = TestRunner.stageTestFromMARInfo(ss, marInfoFileName, csName);
            }
            // Load tests get loadTestFilter. Otherwise the suite's own filter is used when
            // Environment.isL2w() holds, else SUITE_TEST_EVENT_SET. cleanup removes this listener.
            c.addTestEventListener(ss,
                    isLoadTest ? TestEvent.loadTestFilter
                            : (Environment.isL2w() ? ss.getEventFilter() : TestEvent.SUITE_TEST_EVENT_SET));
            ss.notifyTestStaged(this);
        } catch (final Throwable e) {
            cat.error("Failed to stage test " + testCase, e);
            ss.notifyTestNotStaged(this);
            String msg = ModuleCore.resources.get("autogen.testing.RegressionRunner.str.6", new String[] { ExceptionUtils.exceptionToString(e) });
            System.out.println(msg);
            failException = e;
            ss.getFailedTests().add(this);
            ss.notifyTestFailed(this);
            ss.getSuiteExecHistory().addTestFailedToStage(testCase + "|" + stagingDoc + "|" + msg);
            if (ss.isJUnitMode()) {
                cleanup();
                fail(msg);
            }
        }
    }

    /**
     * Execute the test if it was layed on properly.
     */
    public void execute() {
        // Staging failed, so nothing runs. cleanup then sets run to active, which makes
        // didRegressionFail true for an active runner.
        if (failException != null) {
            cleanup();
            return;
        }
        long startTime = System.currentTimeMillis();
        try {
            if (!StrUtil.isEmpty(taDoc)) {
                // Without an auditor document, a run that completes without throwing always counts
                // as passed.
                ta = new TestAuditor(c, taDoc);
            }
            // Only JUnit mode passes System.out as the output stream; otherwise null is passed.
            TestRunner.runThisTest(null, c, 0, ss.isJUnitMode() ? System.out : null, TestRunner.ExecutionMode.Standalone);
            if (ta != null) {
                // Waits up to the timeout for pending events before the post audit examines them.
                ta.waitForEvents(HistoryWriteSupport.EVENT_WAIT_TIMEOUT);
                ta.performPostAudit();
            }
            if (ta != null && ta.aborted()) { // aborted is checked before failed
                ss.notifyTestAborted(this);
                ss.getAbortedTests().add(this);
                if (ss.isJUnitMode()) {
                    fail(TestAuditor.makeFailedTermMsg(testCase, ta.getAbortedTerm(), ta.getSavedEvents()));
                }
            } else if (ta != null && ta.failed()) {
                String suiteName = ss.getSuiteExecHistory().getName();
                String stagedSuiteId = ss.getSuiteExecHistory().getStagingUniqueId();
                cat.error("========================================================================");
                cat.error(String.format("Suite failed: %s  StagingUniqueId: %s  Condition: %s%n", suiteName,
                        stagedSuiteId, ta.getFailedTerm().getFailMessage()));
                cat.error("========================================================================");

                ss.notifyTestFailed(this);
                ss.getFailedTests().add(this);
                if (ss.isJUnitMode()) {
                    fail(TestAuditor.makeFailedTermMsg(testCase, ta.getFailedTerm(), ta.getSavedEvents()));
                }
            } else {
                ss.notifyTestPassed(this);
            }
        } catch (AssertionFailedError af) {
            throw af;
        } catch (Throwable e) {
            String msg = ModuleCore.resources.get("autogen.testing.RegressionRunner.str.7", new String[] { e.toString(), testCase });
            cat.error(msg, e);
            failException = e;
            ss.getFailedTests().add(this);
            ss.notifyTestFailed(this);
            // In JUnit mode the stack trace is appended to the failure message.
            if (ss.isJUnitMode()) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                msg = msg +  ModuleCore.resources.get("autogen.testing.RegressionRunner.str.8", new String[] { sw.toString() });
                fail(msg);
            }
        } finally {
            // Runs whether the test passed, failed or fail() threw.
            cleanup();
            long totalRunTime = (System.currentTimeMillis() - startTime);
            cat.debug("Finished running " + this + ". Overall exec time was " + totalRunTime + " ms");
        }
    }

    /**
     * On completion clean up the resources made.
     */
    private void cleanup() {
        running = false;
        // An inactive runner never counts as having run, so didRegressionFail and
        // didRegressionAbort both stay false for it.
        run = active; // if I was active we can consider me to have run
        if (ta != null) {
            ta.detach();
        }
        if (c != null) {
            try {
                // Listener removal and destroy are in separate try blocks, so a failed removal
                // still lets destroy run. Setting c to null makes a second cleanup call skip the
                // Coordinator.
                c.removeTestEventListener(ss);
            } catch (RemoteException rex) {
                cat.info("Could not remote from Coordinator: " + rex.getMessage(), rex);
            }
            try {
                c.destroy();
            } catch (Throwable th) {
                // Catch everything since we are being paranoid,
                // and dont want any failed tests to kill us.
                cat.error("Error cleaning up after a suite or test.", th);
            }
            c = null;
        }
    }

    public String getTestCase() {
        return testCase;
    }

    public String getStagingDoc() {
        return stagingDoc;
    }

    public void setTestCase(String testCase) {
        this.testCase = testCase;
    }

    public Throwable getFailException() {
        return failException;
    }

    public TestAuditor getTestAuditor() {
        return ta;
    }

    public boolean didRegressionFail() {
        // Requires that cleanup has marked the test as run, plus either a recorded exception or a
        // failed term from the auditor.
        return run && (failException != null || (ta != null && ta.getFailedTerm() != null));
    }

    public boolean didRegressionAbort() {
        // Counts as an abort only when the aborted term is an EventTerm whose event id is an
        // abort-error event.
        return (run && ta != null && ta.getAbortedTerm() != null && ta.getAbortedTerm() instanceof EventTerm
                && TestEvent.isAbortErrorEventID(((EventTerm) ta.getAbortedTerm()).getEventId()));
    }

    public String makeStatusMsg() {
        // Checks in order: inactive, not yet run (running or not started), exception, failed term,
        // aborted term, passed. Example: an active runner whose staging threw has run set to true
        // by cleanup, so it reports the exception message.
        if (!active) {
            return ModuleCore.resources.get("autogen.testing.RegressionRunner.str.9", new String[] { testCase });
        }
        if (!run) {
            if (running) {
                return ModuleCore.resources.get("autogen.testing.RegressionRunner.str.10", new String[] { testCase });
            }
            return ModuleCore.resources.get("autogen.testing.RegressionRunner.str.11", new String[] { testCase });
        }
        if (failException != null) {
            String msg = LisaException.exceptionToString(ModuleCore.resources.get("autogen.testing.RegressionRunner.str.12", new String[] { testCase }), null, failException.toString(),
                    failException);
            return msg;
        }
        if (ta != null && ta.getFailedTerm() != null) {
            return TestAuditor.makeFailedTermMsg(testCase, ta.getFailedTerm(), ta.getSavedEvents());
        }
        if (ta != null && ta.getAbortedTerm() != null) {
            return TestAuditor.makeFailedTermMsg(testCase, ta.getAbortedTerm(), ta.getSavedEvents());
        }
        return ModuleCore.resources.get("autogen.testing.RegressionRunner.str.13", new String[] { testCase });
    }

    public String toString() {
        // Example: tests/a.tst gives "a.tst (tests)".
        File f = new File(testCase);
        String path = StrUtil.safeString(f.getParent());
        return f.getName() + " (" + path + ")";
    }

    public boolean hasRun() {
        return run;
    }

    public boolean isRunnning() {
        return running;
    }

    public String getSuiteDocFullPath() {
        return suiteDocFullPath;
    }

    /**
     * @return Returns the active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active The active to set.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLisaTestName() {
        try {
            return com.obvelor.lisa.test.TestCase.loadTestCaseName(testCase);
        } catch (Exception e) {
            String error = ModuleCore.resources.get("autogen.testing.RegressionRunner.str.14", new String[] { testCase, e.getMessage() });
            cat.error(error, e);
            return error;
        }
    }

    public String getDocumentation() {
        try {
            return com.obvelor.lisa.test.TestCase.loadTestCaseDocumentation(testCase);
        } catch (Exception e) {
            String error = ModuleCore.resources.get("autogen.testing.RegressionRunner.str.15", new String[] { testCase, e.getMessage() });
            cat.error(error, e);
            return error;
        }
    }

    public String getTestCasePath() {
        return TestExec.lookupLisaPropsValue(testCase);
    }

    public String getStagingDocPath() {
        // Applies the same default as initialize when no staging document is set.
        return StrUtil.isEmpty(stagingDoc) ? DEFAULT_STAGING_DOC : TestExec.lookupLisaPropsValue(stagingDoc);
    }

    public String getSuitePath() {
        return TestExec.lookupLisaPropsValue(suiteDocFullPath);
    }

    public void updateEventListener(int[] eventFilter) throws RemoteException {
        // Needs a staged Coordinator, so it only applies between initialize and cleanup, while c
        // is non-null.
        c.removeTestEventListener(ss);
        c.addTestEventListener(ss, eventFilter);
    }

    public void configureForLoadTest() {
        // Takes effect only if called before initialize, which is where the filter is chosen.
        isLoadTest = true;
    }
    
    /**
     * Explicitly assign the attributes passed on when staging.
     */ 
    public void setAttributes(Map<String, String> attrs) {
        // Must be set before initialize. Only stageTestByMAR and stageTest receive these
        // attributes; info-file staging and nested suites do not.
        this.attrs = attrs;
    }

}
