package com.obvelor.lisa.coordinator;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.lisa.testing.TeamCityEmitter;
import com.obvelor.lisa.testing.TestAuditor;
import com.obvelor.lisa.utils.ErrorReportGenerator;
import com.obvelor.lisa.utils.TestResultsEventListener;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Command-line client used for running tests, suites and virtual services.
 */
public class TestRunner
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    public enum ExecutionMode { Standalone, Embedded }
    private static Log            log                     = LogFactory.getLog(TestRunner.class);
    private static final int      TEST_FAILED             = 1;
    private static final int      MAX_FAILED_TESTS_EXIT_CODE = 250;
    private static               String HISTORY_REPORT_XSL_PATH = "com/obvelor/lisa/gui/xsl/history-report.xsl";
    /**
     * This flag makes initialize run its setup at most once per JVM. The synchronized initialize
     * methods guard it.
     */
    private static boolean        initializationComplete  = false;
    private TestRunnerConfiguration testRunnerConfiguration;
    private static boolean teamcity = false;
    private static TeamCityEmitter teamCityEmitter;
    // the staged suite and coordinator, ended on shutdown
    static StagedSuite stagedSuite = null;
    static Coordinator coordinator = null;
    // the test registry name of the current run
    private static String staticTrName;
    
    private static TestEventListener globalCustomListener;
    private static int[] globalCustomListenerEventFilter;
    
    /**
     * Sets a global test event listener that will be added to each coordinator run
     * in this JVM for which no custom listener was given.
     * USE WITH CAUTION - if you set this and run multiple tests in the same JVM,
     * then all tests in that JVM will report to this listener.
     * @param listener to add on all coordinators run within this JVM. Set to null to reset.
     * @param eventFilter the events to filter for the listener.
     */
    public static void setGlobalCustomListener(TestEventListener listener, int[] eventFilter) {
    	globalCustomListener = listener;
    	globalCustomListenerEventFilter = eventFilter;
    }
    
    /**
     * Create a new testrunner with the given TestRunnerConfiguration.
     * @param testRunnerConfiguration Configuration to be used by this TestRunner.
     */
    public TestRunner(TestRunnerConfiguration testRunnerConfiguration) {
    	this.testRunnerConfiguration = testRunnerConfiguration;
    }
    
    /**
     * Return TestRunner's TestRunnerConfiguration
     * @return the TestRunnerConfiguration instance created for this TestRunner
     */
    public TestRunnerConfiguration getTestRunnerConfiguration() {
    	return testRunnerConfiguration;
    }
    
    /**
     * Print the usage string for this program.
     */
    private static void usage()
    {
        String key = "trunner.usage.";

        for (String  l: ModuleLegacy.resources.getAll(key))
        {
            if (l == null || l.length() == 0)
            {
                // assume end of stream
                break;
            }
            else if ("<empty>".equals(l))
            {
                // we have an empty line in the props file
                continue;
            }
            else
            {
                System.out.println(l);
            }
        }
    }   // EOM

    /**
     * Utility method for executing executing a MAR file.  
     * @param marFile Location of test archive to execute
     * @param autoStart startup without user interface?
     * @return Test completion status code (0=pass, non-zero=fail)
     * @throws Exception passes on anything that might happen. Should exit.
     */
    public static int execSuite(String marFile, boolean autoStart)
    throws Exception
    {
        return execSuite(marFile, null, null, autoStart, null, null);
    }

    /**
     * Utility method for executing a test suite
     * @param suiteFile test suite to execute
     * @param configFile configuration to use for execution
     * @param autoStart startup without user interface?
     * @return Test completion status code (0=pass, non-zero=fail)
     * @throws Exception passes on anything that might happen. Should exit.
     */
    public static int execSuite(String suiteFile, String configFile, boolean autoStart)
    throws Exception
    {
        return execSuite(null, suiteFile, configFile, autoStart, null, null);
    }

    /**
     * Common method for executing tests or suites.
     * @param marFile model archive
     * @param suiteFile test suite name
     * @param configFile configuration name
     * @param autoStart do we start the test or wait for the user to begin?
     * @param customListener a custom listener to add to the test.
     * @param customListenerEventFilter the filter to apply to the custom listener.
     */
    private static int execSuite(String marFile, String suiteFile, String configFile, boolean autoStart,
    		TestEventListener customListener, int[] customListenerEventFilter)
    throws Exception
    {
        if (!autoStart)
        {
            getEnterKey();
        }

        stagedSuite = new StagedSuite();

        // TeamCity
        if(teamcity){
            teamCityEmitter = new TeamCityEmitter();
            stagedSuite.addTestEventListener(teamCityEmitter, TeamCityEmitter.eventFilter);
        }

        if ( marFile != null ) {
        	ModelArchive mar = new ModelArchive(new File(marFile));
        	stagedSuite.setModelArchive(mar);
        } else {
            stagedSuite.setConfigFile(configFile);
            stagedSuite.addRegressions(suiteFile);
        }

        // When no registry was named, the suite may send each test to any available
        // coordinator.
        if (staticTrName == null) {
            stagedSuite.setUseWhateverCoordinator(true);
        }
        if (customListener != null) {
        	stagedSuite.addTestEventListener(customListener, customListenerEventFilter, true);
        }
        stagedSuite.runNative();

        // Sleep for a bit before issuing these messages
        try {
            // The one-second pause comes before the summary is printed, so that output still in
            // flight from the run does not interleave with it.
            Thread.sleep((long)1000);
        } catch (InterruptedException e) {
        }

        PrintWriter pw = new PrintWriter(System.out);
        stagedSuite.buildFailureSummary(pw);
        pw.flush();
        return buildSuiteMessage(stagedSuite);
    } // EOM

    public static int buildSuiteMessage(StagedSuite stagedSuite) {
        List<RegressionRunner> failedTestList = stagedSuite.getFailedTests();
        List<RegressionRunner> abortedTestList = stagedSuite.getAbortedTests();
        // output info about how the test run went.
      	StringBuilder msg = new StringBuilder();
      	// The passed count is taken as the completed tests minus the failed and aborted tests.
      	msg.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.78",new Object[] { Integer.valueOf(stagedSuite.getCompletedTests() - failedTestList.size() - abortedTestList.size()) }));
      	msg.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.79",new Object[] { Integer.valueOf(failedTestList.size()), buildTestNameString(failedTestList) }));
        msg.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.80",new Object[] { Integer.valueOf(abortedTestList.size()), buildTestNameString(abortedTestList) }));
        msg.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.81",new Object[] { Integer.valueOf(stagedSuite.getCompletedTests()) }));
        log.info(msg.toString());
        System.out.println(msg.toString());
        /** TeamCity **/
        if(teamcity){
            teamCityEmitter.normal(msg.toString());
        }

        // The exit code is the number of failed and aborted tests, capped at 250. This keeps
        // values above 250 free for usage and launch errors, such as 252, 254 and 255. For
        // example, 300 failures give an exit code of 250.
        return Math.min(failedTestList.size() + abortedTestList.size(), MAX_FAILED_TESTS_EXIT_CODE);
    }
    /**
     * It takes list of RegressionRunner as parameter and return a bracketed, comma delimited string 
     * of the runners for reporting.
     */
    private static String buildTestNameString(List<RegressionRunner> list) {
        if (list != null && list.size() > 0) {
            StringBuilder sb = new StringBuilder("[");
            for (RegressionRunner rr : list) {
                sb.append("\n\t").append(rr.toString()).append(",");
            }
            // trim extra comma in the end 
            return sb.substring(0, sb.length() - 1) + "]";
        } else {
            return "";
        }
    }

    /**
     * Execute a test case using the supplied arguments.
     * @param labName the name of the lab used for authorization 
     * @param csName the coordinator service name, or null to lookup
     * @param marFile the name of test archive, or null to ignore
     * @param testRun the name of the staging document, or null to ignore
     * @param testName the name of test case, or null to ignore
     * @param configFile the name of config document, or null to ignore
     * @param autoStart do we start the test before the user asks to?
     * @param htmlReportPath Report html for cmd HTMLReport
     * @param testUpdateInterval testUpdateInterval seconds between test status updates
     * @param customListener a custom listener to add to the test.
     * @param customListenerEventFilter the filter to apply to the custom listener.
     * @param mode - must be Standalone for the code to invoke System.exit
     * @return exit code
     * @throws IOException if the MAR file cannot be read or any of the report file cannot be created.
     * @throws TestDefException if there is an error in the supplied MAR.
     * @throws TestRunException if there is an error running the test
     */
    private static int execSingle(String labName, String csName, String marFile,
            String testRun, String testName, String configFile, boolean autoStart, String htmlReportPath, int testUpdateInterval,
            TestEventListener customListener, int[] customListenerEventFilter, ExecutionMode mode, Map<String, String> attrs) 
            throws IOException, TestDefException,TestRunException {
        if (log.isDebugEnabled()) {
            log.debug("(execSingle) labName:" + StrUtil.safeString(labName) 
                    + " csName:" + StrUtil.safeString(csName));
        }

        try
        {
        	if ( marFile != null ) {
        		coordinator = stageTestByMAR(null, marFile, csName, attrs);
        	} else {
        		coordinator = stageTest(testRun, testName, configFile, csName, attrs);
        	}
        } 
        catch (Exception e)
        {
        	log.error("Failed to stage test!");
            throw new TestRunException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.2"), e);
        }

        if (!autoStart)
        {
            getEnterKey();
        }

        int exitCode;
        if (StringUtils.isNotBlank(htmlReportPath)) {
            exitCode = runThisTest(null, coordinator, testUpdateInterval, customListener == null ? System.out : null,
                	customListener, customListenerEventFilter, htmlReportPath, mode);
        } else {
            exitCode = runThisTest(null, coordinator, testUpdateInterval, customListener == null ? System.out : null,
                	customListener, customListenerEventFilter, null, mode);
        }
      
        if (log.isDebugEnabled()) {
            log.debug("(execSingle) exitCode = " + exitCode);
        }
        return exitCode;
    } // EOM

    /**
     * Execute a virtual service using the supplied arguments. 
     * @param marFile the name of the model archive, or null to ignore
     * @param configFile the name of config document, or null to ignore
     * @param autoStart do we start the test before the user asks to?
     * @param htmlReportPath Report html for cmd HTMLReport
     * @param testUpdateInterval testUpdateInterval seconds between test status updates
     * @param customListener a custom listener to add to the test.
     * @param customListenerEventFilter the filter to apply to the custom listener.
     * @return exit code
     * @throws IOException if the MAR file cannot be read or any of the report file cannot be created.
     * @throws TestDefException if there is an error in the supplied MAR.
     * @throws TestRunException if there is an error running the test
     */
    private static int execSingleVsm(String marFile, String vsmName,  
    								 String configFile, boolean autoStart, String htmlReportPath, int testUpdateInterval,
    								 TestEventListener customListener, int[] customListenerEventFilter, 
    								 ExecutionMode mode, Map<String, String> attrs)
    										 			throws IOException, TestDefException,TestRunException {
        if (log.isDebugEnabled()) {
            log.debug("(execSingleVsm)");
        }

        try
        {
        	if ( marFile != null ) {
        		coordinator = stageVsmByMAR(null, marFile, attrs);
        	} else {
        		coordinator = stageVsm(null, vsmName, configFile, attrs);
        	}
        } 
        catch (Exception e)
        {
        	log.error("Failed to stage virtual service!");
            throw new TestRunException("Failed to stage virtual service!", e);
        }

        if (!autoStart)
        {
            getEnterKey();
        }

        int exitCode;
        if (StringUtils.isNotBlank(htmlReportPath)) {
            exitCode = runThisTest(null, coordinator, testUpdateInterval, customListener == null ? System.out : null,
                	customListener, customListenerEventFilter, htmlReportPath, mode);
        } else {
            exitCode = runThisTest(null, coordinator, testUpdateInterval, customListener == null ? System.out : null,
                	customListener, customListenerEventFilter, null, mode);
        }
      
        if (log.isDebugEnabled()) {
            log.debug("(execSingle) exitCode = " + exitCode);
        }
        return exitCode;
    } // EOM

    /**
     * Wait for the enter key before we proceed.
     * @throws IOException
     */
    private static void getEnterKey()
    throws IOException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.print(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.3"));
        System.out.flush();
        br.readLine();
    }   // EOM

    /**
     * Start the (currently empty) SSL init thread.
     */
    private static void initCryptoInSeparateThread()
    {
        // The thread body is empty, so starting it does no work.
        Thread initThread = new Thread(new Runnable() {
            public void run() {
            }
        }, "Apache SSL init thread");
        initThread.start();
    }   // EOM

    /**
     * Initialize stuff, call once
     */
    public static synchronized void initialize()
    {
        initialize(ModuleLegacy.resources.get("trunner.envName"), 5);
    }

    public static synchronized void initialize(String appName, int appId)
    {
        if (! initializationComplete) {
            new Environment(appName, appId);
            Environment.banner(ModuleLegacy.resources.get("trunner.banner"));
            LisaProductInfo.welcome();
            
            initCryptoInSeparateThread();
    		initializationComplete = true;            
    		
        }
    }

    /**
     * Main entry point. Never returns as we exit.
     * @param args the user command-line args
     */
    public static void main(String[] args)
    {
        ExecutionMode mode = ExecutionMode.Standalone;
        TestRunner runner = null;
        // The code starts at 255 so that an exception thrown before execute returns still exits
        // non-zero from the finally block.
        Integer exitCode = 255;
        try {
            initialize(ModuleLegacy.resources.get("trunner.envName"), 5);
            exitCode = runPluginIfSpecified(args);
            // A plugin run replaces the normal command line. In Standalone mode exit() ends the VM
            // here.
            if (exitCode != null) {
                exit(mode,  exitCode, null);
            }
            
            TestRunnerConfiguration configuration = TestRunner.generateConfiguration(args);
            
            runner = new TestRunner(configuration);
            exitCode = TestRunner.execute(mode, runner, args);
            exit(mode, exitCode, null);
        }
        catch (TestRunException tre)
        {
            exit(mode, 254,  
            		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.4", 
            				new String[]{tre.getMessage(), StringUtils.left(ExceptionUtils.exceptionToString(tre), 1024)}));
        }
        catch (Exception e)
        {
            log.debug("main() - caught exception: " + e.toString(), e);
            System.out.println(ModuleLegacy.resources.get("trunner.ex") + " " + e.toString() + ExceptionUtils.exceptionToString(e));


            
            // teamcity
            if(teamcity && teamCityEmitter != null)
                teamCityEmitter.logException(e);

            
            badParamExit(mode,  ModuleCore.resources.get("autogen.coordinator.TestRunner.str.5"));
        } finally {
        	if (runner != null) {
        		runner.shutdown();
        	}
        	log.info("Exiting with code" + exitCode);
            System.exit(exitCode);
        }
        // This is reached only if System.exit in the finally block returns, which it does not do
        // normally.
        log.warn("Should never get here!!!  exitCode " + exitCode);
        System.exit(exitCode);
    } // EOM

    /**
     * Executes the TestRunnerPlugin class specified by the caller
     */
    protected static int executeTestRunnerPlugin(String pluginClassName, String[] args) throws Exception {
        Class<?> pluginClass = Class.forName(pluginClassName, true, Environment.getClassLoader());
        Method main = pluginClass.getMethod("main", new Class[] {String[].class});
        // The plugin must have a public no-argument constructor and a public main(String[]). The
        // main method is invoked on a new instance; a static main works too, because invoke
        // ignores the instance.
        main.invoke(pluginClass.newInstance(), new Object[] {args});
        // Whatever the plugin's main does, a normal return always yields exit code 0.
        return 0;
    }

    public static int executeTestRunnerPlugin(TestRunnerConfiguration testRunnerContext, String[] args) 
            throws Exception {
        int result = 0;
        String pluginClassName = getPluginClassName(testRunnerContext);
        if (pluginClassName != null && pluginClassName.trim().length() > 0) {
            result = executeTestRunnerPlugin(pluginClassName, args);
        }
        return result;
    }

    /**
     * Runs the plugin if specified by system property  "lisa-plugin"
     * @return the exit code specified by the plugin when it execution completes
     */
    public static Integer runPluginIfSpecified(String[] args) {
        Integer exitCode = null;

        String pluginClassName = getPluginClassName(null);
        if (pluginClassName != null && pluginClassName.trim().length() > 0) {  // Caller asked to use a plugin
            try {
                exitCode = executeTestRunnerPlugin(pluginClassName, args);
            } catch (ClassNotFoundException cnfe) {
                System.err.println(pluginClassName + " not found in Lisa classpath");
                exitCode = 255;
            } catch (InvocationTargetException ite) {
                System.out.println(ModuleLegacy.resources.get("trunner.ex") + " " 
                        + ite.getTargetException().toString());
                // An exception thrown inside the plugin's main is reported, but the run still
                // exits with 0. A missing class or a plugin without the required main gives 255.
                exitCode = 0;
            } catch (Exception e) {
                System.err.println(pluginClassName + " does not follow the plugin specification");
                e.printStackTrace();
                exitCode = 255;
            }
        }

        return exitCode;
    }

    /**
     * Gets the plugin name as specified by either the configuration, a system property or the environment
     * @return the plugin class name
     */
    public static String getPluginClassName(TestRunnerConfiguration testRunnerContext) {
    	
        String pluginClassName = null;
        
        // The lookup order is the configuration first, then the system property, then the
        // environment variable. The first non-null value wins, and blank values are filtered out
        // by the callers.
        if (testRunnerContext != null) {
            pluginClassName = testRunnerContext.getPluginClassName();
        }
        
        if (pluginClassName == null) {
            pluginClassName = System.getProperty("lisa-plugin");
        }
        if (pluginClassName == null) {
            try {
                pluginClassName = System.getenv("lisa-plugin");
            } catch (java.lang.Error e) {
            	// Environment variables are not available, so pluginClassName remains as it is.
            }
        }
        return pluginClassName;
    }
    
    /**
     * Execute without command-line args
     * @param mode
     * @param runner
     * @return
     * @throws Exception
     */
    static int execute(ExecutionMode mode, TestRunner runner)
  	throws Exception {
    	return execute(mode, runner, new String[]{});
    }
    
    /**
     * Process the rest of the command-line.
     * @param args user command-line args
     * @param mode execution mode
     * @return exit code
     * @throws Exception
     */
    private static int execute(ExecutionMode mode, TestRunner runner, String []args)
    	throws Exception
    {
    	TestRunnerConfiguration configuration = runner.getTestRunnerConfiguration();
    	
    	String appName = ModuleLegacy.resources.get("trunner.envName");
        int appId = 5;
        if(configuration.getAppName() != null){
        	appName = configuration.getAppName();
        	appId = configuration.getAppId();
        }
        
        initialize(appName,appId);
        
        if (mode == ExecutionMode.Standalone)
        {
            //add a shutdown hook to end the test
            Environment.setupShutdownHook(new Runnable() {
                public void run() {
                    runner.shutdown();
                }
            });
        }

        if(configuration.isMakeMarAndExit()) {
        	int exitCode = doMarConversion(configuration);
        	// MAR conversion always exits in Standalone mode whatever the given mode is, so an
        	// embedded caller also ends the VM here.
        	return exit(ExecutionMode.Standalone, exitCode, null);
        }

        // set up the test registry
        int exitCode;
        String testRegistryName = configuration.getTestRegistryName();
        staticTrName = testRegistryName;
        try
        {
            if (testRegistryName != null)
            {
                TestRegistry testRegistry = Environment.setTestRegistry(testRegistryName);
                configuration.setTestRegistry(testRegistry);
            }
            else
            {
                // Without a named registry, L2W uses a bare in-process registry. Otherwise the
                // default registry is used.
                if (Environment.isL2w())
                {
                    Environment.setTestRegistry(new BareTestRegistryImpl(), false);
                }
                else
                {
                    Environment.setDefaultTestRegistry();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(ModuleLegacy.resources.get("trunner.badGetTR") + " " + NamingSupport.describeTheProblem(e));
            return exit(mode, 255, null);
        }

        // log in here so we can check the user's authorizations before staging
        try {
            ModelArchiveInfo marInfo = null;
            if (Environment.getTestRegistry() != null
                && Environment.getTestRegistry().isSecurityEnabled())
            {
                // security is on
                System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.6"));
                
                User user = null;
                // Explicit credentials are required only as a pair. With only one of user or
                // password present, the default runtime user is used instead.
                if ((configuration.getUser() != null) && (configuration.getPassword() != null))
                {
                    if (args.length == 0)
                    {
                        args = new String[]{"-u", configuration.getUser(), "-p", configuration.getPassword()};
                    }
        			try
        			{
        			    Map<String, String> credentials = LisaSecurityManager.getCredentials(args);	        			
        			    user = LisaSecurityManager.authenticateUser(credentials);	        			
        			    if(user == null)
        			    {
        	                if (log.isDebugEnabled()) {
        	                    log.debug("User is null");
        	                }
        	                System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.7"));
                            System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.9", (configuration.getUser() == null)?"<<blank>>":configuration.getUser()));
                            return exit(mode, 252, null);
        			    }
        			}
        			catch (Exception e1)
        			{
	                    if (log.isDebugEnabled()) {
	                        log.debug("Security Exception", e1);
	                    }
	                    System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.7"));
                        System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.9", (configuration.getUser() == null)?"<<blank>>":configuration.getUser()));
                        return exit(mode, 252, null);
        			}
        			System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.11"));
                }
                else
                {
				    user = LisaSecurityManager.authenticateDefaultRuntimeUser();
					if(user == null)
					{
	                    System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.7"));
	                    System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.9", (configuration.getUser() == null)?"<<blank>>":configuration.getUser()));
	                    // print full usage to help command line users
	                    usage();
	                    return exit(mode, 252, null);
					}
					else
					{
	                    System.out.println("Warning:: Security is enabled but no user credentials were supplied.");
	                    System.out.println("Warning:: Using default runtime user credentials");					    
					}
                }

                // ok, user can now log in. but does he/she have the right to do what he wants?
                marInfo = configuration.getMarFile() == null ? null
                        : new ModelArchive(new File(configuration.getMarFile())).getMARInfo();
                if ((configuration.getTestDocument() != null || (marInfo != null && marInfo.getType() == ModelArchiveInfoType.TEST)) &&
                (user.getNumericLimit(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.STAGE_TEST) == 0
                 || user.getNumericLimit(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.STAGE_TEST) < -1))
                {
                    // no permission to stage single tests
                    System.out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.12"));
                    return exit(mode, 252, null);
                }
                if ((configuration.getSuiteFile() != null || (marInfo != null && marInfo.getType() == ModelArchiveInfoType.SUITE))
                && (user.getNumericLimit(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.STAGE_SUITE) == 0
                || user.getNumericLimit(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.STAGE_SUITE) < -1))
                {
                    return exit(mode, 252, 
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.13"));
                }
            }

            String marName = configuration.getMarFile();
            if (marName != null) {
            	// sniff the MAR to see if it is a test, a suite or a virtual service (already read
            	// for the security check when security is on).
            	if (marInfo == null) {
            		marInfo = new ModelArchive(new File(marName)).getMARInfo();
            	}
            	// Every switch branch either assigns exitCode or returns, but the compiler cannot
            	// see this through the break inside the VIRTUAL_SERVICE branch.
            	exitCode = 0; // we need to initialize
            	switch (marInfo.getType()) {
	            	case TEST:
	            		exitCode = execSingle(configuration.getLabName(), configuration.getCoordinatorServerName(), configuration.getMarFile(), configuration.getStagingDocument(),
	                            configuration.getTestDocument(), configuration.getConfigFile(), configuration.getAutoStart(), configuration.getHtmlReportPath(), configuration.getTestUpdateInterval(), 
	                            configuration.getCustomListener(), configuration.getCustomListenerEventFilter(), mode, configuration.getAttributes());
	            		break;
	            	case SUITE:
	            		exitCode = execSuite(configuration.getMarFile(), null, null, configuration.getAutoStart(), 
	            				configuration.getCustomListener(), configuration.getCustomListenerEventFilter());
	            		break;
	            	// Virtual service archives run only under L2W. Elsewhere they are treated as
	            	// an unsupported type.
	            	case VIRTUAL_SERVICE:
	            		if (Environment.isL2w()) {
		            		exitCode = execSingleVsm(configuration.getMarFile(), configuration.getVirtualServiceModel(),
		            				configuration.getConfigFile(), configuration.getAutoStart(), configuration.getHtmlReportPath(), 
		            				configuration.getTestUpdateInterval(), configuration.getCustomListener(), 
		            				configuration.getCustomListenerEventFilter(), mode, configuration.getAttributes());
		            		break;
	            		} else {
		    	            return badParamExit(mode,  
		    	            		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.15", new Object[]{marInfo.getType()}));
	            		}
	            	default:
	                    return badParamExit(mode,  
	                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.15", new Object[]{marInfo.getType()}));
            	}
            } else if (configuration.getSuiteFile() != null) {
                exitCode = execSuite(null, configuration.getSuiteFile(), 
                		configuration.getConfigFile(), configuration.getAutoStart(), 
                        configuration.getCustomListener(), configuration.getCustomListenerEventFilter());
            } else {
                // no MAR and no test suite
                if (!configuration.isExecSingleConfigValid()) {
                    return badParamExit(mode,  
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.14"));
                }
                	// a virtual service can only be executed under L2W
                	if (configuration.getVirtualServiceModel() != null) {
                    	if ( !Environment.isL2w() ) {
                    		return badParamExit(mode, "Cannot execute Virtual Service");
                    	}
                    	
                        if (log.isDebugEnabled()) {
                            log.debug("(execute) - executing single VSM");
                        }
                        // a single VSM
		            	exitCode = execSingleVsm(configuration.getMarFile(), configuration.getVirtualServiceModel(),
		        				configuration.getConfigFile(), configuration.getAutoStart(), configuration.getHtmlReportPath(), 
		        				configuration.getTestUpdateInterval(), configuration.getCustomListener(), 
		        				configuration.getCustomListenerEventFilter(), mode, configuration.getAttributes());
		            	
                	} else {
                    	// this is the case where test is to be executed...
		                if (log.isDebugEnabled()) {
		                    log.debug("(execute) - executing single test");
		                }
	                exitCode = execSingle(configuration.getLabName(), configuration.getCoordinatorServerName(), 
	                        configuration.getMarFile(), configuration.getStagingDocument(),
	                        configuration.getTestDocument(), configuration.getConfigFile(),
	                        configuration.getAutoStart(), configuration.getHtmlReportPath(), configuration.getTestUpdateInterval(),
	                        configuration.getCustomListener(), configuration.getCustomListenerEventFilter(), mode, configuration.getAttributes());
                	}
            }

            // call exit, not System.exit
            return TestRunner.exit(mode, exitCode, null);
        } finally { // ensure that we cleanup user credentials
            LisaSecurityManager.logout();
        }
    } // EOM

    /**
     * If we are doing three-file conversion, do that; 
     * otherwise do mari conversion
     * @param configuration
     * @return
     */
	private static int doMarConversion(TestRunnerConfiguration configuration) {
		if (isThreeFileConversionJob(configuration)) {
			return doThreeFileConversion(configuration);
		} else {
			return doMariConversion(configuration);
		}
	}
	
	/**
	 * Check the configuration for the settings required to perform 3-file conversion
	 * @param configuration
	 * @return True if we have all three component required to do 3-file conversion.
	 */
	private static boolean isThreeFileConversionJob(
			TestRunnerConfiguration configuration) {
		String stagingDoc = configuration.getStagingDocument();
		String testDoc = configuration.getTestDocument();
		String configDoc = configuration.getConfigFile();
		
		boolean isThreeFileConversion = (isStagingDocValid(stagingDoc) && isTestDocValid(testDoc) && isConfigDocValid(configDoc));
		
		// When neither three-file nor MARI conversion is possible, the first document found is
		// reported. In Standalone mode badParamExit ends the VM, so the false result is never used
		// then.
		if (!isThreeFileConversion) {
			if (!isMariFileValid(configuration.getMariFile())) {
				if (isStagingDocValid(stagingDoc)) {
					badParamExit(ExecutionMode.Standalone, 
							 ModuleCore.resources.get("autogen.coordinator.TestRunner.str.84"));
				} 
				if (isTestDocValid(testDoc)) {
					badParamExit(ExecutionMode.Standalone, 
							 ModuleCore.resources.get("autogen.coordinator.TestRunner.str.85"));
				}
			}
		}
		
		return isThreeFileConversion;
	}
	
	private static boolean isStagingDocValid(String stagingDoc) {
		return (stagingDoc != null && !stagingDoc.isEmpty());
	}
	
	private static boolean isTestDocValid(String testDoc) {
		return testDoc != null && !testDoc.isEmpty();
	}
	
	private static boolean isConfigDocValid(String configDoc) {
		return configDoc != null && !configDoc.isEmpty();
	}
	
	private static boolean isMariFileValid(String mariFile) {
		return mariFile != null && !mariFile.isEmpty();
	}
	
	private static int doThreeFileConversion(TestRunnerConfiguration configuration) { 
		
		ModelArchiveInfo marInfo = TestMariBuilder.newBuilder()
						.stagingDoc(configuration.getStagingDocument())
						.testCase(configuration.getTestDocument())
						.configFile(configuration.getConfigFile())
						.build()
						;
		
		// The project is located from the test document, so a test outside any project fails with
		// the str.83 message.
		String projectRoot = ProjectManager.getProjectRoot(configuration.getTestDocument());
		Project project = projectRoot == null ? null : Project.loadProject(new File(projectRoot));
		
		if (project == null) {
			return TestRunner.badParamExit(ExecutionMode.Standalone,
					ModuleCore.resources.get("autogen.coordinator.TestRunner.str.83", 
							new String[]{configuration.getTestDocument()}));
		}
		
		ModelArchive modelArchive = new ModelArchive(project, marInfo);
		
		modelArchive.writeModelArchive(getMakeMarOutputFile(configuration));
		
		return 0;
	}

	private static int doMariConversion(TestRunnerConfiguration configuration) { 
        String mariFilePathString = configuration.getMariFile();
        if (!isMariFileValid(mariFilePathString)) {
        	return TestRunner.badParamExit(ExecutionMode.Standalone,
                    ModuleCore.resources.get("autogen.coordinator.TestRunner.str.86"));        	
        }
        
        File mariFilePath = new File(mariFilePathString);
        
        ModelArchive archive = new ModelArchive(mariFilePath.getAbsolutePath());
        
        archive.writeModelArchive(getMakeMarOutputFile(configuration));
        return 0;
	}
	
	private static File getMakeMarOutputFile(TestRunnerConfiguration configuration) {
        return new File(configuration.getMakeMarOutputPath());
	}

	public static TestRunnerConfiguration generateConfiguration(String[] args) {
		// Generate TestRunner Instance
    	TestRunnerConfiguration configuration = new TestRunnerConfiguration(ModuleLegacy.resources.get("trunner.envName"), 5);
    	
    	// Set configuration attribbutes from command-line arguments
    	processArgs(configuration, args);
   
    	return configuration;
    }
	
    /**
     * Process command line arguements. All this happens in the client, instead of on the
     * server.
     * @param args command-line arguments
     * @return if nonzero, abort the test and do a System.exit(rc)
     */
    private static int processArgs(TestRunnerConfiguration configuration, String[] args)
    {
        int rc = 0;

        if (args.length == 0)
        {
            // no commmand-line options given
            rc = badParamExit(ExecutionMode.Standalone,  ModuleCore.resources.get("autogen.coordinator.TestRunner.str.16"));
        }

        // -u is special, it can be synonymous with "-u 10" if no -p is specified.
        // essentially, if you're asking for username and password, you can't also
        // be asking for test refresh interval, but if you ARE asking for refresh
        // interval, you may or may not also be running secure.
        String uArg = null;
        String password = null;
        
        for (int i = 0; i < args.length; i++)
        {
            String sw = args[i];

            if (sw.equalsIgnoreCase("--makemar")) {
            	
            	// Every option that takes a value checks for a following argument first. Without
            	// that check, args[++i] would throw ArrayIndexOutOfBoundsException on a trailing
            	// switch.
            	if (i + 1 == args.length) {
            		rc = badParamExit(ExecutionMode.Standalone,
            				ModuleCore.resources.get("autogen.coordinator.TestRunner.str.21"));
            		// break the loop
            		break;
            	}
            	configuration.setMakeMarAndExit(true);
            	sw = args[++i];
            	// Option values may name LISA properties and are resolved before they are stored.
            	// Passwords are resolved too, but -u values are resolved only once their meaning
            	// is decided below.
            	sw = TestExec.lookupLisaPropsValue(sw);
            	configuration.setMakeMarOutputPath(sw);
            	System.out.println("Creating MAR file and Exiting " + sw);
            
            } else if (sw.equalsIgnoreCase("-mar") || sw.equalsIgnoreCase("--mar"))
            {
                
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.19"));
                    // break the loop
                    break;
                }
                
                sw = args[++i];
                
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setMarFile(sw);
            } else if (sw.equalsIgnoreCase("--mari")) {
            	if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.20"));
                    // break the loop
                    break;
                }
            	
            	sw = args[++i];
                
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setMariFile(sw);
            } else if (sw.equalsIgnoreCase("-r") || sw.equalsIgnoreCase("--stagingDoc"))
            {
                
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.22"));
                    // break the loop
                    break;
                }
                
                sw = args[++i];

                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setStagingDocument(sw);
            }
            else if (sw.equalsIgnoreCase("-t") || sw.equalsIgnoreCase("--testCase"))
            {
                
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.25"));
                    break;
                }
                
                sw = args[++i];
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setTestDocument(sw);
            }
            else if (sw.equalsIgnoreCase("-config") || sw.equalsIgnoreCase("--configFile"))
            {
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.28"));
                    break;
                }
                
                sw = args[++i];
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setConfigFile(sw);
            }
            else if (sw.equalsIgnoreCase("-m") || sw.equalsIgnoreCase("--testRegistry"))
            {
                
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.30"));
                    break;
                }
                
                sw = args[++i];
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setTestRegistryName(sw);
                // The static copy records that a registry was named. execSuite reads it to decide
                // whether any coordinator may be used.
                staticTrName = sw;
            }
            else if (sw.equalsIgnoreCase("-cs") || sw.equalsIgnoreCase("--coordinatorService"))
            {
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.33"));
                    break;
                }
                
                sw = args[++i];
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setCoordinatorServerName(sw);
            }
            else if (sw.equalsIgnoreCase("-l") || sw.equalsIgnoreCase("--labName"))
            {
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.35"));
                    break;
                }
                
                sw = args[++i];
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setLabName(sw);
            }
            else if (sw.equalsIgnoreCase("-s") || sw.equalsIgnoreCase("--testSuite"))
            {
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.38"));
                    break;
                }
                sw = args[++i];
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setSuiteFile(sw);
            }
            else if (sw.equalsIgnoreCase("-a") || sw.equalsIgnoreCase("--autoStart")) {
                configuration.setAutoStart(true);
            }
            else if (sw.equalsIgnoreCase("-html") || sw.equalsIgnoreCase("--htmlReport")) {
                if (i + 1 == args.length) {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.42"));
                    break;
                }
                sw = args[++i];
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setHtmlReportPath(sw);
            }
            else if (sw.equalsIgnoreCase("-teamcity") || sw.equalsIgnoreCase("--teamcity"))
            {
                teamcity = true;
            }
            else if (sw.equalsIgnoreCase("-i") || sw.equalsIgnoreCase("--interval") 
                        || sw.equalsIgnoreCase("--update") ) {
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.45"));
                    break;
                }
                sw = args[++i];
                // A value that is not a number falls back to the default interval.
                int testUpdateInterval = StrUtil.safeIntValue(sw, TestRunnerConfiguration.DEFAULT_TEST_UPDATE_INTERVAL);
                configuration.setTestUpdateInterval(testUpdateInterval);
            }
            else if (sw.equalsIgnoreCase("-u"))
            {
                if (i + 1 == args.length)
                {
                    // A trailing -u with no value always fails. The message differs depending on
                    // whether a password was already seen.
                    if (password == null)
                    {
                        rc = badParamExit(ExecutionMode.Standalone,
                        		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.47"));
                        break;
                    }
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.48"));
                    break;
                }
                sw = args[++i];
                uArg = sw;
            }
            else if (sw.equalsIgnoreCase("--user"))
            {
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.48"));
                    break;
                }
                
                sw = args[++i];
                sw = TestExec.lookupLisaPropsValue(sw);
                configuration.setUser(sw);
            }
            else if (sw.equalsIgnoreCase("-p") || sw.equalsIgnoreCase("--password"))
            {
                
                if (i + 1 == args.length)
                {
                    rc = badParamExit(ExecutionMode.Standalone,
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.52"));
                    break;
                }
                password = args[++i];
                password = TestExec.lookupLisaPropsValue(password);
                configuration.setPassword(password);
            }
            else if (sw.equalsIgnoreCase("-h") || sw.equalsIgnoreCase("--help"))
            {
                usage();
                rc = exit(ExecutionMode.Standalone, 0, null);
                break;
            }
            else if (sw.equalsIgnoreCase("--version"))
            {
                // --version exits the VM immediately with 0, whatever the mode.
                System.exit(0);
            }
            else if (sw.startsWith("-D"))
            {
                // -Dkey=value adds an attribute. -Dkey without "=" adds the key with an empty
                // value. Only the first "=" splits, so for example "-Da=b=c" gives key "a" and
                // value "b=c".
                int eqIdx = sw.indexOf('=');
                String key, val;
                if (eqIdx != -1)
                {
                    key = sw.substring(2, eqIdx);
                    val = sw.substring(eqIdx + 1);
                }
                else
                {
                    key = sw.substring(2);
                    val = "";
                }
                
                configuration.addAttribute(key, val);
            }
            else
            {
                rc = badParamExit(ExecutionMode.Standalone, 
                		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.55", 
                		new String[]{args[i]}));
                break;
            }
        } // for

        // -u has two meanings. With -p it is a user name. Without -p it is an update interval,
        // unless an interval different from the default was already given, in which case it is a
        // user name. Giving the default interval explicitly therefore still lets -u override it.
        if (uArg != null)
        {
            // If -p was ALSO specified, then the uArg is a username to store.
            if (password == null)
            {
                // no password specified. uArg can be userName or TestUpdateInterval
                if (configuration.getTestUpdateInterval() == TestRunnerConfiguration.DEFAULT_TEST_UPDATE_INTERVAL)
                {
                    // no Testupdateinterval so far, so we treat this as the interval
                    // and set up for a non-secure test run
                    int testUpdateInterval = StrUtil.safeIntValue(uArg, TestRunnerConfiguration.DEFAULT_TEST_UPDATE_INTERVAL);
                    configuration.setTestUpdateInterval(testUpdateInterval);
                    configuration.setUser(null);
                }
                else
                {
                    // user specified interval already, so uArg is the username.
                    configuration.setUser(TestExec.lookupLisaPropsValue(uArg));
                }
            }
            else
            {
                // we had password, so uArg MUST have been username.
                configuration.setUser(TestExec.lookupLisaPropsValue(uArg));
            }
        }

        // some execution parms are not valid when used with a MAR
        if (configuration.getMarFile() != null)
        {
            StringWriter swriter = new StringWriter();
            PrintWriter out = new PrintWriter(swriter);

            // With a MAR, any staging document other than the built-in default is rejected, as are
            // a test document and a config file. The MAR already carries these.
            if (!"com.obvelor.lisa.files.1user1cycle.stg".equals(configuration.getStagingDocument()))
            {
                // staging doc
                out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.74"));
            }
            if (configuration.getTestDocument() != null)
            {
                // test doc
                out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.75"));
            }
            if (configuration.getConfigFile() != null)
            {
                // config file
                out.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.76"));
            }
            
            String errorMessage = swriter.toString();        

            // Any collected message fails the parse. The null test cannot be true, because
            // StringWriter.toString never returns null.
            if (errorMessage == null || errorMessage.length() > 0)
            {
                rc = badParamExit(ExecutionMode.Standalone, errorMessage);
            }
        }

        log.debug("processArgs() - command line parsed");

        return rc;
    } // EOM

    /**
     * Stage the given MAR file to the named coordinator service.
     * @param marFileLocation model archive file location
     * @param csName name of coordinator service to use, "auto", or null to use local Lisa
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTestByMAR(Coordinator parent, String marFileLocation, String csName)
    throws RemoteException, TestDefException
    {
    	return stageTestByMAR(parent, marFileLocation, csName, null);
    }

    /**
     * Stage the given MAR file to the named coordinator service.
     * @param marFileLocation model archive file location
     * @param csName name of coordinator service to use, "auto", or null to use local Lisa
     * @param attrs Attributes to append to the execution context
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTestByMAR(Coordinator parent, String marFileLocation, String csName, 
    		Map<String, String> attrs)
    throws RemoteException, TestDefException
    {
    	ModelArchive mar = 	new ModelArchive(new File(marFileLocation));
     	if (!StrUtil.isEmpty(csName))
    	{
    	    mar.getMARInfo().setDeploymentParameter("CoordinatorServerName", csName);
    	}
     	return stageTest(parent, mar, attrs);
    }
    
    /**
     * Stage the given test to the named coordinator service.
     * @param testRun the staging document to link or null
     * @param testName the test case
     * @param configFile a configuration document to link
     * @param csName name of coordinator service to use, "auto", or null to use local Lisa
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTest(String testRun, String testName, String configFile, String csName)
    	throws RemoteException, TestDefException
    {
        return stageTest(null, testRun, testName, configFile, csName);
    } // SM

    /**
     * Stage the given test to the named coordinator service.
     * @param testRun the staging document to link or null
     * @param testName the test case
     * @param configFile a configuration document to link
     * @param csName name of coordinator service to use, "auto", or null to use local Lisa
     * @param attrs Attributes to append to the execution context
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTest(String testRun, String testName, String configFile, String csName, 
    		Map<String, String> attrs)
    	throws RemoteException, TestDefException
    {
        return stageTest(null, testRun, testName, configFile, csName, null, attrs);
    } // SM

    /**
     * Stage the given test to the named coordinator service.
     * @param testRun the staging document to link or null
     * @param testName the test case
     * @param configFile a configuration document to link
     * @param csName name of coordinator service to use, "auto", or null to use local Lisa
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTest(Coordinator parent, String testRun, 
    		String testName, String configFile, String csName)
    	throws RemoteException, TestDefException
    {
        return stageTest(parent, testRun, testName, configFile, csName, null, null);
    } // SM

    /**
     * Stage the given test to the named coordinator service.
     * @param parent my parent suite coordinator
     * @param testRun the staging document to link or null
     * @param testName the test case
     * @param configFile a configuration document to link
     * @param csName name of coordinator service to use, "auto", or null to use local Lisa
     * @param extras an extra set of files to attach to the MAR file. All names must be 
     * project-relative. Can be null.
     * @param attrs Attributes to append to the execution context
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTest(Coordinator parent, String testRun, 
    		String testName, String configFile, String csName, List<String> extras, Map<String, String> attrs)
    	throws RemoteException, TestDefException
    {
        if (log.isDebugEnabled()) {
            log.debug("(stageTest.3)");
        }
    	
        testName = TestExec.lookupLisaPropsValue(testName);
        testRun = TestExec.lookupLisaPropsValue(testRun);
        // Property references in the coordinator name are resolved, but the name is never made
        // canonical, because it is not a file path.
        csName = TestExec.lookupLisaPropsValue(csName);
    	// convert both the test name and config to the canonical version for exec uses.
    	// do NOT do this for coordinator server name.
    	testName = getCanonicalFileName(testName);
    	// Names beginning with "com.obvelor.lisa.files." are built-in resource names and not paths,
    	// so they are not made canonical. For example "com.obvelor.lisa.files.1user1cycle.stg" is
    	// kept exactly as given.
    	if (testRun != null && !testRun.startsWith("com.obvelor.lisa.files.")) {
    		// testRun is an actual file that need to be resolved.
    		testRun = getCanonicalFileName(testRun);
    	}
    	// if configFile is null then get Proj default
    	if ( configFile == null ) {
    		configFile = getProjectDefaultConfig(testName);
    	}
    	configFile = getCanonicalFileName(configFile);

        // build MAR info object from parms
        String projectRoot = ProjectManager.getProjectRoot(testName);
        if (projectRoot == null) {
            throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.62", 
            		new String[]{testName}),
                new IllegalArgumentException());
        }
        File projectDir = new File(projectRoot);
        if (!projectDir.isDirectory()) {
            throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.63", 
            		new String[]{projectDir.getAbsolutePath()}),
                new NullPointerException());
        }

        Project project = Project.loadProject(projectDir);

        ModelArchiveInfo marInfo = TestMariBuilder.newBuilder()
        						.testCase(testName)
        						.configFile(configFile)
        						.stagingDoc(testRun)
        						.build();
        
        if (!StrUtil.isEmpty(csName))
        {
            marInfo.setDeploymentParameter("CoordinatorServerName", csName);
        }
        if (extras != null) {
        	marInfo.getExtraFileNames().addAll(extras);
        }
        ModelArchive mar = new ModelArchive(project, marInfo);
        if (log.isDebugEnabled()) {
            log.debug("(stageTest.3) testRun = " + testRun);
        }

        return stageTest(parent, mar, project, attrs);
    } // EOM

    /**
     * Stage the given VSM named by <code>vsmName</code> to the local
     * coordinator server given a particular config file.
     * @param parent my parent suite coordinator
     * @param vsmName the fully qualified relative name of the VSM to stage
     * @param configFile name of the config file to use in setting any properties 
     * 						in the execution context for the VSM; uses the project
     * 						default configuration if not supplied 
     * @param attrs Attributes to append to the execution context
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageVsm(Coordinator parent, String vsmName, String configFile,
    		Map<String, String> attrs)
    	throws RemoteException, TestDefException
    {
        vsmName = TestExec.lookupLisaPropsValue(vsmName);
        
    	// convert both the VSM name and config to the canonical version for exec uses.
        vsmName = getCanonicalFileName(vsmName);
    	// if configFile is null then get Proj default
    	if ( configFile == null ) {
    		configFile = getProjectDefaultConfig(vsmName);
    	}
    	configFile = getCanonicalFileName(configFile);

        // build MAR info object from parms
        String projectRoot = ProjectManager.getProjectRoot(vsmName);
        if (projectRoot == null) {
            throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.62", 
            		new String[]{vsmName}),
                new IllegalArgumentException());
        }
        File projectDir = new File(projectRoot);
        if (!projectDir.isDirectory()) {
            throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.63", 
            		new String[]{projectDir.getAbsolutePath()}),
                new NullPointerException());
        }
        Project project = Project.loadProject(projectDir);
        // A directly staged virtual service runs one instance, starts on deploy and is not
        // restarted automatically.
        ModelArchiveInfo marInfo = VSEMariBuilder.newBuilder()
        						.autoRestart(false)
        						.configFile(configFile)
        						.capacity(1)
        						.startOnDeploy(true)
        						.build(vsmName);
        
        ModelArchive mar = new ModelArchive(project, marInfo);
     	return stageVsmByMAR(parent, mar, attrs);
    } // EOM
    
    private static String getProjectDefaultConfig(String testName) throws TestDefException {
        // The project root is found from the absolute path, so a relative test name resolves
        // against the working directory.
        String projectRoot = ProjectManager.getProjectRoot(new File(testName).getAbsoluteFile().getPath());
        if (projectRoot == null) {
        	throw new TestDefException("Missing config file", null);
        }
        
        Project project = Project.loadProject(new File(projectRoot));
    	if ( project == null ) {
    		throw new TestDefException("Missing config file", null);
    	}
    	
    	String configFile = project.getDefaultConfigFile(); 
    	return configFile;
    }

    /**
     * Stage the given test case object.
     * @param stage the run info providing the staging document
     * @param testFileName the file name of the test case
     * @param test the test case
     * @param csName name of coordinator service you expect
     * @return <code>com.obvelor.lisa.coordinator.Coordinator</code> to use 
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTest(RunInfo stage, String testFileName, TestCase test, String csName)
    	throws RemoteException, TestDefException
    {
        return stageTest(null, stage, testFileName, test, csName);
    } // EOM

    /**
     * Stage the given test case object.
     * @param parent my parent suite coordinator
     * @param stage the run info providing the staging document
     * @param testCaseFileName the file name of the test case
     * @param test the test case
     * @param csName name of coordinator service you expect
     * @return <code>com.obvelor.lisa.coordinator.Coordinator</code> to use 
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTest(Coordinator parent, RunInfo stage, String testCaseFileName, TestCase test, String csName)
    	throws RemoteException, TestDefException
    {
        if (log.isDebugEnabled()) {
            log.debug("(stageTest.2)");
        }
    	if (test == null)
    		throw new IllegalArgumentException("You must supply a non-null TestCase object to this method.");
    	
        if (test != null && log.isDebugEnabled()) {
            log.debug("(stageTest.2) test = " + test.getName());
        }

        try
        {

            // test case file name
        	String tc = (String)test.getLaunchState().get("LISA_TC_PATH");
        	// configuration
        	String cfg = null;
        	if (test.getRealTimeConfig() != null)
        		cfg = test.getRealTimeConfig().getName();

            Project project = Project.loadProject(new File(ProjectManager.getProjectRoot(tc)));
            ModelArchiveInfo marInfo = TestMariBuilder.newBuilder()
	        						.testCase(project, testCaseFileName, test)
	        						.configFile(cfg)
	        						.stagingDoc(stage.asRunDocument())
	        						.build();
            ModelArchive mar = new ModelArchive(project, marInfo);
         	return stageTest(parent, mar, project);
        }
        catch (Exception e) {
        	e.printStackTrace();
        	if (e instanceof RemoteException)
        		throw (RemoteException)e;
        	
        	if (e instanceof TestDefException)
        		throw (TestDefException)e;
        	
            throw new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), e);
        }
    }
    
    /**
     * Stage the <code>ModelArchive</code> given the parameters.
     * @param mar the <code>com.obvelor.lisa.model.mar.ModelArchive</code> which is to be staged
     * @param attrs Attributes to append to the execution context
     * @throws RemoteException
     * @throws TestDefException
     * @return com.obvelor.lisa.coordinator.<code> Coordinator </code>
     * 			after staging the <code>ModelArchive</code> into a Coordinator
     */
    public static Coordinator stageTest(Coordinator parent, ModelArchive mar, Map<String, String> attrs)
    throws RemoteException, TestDefException {
    	return stageTest(parent, mar, null, attrs);
    }
    
    /**
     * Stage the <code>ModelArchive</code> given the parameters.
     * @param mar the <code>com.obvelor.lisa.model.mar.ModelArchive</code> which is to be staged
     * @throws RemoteException
     * @throws TestDefException
     * @return com.obvelor.lisa.coordinator.<code> Coordinator </code>
     * 			after staging the <code>ModelArchive</code> into a Coordinator
     */
    public static Coordinator stageTest(Coordinator parent, ModelArchive mar)
    throws RemoteException, TestDefException {
    	return stageTest(parent, mar, null, null);
    }
    
    /**
     * Stage the <code>ModelArchive</code> given the parameters.
     * @param mar the <code>com.obvelor.lisa.model.mar.ModelArchive</code> which is to be staged
     * @param project the <code>com.obvelor.lisa.test.Project</code> of the <code>ModelArchive</code>
     * @throws RemoteException
     * @throws TestDefException
     * @return com.obvelor.lisa.coordinator.<code> Coordinator </code>
     * 			after staging the <code>ModelArchive</code> into a Coordinator
     */
    public static Coordinator stageTest(Coordinator parent, ModelArchive mar, Project project)
    throws RemoteException, TestDefException {
    	return stageTest(parent, mar, project, null);
    }
    
    /**
     * Stage the <code>ModelArchive</code> given the parameters.
     * @param mar the <code>com.obvelor.lisa.model.mar.ModelArchive</code> which is to be staged
     * @param project the <code>com.obvelor.lisa.test.Project</code> of the <code>ModelArchive</code>
     * @param attrs Attributes to append to the execution context
     * @throws RemoteException
     * @throws TestDefException
     * @return com.obvelor.lisa.coordinator.<code> Coordinator </code>
     * 			after staging the <code>ModelArchive</code> into a Coordinator
     */
    public static Coordinator stageTest(Coordinator parent, ModelArchive mar, Project project, Map<String, String> attrs)
    throws RemoteException, TestDefException
    {
        if (log.isDebugEnabled()) {
            log.debug("(stageTest.1)");
        }
    	// check the archive type without loading the whole archive
    	boolean isSuite = false;
    	// The type is read from the MAR info alone, so the archive does not have to be fully
    	// loaded to decide between a suite coordinator and a test coordinator.
    	if (mar.getMARInfo().getType().name().equals("SUITE")) {
    		isSuite=true;
    	}
    	
        try {
            // see if it's a mobile archive
            boolean isMobileArchive = ModuleUtils.getModuleHelper(MobileHelper.class).isMobileArchive(mar);
            ModelArchiveInfo marInfo = mar.getMARInfo();

            // name of coordinator from the archive
            String csName  = marInfo.getDeploymentParameter("CoordinatorServerName");
            // Caller attributes are written into the deployment parameters after the coordinator
            // name has been read. A "CoordinatorServerName" attribute therefore does not change
            // which server is chosen here.
            if (attrs != null) {
            	for (Map.Entry<String, String> item : attrs.entrySet()) {
            		marInfo.setDeploymentParameter(item.getKey(), item.getValue());
            	}
            }
            
            // get reference to the local registry
            TestRegistry tr = Environment.getTestRegistry();
            if (tr == null)
            {
                throw new TestDefException(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.66"),
                    new NullPointerException());
            }
                
            // Variables:
            // csName  : Name of a specific coordinator service to which the test is staged.
            // localCsName: the test is to be staged locally to the local coordinator service
            // locallyRunningForSuite: the parent staged suite is run locally
            // isSuite: indicates that the test is a suite
            // useWhateverCoordinator: the new staged test can be run on any available coordinator service

            boolean locallyRunningForSuite = parent instanceof StagedSuite && ((StagedSuite)parent).isRunLocally();
            boolean useWhateverCoordinator = parent instanceof StagedSuite
                    && ((StagedSuite)parent).isUseWhateverCoordinator();

            boolean localCsName = "local".equalsIgnoreCase(csName);

            CoordinatorServer cs = null;
            
            long origTimeout = -1;
            // A name such as LAB:SERVICE can wait for a lab to start, so the registry timeout is
            // raised for this lookup. With the defaults of 10 + 5 minutes it becomes 15 * 60 *
            // 1000 = 900000 ms.
            if (isLikeDCMCoordinator(csName) && tr instanceof RegistryClient) {
            	// set the timeout value to a long enough period.
            	origTimeout = ((RegistryClient)tr).getTimeout();
            	((RegistryClient)tr).setTimeout(getDCMTimeOutSettingsMinutes() * 60 * 1000);
            }

            List<IResource> resources = null;
            String updatedCSName = csName;
            try {
            // if we are executing locally, and there is no informaton provided, run local
            if ((!locallyRunningForSuite || useWhateverCoordinator || csName != null) && !localCsName) {
            	resources = getAvailableCoordinatorResources(mar, project, attrs);
            	if (resources != null) {
            		// if no resources returned, the caller is invalid (code treats null as unrestricted)
            		if (resources.size() == 0) {
            			throw new TestDefException(
            					ModuleLegacy.resources.get("trunner.coordinator.notavailable"),
            					null);
            		}
            		// An empty name or "auto" picks a random coordinator from those the user may
            		// see. An explicit name is passed through unchanged.
            		if (StrUtil.isEmpty(csName) || csName.equals("auto")) {
            	        // we will put in a random 'auto' load balancer for now.
            	        Random r = new Random(System.currentTimeMillis());
            	        // r.nextInt() can be negative, so the remainder can be negative and
            	        // Math.abs folds it back into range. For example, nextInt() of -7 with 3
            	        // resources gives -1, which becomes index 1. The remainder always has a
            	        // magnitude below the list size, so the index always stays in 0..size-1.
            	        int index = Math.abs(r.nextInt() % resources.size());
            	        updatedCSName = resources.get(index).getFullName();
            	        if (log.isDebugEnabled()) {
            	            log.debug("(stageTest.1) picked random name '" + updatedCSName + "'");
            	        }
            		}
            	}
            	cs = tr.getCoordinatorServer(updatedCSName, marInfo);
            }
            } finally {
            
            // The original timeout is restored once the lookup ends, whether or not it throws.
            if (origTimeout != -1) {
            	((RegistryClient)tr).setTimeout(origTimeout);
            }
            }

            Coordinator c;
            if (cs == null)
            {
                if (log.isDebugEnabled()) {
                    log.debug("(stageTest.1) reference to coordinatorServer is null. maybe we should us local one");
                }
            	
                // A named remote coordinator that cannot be found is an error. It is excused only
                // when the name is "local", or when the parent suite runs locally and the archive
                // is a mobile one.
                if (updatedCSName != null && !localCsName
                        && (!locallyRunningForSuite || !isMobileArchive)) {
                    // you wanted it remote. you're not getting it.
                    throw new TestDefException(
                        ModuleCore.resources.get("autogen.coordinator.TestRunner.str.77", new String[]{updatedCSName}), 
                    null);
                }

                // run local
                if (!tr.isLocal() && parent != null 
                		&& !locallyRunningForSuite && !useWhateverCoordinator 
                		&& !localCsName
                		) {
                    throw new TestDefException(ModuleLegacy.resources.get("trunner.badcs", 
                    		new String[]{updatedCSName}), null);
                }
                
                // make local coordinator
                if (isSuite)
                {
                    StagedSuite ss = new StagedSuite(null, ModuleLegacy.resources.get("coord.localCoordName"));
                    ss.setModelArchive(mar);
                    c = ss;
                }
                else
                {
                    c = new CoordinatorImpl(null, ModuleLegacy.resources.get("coord.localCoordName"));
                }
            } else {
            	// Even when a server was found, it is used only if security lists its service and
            	// lab among the resources. The resources may be null here when the lookup was
            	// skipped or security is off.
            	if (! LisaSecurityManager.isResourceAuthorized
            			(cs.getServiceName().getName(), cs.getLabName(), resources) )
        		{		
                    throw new TestDefException(ModuleLegacy.resources.get("trunner.coordinator.notauthorized", 
                    		new String[]{updatedCSName}), null);
        		}
        		else
        		{
	                if (isSuite)
	                    {
	                        SuiteCoordinator sc = cs.startSuiteCoordinator();
	                        sc.setModelArchive(mar);
	                    c = sc;
	                } else {
	                    c = cs.startTestCoordinator();
	                    log.debug("(stageTest.1) testCoordinator.uniqueId: " + c.getUniqueId());
                        if (stagedSuite != null && stagedSuite.getSuiteExecHistory() != null)
                        {
                            log.debug("(stageTest.1) stagedSuite.suiteExecHistory.stagingUniqueId: " + stagedSuite.getSuiteExecHistory().getStagingUnique());
                        }

	                }
        		}
            }

            // I was added to a suite coordinator, I need to be aware
			if(parent instanceof StagedSuite && ((StagedSuite)parent).getPath() != null){
				c.setParent(parent.getClient());
                log.debug("Setting parent to suite");
			}else{
                log.debug("Not setting parent to suite");
			}
            
			if (log.isDebugEnabled()) {
				log.debug("About to call c.getName()");
			}
            log.info("Staging " + mar + " to " + c.getName());
            c.stageModelArchive(mar);
            return c;
        } catch (RuntimeException re) {
            throw  new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), re);
        } catch (Exception e) {
            if ( e instanceof RemoteException)
                throw (RemoteException) e;
            if ( e instanceof TestDefException)
                throw (TestDefException) e;
            throw  new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), e);
        } // catch
    } // EOM

    private static long getDCMTimeOutSettingsMinutes() {
    	// Values that are missing or not numeric fall back to 10 and 5 minutes.
    	int startupTime = StrUtil.safeIntValue(Environment.getProperty("lisa.dcm.labstartup.min", "10"), 10);
    	int lisaStartupTime = StrUtil.safeIntValue(Environment.getProperty("lisa.dcm.lisastartup.min", "5"), 5);
	
		return startupTime + lisaStartupTime;
	}

	/**
     * Determine if the csName string looks like a DCM coordinator -- which
     * look like this: LABNAME1:SERVICENAME
     * @param csName
     * @return True if csName looks like DCM
     */
    private static boolean isLikeDCMCoordinator(String csName) {
    	if (!StrUtil.isEmpty(csName)) {
	    	// A name counts as DCM-like when it contains at least one ":" with text after it. For
	    	// example "LAB1:SVC" splits into two parts, while "SVC:" splits into one.
	    	String[] parts = csName.split(":");
	    	return parts.length > 1;
    	}
    	
		return false;
	}
    
	/**
     * Try to canonify a file name.
     * @param fileName file name to canonify
     * @return the canonified name of the <code>fileName</code> passed,
     * 			if <code>fileName</code> is null or empty, it is returned as-is, 
     * 			safely.
     * @throws IllegalArgumentException if the <code>fileName</code> cannot
     * 			be canonified.
     */
    private static String getCanonicalFileName(String fileName) { 
    	// == short circuit 
    	if (StrUtil.isEmpty(fileName)) {
    		return fileName;
    	}
    	
    	File file = new File(fileName);
    	try {
   			return file.getCanonicalPath();
   		} catch (IOException e) {
   			// we can't handle this case
   			throw new IllegalArgumentException(
                ModuleCore.resources.get("autogen.coordinator.TestRunner.str.64", 
                		new String[]{fileName}));
        } // catch
    } // EOM
    
    /**
     * Stage a test based on properties contained in a MARINFO format file 
     * @param parent
     * @param marInfoFileName
     * @param csName
     * @return
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageTestFromMARInfo(Coordinator parent, String marInfoFileName, String csName)
    throws RemoteException, TestDefException
    {

    	return stageTestFromMARInfo(parent, marInfoFileName, csName, null);
    } // EOM
    
    /**
     * Stage a test given a MARINFO file
     * @param parent
     * @param marInfoFileName filename of the MARINFO file
     * @param csName name of coordinator service to use
     * @param attrs Attributes to append to the execution context
     * @throws RemoteException
     * @throws TestDefException
     * @return new Coordinator with the test staged in
     */
    public static Coordinator stageTestFromMARInfo(Coordinator parent, String marInfoFileName, String csName, 
    		Map<String, String> attrs)
    throws RemoteException, TestDefException
    {

        Project project = Project.loadProject(new File(ProjectManager.getProjectRoot(marInfoFileName)));
        ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(marInfoFileName));

        if (!StrUtil.isEmpty(csName)) {
            marInfo.setDeploymentParameter("CoordinatorServerName", csName);
        }
        ModelArchive mar = new ModelArchive(project, marInfo);
        
        return stageTest(parent, mar, project, attrs);
    } // EOM

    /**
     * Stage the given VSM MAR file to the local coordinator service.
     * @param marFileLocation model archive file location
     * @param attrs Attributes to append to the execution context
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageVsmByMAR(Coordinator parent, String marFileLocation, Map<String, String> attrs)
    throws RemoteException, TestDefException
    {
    	ModelArchive mar = 	new ModelArchive(new File(marFileLocation));
     	return stageVsmByMAR(parent, mar, attrs);
    }
    
    /**
     * Stage a VSM model archive to the local coordinator service.
     * @param mar the model archive
     * @param attrs Attributes to append to the execution context
     * @return the new Coordinator
     * @throws RemoteException
     * @throws TestDefException
     */
    public static Coordinator stageVsmByMAR(Coordinator parent, ModelArchive mar, Map<String, String> attrs)
    throws RemoteException, TestDefException
    {
    	// add any attributes
        ModelArchiveInfo marInfo = mar.getMARInfo();
        if (attrs != null) {
        	for (Map.Entry<String, String> item : attrs.entrySet()) {
        		marInfo.setDeploymentParameter(item.getKey(), item.getValue());
        	}
        }
    	
		try {
			VSEHelper vseHelper = ModuleUtils.getModuleHelper(VSEHelper.class);
			Coordinator c = vseHelper.stageVsmLocally(mar);
			return c;

		} catch (LisaException e) {
			throw new TestDefException(e.getMessage(), e);
		}
    } // EOM

    /**
     * Run a coordinator locally and wait for completion.
     * @param c the active coordinator
     * @param updateSecs how often to print status messages
     * @param statusOut print status to this stream, or null for not
     * @return 0 for pass, 1 for failure
     * @throws RemoteException
     * @throws TestRunException 
     */
    public static int runThisTest(Coordinator c, int updateSecs, PrintStream statusOut)
	throws RemoteException, TestRunException
    {
        return runThisTest(null, c, updateSecs, statusOut, ExecutionMode.Standalone);
    } // EOM

    /**
     * Run a coordinator locally and wait for completion.
     * @param c the active coordinator
     * @param updateSecs how often to print status messages
     * @param statusOut print status to this stream, or null for not
     * @param mode - must be Standalone for the code to invoke System.exit
     * @return 0 for pass, 1 for failure
     * @throws RemoteException
     * @throws TestRunException 
     */
    public static int runThisTest(Coordinator c, int updateSecs, PrintStream statusOut, ExecutionMode mode)
	throws RemoteException, TestRunException
    {
        return runThisTest(null, c, updateSecs, statusOut, mode);
    } // EOM
    
    
    /**
     * Run a coordinator locally and wait for completion.
     * @param cList a list of coordinators - we remove ourselves from it when done
     * @param c the active coordinator
     * @param updateSecs how often to print status messages
     * @param statusOut print status to this stream, or null for not
     * @param mode - must be Standalone for the code to invoke System.exit
     * @return 0 for pass, 1 for failure
     * @throws RemoteException
     * @throws TestRunException 
     */
    public static int runThisTest(List<?> cList, Coordinator c, int updateSecs, PrintStream statusOut, ExecutionMode mode)
    throws RemoteException, TestRunException
    {
       return runThisTest(cList, c, updateSecs, statusOut, null, mode);
    
    }
    
    /**
     * Run a coordinator locally and wait for completion.
     * @param cList a list of coordinators - we remove ourselves from it when done
     * @param c the active coordinator
     * @param updateSecs how often to print status messages
     * @param statusOut print status to this stream, or null for not
     * @param htmlReportPath Report html for cmd HTMLReport
     * @param mode - must be Standalone for the code to invoke System.exit
     * @return 0 for pass, 1 for failure
     * @throws RemoteException
     * @throws TestRunException 
     */
    public static int runThisTest(List<?> cList, Coordinator c, int updateSecs, PrintStream statusOut, 
    		String htmlReportPath, ExecutionMode mode)
    throws RemoteException, TestRunException
    {
       return runThisTest(cList, c, updateSecs, statusOut, null, null, htmlReportPath, mode);
    
    }
    
    /**
     * Run a coordinator locally and wait for completion.
     * @param cList a list of coordinators - we remove ourselves from it when done
     * @param c the active coordinator
     * @param updateSecs how often to print status messages
     * @param statusOut print status to this stream, or null for not
     * @param customListener a custom listener to add to the test.
     * @param customListenerEventFilter the filter to apply to the custom listener.
     * @param htmlReportPath Report html for cmd HTMLReport
     * @param mode - must be Standalone for the code to invoke System.exit
     * @return 0 for pass, 1 for failure
     * @throws RemoteException
     * @throws TestRunException 
     */
    private static int runThisTest(List<?> cList, Coordinator c, int updateSecs, PrintStream statusOut, 
    		TestEventListener customListener, int[] customListenerEventFilter, String htmlReportPath,
    		TestRunner.ExecutionMode mode)
	throws RemoteException, TestRunException
    {
        if (log.isDebugEnabled()) {
            log.debug("(runThisTest) " + c);
        }
        
        String name = c.getName();
        String portalMonitorUrl = null;

		TestResultsEventListener tel = new TestResultsEventListener();
		// The results listener is added before startTest, so no early events are missed. It is
		// removed once the reports have been built.
		c.addTestEventListener(tel, tel.getEvents());

		// add the custom listener, or else the global one
		if (customListener != null && c instanceof BaseCoordinator) {
			((BaseCoordinator)c).addTestEventListener(customListener, customListenerEventFilter, true);
		} else if (globalCustomListener != null && c instanceof BaseCoordinator) {
			((BaseCoordinator)c).addTestEventListener(globalCustomListener, globalCustomListenerEventFilter, true);
		}

        try{
            c.startTest();
        } catch (TestRunException tre) {
            if (log.isDebugEnabled()) {
                log.debug("runThisTest() - TestRunException prevented starting test");
            }
            throw tre;
        }
        if (statusOut != null)
        {
            statusOut.println(ModuleLegacy.resources.get("trunner.runningMsg"));
        }

        // An interval below one second is raised to one, so a non-positive value cannot make the
        // loop poll without pausing.
        if (updateSecs < 1)
        {
            // keep java from spinning on these
            updateSecs = 1;
        }

        SimpleDateFormat sdf;
        try
        {
            // A malformed pattern in the property falls back to the default SimpleDateFormat.
            sdf = new SimpleDateFormat(Environment.getProperty("testrunner.date.format", "yyyy-MM-dd HH:mm:ss"));
        }
        catch (Exception e)
        {
            // note that the user property could still choke
            log.warn("Bad date pattern?", e);
            sdf = new SimpleDateFormat();
        }


            // now poll for test completion (status 2 = running)
        while (c.getStatus() == 2)
        {
            if (log.isDebugEnabled()) {
                log.debug("Sleeping");
            }
            try
            {
                // The status is read again after each sleep. Any status other than 2 ends the
                // poll, which both the loop condition and the break enforce.
                Thread.sleep(updateSecs * 1000L);
            }
            catch (InterruptedException ie)
            {
            	// it is OK to ignore
            }
            int status = c.getStatus();
            if (log.isDebugEnabled()) {
                log.debug("Wakeup, status = " + status);
            }

            if (status == 2)
            {
                if (log.isDebugEnabled()) {
                    log.debug("running, getting stats");
                }
                // still alive
                TestRunInfo tr = c.getTestStats();
                if (tr != null && statusOut != null)
                {
                    Date now = new Date();
                    statusOut.println(sdf.format(now) + " " + tr.status());
                    statusOut.flush();
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("not running anymore");
                }
                break;
            }
        } // while


        // we are here, then ask to end it so we can make actual status reports.
        if (log.isDebugEnabled()) {
            log.debug("ending test");
        }
        // The test is ended explicitly before the final stats are read, so the counts reflect the
        // finished run.
        c.endTest(false);
        TestRunInfo tr = c.getTestStats();

		try {
        // wait test results event.
			if (tel.waitForTestEndedEvent(HistoryWriteSupport.EVENT_WAIT_TIMEOUT) == null) {
				log.error("TestRunner timed out waiting for the test ended event, Staging ID: "
						+ CoordinatorImpl.getStagingUniqueId(c));
			}
		}
		catch (InterruptedException ie) {
			log.warn("Unterrupted while waiting for the test ended event.");
			// The interrupt flag is restored so that callers can still see the interruption.
			Thread.currentThread().interrupt();
		}

        if (log.isDebugEnabled()) {
            log.debug("ended test with tri " + tr);
        }


        if (tr != null)
        {
            if (statusOut != null)
            {
                Date d = new Date();

                if (c instanceof TestCoordinator) {
                    TestRunHistory testRunHistory = ((TestCoordinator) c).getTestRunHistory();
                    statusOut.println(
                    		ModuleCore.resources.get("autogen.coordinator.TestRunner.str.82", 
                               new Object[]{d.toString(), name, 
                        		Long.valueOf(testRunHistory.getPassingCount()),
                                Long.valueOf(testRunHistory.getFailedCount()),
                                Long.valueOf(testRunHistory.getAbortCount()),
                                Long.valueOf(testRunHistory.getErrorCount())}));
                                
                }else {
                    statusOut.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.67", 
                                 new Object[]{d.toString(), name, 
                        		 Long.valueOf(tr.getNodeExecs()-(tr.getNodeFails()+c.getErrorEventListSize())), 
                                 Long.valueOf(tr.getNodeFails()), Integer.valueOf(c.getErrorEventListSize())}));
                }
              
            }

            if (statusOut != null && tr.getNodeFails() > 0)
            {
                // print failure messages
                statusOut.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.68"));
                statusOut.println(c.makeMessageFromErrorEvents());
            }
        }

        if (cList != null)
        {
            cList.remove(c);
            // The last coordinator to finish a shared list ends the VM with 0 in Standalone mode,
            // whatever its own result was.
            if (cList.size() == 0)
            {
                // we emptied the list, shut down ourselves
                if (statusOut != null)
                {
                    statusOut.println(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.69"));
                }
                
                if (mode == ExecutionMode.Standalone) {
                    System.exit(0);
                }
            }
        }


        if (statusOut != null)
        {
            statusOut.println(ModuleLegacy.resources.get("trunner.endedMsg"));
        }
        if (!StrUtil.isEmpty(htmlReportPath) && tel != null) {
            ErrorReportGenerator generator = new ErrorReportGenerator(
                    HISTORY_REPORT_XSL_PATH);
            generator.writeReport(tel.getTestEndedEvent(), tel.getNodeHistoryEvent(),
              tel.getCycleHistoryEvents(), htmlReportPath);
        }
        if (tel != null) {
            ErrorReportGenerator generator = new ErrorReportGenerator(c);
            String cycleHostoryXml = generator.concatHistoryEvents(tel.getCycleHistoryEvents());
            portalMonitorUrl = TestAuditor.generatePortalMonitorURL(cycleHostoryXml);        
            c.removeTestEventListener(tel);
        }
        
        if (!StrUtil.isEmpty(portalMonitorUrl) && !Environment.isL2w()) {
            log.info(ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.4"));
            log.info(portalMonitorUrl);
            // print on console as well
            System.out.println(ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.4"));
            System.out.println(portalMonitorUrl);
        }

        // The result depends only on whether a test error event fired. Node failures alone still
        // return 0.
        if (c.hasTestErrorFired())
        {
            if (statusOut != null)
            {
                statusOut.println(c.makeMessageFromErrorEvents());
            }

            return TEST_FAILED;
        }

        return 0;
    } // EOM

    /**
     * Upon detecting bad comamnd-line params, print the usage and the message
     * onto the console, then exit or return the error code.
     * @param mode pass in Standalone if we want System.exit called
     * @param message error message to print
     * @return the given return val for the caller to stuff in.
     */
    private static int badParamExit(ExecutionMode mode, String message)
    {
        usage();
        // Bad parameters always use 255, which lies above the range of test-failure codes.
        return exit(mode, 255, message);
    } // EOM


    /**
     * End the staged suite and coordinator, if any.
     */
    private void shutdown(){
        log.info(ModuleLegacy.resources.get("trunner.stopCalled"));
        try{
            // Both the suite and the coordinator are ended, because either static field may be
            // set. The sleep gives them a second to stop before the VM goes down.
            if(stagedSuite != null)
                stagedSuite.endTest(true);
            if(coordinator != null)
                coordinator.endTest(true);
            Thread.sleep((long)1000);
        }catch (Exception e){
            log.error(ModuleLegacy.resources.get("trunner.errorStopping")+" " + e);
        }
    }
    
    
	/**
	 * Cleanly exit the caller's code or the VM, depending on the mode.
	 * Standalone prints the result and exits the VM; Embedded returns the
	 * result value to the caller.
	 * @param mode if Standalone, System.exit is called.
	 * @param result - this is the return code if System.exit is called.
	 */
	protected static int exit(ExecutionMode mode, int result, String message) {
		if (message != null) {
			System.err.println(message);
		}
		// Only Standalone mode prints the code's meaning and ends the VM. Embedded mode just
		// returns the result.
		if (mode == ExecutionMode.Standalone) {
	        StringBuilder sb = new StringBuilder(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.57", 
	        		new Object[]{Integer.valueOf(result)}));
	        
	        if (result == 0) {
	            sb.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.58"));
	        } else if (result == 1) {
	            sb.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.59"));
	        } else if (result > 1 && result <= MAX_FAILED_TESTS_EXIT_CODE) {
	            sb.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.60"));
	        } else if (result > MAX_FAILED_TESTS_EXIT_CODE) {
	            sb.append(ModuleCore.resources.get("autogen.coordinator.TestRunner.str.61"));
	        }
	        
	        sb.append(")");
	        	            
	        System.out.println(sb);

	        System.exit(result);
	    }
	
		System.out.println("Exec mode not Standalone, was told that the exit code should be " + result);
	 	return result;
	}

    /**
     * Utility method to get the list of coordinator resources that the current
     * user can see.
     * @param mar the mar to stage
     * @param project in a project
     * @return List of resources. Null if Security is not enabled. 
     * It is important to treat this result as coming form the security framework
     * only if it is non-null.
     * 
	 * @throws RemoteException
	 * @throws TestDefException
     */
	private static List<IResource> getAvailableCoordinatorResources(ModelArchive mar, Project project, 
			Map<String, String> attrs)
		throws RemoteException, TestDefException
    {
        try
        {
        	return getAvailableResources(mar, project, IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR, attrs);

        }
        catch (RuntimeException re)
        {
            throw  new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), re);
        }
        catch (Exception e)
        {
            if ( e instanceof RemoteException)
            {
                throw (RemoteException) e;
            }
            if ( e instanceof TestDefException)
            {
                throw (TestDefException) e;
            }
            throw  new TestDefException(ModuleLegacy.resources.get("trunner.badLoad"), e);
        } // catch
    } // EOM
	
	/**
     * Utility method to get the list of resources of the given type that the current user can see.
     * @param mar the mar to stage
     * @param project Optional project to look at if there is no config in the mar
     * @param resourceType the type of resources to get.
     * @param attrs Set of properties to merge with the configuration properties
     * @return List of resources. Null if Security is not enabled. 
     * It is important to treat this result as coming form the security framework
     * only if it is non-null.
     * @throws Exception
	 */
	public static List<IResource> getAvailableResources(ModelArchive mar, Project project, 
			IResource.ResourceTypes resourceType, Map<String, String> attrs)
    	throws Exception
    {
        ModelArchiveInfo marInfo = mar.getMARInfo();

        List<IResource> resources = LisaSecurityManager.getCurrentUserResourcesByType(resourceType, true);
        // A null list means security gives no direct resource list, and the list is then derived
        // from the granted resource groups using the configuration's properties.
        if (resources == null) {
        	// get the resources from the granted resource groups, using the
        	// properties of the configuration.
        	Configuration configuration = null;
        	String config = null;
        	configuration = project == null ? null : project.getActiveConfig();
        	if (project == null) {
        		String projectRoot = marInfo.getProjectRoot();
        		// peel out the configuration name
        		config = marInfo.getDeploymentParameter("Configuration");
        		// With no Configuration parameter, the default is Configs/project.config under the
        		// project root. If the archived lisa.project names an ActiveConfig containing a
        		// project-root token, that file is used instead.
        		if ( config == null ) {
        			// get the default
        			config = (projectRoot == null ? "" : projectRoot + File.separator) + "Configs" 
        								+ File.separator + "project.config";
        			
        			InputStream projectStream = mar.openEntry(marInfo.getProjectRoot() + File.separator + "lisa.project");

        			Document doc = null;
        			try {
        				doc = projectStream != null ? XMLUtils.openXMLDoc(projectStream) : null;
        			} catch (SAXException se) {
        				log.error("Unable to open project file: " + marInfo.getProjectRoot() + File.separator 
        						+ "lisa.project" + ". error: " + se.getMessage());
        				throw se;
        			}

        			if ( doc != null ) {
    			        Element docRoot = doc.getDocumentElement();
			            String activeConfigFile = XMLUtils.findChildGetItsText(docRoot, "ActiveConfig");
			            
			            // 2 possible symbolic values in ActiveConfig - LISA_PROJ_ROOT & LISA_RELATIVE_PROJ_ROOT
			            if (activeConfigFile != null && (activeConfigFile.contains("{{LISA_PROJ_ROOT}}") ||
			            	activeConfigFile.contains("{{LISA_RELATIVE_PROJ_ROOT}}"))) {
		                    // Backslashes are doubled around the substitution, and the doubled
		                    // ones are turned back into single backslashes afterwards, so Windows
		                    // paths survive the replacement.
		                    String escapedPath = StringUtils.replace(activeConfigFile, "\\", "\\\\");
		                    String replacement = StringUtils.replace((projectRoot == null ? "" : projectRoot), "\\", "\\\\");
		                    if (replacement != null) {
		                        if (activeConfigFile.contains("{{LISA_PROJ_ROOT}}")) {
		                            activeConfigFile = escapedPath.replace("{{LISA_PROJ_ROOT}}", replacement);
		                        } else if (activeConfigFile.contains("{{LISA_RELATIVE_PROJ_ROOT}}")) {
		                            activeConfigFile = escapedPath.replace("{{LISA_RELATIVE_PROJ_ROOT}}", replacement);
		                        }
		                        activeConfigFile = StringUtils.replace(activeConfigFile,  "\\\\",  "\\"); // un-escape backslash
		                    }
		                    config = activeConfigFile.trim();
		                }
        			}
        		} else {
        			// adjust the full path
        			config = (projectRoot == null ? "" : projectRoot + File.separator) + config;
        		}
        		// make it a fwdslash.
        		config = StringUtils.replace(config, "\\","/");
                if (log.isDebugEnabled()) {
                    log.debug("try to retrieve the properties from the configuration file: " + config + " from the mar file");
                }
                InputStream configStream = mar.openEntry(config);
                // A config file that is missing from the archive leaves configuration null, and
                // the resource groups are then evaluated without properties.
                if (configStream != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("the configuration file: " + config + " is found in the mar file");
                    }
                    ParameterList configParams = new ParameterList();
        			try {
        			    configParams.readPropertyStream(configStream);
        			} finally {
        			    configStream.close();
        			}
        			configuration = new Configuration(marInfo.getDeploymentParameter("Configuration"), configParams);
        		}
        	}
        	
        	// Execution attributes are merged into the configuration before evaluation, so they
        	// can affect which resources are granted.
        	if ( configuration != null && attrs != null && attrs.size() > 0 ) {
            	ParameterList pm;
            	// add the properties from the execution context
            	pm = new ParameterList();
            	pm.addAll(attrs);
            	
            	configuration.addProps(pm);
        	}
        	
        	resources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(resourceType,
                configuration, false);
        }
        
        return resources;
    } // EOM

} // EOC
