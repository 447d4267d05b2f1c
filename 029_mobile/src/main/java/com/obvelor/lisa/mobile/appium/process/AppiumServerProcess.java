/*
 * Launches and supervises a local Appium server for one device, plus an ios_webkit_debug_proxy on
 * OS X for an attached iOS device. make picks the Appium port and, for Android, a bootstrap port
 * from a shared static counter. start clears leftover Selendroid APKs, patches Appium's bundled
 * JavaScript in place, builds the node command line with user-supplied arguments, and launches the
 * processes directly or through a GUI processing dialog on a workstation. A StreamToLogger thread
 * relays server output to the log, detects the listener line that marks readiness and records the
 * latest error line for getLastError. kill stops the processes and removes the shutdown hook that
 * start registers, so start, kill and restart can be repeated.
 */
package com.obvelor.lisa.mobile.appium.process;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.AndroidAvdHelper;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.mobile.utils.ProcessTracker;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.SubprocessUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppiumServerProcess {
	
	// Port used by ios_webkit_debug_proxy for the attached device
	private static final String IOS_WEBKIT_PROXY_PORT = "27753";
	
	/**
	 * Passed as --selendroid-port on every launch, so every server started here uses the same
	 * Selendroid port.
	 */
	private static final String LISA_LOCAL_SELENDROID_PORT = "9090";
	
	private static final String USR_LOCAL_BIN = "/usr/local/bin";
	/**
	 * Once-per-JVM flags for the static patch steps; each is set only after its step succeeds or
	 * finds nothing to do.
	 */
	private static boolean haveCheckedAppiumConfig = false;
	private static boolean haveCheckedRealIOSFix = false;
	private static boolean havePatchedEnv = false;
	
	private static final String PORT_ARG = "--port";
	private static final String PORT_ARG_SHORT = "-p";
	private static final String SELENDROID_PORT_ARG = "--selendroid-port";
	private static final String COMMAND_TIMEOUT_ARG = "--command-timeout";
	private static final String AVD_ARG = "--avd";
	private static final String UDID_ARG = "--udid";
	private static final String UDID_ARG_SHORT = "-U";
	private static final String BOOTSTRAP_PORT_ARG = "--bootstrap-port";
	private static final String BOOTSTRAP_PORT_ARG_SHORT = "-bp";
	
	// Args that will not be added via custom
	private static final Set<String> NON_CUSTOM_ARGS = ArrayUtils.asSet(new String[]{
			PORT_ARG, PORT_ARG_SHORT, 
			SELENDROID_PORT_ARG, 
			COMMAND_TIMEOUT_ARG,
			AVD_ARG, 
			UDID_ARG, UDID_ARG_SHORT,
			BOOTSTRAP_PORT_ARG, BOOTSTRAP_PORT_ARG_SHORT
		});
	
	
	// This is the UDID of the AVD for Android, or the UDID of the actual device for iOS
	private final String deviceUid;
	
	// Appium needs a port for the bootstrap-device, or its uses some default
	private final int devicePort;
	
	private static final int APPIUM_STARTING_PORT = 4723;
	/**
	 * Next port to probe; shared by all instances and advanced past each port handed out, so the
	 * Appium and bootstrap ports of one or many servers never repeat within this JVM.
	 */
	private static int nextAvailablePort = APPIUM_STARTING_PORT;

	public long getAppiumPort() {
		return port;
	}

	public int getDevicePort() {
		return devicePort;
	}

	/**
	 * Shared by start, kill, the watcher thread and the shutdown hook; null means no server is
	 * running.
	 */
	Process appium_process_=null;
	Process ios_webkit_proxy_process_=null;
	final long port;
	final String androidAvd;
	final ProgressCallback pcb_;

	protected static Log log=LogFactory.getLog(AppiumServerProcess.class.getSimpleName());
	
	@NonNls
	public static final String copyrightNotice="Copyright 2013 Example Corp.  All rights reserved";
	
	// Allow tweaking for slow systems
	private static final long APPIUM_KILL_DELAY_TIME_SECONDS = StrUtil.safeIntValue(System.getProperty("lisa.appium.kill.wait.seconds"), 2);

	private StreamToLogger streamToLogger_=null;
	private StreamToLogger streamToLogger2_=null;
	/**
	 * Static, so it holds the latest error line from any server's output, not just this
	 * instance's.
	 */
	private static String lastError_ = null;
	
	/**
	 * Set during OS X setup and read by kill to decide whether stray idevicesyslog processes must
	 * be killed.
	 */
	private boolean didLaunchAgainstRealIOSDevice = false;
	private Thread closeChildProcessThread = null;
	

	/**
	 * A devicePort of -1 means no bootstrap port; configureCommonArguments omits the option and
	 * isAttachedIOSDevice treats the device as attached iOS.
	 */
	private AppiumServerProcess(long p, String deviceUid, int devicePort, String avd, ProgressCallback pcb) {
		port = p;
		this.deviceUid = deviceUid;
		this.devicePort = devicePort;
		androidAvd = avd;
		pcb_=pcb;
	}
	private AppiumServerProcess(long p, String deviceUid, ProgressCallback pcb) {
		this(p, deviceUid, -1, null, pcb);
	}
	
	
	public String getDeviceUID() {
		return deviceUid;
	}
	
	
	
	@Override
	public String toString() {
		return "AppiumServer PID: "+getPid()+" UID: "+deviceUid+" AVD: "+androidAvd+" DevicePort: "+devicePort;
	}




	/**
	 * Synchronized because findAvailablePort reads and advances the static counter without its own
	 * locking. The server counts as local when the URL host equals this machine's host name,
	 * "localhost" in any case, or 127.0.0.1. Local servers get a free port probed from the
	 * counter; remote ones reuse the URL's port (-1 if the URL has none). For Android a second
	 * free port is taken, e.g. 4723 for Appium then 4724 for bootstrap.
	 */
	public static synchronized AppiumServerProcess make(URL appium_url, String deviceUid, boolean isIOSDevice, String androidAvd, ProgressCallback pcb) {
		boolean isLocal=false;
		try {
			String localHost = InetAddress.getLocalHost().getHostName();
			String hostName = appium_url.getHost();
			if (hostName.equals(localHost) || hostName.toLowerCase().equals("localhost") || hostName.equals("127.0.0.1")) {
				isLocal=true;
			}
		} catch (UnknownHostException uhx) {
			// eat and just treat as remote.
		}				
		int p;
		if (isLocal) {
			p=findAvailablePort();
		} else {
			p=appium_url.getPort();
		}
		
		if (isIOSDevice) {
			// iOS devices get no bootstrap port
			return new AppiumServerProcess(p, deviceUid, pcb);
		} else {
			int devicePort = findAvailablePort();
			return new AppiumServerProcess(p, deviceUid, devicePort, androidAvd, pcb);
		}
	}
	
	/**
	 * Probes upward from the counter, binding and closing a ServerSocket on each port. The first
	 * port that binds is returned and the counter moves one past it, e.g. if 4723 is busy and 4724
	 * binds, 4724 is returned and the next probe starts at 4725.
	 */
	private static int findAvailablePort() {
		int port = nextAvailablePort;
		ServerSocket socket = null;
		while (true) {
			try {
				socket = new ServerSocket(port);
				socket.close();
				nextAvailablePort = port+1;
				return port;
			} catch (IOException ex) {
				port++;
			}
		}
	}
	
	/**
	 * Same bind test as findAvailablePort, but only reports the result and leaves the counter
	 * alone.
	 */
	public static boolean isPortBusy(int port) {
		try {
			ServerSocket socket = new ServerSocket(port);
			socket.close();
			return false;
		} catch (IOException ex) {
			return true;
		}
	}
	
	/**
	 * Try to give users something to go on when their Appium server is broken
	 * @return An error message from appium's logs, or null
	 */
	public static String getLastError() {
		return lastError_;
	}

	/**
	 * Idempotent while a server runs: it returns the existing PID. Otherwise it kills PIDs still
	 * held by ProcessTracker and waits the kill delay so their ports free up before relaunching.
	 * Workstation launch failures are shown in an error dialog and swallowed, in which case getPid
	 * returns 0. IO and interrupt failures during setup become a RuntimeException.
	 */
	public long start() throws IllegalAccessException {
		if (appium_process_!=null) {
			return getPid();
		}
		
		if (ProcessTracker.killOpenPids() > 0) {
			try {
				log.info("Sleeping after kill");
				Thread.sleep(APPIUM_KILL_DELAY_TIME_SECONDS*1000);
				log.info("Done killing");
			} catch (InterruptedException e) {
				log.error("Interrupted waiting for appium to die", e);
			}
		}
		
		// Clear leftover selendroid apks from Appium's temp directory
		File selendroidTemp = Appium.getAppiumTmp();
		if (selendroidTemp.isDirectory()) {
			// Only plain files named selendroid.*.apk are removed; other temp contents are left
			// alone.
			for(File f : selendroidTemp.listFiles()) {
				if (f.isFile() && f.getName().startsWith("selendroid.") && f.getName().endsWith(".apk")) {
					if (!f.delete())
						log.warn("Failed to delete "+f);
				}
			}
		} else {
			log.error("Failed to read Appium Temp "+selendroidTemp);
		}
		
		ProcessBuilder iosProxyPBuilder=null;
		ProcessBuilder pbuilder;
		File workingDir;
		log.info("Starting appium process");
		ArrayList<String> appiumInvocation = new ArrayList<String>();
		try {
			patchSelendroidInternetPermissions();
			
			// Each OS branch fills appiumInvocation with the node executable, script and common
			// options, and returns the working directory the process is started in.
			if (OSUtils.isOSX()) {
				workingDir = configureForOSX(appiumInvocation);
				// Only when using an attached iOS device
				if (isAttachedIOSDevice()) {
					iosProxyPBuilder = setupIOSWebkitProxy();
				}
			} else if (OSUtils.isWindows()) {
				workingDir = configureForWindows(appiumInvocation);	
			} else {
				String msg = "Don't know how to run appium on this operating system!";
				log.error(msg);
				throw new IllegalStateException(msg);
			}
			
			// Custom arguments are appended after the common ones, and options already set in
			// NON_CUSTOM_ARGS are dropped.
			addCustomArguments(appiumInvocation);
			
			pbuilder = new ProcessBuilder(appiumInvocation);
			// Merging stderr into stdout lets one StreamToLogger thread read all server output.
			pbuilder.redirectErrorStream(true);
			pbuilder.directory(workingDir);
			// Runs after the builder exists because it edits the builder's environment map, which
			// the child process inherits.
			configureAndroidHome(pbuilder, appiumInvocation);
			
			if (Environment.isWorkstation()) {
				Callback callback = new Callback(pbuilder, iosProxyPBuilder);
				try {
					String launchStr = ModuleMobile.resources.get("autogen.mobile.appium.process.AppiumServerProcess.str.2");
					if (pcb_!=null) 
						pcb_.setStatus(launchStr);
					// The dialog runs Callback, which calls launchCmdlineProcess, so both launch
					// paths start the processes the same way.
					LisaGuiPanel.doProcessingDialog(launchStr, null, launchStr, callback);
					if (pcb_!=null) 
						pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.process.AppiumServerProcess.str.3"));
				} catch(Throwable t) {
					String failLaunch = ModuleMobile.resources.get("autogen.mobile.appium.process.AppiumServerProcess.str.4");
					LisaGuiPanel.errorMsg(null, "Appium Server", failLaunch, t);
					if (pcb_!=null) pcb_.setStatus(failLaunch);
				}
			} else {
				launchCmdlineProcess(pbuilder, iosProxyPBuilder);
			}
		} catch (IOException | InterruptedException e) {
			log.error("Couldn't launch appium server", e);
			throw new RuntimeException(e);
		}
		
		return getPid();
	}

	
	/**
	 * The -c option pairs the device UID with IOS_WEBKIT_PROXY_PORT. The DYLD path is extended
	 * here because the proxy binary may sit apart from its libraries.
	 */
	private ProcessBuilder setupIOSWebkitProxy() {
		String iosWebkitProxyPath = iosWebkitProxyPath();
		ArrayList<String> cmdArgs = new ArrayList<String>();
		cmdArgs.add(iosWebkitProxyPath);
		cmdArgs.add("-c");
		cmdArgs.add(deviceUid+":"+IOS_WEBKIT_PROXY_PORT);
		cmdArgs.add("-d");
		
		ProcessBuilder pbuilder = new ProcessBuilder(cmdArgs);
		patchDynamicLibraryPath(pbuilder);
		
		pbuilder.redirectErrorStream(true);
		return pbuilder;
	}
	
	/**
	 * Prefers the binary inside the Appium app bundle and falls back to /usr/local/bin without
	 * checking that the fallback exists.
	 */
	public static String iosWebkitProxyPath() {
		File internalPath = new File(Appium.getAppiumHome(), "Contents/Resources/node_modules/appium/build/libimobiledevice-macosx/ios_webkit_debug_proxy");
		if (internalPath.isFile()) {
			return internalPath.getAbsolutePath();
		}
		// fall back to the default install location
		return USR_LOCAL_BIN + File.separator + "ios_webkit_debug_proxy";
	}
	
	/**
	 * Only iOS devices are built without a bootstrap port (devicePort -1), so a non-simulator UID
	 * with devicePort <= 0 is taken as a real attached iOS device.
	 */
	private boolean isAttachedIOSDevice() {
		// A real device with no bootstrap port
		return deviceUid != null && !DeviceUtils.isSimulatorId(deviceUid) && devicePort <= 0;
	}

	private void configureAndroidHome(ProcessBuilder pbuilder, ArrayList<String> appiumInvocation) {
		// Make sure ANDROID_HOME points at the configured Android SDK
		Map<String, String> env = pbuilder.environment();
		
		log.debug("Appium: "+appiumInvocation);
		log.debug("PBuilder environment is "+env);
		
		// ANDROID_HOME is overwritten only when the helper returns a path; when it returns null,
		// any inherited value stays untouched.
		String android_home = AndroidAvdHelper.getAndroidHome();
		if (env.containsKey("ANDROID_HOME")) {
			String env_android_home = env.get("ANDROID_HOME");
			if (android_home != null && !android_home.equals(env_android_home)) {
				env.put("ANDROID_HOME", android_home);
			}
		} else {
			if(android_home != null) {
				env.put("ANDROID_HOME", android_home);
			}
		}
	}
	
	
	// OS Specifics
	private File configureForWindows(ArrayList<String> appiumInvocation) {
		// On Windows none of the JavaScript patching or config checks done on OS X take place.
		File dotExe = Appium.getNodeExecutable();
		appiumInvocation.add(dotExe.getPath());
		appiumInvocation.add(Appium.getMainJS().getAbsolutePath());
		
		configureCommonArguments(appiumInvocation);
		File workingDir = Appium.getWorkingDir();
		return workingDir;
	}
	/**
	 * Looks for .appiumconfig and falls back to .appiumconfig.json; it fails fast with
	 * IllegalStateException if neither exists or node is missing or not runnable. It then applies
	 * the one-time config and JavaScript patches before building the command line, so the server
	 * starts against patched files.
	 */
	private File configureForOSX(ArrayList<String> appiumInvocation) throws IOException {
		File configFile = new File(Appium.getWorkingDir(), ".appiumconfig");
		File configFilePrev = new File(Appium.getWorkingDir(), ".appiumconfig.json");
		File nodeExecutable = Appium.getNodeExecutable();
		
		if (!configFile.exists()){ // Are we looking for .appiumconfig or the old version
			configFile = configFilePrev;
		}
		
		if (!configFile.exists() || !nodeExecutable.exists() || !nodeExecutable.canExecute()) {
			String msg = "config file "+configFile+" does not exist or node executable "+nodeExecutable+" does not exist or cannot be run";
			log.error(msg);
			throw new IllegalStateException(msg);
		}
	
		configurePathToNode(configFile, nodeExecutable);
		fixForRealIOSDevices();
		patchHybridClicks();
		
		appiumInvocation.add(nodeExecutable.getAbsolutePath());
		appiumInvocation.add("lib/server/main.js");
		configureCommonArguments(appiumInvocation);
		
		if (this.deviceUid != null) {
			// UIDs containing ':' or starting with "emulator" are excluded; any other non-null UID
			// marks a real iOS device for cleanup in kill.
			this.didLaunchAgainstRealIOSDevice = !deviceUid.contains(":") &&  !deviceUid.startsWith("emulator");
		}
		
		// Added only when Appium returns a non-null argument for it.
		String merciful = Appium.getArgEnableForceQuitInstruments(false);
		if (merciful!=null) {
			appiumInvocation.add(merciful);
		}
		
		File workingDir = Appium.getWorkingDir();
		return workingDir;
	}
	
	private void configureCommonArguments(ArrayList<String> appiumInvocation) {
		appiumInvocation.add(PORT_ARG);
		appiumInvocation.add(String.valueOf(port));
		appiumInvocation.add(SELENDROID_PORT_ARG);
		appiumInvocation.add(LISA_LOCAL_SELENDROID_PORT);
		appiumInvocation.add(COMMAND_TIMEOUT_ARG);
		// The command timeout is always passed as 0.
		appiumInvocation.add("0");			// 0 is no timeout
		
		if (StrUtil.isNotEmpty(androidAvd)) {
			appiumInvocation.add("--avd");
			appiumInvocation.add(androidAvd);
		}
		if (this.deviceUid != null) {
			appiumInvocation.add(UDID_ARG);
			appiumInvocation.add(this.deviceUid);
		}
		// Skipped for iOS, whose devicePort is -1.
		if (devicePort >= 0) {
			appiumInvocation.add(BOOTSTRAP_PORT_ARG);
			appiumInvocation.add(String.valueOf(devicePort));
		}
	}
	
	/**
	 * Reads the user's argument string from MobileSettings and does nothing when it is empty.
	 */
	private static void addCustomArguments(ArrayList<String> appiumInvocation) {
		String customArgs = MobileSettings.getAppiumArguments();
		if (StringUtils.isEmpty(customArgs)) {
			return;
		}
		addCustomArguments(appiumInvocation, customArgs);
	}
	
	/**
	 * Add arguments from a string in the following format:
	 * '-arg1 value -arg2 -arg3 value'
	 */
	public static void addCustomArguments(List<String> appiumInvocation, String customArgs) {
		// Splits on single spaces, so values cannot contain quoted spaces, and a value starting
		// with '-' (such as a negative number) is read as a new option. Example: "-a 1 2 -b --port
		// 80" gives -a with value "1 2", then -b with no value; --port and its 80 are dropped,
		// giving [-a, 1 2, -b]. A token that does not start with '-' where an option is expected
		// stops parsing, keeping only the options added so far.
		String[] args = customArgs.split(" ");
			
		for (int i=0; i < args.length; i++) {
			String arg = args[i];
			
			// Leading whitespace can cause this issue
			if (StringUtils.isEmpty(arg)) {
				continue;
			}
			
			if (!arg.startsWith("-")) {
				log.warn("Invalid argument format: \""+arg+"\" in "+customArgs);
				return;
			}
			
			// Get the value argument. Keep going until the next thing that looks like an option, bool option or end of arguments
			StringBuffer valueBuffer = new StringBuffer();
			for (int j=i+1; j < args.length; j++) {
				String value = args[j];
				if (value.startsWith("-")) {
					break;
				}
				
				if (valueBuffer.length() > 0) {
					valueBuffer.append(" ");
				}
				
				valueBuffer.append(value);
				// Moving i to the last consumed value makes the outer loop resume at the next
				// option.
				i = j;				// Skip the consumed values in the outer loop
			}				
			
			// Don't allow args that the custom arguments shouldn't control
			if (!NON_CUSTOM_ARGS.contains(arg)) {
				appiumInvocation.add(arg);
				if (valueBuffer.length() > 0) {
					appiumInvocation.add(valueBuffer.toString());
				}
			}
		}
	}
	
	
	/**
	 * Makes element clicks in a web context use the 'tap' atom instead of the 'click' atom,
	 * which behaves more like a real user click in hybrid apps.
	*/
	private void patchHybridClicks() throws IOException {
		// Runs on every OS X start, but patchJavascript skips the file once the tap version is
		// present.
		String oldComeBack = "if (this.isWebContext()) {\n"+
                             "    this.useAtomsElement(elementId, cb, function (atomsElement) {\n" +
                             "      this.executeAtom('click', [atomsElement], cb);\n" +
							 "    }.bind(this));";
		String honey = "if (this.isWebContext()) {\n"+
                       "    this.useAtomsElement(elementId, cb, function (atomsElement) {\n" +
                       "      this.executeAtom('tap', [atomsElement], cb);\n" +
							"    }.bind(this));";
		File ioscontroller = new File(Appium.getWorkingDir(), "lib/devices/ios/ios-controller.js");
		patchJavascript(ioscontroller, oldComeBack, honey);
	}

	/**
	 * Static synchronized with a once-per-JVM flag, so concurrent starts check the config only
	 * once. A missing node_bin is filled with the bundled node path and written back. An existing
	 * one must be executable or startup fails, and the flag stays unset so the next start checks
	 * again. The env.js and idevice patches below run only on the first successful pass.
	 */
	private static synchronized void configurePathToNode(File configFile, File appiumDotAppNode) throws IOException {
		if (haveCheckedAppiumConfig) {
			return;
		}
		// Configuration file exists, let's play with it
		String fileContents = FileUtils.readFileToString(configFile);
		JSONObject json = (JSONObject) JSONSerializer.toJSON(fileContents);
		Object nodeBin = json.get("node_bin");
		if (nodeBin == null) {
			json.put("node_bin", appiumDotAppNode.getAbsolutePath());
			String updatedContents = json.toString();
			FileUtils.write(configFile, updatedContents);
			log.info("Updated appium config file with path to node");
			haveCheckedAppiumConfig = true;
		} else {
			log.info("Checking existing .appiumconfig node_bin as "+nodeBin.toString());
			// Just check it's executable, that's the best we can do
			File f = new File(nodeBin.toString());
			if (!f.canExecute()) {
				throw new IllegalStateException("invalid node_bin '"+nodeBin+"' not executable, set in config file "+configFile);
			}
			haveCheckedAppiumConfig = true;
			log.debug("Verified executable node");
		}
		// The env.js patch is applied only when Appium.isVersion018x accepts the installed
		// version.
		if (Appium.isVersion018x(Appium.getVersion())) {
			patchEnvHelper(appiumDotAppNode);
		}
		patchIDeviceInstallerPath();
	}
	
	/**
	 * Wraps the command and the -i/-u app arguments in escaped double quotes inside the generated
	 * command string.
	 */
	private static void patchIDeviceInstallerPath() throws IOException {
		// Quote the idevice command and app paths
		File idevice = new File(Appium.getWorkingDir(), "node_modules/node-idevice/main.js");
		patchJavascript(idevice, "cmd += this.cmd;", "cmd += \"\\\"\" + this.cmd + \"\\\"\";");
		patchJavascript(idevice, "['-i', app]", "['-i', \"\\\"\" + app + \"\\\"\"]");
		patchJavascript(idevice, "['-u', app]", "['-u', \"\\\"\" + app + \"\\\"\"]");
	}
	
	/**
	 * Runs on every start, before the OS branch, and on Windows as well.
	 */
	private static void patchSelendroidInternetPermissions() throws IOException {
		File selendroid = new File(Appium.getWorkingDir(), "node_modules/appium-adb/lib/adb.js");
		patchJavascript(selendroid, "uses-permission:'android.permission.INTERNET'", "uses-permission:.*'android.permission.INTERNET'");
	}
	
	/**
	 * Inserts an 'ls' of the bundled node path at the front of env.js's list of lookup commands,
	 * so that node is tried before the others.
	 */
	private static void patchEnvHelper(File appiumDotAppNode) throws IOException {
		if (havePatchedEnv) {
			return;
		}
		// Add the bundled node to the locations env.js searches
		File env = new File(Appium.getWorkingDir(), "node_modules/appium-uiauto/uiauto/lib/env.js");
		String honey = "    if (!nodePath) {\n" +
        	    "      var cmds = [\n" +
        	    "      'ls " + appiumDotAppNode + "', // ACME\n"+
        	    "        'echo $NODE_BIN',\n" +
        	    "        'which node',\n" +
        	    "        'ls /usr/local/bin/node',\n" +
        	    "        'ls /opt/local/bin/node'\n" +
        	    "      ];\n";
		patchJavascript(env, "    if (!nodePath) {\n" +
        	    "      var cmds = [\n" +
        	    "        'echo $NODE_BIN',\n" +
        	    "        'which node',\n" +
        	    "        'ls /usr/local/bin/node',\n" +
        	    "        'ls /opt/local/bin/node'\n" +
        	    "      ];\n", honey);
		havePatchedEnv = true;
	}
	
	/**
	 * Edits a file in place. It skips when the replacement is present and the search text is gone,
	 * replaces every occurrence of the search text, and writes only if the replacement now
	 * appears. A missing file or missing patch point is logged and ignored, never thrown.
	 */
	private static void patchJavascript(File jsFile, String search, String replace) throws IOException {
		if (!jsFile.exists()) {
			log.warn("Cannot find "+jsFile.getName()+" to path for patching???" + jsFile);
			return;
		}
		
		String fileContents = FileUtils.readFileToString(jsFile);
		if (fileContents.contains(replace) && !fileContents.contains(search)) {		// It already has the fix, or appears to (some caution)
			log.info(jsFile.getName() + " has already been patched...");
			return;
		}
		
		fileContents = fileContents.replace(search, replace);
		if (fileContents.contains(replace)) {
			FileUtils.write(jsFile, fileContents);
			log.info("Patched "+jsFile.getName() + " for our node executable at "+jsFile.getParent());
		} else {
			log.info("Couldn't find "+jsFile.getName() + " patch point, assuming it will work...");
		}
	}
	
	
	/**
	 * Uses a marker comment embedded in the replacement to detect an already patched file. The
	 * flag is set even when no patch point is found, so the search is not repeated; it stays unset
	 * only when appium.js is missing.
	 */
	private static void fixForRealIOSDevices() throws IOException {
		if (haveCheckedRealIOSFix) {
			return;
		}
		File appiumJs = new File(Appium.getWorkingDir(), "lib/appium.js");
		if (!appiumJs.exists()) {
			log.warn("Cannot find appium.js to path for real iOS testing???" + appiumJs);
			return;
		}
		
		String fileContents = FileUtils.readFileToString(appiumJs);
		String marker = "//fix for iOS devices (ACME)";
		if (fileContents.contains(marker)) {
			haveCheckedRealIOSFix = true;
			return;
		}
		String search = 
				"Appium.prototype.getDeviceTypeFromApp = function(app) {\n" +
				"  if (this.args.ipa) {\n" +
				"    return \"ios\";\n" +
				"  } else if (this.args.androidPackage || this.args.avd) {\n" +
				"    return \"android\";\n" +
				"  } else if (/\\.app/.test(app)) {\n" +
				"    return \"ios\";\n" +
				"  } else if (/\\.apk/.test(app)) {\n" +
				"    return \"android\";\n" +
				"  }\n" + 
				"  throw new Error(\"Could not determine your device type from --app\");\n" +
				"};";
		
		String replace = 
				"Appium.prototype.getDeviceTypeFromApp = function(app) {\n" +
				"  if (this.args.ipa) {\n" +
				"    return \"ios\";\n" +
				"  } else if (this.args.androidPackage || this.args.avd) {\n" +
				"    return \"android\";\n" +
				"  } else if (/\\.app/.test(app)) {\n" +
				"    return \"ios\";\n" +
				"  } else if (/\\.apk/.test(app)) {\n" +
				"    return \"android\";\n" +
				"  } else if (/\\./.test(app)) { //fix for iOS devices (ACME) \n" +
				"    return \"ios\";\n" +
				"  }\n" + 
				"  throw new Error(\"Could not determine your device type from --app\");\n" +
				"};";
		
		fileContents = fileContents.replace(search, replace);
		
		if (fileContents.contains(marker)) {
			FileUtils.write(appiumJs, fileContents);
			log.info("Patched appium.js for real iOS devices");
		} else {
			log.info("Couldn't find real iOS patch point, assuming it will work...");
		}
		
		haveCheckedRealIOSFix=true;
	}
	

	/**
	 * Starts Appium first, then the optional proxy. Each gets a watcher thread that logs its exit
	 * code and a StreamToLogger that drains its output. A shutdown hook then destroys both
	 * processes if the JVM exits without kill being called.
	 */
	private void launchCmdlineProcess(ProcessBuilder pbuilder, ProcessBuilder webProxyPBuilder) throws IOException, InterruptedException {
		// Make sure that appium has its internal environment properly set
		patchDynamicLibraryPath(pbuilder);
		
		// launch appium first, then the proxy
		log.info("Launching appium server with '"+pbuilder.command().toString()+"'");
		appium_process_ = pbuilder.start();
		// Registered with ProcessTracker so a later start can kill it through killOpenPids.
		ProcessTracker.track(appium_process_);
		log.debug("Supposedly launched appium...");
		Thread watcher = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					int exit = appium_process_.waitFor();
					log.info("Appium exited with exit code "+exit);
				} catch (InterruptedException e) {
					log.error("Error waiting for appium", e);
				}
			}
		});
		watcher.setName("Appium Watcher");
		watcher.start();
		// Appium gives no ready notice, so watch its output for the listener line
		streamToLogger_=new StreamToLogger(appium_process_.getInputStream(), "listener started on 0.0.0.0:"+port);
		streamToLogger_.start();
		
		if (webProxyPBuilder != null) {
			log.info("Launching ios-webkit-debug-proxy with '"+webProxyPBuilder.command().toString()+"'");
			ios_webkit_proxy_process_ = webProxyPBuilder.start();
			log.debug("Supposedly launched ios-webkit-debug-proxy...");
			Thread proxyWatcher = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						int exit = ios_webkit_proxy_process_.waitFor();
						log.info("ios-webkit-debug-proxy exited with exit code "+exit);
					} catch (InterruptedException e) {
						log.error("Error waiting for ios-webkit-debug-proxy", e);
					}
				}
			});
			proxyWatcher.setName("IOS Webkit Proxy Watcher");
			proxyWatcher.start();
			
			// No startup string, so this reader counts as started at once and only relays output.
			streamToLogger2_=new StreamToLogger(ios_webkit_proxy_process_.getInputStream());
			streamToLogger2_.start();
		}
		
		closeChildProcessThread = new Thread() {
			public void run() {
				if (appium_process_ != null) {
					ProcessTracker.destroy(appium_process_);
					appium_process_ = null;
				}
				if (ios_webkit_proxy_process_ != null) {
					ios_webkit_proxy_process_.destroy();
					ios_webkit_proxy_process_ = null;
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(closeChildProcessThread);
	}

	/**
	 * Appends rather than replaces, e.g. an inherited "/a" becomes
	 * "/a:<home>/Contents/Resources/node_modules/appium/build/libimobiledevice-macosx". Outside OS
	 * X the builder is left untouched.
	 */
	private void patchDynamicLibraryPath(ProcessBuilder pbuilder) {
		// There are libraries next to ios_webkit_debug_proxy that are expected to be in a different directory. This expands the DYLD search path
		// in case we launch appium with an ios_webkit_debug_proxy in one location and the rest of appium in another.
		if (OSUtils.isOSX()) {
			String libimobiledevicePath = new File(Appium.getAppiumHome(), "Contents/Resources/node_modules/appium/build/libimobiledevice-macosx").getAbsolutePath();
			String searchPath = libimobiledevicePath;
			String libPath = pbuilder.environment().get("DYLD_LIBRARY_PATH");
			if (libPath == null) {
				libPath = searchPath;
			} else {
				libPath = libPath + ":" + searchPath;
			}
			pbuilder.environment().put("DYLD_LIBRARY_PATH", libPath);
		}
	}
	
	/**
	 * Returns 0 both when no server is running and when SubprocessUtils cannot read the PID.
	 */
	public long getPid() {
		if (appium_process_==null) {
			log.warn("Appium process handle is null ??");
			return 0;
		}
		try {
			long pid_handle = SubprocessUtils.getPid(appium_process_);
			log.info("appium process id is "+pid_handle);
			return pid_handle;
		} catch (IllegalAccessException e) {
			log.warn("Cannot get appium PID", e);
			return 0;
		}
	}
	
	/**
	 * Kill the server and its helper processes.
	 */
	public void kill() {
		if (appium_process_ != null) {
			log.info("Killing appium process");
			ProcessTracker.destroy(appium_process_);
			try {
				log.info("Waiting for kill");
				int exitCode = appium_process_.waitFor();
				log.info("Sleeping after kill. Appium quit with exit code: "+exitCode);
				Thread.sleep(APPIUM_KILL_DELAY_TIME_SECONDS*1000);
				log.info("Done killing");
				appium_process_=null;
			} catch (InterruptedException e) {
				log.error("Interrupted waiting for appium to die", e);
			}
			
		}
		
		if (ios_webkit_proxy_process_ != null) {
			log.info("Killing ios-webkit-debug-proxy");
			ios_webkit_proxy_process_.destroy();
			try {
				log.info("Waiting for kill");
				ios_webkit_proxy_process_.waitFor();
				log.info("Sleeping after kill");
				Thread.sleep(APPIUM_KILL_DELAY_TIME_SECONDS*1000);
				log.info("Done killing");
				ios_webkit_proxy_process_=null;
			} catch (InterruptedException e) {
				log.error("Interrupted waiting for ios-webkit-debug-proxy to die", e);
			}
		}
		
		// Clean up Appium's left over log processes from a real iOS device
		if (didLaunchAgainstRealIOSDevice) {
			log.info("Killing idevicesyslog processes");
			// Kills idevicesyslog by name system-wide with signal 9, not only processes started by
			// this server.
			ProcessBuilder pb = new ProcessBuilder("/usr/bin/killall", "-9", "idevicesyslog");
			try {
				Process p = pb.start();
				int exitCode = p.waitFor();
				if (exitCode == 0) {
					log.info("Good kill");
				} else {
					log.warn("killall exit code " + exitCode);
				}
			} catch (InterruptedException | IOException e) {
				log.warn("Couldn't kill idevicelogsys ", e);
			}
		}
		
		// Removing the hook keeps a stopped instance from being kept alive by the runtime and from
		// firing at JVM exit.
		if (closeChildProcessThread != null) {
			Runtime.getRuntime().removeShutdownHook(closeChildProcessThread);
			closeChildProcessThread = null;
		}
	}
	
	public long restart() throws IllegalAccessException {
		kill();
		return start();
	}
	
	/**
	 * True only after the server has printed its listener line, not merely after the process has
	 * started.
	 */
	public boolean isAppiumListening() {
		return streamToLogger_!=null && streamToLogger_.isStarted();
	}
	
	
	/**
	 * Reads one child's merged output until end of stream and routes each line to the log level
	 * that matches its prefix.
	 */
	private class StreamToLogger extends java.lang.Thread  {
		private final InputStream inputStream;
		private final String startupString;
		/**
		 * Volatile because it is written by this reader thread and read by isAppiumListening on
		 * other threads.
		 */
		private volatile boolean started=false;
		StreamToLogger(InputStream is) {
			this(is, null);
		}
		StreamToLogger(InputStream is, String startupString) {
			setName("Appium output redirector");
			log.debug("StreamingLogger init");
			inputStream=is;
			this.startupString=startupString;
			started=(startupString==null);
		}
		public boolean isStarted() {
			return (started);
		}
		public void run () {
			try{
				InputStreamReader isr = new InputStreamReader(inputStream);
				BufferedReader br = new BufferedReader(isr);
				
				String line=null;
				while ((line=br.readLine())!= null ){
					// The startup check runs on the raw line, before color codes are stripped.
					if (!started && line.contains(startupString)) {
						started=true;
					}
					if (log.isTraceEnabled()) {
						log.trace(line);
					}
					// Appium can emit hex dump sequences (" C9 00 04 ...") interspersed with the rest of the log. Ignore them.
					line=line.replaceAll("\\033\\[[0-9;]*m", "");	// Remove bash colors
					if (line==null || line.trim().length()==0 || Pattern.matches(" [A-F0-9]{2} [A-F0-9]{2} .*", line)) {
						continue;
					}
					// Error lines are kept whole; e.g. a 600-character info line is cut to its
					// first 512 characters plus "...".
					boolean isError = line.contains("ERROR") || line.contains("error:");
					// Truncate long non-error lines at 512 chars
					if (line.length() > 512 && !isError) {
						line = line.substring(0, 512) + "...";
					}
					if (line.contains("[INSTSERVER]")) {						// Instruments server log message
						log.debug(line);
					} else if (line.startsWith("info:") ||						// Straight from Appium
							   line.startsWith("POST") || line.startsWith("GET")) {	// HTTP info
						log.info(line);
					} else if (line.startsWith("debug:")) {						// Straight from Appium
						log.debug(line);
					} else if (line.startsWith("trace:")) {						// Straight from Appium
						log.trace(line);
					} else {													// Probably one or the other...
						log.warn(line);
					}
					// Overwrites the static value, so getLastError reports only the most recent
					// error line.
					if (isError) {
						// Remember this
						lastError_ = line;
					}
				}
				log.info("Appium log stream closed");
			}catch (IOException combomb){
				log.error("Error reading appium output stream",combomb);
			} finally {
				log.info("Appium log stream watcher ending");
			}
		}
	}
	
	/**
	 * Lets the GUI processing dialog run the command-line launch while it shows progress; launch
	 * exceptions propagate to the catch in start.
	 */
	class Callback implements ProcessingCallback {
		private final ProcessBuilder pbuilder_;
		private final ProcessBuilder proxyPBuilder_;
		
		Callback(ProcessBuilder pbuilder, ProcessBuilder proxyPBuilder) {
			pbuilder_=pbuilder;
			proxyPBuilder_=proxyPBuilder;
		}
		@Override
		public void doCallback(Object arg0) throws Throwable {
			launchCmdlineProcess(pbuilder_, proxyPBuilder_);
		}
	}
}
