/*
 * Launches a Swing program inside this JVM and lets a remote test manager drive it through RMI.
 * main parses the command line, sets up logging and creates the starter; initialize() then looks
 * up the manager in an RMI registry, installs an AWT listener for every event type and a shutdown
 * hook, and registers this object with the manager. After that the manager calls back to start the
 * program through its own class loader, switch between recording and playback, and replay input or
 * proxy calls. Each replay waits before and after and reports component state. initialize() must
 * run before any method that uses the manager, robot or proxy manager.
 */
package com.obvelor.lisa.swing.client;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.swing.client.finder.ComponentFinder;
import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.ComponentProperty;
import com.obvelor.lisa.swing.common.ISwingTestProgramManagerRemote;
import com.obvelor.lisa.swing.common.ISwingTestProgramStarterRemote;
import com.obvelor.lisa.swing.common.StartTestProgramOptions;
import com.obvelor.lisa.swing.common.SwingTestActionExecutionResults;
import com.obvelor.lisa.swing.common.TestingMode;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.common.exceptions.ClientException;
import com.obvelor.lisa.swing.common.exceptions.ComponentNotFoundException;
import com.obvelor.lisa.swing.common.exceptions.ComponentNotShowingException;
import com.obvelor.lisa.swing.common.exceptions.PlaybackException;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.remoteproxy.SwingRemoteObjectManager;
import com.obvelor.lisa.swing.common.settings.SwingTestSettings;
import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.InputTextSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.KeySwingTestAction;
import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;

import java.awt.AWTEvent;
import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Starts an external Swing GUI test program, which is then controlled and
 * tested by LISA.
 */
public class SwingTestProgramStarter extends UnicastRemoteObject implements ISwingTestProgramStarterRemote {
	/**
	 * Description of this module.
	 */
	public static final String DESCRIPTION = "LISA Swing Test Program Starter Module";

	/**
	 * Shared by all instances and by the shutdown hook; configureLogger must run first so that its
	 * output reaches a configured appender.
	 */
	private static Log logger = LogFactory.getLog(SwingTestProgramStarter.class.getName());

	/**
	 * Used only by the fallback console appender: ISO-style date, thread name, level and the
	 * category padded or truncated to 20 characters, then the message and a newline.
	 */
	private static final String LOG4J_PATTERN = "%-d [%t] %p %20.20c - %m%n";

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Set by initialize() from the RMI lookup. It stays null until then, which is why
	 * firePropertyChanged checks it before calling.
	 */
	private ISwingTestProgramManagerRemote swingTestProgramManagerRemote;

	/**
	 * Starts in playback. Only setTestingMode changes it, and it notifies the manager only when
	 * the value really changes.
	 */
	private TestingMode testingMode = TestingMode.PLAYBACK;

	/**
	 * Receives every AWT event type, using the mask from getAllEventsMask. It is also asked for
	 * the queued-event count and for its work-queue thread during shutdown.
	 */
	private TestProgramAWTEventListener testProgramAwtEventListener;

	/**
	 * The package's input replayer used by executeAction. It works on screen coordinates relative
	 * to a component, not by posting AWT events.
	 */
	private Robot robot;

	/**
	 * Loader that holds the test program's classes. It is replaced on each start call, and
	 * createRemoteProxy makes it the context loader while it resolves type names.
	 */
	private ClassLoader testProgramClassLoader;

	private String rmiRegistryHostname = "localhost";
	/**
	 * -1 means no port was given. LocateRegistry treats a zero or negative port as the default
	 * registry port.
	 */
	private int rmiRegistryPort = -1;

	/**
	 * Creates and caches invocation handlers for components and types, and carries out proxied
	 * method calls using the settings pushed into it.
	 */
	private SwingRemoteObjectManager swingRemoteObjectManager;

	/**
	 * Loads log4j settings from a readable properties file and returns early on success. If the
	 * name is null, the file is missing or unreadable, or loading throws an IOException, it falls
	 * through and resets the root logger to one console appender at INFO.
	 */
	private static void configureLogger(String loggingPropertiesFile) {
		if (loggingPropertiesFile != null) {
			File file = new File(loggingPropertiesFile);
			if (file.exists() && file.canRead()) {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(file);
					Properties props = new Properties();
					props.load(inputStream);
					PropertyConfigurator.configure(props);
					logger.info("Using logging properties, file=" + file.getAbsolutePath());
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			}
		}
		// Default fallback
		Logger rootLogger = Logger.getRootLogger();
		// Removes any existing appenders first so that each message is printed only once, through
		// the console appender added below.
		rootLogger.removeAllAppenders();
		Level logLevel = Level.INFO;
		rootLogger.setLevel(logLevel);
		PatternLayout patternLayout = new PatternLayout(LOG4J_PATTERN);
		ConsoleAppender appender = new ConsoleAppender(patternLayout);
		rootLogger.addAppender(appender);
		logger.info("Using default logging properties.");
	}

	/**
	 * Parses arguments by switching which list bare words go into. Leading words fill
	 * firstArgList; after -c the next word is the class name and later words are its arguments;
	 * -cp sends words to the classpath; after -nawt any bare word calls usage(). Example: "host
	 * 1099 log.props -c a.Main x y -cp lib.jar" gives registry host, port and log file, class
	 * a.Main, arguments [x, y] and classpath [lib.jar].
	 */
	public static void main(String[] args) throws Exception {
		List<String> argList = Arrays.asList(args);
		List<String> firstArgList = new LinkedList<String>();
		String className = null;
		List<String> classArgs = new LinkedList<String>();
		List<String> classPath = new LinkedList<String>();
		boolean awtFlag = true;
		List<String> addArgs = firstArgList;
		for (int i = 0; i < argList.size(); i++) {
			String arg = argList.get(i);
			if ("-h".equals(arg) || "--help".equals(arg)) {
				usage();
			} else if ("-c".equals(arg) || "--command".equals(arg)) {
				// If -c is the last argument there is no class name to read, so usage() prints
				// help and exits before argList.get(++i) can go out of range.
				if (i == (args.length - 1)) {
					usage();
				}
				className = argList.get(++i);
				addArgs = classArgs;
			} else if ("-cp".equals(arg) || "--classpath".equals(arg)) {
				addArgs = classPath;
			} else if ("-nawt".equals(arg) || "--not-in-awt-event-queue".equals(arg)) {
				awtFlag = false;
				addArgs = null;
			} else {
				if (addArgs == null) {
					usage();
				} else {
					addArgs.add(arg);
				}
			}
		}
		args = firstArgList.toArray(new String[firstArgList.size()]);
		String loggingPropertiesFile = null;
		// The positional arguments are, in order, registry host, registry port and logging file.
		// Any that are missing keep their defaults, and a null logging file selects the console
		// fallback.
		if (args.length >= 3) {
			loggingPropertiesFile = args[2];
		}
		configureLogger(loggingPropertiesFile);
		logger.info(DESCRIPTION + " starting up.");
		SwingTestProgramStarter swingTestProgramStarter = new SwingTestProgramStarter();
		if (args.length >= 1) {
			swingTestProgramStarter.setRmiRegistryHostname(args[0]);
		}
		if (args.length >= 2) {
			try {
				// A port that isn't numeric is only logged at debug level, and the port stays -1,
				// which is the registry default.
				swingTestProgramStarter.setRmiRegistryPort(Integer.parseInt(args[1]));
			} catch (NumberFormatException nfe) {
				logger.debug("Couldn't parse test program manager RMI registry port, value=" + args[1]);
			}
		}
		try {
			// Initialization failure exits with status 1, because no program was started and the
			// RMI export would otherwise keep the JVM alive.
			swingTestProgramStarter.initialize();
			logger.info(DESCRIPTION + " initialized.");
		} catch (Exception e) {
			e.printStackTrace();
			System.err.flush();
			logger.error("An unexpected exception occurred.", e);
			// Cause the process to end because nothing else was created...
			System.exit(1);
		}
		// Without -c the process only registers and waits for the manager to request a start
		// remotely.
		if (className != null) {
			logger.info("Launching " + className + " with arguments: " + classArgs + ", classpath: " + classPath);
			StartTestProgramOptions options = new StartTestProgramOptions();
			options.setStartTestProgramInAWTEventQueueThread(awtFlag);
			swingTestProgramStarter.startTestProgram(
					className,
					"main",
					classPath.toArray(new String[classPath.size()]),
					classArgs.toArray(new String[classArgs.size()]),
					options);
		}
	}

	/**
	 * Always ends the JVM with status -1 after printing help, so callers in main never continue
	 * after it.
	 */
	private static void usage() {
		System.err.println("Usage:");
		System.err.println("\tSwingTestProgramStarter");
		System.err.println("\t\t[-h|--help]");
		System.err.println("\t\t[rmi registry name [rmi registry port [logging prop file]]]");
		System.err.println("\t\t[[-c|--command] classname [argument [argument ...]]");
		System.err.println("\t\t[[-cp|--classpath] [pathelement [pathelement ...]]]");
		System.err.println("\t\t[-nawt|--not-in-awt-event-queue]]");
		System.exit(-1);
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DP", justification = "Classloader creation for SwingTestProgramStarter doesn't use a SecurityManager.")
	public void startTestProgram(String className, final String methodName, String[] classpath, String[] args, StartTestProgramOptions options) throws RemoteException, ClientException {
		logger.debug("Attempting to start test application, className=" + className + ", methodName=" + methodName + ", classpath=[" + Utils.toString(classpath, ", ") + "]");
		try {
			URL[] classpathURLs = new URL[0];
			if (classpath != null) {
				classpathURLs = new URL[classpath.length];
				for (int i = 0; i < classpath.length; i++) {
					File file = new File(classpath[i]);
					// Each classpath entry goes through File, so relative paths resolve against
					// the working directory and directories get a trailing slash, which
					// URLClassLoader needs to treat them as directories.
					classpathURLs[i] = file.toURI().toURL();
				}
			}
			testProgramClassLoader = new URLClassLoader(classpathURLs, SwingTestProgramStarter.class.getClassLoader());
			// The true argument runs the class's static initializers now, inside the try, so that
			// their failures are reported as ClientException.
			Class mainClass = Class.forName(className, true, testProgramClassLoader);
			final Class[] parameterTypes = new Class[] { String[].class };
			final Method mainMethod = mainClass.getMethod(methodName, parameterTypes);
			// The String[] is wrapped as the single element of an Object[]. Otherwise invoke would
			// spread the array as varargs and fail to match the one parameter.
			final Object[] arguments = new Object[] { args };
			Runnable startTestProgramRunnable = new Runnable() {
				public void run() {
					try {
						// Sets the context loader so that the program's own lookups through the
						// thread context (resources, service loading) see its classpath.
						Thread.currentThread().setContextClassLoader(testProgramClassLoader);
						mainMethod.setAccessible(true);
						mainMethod.invoke(null, arguments);
						logger.info("Test application, className=" + className + ", methodName=" + methodName + ", has exited.");
					} catch (Throwable t) {
						t.printStackTrace();
						logger.error("An unexpected exception occurred starting the test program.", t);
						throw new RuntimeException("Couldn't start test application.", t);
					}
				}
			};
			// A null options object counts as the default and starts the program on the AWT event
			// thread.
			if ((options != null) && (!options.isStartTestProgramInAWTEventQueueThread())) {
				// Start the test program in its own thread
				new Thread(startTestProgramRunnable).start();
			} else {
				// We'll simulate the expectation that bringing up the test
				// program should be done in the AWT Event Queue Thread (even
				// though it may not be in this case)
				EventQueue.invokeAndWait(startTestProgramRunnable);
			}
		} catch (Throwable t) {
			logger.debug("Couldn't start test application.", t);
			throw new ClientException("Couldn't start test application.", t);
		}
		swingTestProgramManagerRemote.testProgramStarted();
		logger.info("Test application started.");
	}

	/**
	 * Both recording methods go through setTestingMode, so repeating a call does nothing and sends
	 * no change event.
	 */
	public void startRecording() throws RemoteException, ClientException {
		setTestingMode(TestingMode.RECORDING);
	}

	public void stopRecording() throws RemoteException, ClientException {
		setTestingMode(TestingMode.PLAYBACK);
	}

	/**
	 * Creates a new Swing test program starter.
	 * 
	 * @exception RemoteException
	 *                The super class might throw this exception.
	 */
	public SwingTestProgramStarter() throws RemoteException {
	}

	/**
	 * Order matters: the manager must be found first because the AWT listener is built around it.
	 * The listener and shutdown hook are installed before the starter registers itself, so events
	 * are already captured once the manager knows about it. A missing registry binding becomes a
	 * ClientException.
	 */
	private void initialize() throws RemoteException, ClientException {
		try {
			swingTestProgramManagerRemote = lookupServer();
		} catch (NotBoundException e) {
			logger.error("Couldn't find test program manager remote object.", e);
			throw new ClientException("Couldn't initialize client -- failed to find test program manager remote object.", e);
		}
		robot = new Robot();
		swingRemoteObjectManager = new SwingRemoteObjectManager();
		testProgramAwtEventListener = new TestProgramAWTEventListener(swingTestProgramManagerRemote, this);
		// Subscribes to every AWT event category instead of a hand-picked list; see
		// getAllEventsMask.
		long allEventsMask = getAllEventsMask();
		Toolkit.getDefaultToolkit().addAWTEventListener(testProgramAwtEventListener, allEventsMask);
		ClientShutdownHookThread clientShutdownHookThread = new ClientShutdownHookThread();
		Runtime.getRuntime().addShutdownHook(clientShutdownHookThread);
		swingTestProgramManagerRemote.testProgramProcessStarted(this);
		logger.info(DESCRIPTION + " successfully registered.");
	}

	/**
	 * Replays one recorded input against a live component and reports its state afterwards.
	 * Playback mode is forced first, and it sends a change event if recording was on. The steps
	 * are: pre-delay, waiting up to the timeout for the component, raising its window, replaying,
	 * recording component info, properties and an image, then post-delay. Each delay and the
	 * timeout come from the action when it overrides them, otherwise from the playback settings. A
	 * null settings object means defaults, and a negative delay throws IllegalArgumentException.
	 */
	public SwingTestActionExecutionResults executeAction(InputSwingTestAction testAction, SwingTestSettings swingTestSettings) throws RemoteException, ClientException {
		if (swingTestSettings == null) {
			swingTestSettings = new SwingTestSettings();
			logger.info("No test settings were provided -- using defaults.");
		}
		SwingTestActionExecutionResults executionResults = new SwingTestActionExecutionResults();
		setTestingMode(TestingMode.PLAYBACK);
		ComponentId componentId = testAction.getComponentId();
		if (componentId == null) {
			logger.error("Source component ID for input event is null, testAction=" + testAction);
			throw new PlaybackException("componentId is null");
		}
		SwingTestSettings.PlaybackSettings playbackSettings = swingTestSettings.getPlaybackSettings();
		logger.debug("playbackSettings=" + playbackSettings);
		/* Pre-delay */
		long delayBeforeMillis = testAction.isOverrideGlobalDelayBeforeTime() ? (testAction.getDelayBeforeMillis()) : (playbackSettings.getDelayBeforeMillis());
		delay(delayBeforeMillis);
		/* The component to use */
		long waitForComponentTimeout = testAction.isOverrideGlobalWaitForComponentTimeout() ? (testAction.getWaitForComponentTimeoutMillis()) : (playbackSettings.getWaitForComponentTimeoutMillis());
		Component component = waitForComponent(componentId, waitForComponentTimeout);
		bringTestProgramWindowToFront(component);
		/* Replay the input */
		if (testAction instanceof MouseSwingTestAction) {
			MouseSwingTestAction mouseSwingTestAction = (MouseSwingTestAction) testAction;
			// The ids are the java.awt.event.MouseEvent constants: 500 clicked, 501 pressed, 502
			// released, 503 moved and 506 dragged. Other ids such as entered, exited or wheel
			// replay nothing, but the component state is still captured.
			switch (mouseSwingTestAction.getId()) {
			case 500: {
				// Robot doesn't operate at the AWT Event level, so there's no
				// MouseClicked to issue...
				robot.click(component, mouseSwingTestAction.getX(), mouseSwingTestAction.getY(), mouseSwingTestAction.getModifiers(), mouseSwingTestAction.getClickCount());
				break;
			}
			case 501: {
				robot.mousePress(component, mouseSwingTestAction.getX(), mouseSwingTestAction.getY(), testAction.getModifiers());
				break;
			}
			case 502: {
				// Release takes no component or position, so it happens wherever the preceding
				// press or drag left the pointer.
				robot.mouseRelease(testAction.getModifiers());
				break;
			}
			case 503:
			case 506: {
				// The semantics for MOUSE_MOVED and MOUSE_DRAGGED (while any
				// mouse button is being pressed and dragged) are the same...
				robot.mouseMove(component, mouseSwingTestAction.getX(), mouseSwingTestAction.getY());
				break;
			}
			}
		} else if (testAction instanceof KeySwingTestAction) {
			KeySwingTestAction keySwingTestAction = (KeySwingTestAction) testAction;
			// 401 and 402 are KeyEvent.KEY_PRESSED and KEY_RELEASED. KEY_TYPED and any other id
			// are skipped, because typed characters follow from the press and release.
			switch (keySwingTestAction.getId()) {
			case 401: {
				robot.keyPress(keySwingTestAction.getKeyCode());
				break;
			}
			case 402: {
				robot.keyRelease(keySwingTestAction.getKeyCode());
				break;
			}
			default: {
				break;
			}
			}
		} else if (testAction instanceof InputTextSwingTestAction) {
			InputTextSwingTestAction inputTextSwingTestAction = (InputTextSwingTestAction) testAction;
			// Each command is in AWTKeyStroke string form, for example "pressed SHIFT", "pressed
			// A", "released A", "released SHIFT". A null array replays nothing. An unparseable
			// command or a key code the robot rejects is logged at debug level and skipped, so the
			// remaining strokes still run.
			String[] keyStrokeCommands = inputTextSwingTestAction.getKeyStrokeCommands();
			if (keyStrokeCommands != null) {
				for (int i = 0; i < keyStrokeCommands.length; i++) {
					final String keyStrokeCommand = keyStrokeCommands[i];
					AWTKeyStroke keyStroke = null;
					try {
						keyStroke = AWTKeyStroke.getAWTKeyStroke(keyStrokeCommand);
					} catch (IllegalArgumentException e) {
						logger.debug("Couldn't parse keystroke, command=" + keyStrokeCommand, e);
					}
					if (keyStroke != null) {
						int keyCode = keyStroke.getKeyCode();
						try {
							// Direction comes from the command's prefix. Strokes that start with
							// "typed", or have modifiers written before the verb, are parsed but
							// send nothing.
							if (keyStrokeCommand.startsWith("pressed")) {
								robot.keyPress(keyCode);
							} else if (keyStrokeCommand.startsWith("released")) {
								robot.keyRelease(keyCode);
							}
						} catch (IllegalArgumentException e) {
							logger.debug("Illegal key code, keyCode=" + keyCode, e);
						}
					}
				}
			}
		}
		/* Capture the state of the test program */
		/* The ComponentInfo of this component */
		ComponentInfo componentInfo = new ComponentInfo(component, false);
		/* Add the properties of this component */
		RemoteObjectProperty[] componentProperties = ComponentProperty.getProperties(component);
		componentInfo.setComponentProperties(componentProperties);
		try {
			// A failure to capture the image is only logged; the result is still returned with
			// info and properties but no image.
			byte[] imageData = ClientUtils.getComponentImage(component);
			componentInfo.setComponentImage(imageData);
		} catch (IOException ioe) {
			logger.error("Couldn't get component image.", ioe);
		}
		executionResults.setComponentInfo(componentInfo);
		/* Post-delay */
		long delayAfterMillis = testAction.isOverrideGlobalDelayAfterTime() ? (testAction.getDelayAfterMillis()) : (playbackSettings.getDelayAfterMillis());
		delay(delayAfterMillis);
		return executionResults;
	}

	/**
	 * A negative value throws, and zero returns at once. An interrupt is printed and the delay
	 * ends early without the interrupt being restored, so replay goes on.
	 */
	private void delay(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("Delay must be greater than or equal to 0ms, millis=" + millis);
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ite) {
			ite.printStackTrace();
		}
	}

	/**
	 * Tries to give keyboard and pointer focus to the window that holds the component, so replayed
	 * input lands there. Null components or components with no window ancestor are ignored, and
	 * already-active windows are left alone.
	 */
	private void bringTestProgramWindowToFront(Component component) {
		if (component == null) {
			return;
		}
		Window window = SwingUtilities.getWindowAncestor(component);
		if (window != null) {
			if (!window.isActive()) {
				logger.info("Top-level window isn't active: attempting to bring it to the foreground.");
				if (window instanceof Frame) {
					Frame frame = (Frame) window;
					// On a Frame, minimizing and then restoring pushes the window manager to raise
					// it when toFront alone may only flash the taskbar.
					frame.setState(Frame.ICONIFIED);
					frame.setState(Frame.NORMAL);
				}
				window.toFront();
			}
		}
	}

	/**
	 * Waits for the specified component to be found.
	 */
	private Component waitForComponent(ComponentId componentId, long waitTimeMillis) throws ComponentNotFoundException {
		// Polling and timeout behaviour belong to ComponentFinder; if the component never appears,
		// the exception passes straight up to executeAction's caller.
		return ComponentFinder.getInstance().waitForComponent(componentId, waitTimeMillis);
	}

	private ISwingTestProgramManagerRemote lookupServer() throws RemoteException, NotBoundException {
		// Uses the configured host and port, and a port of -1 selects the registry default. The
		// name looked up must match the one the manager binds.
		Registry registry = LocateRegistry.getRegistry(getRmiRegistryHostname(), getRmiRegistryPort());
		return (ISwingTestProgramManagerRemote) registry.lookup("lisa.SwingTestProgramManager");
	}

	/**
	 * Builds the listener mask by reflection: it ORs together every public static AWTEvent field
	 * whose name ends in "_EVENT_MASK". For example, KEY_EVENT_MASK (8) OR MOUSE_EVENT_MASK (16)
	 * gives 24. Masks added by newer runtimes are picked up without code changes, and a field that
	 * can't be read is printed and left out of the mask.
	 */
	public static long getAllEventsMask() {
		long allEventsMask = 0;
		Field[] fields = AWTEvent.class.getFields();
		for (Field field : fields) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
				String fieldName = field.getName();
				if (fieldName.endsWith("_EVENT_MASK")) {
					try {
						// For a static field the object argument is ignored, so passing the Class
						// object just reads the static value.
						allEventsMask |= field.getLong(AWTEvent.class);
					} catch (IllegalAccessException iae) {
						iae.printStackTrace();
					}
				}
			}
		}
		return allEventsMask;
	}

	public TestingMode getTestingMode() throws RemoteException {
		return testingMode;
	}

	/**
	 * A null mode is ignored. Asking for the current mode returns without notifying anyone, so the
	 * manager only sees real transitions, and each one carries the old and new values.
	 */
	public void setTestingMode(TestingMode testingMode) throws RemoteException, ClientException {
		if (testingMode == null) {
			return;
		}
		TestingMode currentMode = getTestingMode();
		if (testingMode == TestingMode.RECORDING) {
			if (currentMode == TestingMode.RECORDING) {
				return;
			}
			this.testingMode = TestingMode.RECORDING;
		} else if (testingMode == TestingMode.PLAYBACK) {
			if (currentMode == TestingMode.PLAYBACK) {
				return;
			}
			this.testingMode = TestingMode.PLAYBACK;
		}
		firePropertyChanged("TestingMode", currentMode, this.testingMode);
	}

	public String dumpComponentHierarchy() throws RemoteException {
		return ComponentFinder.getInstance().dumpComponentHierarchy();
	}

	/**
	 * Returns 0 before initialize() has created the listener, so it can be called safely at any
	 * point.
	 */
	public int getNumberOfQueuedEvents() throws RemoteException {
		if (testProgramAwtEventListener != null) {
			return testProgramAwtEventListener.getNumberOfQueuedEvents();
		}
		return 0;
	}

	/**
	 * Finds the component once, without waiting. Absent and hidden components raise different
	 * exceptions, so callers can tell "not there yet" from "there but not visible", and no image
	 * is attempted of an off-screen component.
	 */
	public byte[] getComponentImage(ComponentId componentId) throws IOException {
		Component component = ComponentFinder.getInstance().findComponent(componentId);
		if (component == null) {
			throw new ComponentNotFoundException(componentId);
		}
		if (!component.isShowing()) {
			throw new ComponentNotShowingException(componentId);
		}
		return ClientUtils.getComponentImage(component);
	}

	public RemoteObjectProperty[] getComponentProperties(ComponentId componentId) throws RemoteException {
		Component component = ComponentFinder.getInstance().findComponent(componentId);
		if (component == null) {
			throw new ComponentNotFoundException(componentId);
		}
		return getComponentProperties(component);
	}

	/**
	 * Null in gives null out rather than an exception; the remote overload above checks for null
	 * first and reports the missing id instead.
	 */
	public RemoteObjectProperty[] getComponentProperties(Component component) {
		if (component == null) {
			return null;
		}
		return ComponentProperty.getProperties(component);
	}

	/**
	 * Does nothing before initialize() has set the manager, so mode changes made earlier aren't
	 * reported.
	 */
	private void firePropertyChanged(String propertyName, Serializable oldValue, Serializable newValue) throws RemoteException {
		if (swingTestProgramManagerRemote != null) {
			swingTestProgramManagerRemote.testProgramPropertyChanged(propertyName, oldValue, newValue);
		}
	}

	/**
	 * Wraps each window tracked by WindowMonitor, in the order the monitor returns them, into one
	 * ComponentInfo; an empty array means no windows are tracked.
	 */
	public ComponentInfo[] getRootWindows() throws RemoteException {
		Window[] rootWindows = WindowMonitor.getInstance().getWindows();
		ComponentInfo[] componentInfos = new ComponentInfo[rootWindows.length];
		for (int i = 0; i < componentInfos.length; i++) {
			componentInfos[i] = new ComponentInfo(rootWindows[i], true);
		}
		return componentInfos;
	}

	/**
	 * The handler is looked up or created by the remote object manager, so repeated requests for
	 * one component share its cached handler.
	 */
	public RemoteObjectInvocationHandler createRemoteComponentProxy(ComponentId componentId) throws RemoteException {
		Component component = ComponentFinder.getInstance().findComponent(componentId);
		return (RemoteObjectInvocationHandler) swingRemoteObjectManager.lookupOrCreateInvocationHandler(component);
	}

	public RemoteObjectInvocationHandler createRemoteProxy(String realValueClassName) throws RemoteException, RemoteProxyCheckedException {
		// The caller's context class loader is swapped for the test program's while the type name
		// is resolved and restored in finally, so an exception can't leave the RMI thread with the
		// wrong loader.
		ClassLoader currentContext = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(testProgramClassLoader);
			return swingRemoteObjectManager.createRemoteProxyFromTypeName(realValueClassName);
		} finally {
			Thread.currentThread().setContextClassLoader(currentContext);
		}
	}

	/**
	 * Carries out a proxied method call between the global pre- and post-delays. Unlike
	 * executeAction, the action can't override these values. The settings are pushed into the
	 * remote object manager before the call, so it runs under this call's settings. Null settings
	 * mean defaults.
	 */
	public RemoteObjectExecuteCall executeRemoteProxyCall(RemoteObjectExecuteCall methodCall, RemoteObjectInvocationHandler invocationHandler, SwingTestSettings swingTestSettings) throws RemoteException, RemoteProxyCheckedException {
		if (swingTestSettings == null) {
			swingTestSettings = new SwingTestSettings();
			logger.debug("No test settings were provided -- using defaults.");
		}
		logger.debug("Using settings: " + swingTestSettings);
		long delayBeforeMillis = swingTestSettings.getPlaybackSettings().getDelayBeforeMillis();
		delay(delayBeforeMillis);
		swingRemoteObjectManager.setSwingTestSettings(swingTestSettings);
		RemoteObjectExecuteCall executedCall = swingRemoteObjectManager.executeRemoteProxyCall(methodCall, invocationHandler);
		long delayAfterMillis = swingTestSettings.getPlaybackSettings().getDelayAfterMillis();
		delay(delayAfterMillis);
		return executedCall;
	}

	public int getRmiRegistryPort() {
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort) {
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getRmiRegistryHostname() {
		return rmiRegistryHostname;
	}

	public void setRmiRegistryHostname(String rmiRegistryHostname) {
		this.rmiRegistryHostname = rmiRegistryHostname;
	}

	/**
	 * At JVM exit, stops the listener's work-queue thread in order. The stop request is added to
	 * the end of its queue, so events already queued are handled before the thread ends; the hook
	 * then joins it and logs how many events are still queued, or -1 if there was no thread.
	 */
	private class ClientShutdownHookThread extends Thread {
		public ClientShutdownHookThread() {
			super(SwingTestProgramStarter.DESCRIPTION + " - ClientShutdownHookThread");
		}

		@Override
		public void run() {
			logger.debug("The client shutdown hook thread is starting.");
			int numberOfQueuedEvents = -1;
			if (testProgramAwtEventListener != null) {
				WorkQueueThread eventDispatchedThread = testProgramAwtEventListener.getEventDispatchedThread();
				if (eventDispatchedThread != null) {
					eventDispatchedThread.addRunnable(new Runnable() {
						public void run() {
							eventDispatchedThread.setStopRunning(true);
						}
					});
					try {
						eventDispatchedThread.join();
					} catch (InterruptedException ie) {
						logger.debug("The ClientShutdownHookThread was interrupted.", ie);
					}
					numberOfQueuedEvents = eventDispatchedThread.getNumberOfQueuedEvents();
				}
			}
			logger.debug("The client shutdown hook thread is ending, numberOfQueuedEvents=" + numberOfQueuedEvents);
		}
	}

	/**
	 * Uses this class's own loader as the test program loader, runs a task on the AWT event thread
	 * that logs the URL, and then tells the manager the program has started. Any failure during
	 * the event-thread step becomes a ClientException, and the manager is not notified.
	 */
	public void startTestApplet(final String url) throws RemoteException, ClientException {
		try {
			testProgramClassLoader = SwingTestProgramStarter.class.getClassLoader();
			Runnable startTestProgramRunnable = new Runnable() {
				public void run() {
					try {
						logger.info("Starting test applet, URL=" + url);
					} catch (Throwable t) {
						t.printStackTrace();
						logger.error("An unexpected exception occurred starting the test applet.", t);
						throw new RuntimeException("Couldn't start test applet.", t);
					}
				}
			};
			EventQueue.invokeAndWait(startTestProgramRunnable);
		} catch (Throwable t) {
			logger.debug("Couldn't start test applet.", t);
			throw new ClientException("Couldn't start test applet.", t);
		}
		swingTestProgramManagerRemote.testProgramStarted();
		logger.info("Test applet started.");
	}

	/**
	 * Writes an HTML page that embeds the applet and hands its file URL to the URL overload. A
	 * failure to write the file is rethrown as ClientException before anything starts.
	 */
	public void startTestApplet(String appletClassName, int width, int height, String[][] appletParameters) throws RemoteException, ClientException {
		String generatedAppletHTMLPath;
		try {
			generatedAppletHTMLPath = generateAppletHTMLFile(appletClassName, width, height, appletParameters);
		} catch (IOException ioe) {
			logger.debug("Couldn't start test applet.", ioe);
			throw new ClientException("Couldn't start test applet.", ioe);
		}
		startTestApplet(generatedAppletHTMLPath);
	}

	/**
	 * Builds a minimal page with an applet tag whose code and name are the class name and whose
	 * codebase is the page's own directory. Each parameter row supplies the name at index 0 and
	 * the value at index 1, and a row shorter than two elements throws
	 * ArrayIndexOutOfBoundsException. The temporary file is removed when the JVM exits, and its
	 * file: URL is returned as a string.
	 */
	private String generateAppletHTMLFile(String appletClassName, int width, int height, String[][] appletParameters) throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append("<html>").append(LINE_SEPARATOR);
		buf.append("<head>").append(LINE_SEPARATOR);
		buf.append("<title>").append(appletClassName).append("</title>").append(LINE_SEPARATOR);
		buf.append("</head>").append(LINE_SEPARATOR);
		buf.append("<body>").append(LINE_SEPARATOR);
		buf.append("<applet codebase=\".\"").append(LINE_SEPARATOR);
		buf.append("code=\"").append(appletClassName).append("\"").append(LINE_SEPARATOR);
		buf.append("name=\"").append(appletClassName).append("\" ").append(LINE_SEPARATOR);
		buf.append("width=").append(width).append(LINE_SEPARATOR);
		buf.append("height=").append(height).append(LINE_SEPARATOR);
		buf.append("align=top>").append(LINE_SEPARATOR);
		if (appletParameters != null) {
			for (int i = 0; i < appletParameters.length; i++) {
				buf.append("<param name=\"").append(appletParameters[i][0]).append("\" ").append("value=\"").append(appletParameters[i][1]).append("\">").append(LINE_SEPARATOR);
			}
		}
		buf.append("</applet>").append(LINE_SEPARATOR);
		buf.append("</body>").append(LINE_SEPARATOR);
		buf.append("</html>").append(LINE_SEPARATOR);
		File appletHTMLFile = File.createTempFile("lisa-applet", ".html");
		appletHTMLFile.deleteOnExit();
		// FileWriter uses the platform default encoding, and the writer is closed only when write
		// succeeds; an IOException here propagates to startTestApplet.
		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(appletHTMLFile));
		bufferedWriter.write(buf.toString());
		bufferedWriter.close();
		return appletHTMLFile.toURI().toURL().toString();
	}
}
