/*
 * Builds the JUnit suite from a command line held in a system property and stages it through a
 * StagedSuite. If a user and an encrypted password are also given as system properties, they
 * replace the values after the -u and -p flags. The staged tests are nested inside a wrapper whose
 * run method sets the security token captured at build time, runs the start-up test, the tests and
 * the tear-down test, and always logs out. If building throws anything, a one-test suite holding
 * FailedToStage is returned instead, so the runner reports the staging error as a failed test
 * rather than aborting.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.StrUtil;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JUnitRunLISA generates the suite of tests to be executed under JUnit.
 */
public class JUnitRunLISA {
    /**
     * Static so that the nested FailedToStage constructor can log through it.
     */
    private static Log		log	= LogFactory.getLog(JUnitRunLISA.class.getName());

    /**
     * Read with an empty default, so a missing property yields an empty argument list rather than
     * null.
     */
    public static final String	TEST_CMDLINE	= "lisa.TestSuiteCmdLine";

    /**
     * private JUnitRunLISA.
     */
    private JUnitRunLISA() {
    }

    /**
     * Called from the shutdown hook.
     */
    private void shutdown() {
        System.setProperty("laf.request", "laf/license.do");
        log.info("JUnitLISA shutdown called");
    }

    /**
     * JUnitRunLISA.FailedToStage is an object representing a test to run that failed to stage since we use this object as a pass through test.
     */
    public static class FailedToStage extends TestCase {
        /**
         * Kept so the error can be reported when the runner executes this case, which happens
         * later than suite() builds it.
         */
        private Throwable	tw;

        /**
         * JUnitRunLISA.FailedToStage creates a new failed stage object.
         * @param tw throwable causing the stage failure
         */
        public FailedToStage(final Throwable tw) {
            this.tw = tw;
            // Logged at construction, so the error shows up while the suite is being built, before
            // any test runs.
            log.error("Failed to stage test", tw);
        }

        /**
         * overridden runTest.
         * @see junit.framework.TestCase#runTest()
         */
        public void runTest() {
            String exStr = ExceptionUtils.exceptionToString(tw);
            System.out.println(exStr);
            System.out.println(tw);
            // fail() throws AssertionFailedError carrying the stack text, so JUnit records a
            // failure of this one test.
            fail(ModuleCore.resources.get("autogen.testing.JUnitRunLISA.FailedToStage.str.0", new String[] { exStr }));
        }
    }

    /**
     * Builds the suite to run from the command line held in the lisa.TestSuiteCmdLine property.
     */
    public static TestSuite suite() {
        try {
            // Constructed only for its side effects; the instance is not kept.
            new Environment(ModuleLegacy.resources.get("testing.rr.title"), 4);
            Environment.banner(ModuleLegacy.resources.get("testing.rr.banner"));
            String user = System.getProperty("lisa.ant.junit.user");
            String pswd = System.getProperty("lisa.ant.junit.password_enc");
            final JUnitRunLISA runLisa = new JUnitRunLISA();
            // shutdown() runs only when the JVM exits, through this hook.
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    runLisa.shutdown();
                }
            });
            String text = System.getProperty(TEST_CMDLINE, "");
            String cmdline[] = StrUtil.translateCommandLine(text);
            // if we have a user and password block then use it (this can be an encr password)
            if (StrUtil.isNotEmpty(user) && StrUtil.isNotEmpty(pswd)) {
                String unEncrypted = AESCrypto.decrypt(pswd);
                for (int i = 0; i < cmdline.length; i++) {
                    if (cmdline[i].equalsIgnoreCase("-u")) {
                        // The pre-increment skips the value slot, so the replaced value is not
                        // examined again as a flag.
                        cmdline[++i] = user;
                    } else if (cmdline[i].equalsIgnoreCase("-p")) {
                        cmdline[++i] = unEncrypted /* override */;
                    }
                }
            }
            StagedSuite ss = new StagedSuite();
            ss.setJUnitMode(true);
            ss.setUseWhateverCoordinator(true);
            // A false result is thrown here and caught below, so it also ends up as a
            // FailedToStage test.
            if (!ss.setupRegression(cmdline)) {
                throw new Exception(ModuleCore.resources.get("autogen.testing.JUnitRunLISA.str.0", new String[] { text }));
            }
            User user1 = LisaSecurityManager.getCurrentUser();
            // Captured now, after staging, so the wrapper can restore it when the runner later
            // calls run.
            final String currentSecurityToken = LisaSecurityManager.getCurrentSecurityToken();
            if (user1 != null) {
                System.out.println(ModuleCore.resources.get("autogen.testing.JUnitRunLISA.str.1", new String[] { user1.getUniqueId() }));
            }
            TestSuite suite = ss.getSuite();
            // The printed count covers only the staged tests, not the start-up or tear-down tests.
            System.out.println(ModuleLegacy.resources.get("testing.junitrlisa.running") + " " + suite.countTestCases());
            TestSuite wrapper = getTestSuite(ss, currentSecurityToken);
            // Nesting puts the staged tests inside the wrapper's start-up and tear-down handling.
            wrapper.addTest(suite);
            return wrapper;
        } catch (Throwable tw) {
            final String currentSecurityToken = LisaSecurityManager.getCurrentSecurityToken();
            // Sets the token for the run and logs out afterwards like the normal wrapper, but runs
            // no start-up or tear-down test.
            TestSuite ts = new TestSuite() {

                public void run(TestResult result) {
                    try {
                        LisaSecurityManager.setCurrentSecurityToken(currentSecurityToken);
                        super.run(result);
                    } finally {
                        LisaSecurityManager.logout();
                    }
                }

            };
            ts.addTest(new FailedToStage(tw));
            return ts;
        }
    }

    public static TestSuite getTestSuite(final StagedSuite ss, final String currentSecurityToken) {
        // Wrap our suite to manage proper user setting
        // before and after test. This handles ant or test runner
        // execution.
        TestSuite wrapper = new TestSuite() {
            public void run(TestResult result) {
                // Is true only while super.run is in progress. After an exception, tear-down
                // therefore runs again only if start-up passed. If runTearDownTest itself throws,
                // it is not retried.
                boolean tearDownDue = false;
                try {
                    LisaSecurityManager.setCurrentSecurityToken(currentSecurityToken);
                    ss.notifySuiteStarted();
                    if (!ss.runStartUpTest()) {
                        // If the start-up test fails, no staged test runs and notifySuiteFinished
                        // is not called; the finally block still logs out.
                        return;
                    }
                    tearDownDue = true;
                    super.run(result);
                    tearDownDue = false;
                    ss.runTearDownTest();
                    ss.notifySuiteFinished();
                } catch (Throwable th) {
                    th.printStackTrace();
                    // The error is recorded against the wrapper suite itself.
                    result.addError(this, th);
                    if (tearDownDue) {
                        try {
                            ss.runTearDownTest();
                            ss.notifySuiteFinished();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            result.addError(this, t);
                        }
                    }
                } finally {
                    LisaSecurityManager.logout();
                }
            }
        };
        return wrapper;
    }
}
