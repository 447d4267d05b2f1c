/*
 * Command-line runner that executes one file, chosen by its four-character suffix, in standalone
 * mode and prints selected test events to a PrintStream. main starts a local Environment, checks
 * that the beta is valid, parses the arguments, marks the runner as standalone and calls run. run
 * checks that the file exists and sends it to one of runTest, runSuite, runVS or runMar. Each of
 * these builds an auto-starting TestRunnerConfiguration with a ConsoleEventListener and passes it
 * to runTestRunner, which executes the runner and hands the result code to TestRunner.exit.
 */
package com.obvelor.lisa.coordinator;

import com.ca.l2w.BetaUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;

import java.io.File;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class L2Runner {

	private static final Log logger = LogFactory.getLog(L2Runner.class);

	@NonNls
	private static final String APP_NAME_L2_RUNNER = "L2Runner";

	private String fileName;
	private String configFile;

	private boolean standalone;

	public static void main(String[] args) throws Exception {

		/* make sure the pathfinder is off */
		System.setProperty("lisa.pathfinder.on", "false");

		/* bring up a local environment in this jvm */
		new Environment(APP_NAME_L2_RUNNER, 18, true);

		// An expired beta ends the JVM with status 0 before any argument is read.
		if (!BetaUtils.isValidBeta()) {
			System.err.println("This Beta has expired. Please download the latest version.");
			System.exit(0);
		}

		L2Runner runner = new L2Runner();

		// Bad arguments print the usage text and exit with -1.
		if (!runner.parseArgs(args)) {

			usage();
			System.exit(-1);
		}

		// Standalone mode makes runSuite install the console listener globally instead of on the
		// suite's configuration.
		runner.setStandalone(true);

		// A LisaException prints only its message to stderr, while any other exception prints its
		// stack trace; both end with exit code -1.
		try {
			runner.run(System.out);
		} catch (LisaException e) {
			logger.error(e.getMessage(), e);
			System.err.println(e.getMessage());
			System.exit(-1);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			e.printStackTrace(System.err);
			System.exit(-1);
		}
	}

	/**
	 * Sets the values of fileName and configFile according to user arguments
	 *
	 * @param args supplied arguments
	 * @return true if successful, false otherwise
	 */
	private boolean parseArgs(String[] args) {
		// Both fields are reset, so values left from an earlier parse or from the setters do not
		// leak into this one.
		fileName = configFile = null;
		for (int i = 0; i < args.length; i++) {
		    // The match ignores case and consumes the next argument as the config path, failing if
		    // none follows. For example, "-CONFIG x.cfg my.tst" sets configFile to x.cfg and
		    // fileName to my.tst.
		    if ("-config".equalsIgnoreCase(args[i])) {
		        if (++i >= args.length) return false;
		        configFile = args[i];
		    } else if (fileName != null) {
				/* either absolute or relative filename to run */
				return false;
			} else {
				fileName = args[i];
			}
		}
		// Requires at least five characters, such as "a.tst", so that run can take a
		// four-character suffix; with no file name given, parsing fails.
		return fileName != null && fileName.length() > 4;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setConfigFile(String value) {
	    this.configFile = value;
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	/**
	 * The file name must already be set, either by parseArgs or by setFileName, and must have at
	 * least four characters for the suffix substring.
	 */
	public void run(PrintStream out) throws Exception {

		/* check file exists */
		File file = new File(fileName);

		// The existence check comes before the suffix check, so a missing file fails with the
		// not-found message even when its suffix is unsupported.
		if (!file.exists()) {
			throw new LisaException(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.0", fileName), null);
		}

		/* decide upon suffix of filename to determine run type */
		String suffix = fileName.substring(fileName.length() - 4).toLowerCase();

		// The suffix is lowercased first, so "MY.TST" and "my.tst" both select runTest; any other
		// suffix throws a LisaException.
		switch (suffix) {
			case ".tst":
				runTest(out);
				break;

			case ".ste":
				runSuite(out);
				break;

			case ".vsm":
				runVS(out);
				break;

			case ".mar":
				runMar(out);
				break;

			default:
				throw new LisaException(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.1", fileName), null);
		}
	}

	private static void usage() {
		System.out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.2"));
		System.out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.3"));
		System.out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.4"));
		System.out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.5"));
		System.out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.6"));
		System.out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.7"));
		System.out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.str.8"));
	}

	/**
	 * Forces a fixed staging document so the test runs for one user and one cycle, whatever the
	 * test would otherwise use.
	 */
	private void runTest(PrintStream out) throws Exception {
		TestRunnerConfiguration config = new TestRunnerConfiguration(APP_NAME_L2_RUNNER, 19);
		config.setAutoStart(true);
		config.setTestDocument(fileName);
		config.setConfigFile(configFile);
		/* Run the test for 1 user 1 cycle only */
		config.setStagingDocument("com.obvelor.lisa.files.1user1cycle.stg");
		config.setCustomListener(new ConsoleEventListener(out));
		config.setCustomListenerEventFilter(ConsoleEventListener.getEventFilter());
		runTestRunner(config);
	}

	private void runSuite(PrintStream out) throws Exception {

		TestRunnerConfiguration config = new TestRunnerConfiguration(APP_NAME_L2_RUNNER, 19);
		config.setAutoStart(true);
		config.setSuiteFile(fileName);
	    config.setConfigFile(configFile);

		// When standalone, the listener is registered on TestRunner through
		// setGlobalCustomListener; otherwise it is attached to this configuration only.
		if (standalone) {
			TestRunner.setGlobalCustomListener(new ConsoleEventListener(out), ConsoleEventListener.getEventFilter());
		} else {
			config.setCustomListener(new ConsoleEventListener(out));
			config.setCustomListenerEventFilter(ConsoleEventListener.getEventFilter());
		}

		runTestRunner(config);
	}

	/**
	 * Passes the file as a MAR file; unlike the other run methods, it sets no config file.
	 */
	private void runMar(PrintStream out) throws Exception {

		TestRunnerConfiguration config = new TestRunnerConfiguration(APP_NAME_L2_RUNNER, 19);
		config.setAutoStart(true);
		config.setMarFile(fileName);
		config.setCustomListener(new ConsoleEventListener(out));
		config.setCustomListenerEventFilter(ConsoleEventListener.getEventFilter());
		runTestRunner(config);
	}

	private void runVS(PrintStream out) throws Exception {

		TestRunnerConfiguration config = new TestRunnerConfiguration(APP_NAME_L2_RUNNER, 19);
		config.setAutoStart(true);
		config.setVirtualServiceModel(fileName);
		config.setConfigFile(configFile);
		config.setCustomListener(new ConsoleEventListener(out));
		config.setCustomListenerEventFilter(ConsoleEventListener.getEventFilter());
		runTestRunner(config);
	}

	/**
	 * An exception from execute is logged and becomes code -1 with its message, so TestRunner.exit
	 * is called in every case with a code and an optional message.
	 */
	private void runTestRunner(TestRunnerConfiguration config) {

		TestRunner testRunner = new TestRunner(config);
		int code;
		String message = null;

		try {
			code = TestRunner.execute(TestRunner.ExecutionMode.Standalone, testRunner);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			message = e.getMessage();
			code = -1;
		}

		TestRunner.exit(TestRunner.ExecutionMode.Standalone, code, message);
	}

	/**
	 * Displays events to the console
	 */
	static private class ConsoleEventListener implements TestEventListener {
		/**
		 * Raw event ids this listener asks for; getEventFilter passes them through
		 * makeFilterGetOnly before they are given to the configuration or to TestRunner.
		 */
		private static final int[] filter = {11, 82, 81, 83, 84, 47, 48, 13, 50, 20, 25, 23, 16};

		public static int[] getEventFilter() {
			return TestEvent.makeFilterGetOnly(filter);
		}

		private final PrintStream out;

		public ConsoleEventListener(PrintStream out) {
			this.out = out;
		}

		@Override
		public void testEvent(TestEvent e) throws Exception {
			// Events that no case matches fall through to the default and print nothing.
			switch (e.getEventId()) {
				case TestEvent.EVENT_START:
					out.println(); // advance a line
					out.println("============================================================================");
					out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.ConsoleEventListener.str.1", e.getTestName()));
					break;
				case TestEvent.EVENT_ABEND:
				case TestEvent.EVENT_ERROR:
				case TestEvent.EVENT_TESTDEFERROR:
				case TestEvent.EVENT_TESTRUNERROR:
				case TestEvent.EVENT_ABORT:

					// A long description is printed only when present and not beginning with
					// "<?xml".
					if (e.getLongDesc() != null && !e.getLongDesc().startsWith("<?xml")) {
						out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.ConsoleEventListener.str.4"));
						out.println(e.getLongDesc());
					}

					break;
				case TestEvent.EVENT_CHECKRESULT: {
					String longDesc = e.getLongDesc();

					// strip the first `{ ... `} section from the description
					int index = longDesc.indexOf("`{");
					// The strip is skipped when "`{" sits at index 0 or is absent. For example,
					// "pass `{detail`} done" becomes "pass  done", and with no closing "`}"
					// everything from "`{" onward is dropped.
					if (index > 0) {
						int endIndex = longDesc.indexOf("`}", index);
						longDesc = longDesc.substring(0, index) + (endIndex > 0 ? longDesc.substring(endIndex + "`}".length()) : "");
					}

					out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.ConsoleEventListener.str.5", longDesc));
					break;
				}
				// These numeric ids print fixed resource strings; 81, 82, 83 and 84 include the
				// event's short description.
				case 47:
					out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.ConsoleEventListener.str.2"));
					break;
				case 48:
					out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.ConsoleEventListener.str.3"));
					break;
				case 81:
				case 83:
					out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.ConsoleEventListener.str.6", e.getShortDesc()));
					break;
				case 82:
					out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.ConsoleEventListener.str.0", e.getShortDesc()));
					break;
				case 84:
					out.println(ModuleCore.resources.get("autogen.coordinator.L2Runner.ConsoleEventListener.str.5", e.getShortDesc()));
					break;
				default:
					break;
			}
		}
	}

}
