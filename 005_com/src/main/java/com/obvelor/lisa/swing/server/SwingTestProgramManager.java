/*
 * Launches and controls a separate JVM that hosts the program or applet under test, and acts as
 * the RMI endpoint that this child process calls back into. A start call binds the single exported
 * instance in the local RMI registry and fills a JVMProcessStarter with the fixed starter main
 * class, the JVM parameters, the classpath and the registry host and port as program arguments. It
 * then launches the child asynchronously and waits until the child calls testProgramProcessStarted
 * with its remote starter handle. Start, recording, playback and component-query requests are then
 * forwarded to that handle, most of them only while the flag set by testProgramStarted is true.
 * Callbacks from the child fan out to registered TestProgramListener instances, and
 * destroyTestProgramProcess kills the child, unbinds the manager, removes the shutdown hook and
 * notifies listeners.
 */
package com.obvelor.lisa.swing.server;

import com.obvelor.lisa.coordinator.NamingSupport;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerSwingClient;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.swing.applet.server.testactions.LaunchAppletTestAction;
import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.ISwingTestProgramManagerRemote;
import com.obvelor.lisa.swing.common.ISwingTestProgramStarterRemote;
import com.obvelor.lisa.swing.common.StartTestProgramOptions;
import com.obvelor.lisa.swing.common.SwingTestActionExecutionResults;
import com.obvelor.lisa.swing.common.TestingMode;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.common.exceptions.ClientException;
import com.obvelor.lisa.swing.common.exceptions.ComponentNotFoundException;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.settings.SwingTestSettings;
import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;
import com.obvelor.lisa.swing.server.exceptions.ServerRuntimeException;
import com.obvelor.lisa.swing.server.exceptions.SwingTestDefinitionException;
import com.obvelor.lisa.swing.server.testactions.LaunchProgramSwingTestAction;
import com.obvelor.lisa.swing.server.utils.JVMConfiguration;
import com.obvelor.lisa.swing.server.utils.JVMProcessStarter;
import com.obvelor.lisa.swing.server.utils.ParameterTokenizer;
import com.obvelor.lisa.swing.server.utils.ProcessStarter;
import com.obvelor.lisa.test.TestExec;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The single instance is exported when constructed. Callbacks from the child arrive on RMI threads
 * while start and teardown calls come from test execution and from the process-terminated
 * callback, so the fields below are read and written from more than one thread.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "legacy code with inconsistent synchronziation")
public class SwingTestProgramManager extends UnicastRemoteObject implements ISwingTestProgramManagerRemote, LisaServerObject  {
    /**
     * Required by the server-object interface; throws for every tag.
     */
    @Override
	public String dumpThreads(String tag) throws RemoteException {
        throw new UnsupportedOperationException("We don't need to support this.");
    }

    @Override
	public String dumpHeap(String tag) throws RemoteException {
        throw new UnsupportedOperationException("We don't need to support this.");
    }

    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.server.SwingTestProgramManager");

    /**
     * Created lazily by getInstance. It stays null if export fails, so getInstance then returns
     * null and tries again on its next call.
     */
    private static SwingTestProgramManager testProgramManager;

    /**
     * Remote handle into the child JVM. It is null until the child calls testProgramProcessStarted
     * and is reset to null by every teardown, so forwarding methods read it only after a running
     * check.
     */
    private ISwingTestProgramStarterRemote testProgramStarter;

    /**
     * Created on the first start and reused afterwards; each start clears and refills its JVM
     * parameters, classpath and program parameters.
     */
    private JVMProcessStarter testProgramProcessStarter;

    /**
     * Set by the testProgramStarted callback and cleared in destroyTestProgramProcess; most
     * forwarding methods do nothing, return null or return 0 while it is false.
     */
    private boolean isTestProgramRunning;

    /**
     * Holds alternating class and listener entries. Every entry here uses the TestProgramListener
     * key.
     */
    private EventListenerList eventListenerList = new EventListenerList();

    /**
     * One hook object is reused so it can be removed and re-added. Adding the same thread twice
     * would throw IllegalArgumentException, so each start removes it before adding it.
     */
    private ExitTestProgramShutdownHookThread exitTestProgramShutdownHookThread = new ExitTestProgramShutdownHookThread(this);

    /**
     * Synchronized so that concurrent first calls export only one instance.
     */
    public static synchronized SwingTestProgramManager getInstance() {
        if (testProgramManager == null) {
        	try
        	{

              	// Saves the current value so the finally block can restore it. A null value is
              	// replaced by an empty string because System.setProperty rejects null, so a
              	// property that was unset is left as an empty string afterwards.
              	String javaRmiServerHostnameCurrentValue = System.getProperty("java.rmi.server.hostname");
              	if (javaRmiServerHostnameCurrentValue == null)
              	{
              		javaRmiServerHostnameCurrentValue = "";
              	};
              	try
              	{
	              	// The hostname property is read while the object is exported in the
	              	// constructor, so the stub handed to the child carries the loopback address,
	              	// and the temporary setting is undone right after.
	              	System.setProperty("java.rmi.server.hostname", "127.0.0.1");
	                testProgramManager = new SwingTestProgramManager();
              	}finally
              	{
              		System.setProperty("java.rmi.server.hostname", javaRmiServerHostnameCurrentValue);
              	}

        	} catch (java.rmi.RemoteException re) {
                // Export failed. The failure is only logged, and the method returns null.
                logger.fatal("Couldn't instantiate test program manager.", re);
            }
        }
        return testProgramManager;
    }

    /**
     * The UnicastRemoteObject superclass constructor exports the object on an anonymous port,
     * which is why this constructor can throw RemoteException.
     */
    private SwingTestProgramManager() throws RemoteException {
        // empty
    }

	/**
	 * EventListenerList keeps duplicates, so a listener added twice is notified twice until it is
	 * removed twice.
	 */
	public void addTestProgramListener(TestProgramListener testProgramListener) {
        eventListenerList.add(TestProgramListener.class, testProgramListener);
    }

	public void removeTestProgramListener(TestProgramListener testProgramListener) {
        eventListenerList.remove(TestProgramListener.class, testProgramListener);
    }

    @Override
	public void testProgramComponentHierarchyChanged() throws RemoteException {
        // The array is laid out as class, listener, class, listener. For length 4, i takes 2 and
        // then 0, so the most recently added listener is notified first. The same walk is used by
        // every notifier in this class.
        Object[] listeners = eventListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TestProgramListener.class) {
                ((TestProgramListener)listeners[i + 1]).testProgramComponentHierarchyChanged();
            }
        }
    }

    @Override
	public void testProgramEventDispatched(InputSwingTestAction testAction) throws RemoteException {
        Object[] listeners = eventListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TestProgramListener.class) {
                ((TestProgramListener)listeners[i + 1]).testProgramEventDispatched(testAction);
            }
        }
    }

    @Override
	public void testProgramPropertyChanged(String propertyName, java.io.Serializable oldValue, java.io.Serializable newValue) throws RemoteException {
        Object[] listeners = eventListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TestProgramListener.class) {
                ((TestProgramListener)listeners[i + 1]).testProgramPropertyChanged(propertyName, oldValue, newValue);
            }
        }
    }

    /**
     * The handle is stored before notify so that the start thread waiting in
     * startTestProgramProcess sees it non-null when it wakes. That thread holds this monitor
     * through the synchronized startTestProgram, but wait releases it, which lets this RMI thread
     * enter the block.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NN", justification = "legacy code")
    @Override
	public void testProgramProcessStarted(ISwingTestProgramStarterRemote swingTestProgramStarterRemote) throws RemoteException {
        testProgramStarter = swingTestProgramStarterRemote;
        synchronized (this) {
            notify();
        }
        Object[] listeners = eventListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TestProgramListener.class) {
                ((TestProgramListener)listeners[i + 1]).testProgramProcessStarted();
            }
        }
    }

    /**
     * The flag is set before listeners run, so a listener that queries the manager already sees
     * the program as running.
     */
    @Override
	public void testProgramStarted() throws RemoteException {
        isTestProgramRunning = true;
        Object[] listeners = eventListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TestProgramListener.class) {
                ((TestProgramListener)listeners[i + 1]).testProgramStarted();
            }
        }
    }

	public boolean isTestProgramRunning() {
        return isTestProgramRunning;
    }

	/**
	 * Reports only whether the child JVM is alive. That can be true while isTestProgramRunning is
	 * still false, before the child has reported testProgramStarted.
	 */
	public boolean isTestProgramProcessRunning() {
        return testProgramProcessStarter != null && testProgramProcessStarter.isProcessExecuting();
    }

    /**
     * Must run with this monitor held, because wait is called on this. Both startTestProgram
     * overloads call it from a synchronized method.
     */
    private void startTestProgramProcess(LaunchProgramSwingTestAction testAction, TestExec testExec) throws SwingTestDefinitionException {
        // Binding comes first so the manager can already be looked up when the child starts.
        bindTestProgramManagerToRegistry();

        initializeTestProgramProcessStarter(testAction, testExec);

        Runtime.getRuntime().removeShutdownHook(exitTestProgramShutdownHookThread);
        Runtime.getRuntime().addShutdownHook(exitTestProgramShutdownHookThread);

        logger.debug("Starting test program starter process, testProgramProcessStarter=" +testProgramProcessStarter.toString());
        // The callback runs when the child ends. If processWasDestroyed is false, as when the
        // child exits by itself, the full teardown and listener notifications run here; if it is
        // true, nothing more is done.
        testProgramProcessStarter.execAsync(new ProcessStarter.ProcessTerminatedCallback() {
                @Override
				public void processTerminated(boolean processWasDestroyed) {
                    if (processWasDestroyed) {
                        return;
                    }

                    try {
                        destroyTestProgramProcess();
                    } catch (RemoteException re) {
                        logger.error("An unexpected exception occurred.", re);
                    }
                }
            });

        // The loop ends once the handle arrives or the child is no longer executing.
        synchronized (this) {
            while (testProgramStarter == null && testProgramProcessStarter.isProcessExecuting()) {
                try {
                    // The 100 ms timeout lets the loop notice a dead child even though no notify
                    // will come. Interrupts are ignored and waiting continues.
                    wait(100);
                } catch (InterruptedException ignore) {
                }
            }
        }

        // With the loop's exit condition, reaching here with a null handle means the child died
        // before calling back. Its stderr and command line are put into the exception.
        if (testProgramStarter == null && !testProgramProcessStarter.isProcessExecuting()) {
            String stdout = testProgramProcessStarter.getStdout();
            String stderr = testProgramProcessStarter.getStderr();
            logger.debug("Couldn't start test program starter process, testProgramProcessStarter=" + testProgramProcessStarter.toString() + ", stdout=" + stdout + ", stderr=" + stderr);
            throw new SwingTestDefinitionException("Couldn't start test program starter process, stderr=" + stderr + ", commandLine=" + testProgramProcessStarter.commandArrayToString());
        }
    }

	/**
	 * The already-running check comes before the null check on testExec. Once the child is
	 * started, every path that throws a ClientException, a RemoteException or a missing-name error
	 * tears the child down first, so a later start is not rejected as already running.
	 */
	public synchronized void startTestProgram(LaunchProgramSwingTestAction testAction, TestExec testExec) throws RemoteException, ClientException, SwingTestDefinitionException {

        if (isTestProgramProcessRunning()) {
            throw new SwingTestDefinitionException("A test program process is already running -- multiple test program processes are not currently supported.");
        }

        if (testExec == null) {
            throw new NullPointerException("testExec is null");
        }

        startTestProgramProcess(testAction, testExec);


        try {
            // Defaults to the hot-deploy entries when the environment's class loader is a
            // HotDeployClassLoader, and otherwise to an empty array. It is replaced only when the
            // JVM parameters hold "-classpath" followed by a value.
            String[] classpathArray = new String[0];
            com.obvelor.util.HotDeployClassLoader hotDeployClassLoader = null;
            ClassLoader classLoader = com.obvelor.lisa.test.Environment.getClassLoader();
            if (classLoader instanceof com.obvelor.util.HotDeployClassLoader) {
            	hotDeployClassLoader = (com.obvelor.util.HotDeployClassLoader)classLoader;
                classpathArray = hotDeployClassLoader.getHotDeployEntities();
            }


            String jvmParametersText = testExec.parseInState(testAction.getJVMParameters());

            List jvmParametersList = (jvmParametersText != null ? Arrays.asList(tokenizeParameters(jvmParametersText)) : new ArrayList());
            // Example with ":" as path separator: "-Xmx256m -classpath a.jar:b.jar" and one
            // hot-deploy entry h gives [a.jar, b.jar, h]. If "-classpath" is the last token, index
            // + 1 equals the size and the default is kept.
            int index = jvmParametersList.indexOf("-classpath");
            if (index > -1 && index + 1 < jvmParametersList.size()) {
            	String classpath = (String)jvmParametersList.get(index + 1);
            	ArrayList classpathList = new ArrayList();
            	StringTokenizer tokenizer = new StringTokenizer(classpath, System.getProperty("path.separator"));
            	while (tokenizer.hasMoreTokens()) {
            		classpathList.add(tokenizer.nextToken());
            	}

                String[] hotDeployClasspath = (hotDeployClassLoader != null ? hotDeployClassLoader.getHotDeployEntities() : new String[0]);

            	classpathArray = new String[classpathList.size() + hotDeployClasspath.length];
            	classpathList.toArray(classpathArray);
            	System.arraycopy(hotDeployClasspath, 0, classpathArray, classpathList.size(), hotDeployClasspath.length);
            }

            String mainClass = testExec.parseInState(testAction.getMainClassName());
            // A placeholder that resolves to null counts as unspecified. The started child is
            // destroyed before throwing.
            if (mainClass == null) {
                destroyTestProgramProcess();
                throw new SwingTestDefinitionException("A main class name must be specified.");
            }

            String mainMethod = testExec.parseInState(testAction.getMainMethodName());
            if (mainMethod == null) {
                destroyTestProgramProcess();
                throw new SwingTestDefinitionException("A main method name must be specified.");
            }

            String programParametersText = testExec.parseInState(testAction.getProgramParameters());
            // Missing program parameters become an empty array rather than null.
            String[] programParameters = (programParametersText != null ? tokenizeParameters(programParametersText) : new String[0]);

            logger.debug("Starting test program, mainClass=" + mainClass + ", mainMethod=" + mainMethod + ", classpathArray=" + Utils.toString(classpathArray, ",") + ", programParameters=" + Utils.toString(programParameters, ","));

            StartTestProgramOptions options = new StartTestProgramOptions();
            options.setStartTestProgramInAWTEventQueueThread(testAction.isStartTestProgramInAWTEventQueueThread());

            // For a program, this classpath travels with the remote call. The child JVM's own
            // command line has "-classpath" stripped from its JVM parameters in
            // initializeTestProgramProcessStarter.
            testProgramStarter.startTestProgram(mainClass, mainMethod, classpathArray, programParameters, options);
        } catch (ClientException ce) {
            logger.debug("Couldn't start test program.", ce);

            destroyTestProgramProcess();

            throw ce;
        } catch (RemoteException re) {
            logger.debug("Couldn't start test program.", re);

            destroyTestProgramProcess();

            throw re;
        }
    }

    /**
     * Same steps as the program overload; only the initializer overload chosen for the applet
     * action differs.
     */
    private void startTestProgramProcess(LaunchAppletTestAction testAction, TestExec testExec) throws SwingTestDefinitionException {
    	bindTestProgramManagerToRegistry();

        initializeTestProgramProcessStarter(testAction, testExec);

        Runtime.getRuntime().removeShutdownHook(exitTestProgramShutdownHookThread);
        Runtime.getRuntime().addShutdownHook(exitTestProgramShutdownHookThread);

        logger.debug("Starting test program starter process, testProgramProcessStarter=" +testProgramProcessStarter.toString());
        testProgramProcessStarter.execAsync(new ProcessStarter.ProcessTerminatedCallback() {
                @Override
				public void processTerminated(boolean processWasDestroyed) {
                    if (processWasDestroyed) {
                        return;
                    }

                    try {
                        destroyTestProgramProcess();
                    } catch (RemoteException re) {
                        logger.error("An unexpected exception occurred.", re);
                    }
                }
            });

        synchronized (this) {
            while (testProgramStarter == null && testProgramProcessStarter.isProcessExecuting()) {
                try {
                    wait(100);
                } catch (InterruptedException ignore) {
                }
            }
        }

        if (testProgramStarter == null && !testProgramProcessStarter.isProcessExecuting()) {
            String stdout = testProgramProcessStarter.getStdout();
            String stderr = testProgramProcessStarter.getStderr();
            logger.debug("Couldn't start test program starter process, testProgramProcessStarter=" + testProgramProcessStarter.toString() + ", stdout=" + stdout + ", stderr=" + stderr);
            throw new SwingTestDefinitionException("Couldn't start test program starter process, stderr=" + stderr + ", commandLine=" + testProgramProcessStarter.commandArrayToString());
        }
    }

	/**
	 * Can throw IOException beyond RemoteException because converting a file path to a URL can
	 * fail with MalformedURLException.
	 */
	public synchronized void startTestProgram(LaunchAppletTestAction testAction, TestExec testExec) throws java.io.IOException, ClientException, SwingTestDefinitionException {
        if (isTestProgramProcessRunning()) {
            throw new SwingTestDefinitionException("A test program process is already running -- multiple test program processes are not currently supported.");
        }

        if (testExec == null) {
            throw new NullPointerException("testExec is null");
        }

        startTestProgramProcess(testAction, testExec);

        try {
        	if (testAction.isUseHTMLURL()) {
        		String url = testAction.getHTMLURL();
        		// Any text with no "http" anywhere, in any letter case, is treated as a file path
        		// and turned into an absolute file: URL. For example, "pages/a.html" resolves
        		// against the current directory.
        		if (url.toLowerCase().indexOf("http") == -1) {
        			url = new File(url).toURI().toURL().toString();
        		}

                logger.debug("Starting test applet, url=" + url);

                testProgramStarter.startTestApplet(url);
        	} else {
                // Only the class name goes through parseInState; the width, height and applet
                // parameters below are passed as stored on the action.
                String appletClassName = testExec.parseInState(testAction.getAppletClassName());
                if (appletClassName == null) {
                    destroyTestProgramProcess();
                    throw new SwingTestDefinitionException("An applet class name must be specified.");
                }

                int width = testAction.getWidth();
                int height = testAction.getHeight();

                String[][] appletParameters = testAction.getAppletParameters();

                logger.debug("Starting test applet, appletClass=" + appletClassName + ", width=" + width + ", height=" + height);

                testProgramStarter.startTestApplet(appletClassName, width, height, appletParameters);
        	}
        } catch (ClientException ce) {
            logger.debug("Couldn't start test applet.", ce);

            destroyTestProgramProcess();

            throw ce;
        } catch (RemoteException re) {
            logger.debug("Couldn't start test applet.", re);

            destroyTestProgramProcess();

            throw re;
        }
    }

	/**
	 * A no-op when no program is running, so callers get no error in that case.
	 */
	public void startRecordingTestProgramEvents() throws RemoteException, ClientException {
        if (isTestProgramRunning()) {
            testProgramStarter.startRecording();
        }
    }

	public void stopRecordingTestProgramEvents() throws RemoteException, ClientException {
        if (isTestProgramRunning()) {
            testProgramStarter.stopRecording();
        }
    }

    /**
     * A separate lock lets a teardown run without this monitor, which a synchronized start may
     * hold when it calls teardown itself. Teardowns from the process-terminated callback and from
     * callers run one at a time.
     */
    private final Object destroyTestProgramProcessLock = new Object();

	public void destroyTestProgramProcess() throws RemoteException {
        synchronized(destroyTestProgramProcessLock){

	        // Runs before the flag check. If the program never reached testProgramStarted, only
	        // the process-level cleanup and the testProgramProcessExited event happen.
	        destroyTestProgramProcessImpl();

	        // Clearing the flag inside the check means repeated teardowns send testProgramExited
	        // only once per started program.
	        if (isTestProgramRunning()) {
	            isTestProgramRunning = false;

	            Object[] listeners = eventListenerList.getListenerList();
	            for (int i = listeners.length - 2; i >= 0; i -= 2) {
	                if (listeners[i] == TestProgramListener.class) {
	                    ((TestProgramListener)listeners[i + 1]).testProgramExited();
	                }
	            }
	        }
	    }
    }

    /**
     * Always clears the handle, unbinds and removes the hook. The child is destroyed and
     * testProgramProcessExited sent only if it is still executing. The shutdown hook calls this
     * directly, without the teardown lock.
     */
    private void destroyTestProgramProcessImpl() {

        testProgramStarter = null;

        if (testProgramProcessStarter != null) {
            if (testProgramProcessStarter.isProcessExecuting()) {

                testProgramProcessStarter.destroyProcess();

                Object[] listeners = eventListenerList.getListenerList();
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] == TestProgramListener.class) {
                        ((TestProgramListener)listeners[i + 1]).testProgramProcessExited();
                    }
                }
            }
        }
        uninitializeTestProgramManager();
    }

    private void uninitializeTestProgramManager() {
        unbindTestProgramManagerFromRegistry();

        try {
            // removeShutdownHook throws IllegalStateException once the JVM is shutting down, for
            // example when this runs from the hook itself; that case is ignored.
            Runtime.getRuntime().removeShutdownHook(exitTestProgramShutdownHookThread);
        } catch (IllegalStateException ignore) {
        }
    }

	/**
	 * Returns null when no program is running or when the child ended during the call.
	 */
	public SwingTestActionExecutionResults executeActionInTestProgram(InputSwingTestAction testAction, SwingTestSettings swingTestSettings) throws RemoteException, ClientException {
    	// A local copy, so a teardown that nulls the field between the check and the call cannot
    	// cause a NullPointerException.
    	final ISwingTestProgramStarterRemote starter = testProgramStarter;
    	if (isTestProgramRunning() && starter != null){
    		try {
				return starter.executeAction(testAction, swingTestSettings);
			} catch (UnmarshalException ue){
				logger.debug("An unexpected exception occurred during event playback.", ue);

				//Wait for the test program process to end (at most 10 times 200 ms) and ignore
				//the exception if it has; if the process is still executing, rethrow it.
				int checkProcessExecutingTimes = 0;
				final int MAX_CHECK_PROCESS_EXECUTING_TIMES = 10;

				final int LOOP_WAIT_TIME = 200;

				final JVMProcessStarter processStarter = testProgramProcessStarter;

				// wait needs the object's monitor. The field is assigned only when it is null, so
				// processStarter is the same object as testProgramProcessStarter.
				synchronized(processStarter){


					while(testProgramProcessStarter.isProcessExecuting() && checkProcessExecutingTimes < MAX_CHECK_PROCESS_EXECUTING_TIMES){


						try
						{
							// Returns on notify or after 200 ms. An interrupt is ignored but still
							// counts as one of the 10 checks.
							testProgramProcessStarter.wait(LOOP_WAIT_TIME);
						}catch(InterruptedException ignore)
						{

						}
						checkProcessExecutingTimes ++;
					}
				}

				// If the child is still alive after the waits, the failure is a real playback
				// error and is rethrown.
				if (testProgramProcessStarter.isProcessExecuting()){
					throw ue;
				}

				return null;
			}
        }
        return null;
    }

    @Override
	public TestingMode getTestProgramTestingMode() throws RemoteException {
        if (isTestProgramRunning()) {
            return testProgramStarter.getTestingMode();
        }

        return null;
    }

    @Override
	public void setTestProgramTestingMode(TestingMode testingMode) throws RemoteException, ClientException {
        if (isTestProgramRunning()) {
            testProgramStarter.setTestingMode(testingMode);
        }
    }

	/**
	 * Unlike the command line below, the output stays readable after the child ends because the
	 * process starter object is kept.
	 */
	public String getTestProgramProcessStdout() {
        if (testProgramProcessStarter != null) {
            return testProgramProcessStarter.getStdout();
        }
        return null;
    }

	public String getTestProgramProcessStderr() {
        if (testProgramProcessStarter != null) {
            return testProgramProcessStarter.getStderr();
        }
        return null;
    }

	/**
	 * Null once the child has exited, even though stdout and stderr remain available.
	 */
	public String getTestProgramProcessCommandLine() {
        if (isTestProgramProcessRunning()) {
            return testProgramProcessStarter.commandArrayToString();
        }
        return null;
    }

	/**
	 * Both the running flag and a non-null handle are checked, so the method returns 0 rather than
	 * failing during startup or teardown.
	 */
	public int getTestProgramNumberOfQueuedEvents() throws RemoteException {
        if (isTestProgramRunning()) {
            if (testProgramStarter != null) {
                return testProgramStarter.getNumberOfQueuedEvents();
            }
        }

        return 0;
    }

	/**
	 * Null when no program is running. A missing component surfaces as ComponentNotFoundException
	 * from the child.
	 */
	public byte[] getTestProgramComponentImage(ComponentId componentId) throws java.io.IOException, ComponentNotFoundException {
        if (isTestProgramRunning()) {
            return testProgramStarter.getComponentImage(componentId);
        }
        return null;
    }

	public RemoteObjectProperty[] getTestProgramComponentProperties(ComponentId componentId) throws RemoteException, ComponentNotFoundException {
        if (isTestProgramRunning()) {
            return testProgramStarter.getComponentProperties(componentId);
        }
        return null;
    }

	public ComponentInfo[] getTestProgramRootWindows() throws RemoteException {
        if (isTestProgramRunning()) {
            return testProgramStarter.getRootWindows();
        }
        return null;
    }

	/**
	 * The child returns the handler without a local client. A new RemoteObjectManagerSwingClient
	 * is attached here before it is returned, and a null handler from the child yields null.
	 */
	public RemoteObjectInvocationHandler createTestProgramRemoteComponentProxy(ComponentId componentId) throws RemoteException {
        if (isTestProgramRunning()) {
            RemoteObjectInvocationHandler invocationHandler = testProgramStarter.createRemoteComponentProxy(componentId);
            if (invocationHandler != null) {
            	RemoteObjectManagerSwingClient remoteObjectClient = new RemoteObjectManagerSwingClient();
            	invocationHandler.setRemoteObjectClient(remoteObjectClient);
            	return invocationHandler;
            }
        }

        return null;
    }

	/**
	 * Same steps as createTestProgramRemoteComponentProxy, but the proxy is created by class name.
	 */
	public RemoteObjectInvocationHandler createTestProgramRemoteProxy(String realValueClassName) throws RemoteException, RemoteProxyCheckedException {
        if (isTestProgramRunning()) {
            RemoteObjectInvocationHandler invocationHandler = testProgramStarter.createRemoteProxy(realValueClassName);
            if (invocationHandler != null) {
            	RemoteObjectManagerSwingClient remoteObjectClient = new RemoteObjectManagerSwingClient();
            	invocationHandler.setRemoteObjectClient(remoteObjectClient);
            	return invocationHandler;
            }
        }

        return null;
    }

	/**
	 * Null when no program is running. Otherwise the call and its settings are forwarded
	 * unchanged.
	 */
	public RemoteObjectExecuteCall executeTestProgramRemoteProxyCall(RemoteObjectExecuteCall methodCall, RemoteObjectInvocationHandler invocationHandler, SwingTestSettings swingTestSettings) throws RemoteException, RemoteProxyCheckedException {
        if (isTestProgramRunning()) {
            return testProgramStarter.executeRemoteProxyCall(methodCall, invocationHandler, swingTestSettings);
        }
        return null;
    }

    /**
     * rebind replaces any earlier binding under the same name, so later starts do not fail. Any
     * failure is wrapped in an unchecked ServerRuntimeException, which aborts the start.
     */
    private void bindTestProgramManagerToRegistry() {
    	try {
			ServerRequestHandler.registerTarget(this);
			// The started program looks this manager up by name in this process's RMI registry.
			NamingSupport.makeSureRMINamingIsUp();
			LocateRegistry.getRegistry(NamingSupport.getServerRMIRegistryPort()).rebind("lisa.SwingTestProgramManager", this);
		} catch (Exception e) {
			   logger.error("An unexpected exception occurred registering the Swing test program manager with the RMI registry.", e);
	            throw new ServerRuntimeException("Couldn't register Swing test program manager with the RMI registry.", e);
		}
    }

    /**
     * Removes only the request-handler registration. The registry name stays bound until the next
     * rebind replaces it.
     */
    private void unbindTestProgramManagerFromRegistry() {
    	try {
			ServerRequestHandler.removeTarget(this);
		} catch (RemoteException e) {
			   logger.error("An unexpected exception occurred deregistering the Swing test program manager with the  registry.", e);
	            throw new ServerRuntimeException("Couldn't deregister Swing test program manager with the  registry.", e);
		}

    }

    /**
     * Used for applets. Compared with the program variant, it adds a security policy parameter and
     * puts hot-deploy or "-classpath" entries on the child's own classpath, and it sets no working
     * directory or bootstrap classpath.
     */
    private void initializeTestProgramProcessStarter(LaunchAppletTestAction testAction, TestExec testExec) {


        if (testProgramProcessStarter == null) {
            testProgramProcessStarter = new JVMProcessStarter();
        } else {
            // A leftover child from a previous run is killed before the starter is reconfigured.
            if (testProgramProcessStarter.isProcessExecuting()) {
                testProgramProcessStarter.destroyProcess();
            }
        }


        // Resolved on a clone so the action's stored configuration keeps its placeholders. If
        // cloning throws, the unresolved original is used as is.
        JVMConfiguration jvmConfiguration = testAction.getJVMConfiguration();
        if (jvmConfiguration != null) {
            try {
                jvmConfiguration = (JVMConfiguration) jvmConfiguration.clone();
                jvmConfiguration.setName(testExec.parseInState(jvmConfiguration.getName()));
                jvmConfiguration.setJVMExePath(testExec.parseInState(jvmConfiguration.getJVMExePath()));
            } catch (CloneNotSupportedException ignore) {
            }
        }
        testProgramProcessStarter.setJVMConfiguration(jvmConfiguration);

        testProgramProcessStarter.setMainClassName("com.obvelor.lisa.swing.client.SwingTestProgramStarter");

        testProgramProcessStarter.clearJVMParameters();
        String jvmParametersText = testAction.getJVMParameters();

        //Pass the applet's security policy file to the test program JVM.
        jvmParametersText = "\"-Djava.security.policy=" + testAction.getPolicyFile() +"\" " + (jvmParametersText != null ? jvmParametersText : "");

        // Resolved after prefixing, so placeholders in the policy path are also resolved.
        jvmParametersText = testExec.parseInState(jvmParametersText);
        String[] jvmParameters = (jvmParametersText != null ? tokenizeParameters(jvmParametersText) : new String[0]);
        // "-classpath" and the token after it are skipped because the classpath is assembled
        // separately. For example, [-Xmx64m, -classpath, a.jar, -Dk=v] adds only -Xmx64m and
        // -Dk=v.
        for (int i = 0; i < jvmParameters.length; i++) {
        	if ("-classpath".equals(jvmParameters[i])) {
        		i++;
        	} else {
        		testProgramProcessStarter.addJVMParameter(jvmParameters[i]);
        	}
        }


        // The classpath order is fixed: the home-directory entries first, then either the
        // hot-deploy entries or the "-classpath" entries followed by the hot-deploy entries.
        testProgramProcessStarter.clearClasspath();


        addLisaClassesAndJarsToClasspath();

        String[] classpathArray = new String[0];
        com.obvelor.util.HotDeployClassLoader hotDeployClassLoader = null;

        ClassLoader classLoader = com.obvelor.lisa.test.Environment.getClassLoader();
        if (classLoader instanceof com.obvelor.util.HotDeployClassLoader) {
        	hotDeployClassLoader = (com.obvelor.util.HotDeployClassLoader)classLoader;
            classpathArray = hotDeployClassLoader.getHotDeployEntities();
        }

        // The raw JVM parameters are read again without the policy prefix, only to find the
        // "-classpath" value.
        jvmParametersText = testAction.getJVMParameters();

        jvmParametersText = testExec.parseInState(jvmParametersText);
        List jvmParametersList = (jvmParametersText != null ? Arrays.asList(tokenizeParameters(jvmParametersText)) : new ArrayList());
        int index = jvmParametersList.indexOf("-classpath");
        if (index > -1 && index + 1 < jvmParametersList.size()) {
        	String classpath = (String)jvmParametersList.get(index + 1);
        	ArrayList classpathList = new ArrayList();
        	StringTokenizer tokenizer = new StringTokenizer(classpath, System.getProperty("path.separator"));
        	while (tokenizer.hasMoreTokens()) {
        		classpathList.add(tokenizer.nextToken());
        	}

            String[] hotDeployClasspath = (hotDeployClassLoader != null ? hotDeployClassLoader.getHotDeployEntities() : new String[0]);

        	classpathArray = new String[classpathList.size() + hotDeployClasspath.length];
        	classpathList.toArray(classpathArray);
        	System.arraycopy(hotDeployClasspath, 0, classpathArray, classpathList.size(), hotDeployClasspath.length);
        }
        for (int i = 0; i < classpathArray.length; i++) {
            testProgramProcessStarter.addClasspathEntry(classpathArray[i]);
        }

        // The child receives, in order, the host "localhost", the RMI registry port and, if set,
        // the logging properties file path.
        int port = NamingSupport.getServerRMIRegistryPort();
        ServiceName serviceName = new ServiceName("localhost", port, "lisa.SwingTestProgramManager");

        testProgramProcessStarter.clearProgramParameters();
        testProgramProcessStarter.addProgramParameter(serviceName.getHost());
        testProgramProcessStarter.addProgramParameter(String.valueOf(serviceName.getPort()));

        String swingTestProgramStarterLoggingPropertiesFile = System.getProperty("lisa.swingtest.client.logging.properties.file");


        if (swingTestProgramStarterLoggingPropertiesFile != null) {
            testProgramProcessStarter.addProgramParameter(swingTestProgramStarterLoggingPropertiesFile);
        }
    }


    /**
     * For a home directory "/opt/app", the entries are "/opt/classes" followed by the two jars
     * under "/opt/app/bin" and "/opt/app/lib". If the property is unset, the empty path has no
     * parent, so the first entry starts with "null", and the jar paths resolve against the current
     * directory.
     */
    private void addLisaClassesAndJarsToClasspath() {

        String lisaHomeProperty = System.getProperty("LISA_HOME", "");
        File lisaHomeDir = new File(lisaHomeProperty);
        //Adds the classes directory next to LISA_HOME, used for development.
        String lisaClassesPath = lisaHomeDir.getParent() + File.separator + "classes";
        logger.debug("Adding classes directory to classpath for development, lisaClassesPath=" + lisaClassesPath);
        testProgramProcessStarter.addClasspathEntry(lisaClassesPath);

        String lisaJarPath = lisaHomeDir.getAbsolutePath()  + File.separator + "bin" + File.separator + "lisa-core.jar";
        logger.debug("Adding lisa-core.jar to classpath, lisaJarPath=" + lisaJarPath);
        testProgramProcessStarter.addClasspathEntry(lisaJarPath);

        String miscJarPath = lisaHomeDir.getAbsolutePath()  + File.separator + "lib" + File.separator + "_misc-core.jar";
        logger.debug("Adding _misc-core.jar to classpath, miscJarPath=" + miscJarPath);
        testProgramProcessStarter.addClasspathEntry(miscJarPath);
    }

    /**
     * Used for programs. The child's own classpath holds only the bootstrap entries and the
     * home-directory entries; the program's classpath is sent later through the remote start call.
     */
    private void initializeTestProgramProcessStarter(LaunchProgramSwingTestAction testAction, TestExec testExec) {

        if (testProgramProcessStarter == null) {
            testProgramProcessStarter = new JVMProcessStarter();
        } else {
            if (testProgramProcessStarter.isProcessExecuting()) {
                testProgramProcessStarter.destroyProcess();
            }
        }


        JVMConfiguration jvmConfiguration = testAction.getJVMConfiguration();
        if (jvmConfiguration != null) {
            try {
                jvmConfiguration = (JVMConfiguration) jvmConfiguration.clone();
                jvmConfiguration.setName(testExec.parseInState(jvmConfiguration.getName()));
                jvmConfiguration.setJVMExePath(testExec.parseInState(jvmConfiguration.getJVMExePath()));
            } catch (CloneNotSupportedException ignore) {
            }
        }
        testProgramProcessStarter.setJVMConfiguration(jvmConfiguration);

        testProgramProcessStarter.setMainClassName("com.obvelor.lisa.swing.client.SwingTestProgramStarter");

        // If the working directory resolves to null, none is set on the starter.
        String workingDir = testExec.parseInState(testAction.getWorkingDir());
        if (workingDir != null) {
        	testProgramProcessStarter.setWorkingDir(new File(workingDir));
        }

        testProgramProcessStarter.clearJVMParameters();

        String jvmParametersText = testExec.parseInState(testAction.getJVMParameters());
        String[] jvmParameters = (jvmParametersText != null ? tokenizeParameters(jvmParametersText) : new String[0]);
        for (int i = 0; i < jvmParameters.length; i++) {
        	if ("-classpath".equals(jvmParameters[i])) {
        		i++;
        	} else {
        		testProgramProcessStarter.addJVMParameter(jvmParameters[i]);
        	}
        }


        testProgramProcessStarter.clearClasspath();


        // Only the first token is used, split on the path separator. For example, "a.jar:b.jar"
        // adds a.jar and b.jar ahead of the home-directory entries.
        String bootstrapClasspathText = testExec.parseInState(testAction.getBootstrapClasspath());
        String[] bootstrapClasspath = (bootstrapClasspathText != null ? tokenizeParameters(bootstrapClasspathText) : new String[0]);



        if (bootstrapClasspath.length > 0){
            StringTokenizer stringTokenizer = new StringTokenizer(bootstrapClasspath[0], System.getProperty("path.separator"));
            while (stringTokenizer.hasMoreTokens()){
            	testProgramProcessStarter.addClasspathEntry(stringTokenizer.nextToken());
            }
        }

        addLisaClassesAndJarsToClasspath();

        int port = NamingSupport.getServerRMIRegistryPort();
        ServiceName serviceName = new ServiceName("localhost", port, "lisa.SwingTestProgramManager");

        testProgramProcessStarter.clearProgramParameters();
        testProgramProcessStarter.addProgramParameter(serviceName.getHost());
        testProgramProcessStarter.addProgramParameter(String.valueOf(serviceName.getPort()));

        String swingTestProgramStarterLoggingPropertiesFile = System.getProperty("lisa.swingtest.client.logging.properties.file");


        if (swingTestProgramStarterLoggingPropertiesFile != null) {
            testProgramProcessStarter.addProgramParameter(swingTestProgramStarterLoggingPropertiesFile);
        }
    }

    /**
     * Turns one parameter string into separate arguments; every parameter text in this class
     * passes through here.
     */
    private String[] tokenizeParameters(String text) {
        ParameterTokenizer tokenizer = new ParameterTokenizer(text);
        return tokenizer.getParameters();
    }


	/**
	 * Uses NetConstants.getOurPort(), while the port passed to the child comes from the RMI
	 * registry port.
	 */
	@Override
	public ServiceName getServiceName() throws RemoteException {
		ServiceName sn = new ServiceName("localhost", NetConstants.getOurPort(), "lisa.SwingTestProgramManager");
		return sn;
	}


	@Override
	public ClientBase getClient() throws RemoteException {
		return null;
	}


    /**
     * The hook calls the teardown implementation directly, so it takes no lock and sends no
     * testProgramExited event. It still kills a running child and sends testProgramProcessExited.
     */
    private static class ExitTestProgramShutdownHookThread extends Thread {
	    private SwingTestProgramManager swingTestProgramManager;

	    public ExitTestProgramShutdownHookThread(SwingTestProgramManager swingTestProgramManager) {
	        this.swingTestProgramManager = swingTestProgramManager;
	    }

	    @Override
		public void run() {
	        swingTestProgramManager.destroyTestProgramProcessImpl();
	    }
	}

    /**
     * Returns fixed text; no collection is triggered.
     */
    @Override
	public String gc() throws RemoteException {
		return "not implemented";
	}

}
