/*
 * Checks whether the host has the tools needed to run Appium sessions on Android or iOS, and
 * prepares iOS simulator apps for launch. check hands off to androidCheck or iosCheck; each counts
 * passed sub-checks, appends a readable report to a buffer, and caches a full pass in a static
 * flag so later calls return at once. Some checks try a repair: copying zipalign out of
 * build-tools, enabling DevToolsSecurity after a Swing prompt, writing the authorization DB and
 * changing ownership of simulator SDK folders. External commands all go through launchCmd, which
 * merges stdout and stderr into one string or yields null. The static lf is assigned in check, so
 * helpers that append it should run after check has been called.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.appium.process.AppiumServerProcess;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.ios.plist.NSDictionary;
import com.obvelor.lisa.mobile.ios.plist.PropertyListFormatException;
import com.obvelor.lisa.mobile.ios.plist.PropertyListParser;
import com.obvelor.lisa.mobile.ios.utils.PlistUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

/**
 * class that checks system satisfies Appium's dependencies
 * 
 */
public class AppiumDoctor {
	// our line separator
	private static String lf;
	static final String JAVA_HOME = "JAVA_HOME";

	/**
	 * Target platforms accepted by check; a null value is reported as an invalid application file.
	 */
	public enum AppiumDoctorType {
		IOS, Android;
	};

	/**
	 * Read once at class load from the system property, defaulting to false; when true, check
	 * returns success without running any probe.
	 */
	private static final boolean skipCheck = StrUtil.safeBooleanValue(System.getProperty("lisa.mobile.skipToolsCheck"), false);

	/**
	 * Set only when every counted sub-check of a platform passes, and never cleared afterwards, so
	 * a good result holds for the life of the JVM.
	 */
	private static boolean knownGoodIos = false;
	private static boolean knownGoodAndroid = false;

	/**
	 * method to check the specified target for configuration. If everything checks out true is
	 * returned. If false is returned, the outBuffer will contain FYIs about the failed pieces.
	 * 
	 */
	public static boolean check(AppiumDoctorType doctorType, StringBuffer outBuffer) {
		if (skipCheck)
			return true;

		// The report is built locally and copied into outBuffer in one append, so a null outBuffer
		// is allowed and just discards the text.
		StringBuffer sb = new StringBuffer();
		boolean success = true;
		// Assigned before any helper runs, because androidCheck, checkZipalign and the node checks
		// append this static value.
		lf = System.lineSeparator();

		if (doctorType == AppiumDoctorType.Android) {
			success = androidCheck(sb);
		} else if (doctorType == AppiumDoctorType.IOS) {
			success = iosCheck(sb);
		} else if (doctorType == null) {
			success = false;
			sb.append("Invalid application file.");
		}

		// A cached pass leaves sb empty, so a successful call normally adds nothing to outBuffer.
		if (!success) {
			sb.append(lf + "Please fix issues before launching sessions.");
		}

		if (outBuffer != null) {
			outBuffer.append(sb.toString());
		}

		return success;

	}

	/**
	 * does the android prerequisite check
	 * 
	 * 
	 */
	private static boolean androidCheck(StringBuffer sb) {
		if (knownGoodAndroid)
			return true;
		// Six points are possible: ANDROID_HOME, JAVA_HOME, adb, android, emulator and zipalign;
		// only all six mark Android as good.
		int success = 0;
		boolean isWindows = OSUtils.isWindows();
		sb.append("--------------------" + lf);
		sb.append("Android prerequisites" + lf);
		sb.append("--------------------" + lf);
		// A null home does not stop the method; each tool check below then adds its own
		// "ANDROID_HOME is not set" line.
		String android_home = AndroidAvdHelper.getAndroidHome();
		if (android_home != null) {
			success++;
		} else {
			sb.append("ANDROID_HOME is not set. You can set this in LISA Properties or in the Active Config document." + lf);
		}

		// JAVA_HOME is not checked; it always counts as satisfied.
		success++;

		// Paths are relative to the SDK home, e.g. on Windows platform-tools\adb.exe and on other
		// systems platform-tools/adb.
		if (checkAndroidSDKBinaryExists(android_home, sb, "ADB", "platform-tools" + File.separator + (isWindows ? "adb.exe" : "adb"))) {
			success++;
		}

		if (checkAndroidSDKBinaryExists(android_home, sb, "Android", "tools" + File.separator + (isWindows ? "android.bat" : "android"))) {
			success++;
		}

		if (checkAndroidSDKBinaryExists(android_home, sb, "Emulator", "tools" + File.separator + (isWindows ? "emulator.exe" : "emulator"))) {
			success++;
		}

		if (checkZipalign(android_home, sb)) {
			success++;
		}

		knownGoodAndroid = (success == 6);

		return knownGoodAndroid;
	}

	/**
	 * Passes if zipalign already sits in tools; otherwise copies the first one found in a
	 * build-tools version folder into tools. Returns true only when it was present or the copy
	 * succeeded.
	 */
	static boolean checkZipalign(String androidHome, StringBuffer sb) {
		String zipalign = "zipalign" + (OSUtils.isWindows() ? ".exe" : "");
		File toolsZipalign = new File(androidHome + "/tools/" + zipalign);
		if (toolsZipalign.isFile()) {
			return true;
		}

		boolean fixApplied = false;

		File buildTools = new File(androidHome + "/build-tools");
		// listFiles returns null when build-tools is missing or unreadable, which skips the
		// search. Its order is not guaranteed, so which version is copied is not fixed.
		File[] versions = buildTools.listFiles();
		if (versions != null) {
			for (File version : versions) {
				File btoolsZipalign = new File(version, zipalign);
				if (btoolsZipalign.isFile()) {
					try {
						FileUtils.copyFile(btoolsZipalign, toolsZipalign);
						// The return value of setExecutable is not checked; a completed copy alone
						// counts as the fix.
						toolsZipalign.setExecutable(true);
						fixApplied = true;
						break;
					} catch (IOException e) {
						// A failed copy writes the exception text to the report and ends the
						// search without trying other versions.
						sb.append(e);
						break;
					}
				}
			}
		}

		if (!fixApplied) {
			sb.append("Could not find zipalign under ADK/build-tools. Please install Android SDK build-tools Rev. 20" + lf);
			// Only when Environment.isWorkstation() is true is the SDK manager started. The
			// process is not waited for and a launch failure is ignored, so the check still fails
			// this time.
			if (Environment.isWorkstation()) {
				String[] command = { androidHome + "/tools/android" + (OSUtils.isWindows() ? ".bat" : ""), "sdk" };
				try {
					new ProcessBuilder(command).start();
				} catch (IOException ex) {
					// do Nothing
				}
			}
		}

		return fixApplied;
	}

	/**
	 * Uses exists rather than isFile, so a directory with the tool's name also passes. A line
	 * separator is appended in every case, including success.
	 */
	private static boolean checkAndroidSDKBinaryExists(String android_home, StringBuffer sb,
			String toolName, String relativeToolPath) {
		boolean success = false;
		if (android_home != null) {
			File path = new File(android_home, relativeToolPath);
			if (path.exists()) {
				success = true;
			} else {
				sb.append(toolName + " could not be found at " + path);
			}
		} else {
			sb.append(toolName + " could not be found because ANDROID_HOME is not set.");
		}
		sb.append(System.lineSeparator());
		return success;
	}

	/**
	 * does the ios prerequisite check
	 * 
	 * 
	 */
	private static boolean iosCheck(StringBuffer sb) {
		if (knownGoodIos)
			return true;

		// Shadows the static lf with the same value.
		String lf = System.lineSeparator();


		// Seven points: OS version, Xcode, Command Line Tools, DevToolsSecurity, authorization DB,
		// node and the Appium home. The webkit proxy check below adds none. A non-macOS host
		// returns false before the cache flag is touched.
		int success = 0;
		sb.append("--------------------" + lf);
		sb.append("IOS prerequisites" + lf);
		sb.append("--------------------" + lf);
		if (!OSUtils.isOSX()) {
			sb.append("You are not running Mac OS X");
			return false;
		}

		// Max OS X 10.8 -> 10.8.0 10.8.5
		// Max OS X 10.9 -> 10.9.0 10.9.5
		if (OSUtils.isAtLeastVersion(10, 8)) {
			success++;
		} else {
			sb.append(System.getProperty("os.version") + " is installed. You need at least version 10.8." + lf);
		}

		// Do we have xcode and is the path actually real
		String xCodeDir = null;
		ArrayList<String> cmds = new ArrayList<>();
		cmds.add("xcode-select");
		cmds.add("--print-path");
		// xcode-select prints the active developer directory. Because stderr is merged into the
		// result, the path is also checked on disk before it counts.
		String result = launchCmd(cmds, true);
		if (result != null) {
			result = result.trim();
			File xcode = new File(result);
			if (xcode.exists()) {
				xCodeDir = result;
				success++;
			} else {
				sb.append("Xcode is not installed." + lf);
			}
		} else {
			sb.append("Xcode is not installed." + lf);
		}

		// do we have Command Line Tools
		cmds.clear();
		// The package id depends on the OS version: 10.9 or later queries CLTools_Executables,
		// older releases DeveloperToolsCLI. pkgutil output with an install-time field counts as
		// installed.
		String pkgName = OSUtils.isAtLeastVersion(10, 9) ? "com.apple.pkg.CLTools_Executables" : "com.apple.pkg.DeveloperToolsCLI";
		cmds.add("pkgutil");
		cmds.add("--pkg-info=" + pkgName);
		result = launchCmd(cmds, true);
		if (result != null && result.contains("install-time")) {
			success++;
		} else {
			sb.append("Xcode Command Line Tools are not installed." + lf);
		}

		// prompt the user and set DevToolsSecurity if requested.
		// If the user declines or enabling fails, this check fails.
		cmds.clear();
		cmds.add("DevToolsSecurity");
		cmds.add("-status");
		result = launchCmd(cmds, true);
		if (result != null && result.contains("enabled")) {
			success++;
		} else {
			String msg = "DevToolsSecurity is not enabled. Do you wish to enable it?" + lf;
			// Shows a modal Swing dialog on the calling thread. A yes answer runs authorizeIOS
			// with xCodeDir, which is still null if the Xcode check failed.
			if (promptToFix(msg, "IOS prerequisites")) {
				if (authorizeIOS(xCodeDir)) {
					success++;
				} else {
					sb.append("DevToolsSecurity is disabled." + lf);
				}
			} else {
				sb.append("DevToolsSecurity is disabled." + lf);
			}
		}

		// check Authorization Database
		cmds.clear();
		cmds.add("security");
		cmds.add("authorizationdb");
		cmds.add("read");
		cmds.add("system.privilege.taskport");
		result = launchCmd(cmds, true);
		if (result != null && (result.contains("is-developer") || result.contains("allow"))) {
			success++;
		} else {
			sb.append("The Authorization DB is not set up properly." + lf);
		}

		cmds.clear();
		// Short-circuits, so which runs only when the fixed locations fail. Each failing helper
		// adds its own line before this summary line.
		if (!checkNodeBinaryCommonPlaces(sb) && !checkNodeBinaryUsingWhichCommand(sb)) {
			sb.append("The node binary could not be found." + lf);
		} else {
			success++;
		}

		// Verify that Appium.app is installed properly
		File f = Appium.getAppiumHome();
		if (f.isDirectory()) {
			success++;
		} else {
			sb.append("The bundled Appium helper app cannot be found " + Appium.getAppiumHome() + lf);
		}

		// A missing proxy adds only a message without a line separator and does not change the
		// result.
		File fp = new File(AppiumServerProcess.iosWebkitProxyPath());
		if (!fp.exists()) {
			sb.append("ios_webkit_debug_proxy was not found.");
		}

		knownGoodIos = (success == 7);
		return knownGoodIos;
	}

	/**
	 * enables DevToolsSecurity, makes sure the authorization DB allows developer task port access
	 * and gives the current user ownership of the simulator SDK application directories
	 * 
	 */
	private static boolean authorizeIOS(String xCodeDir) {
		// Each step runs only if the one before printed something. DevToolsSecurity is enabled,
		// task port access is granted to developers if the DB does not already allow it, then the
		// user takes ownership of every simulator SDK Applications folder.
		boolean success = false;

		ArrayList<String> cmds = new ArrayList<>();
		cmds.add("DevToolsSecurity");
		cmds.add("-enable");
		String result = launchCmd(cmds, true);
		if (result != null) {
			cmds.clear();
			cmds.add("security");
			cmds.add("authorizationdb");
			cmds.add("read");
			cmds.add("system.privilege.taskport");
			result = launchCmd(cmds, true);
			if (result == null || (!result.contains("is-developer") && !result.contains("allow"))) {
				cmds.clear();
				cmds.add("security");
				cmds.add("authorizationdb");
				cmds.add("write");
				cmds.add("system.privilege.taskport");
				cmds.add("is-developer");
				result = launchCmd(cmds, true);
			}

			// Holds the write output if a write was needed, otherwise the read output.
			if (result != null) {
				String user = System.getenv("LOGNAME");
				if (user != null && xCodeDir != null) {
					File xcodeBuild = new File(xCodeDir);
					if (xcodeBuild.exists()) {
						// /Contents/Developer/Platforms/iPhoneSimulator.platform/Developer/SDKs/iPhoneSimulator7.1.sdk/Applications
						String glob = xCodeDir
								+ "/Platforms/iPhoneSimulator.platform/Developer/SDKs/iPhoneSimulator*.sdk/Applications";
						cmds.clear();
						cmds.add("/bin/sh");
						cmds.add("-c");
						// Run through /bin/sh so the iPhoneSimulator*.sdk glob is expanded.
						// "user:" with an empty group gives the group of the user's login group.
						cmds.add("chown -R " + user + ": " + glob);
						result = launchCmd(cmds, true);
						// chown prints nothing on success, and launchCmd turns empty output into
						// null, so null is taken as success here.
						if (result == null) {
							success = true;
						}
					}
				}
			}

		}

		return success;
	}

	/**
	 * Resolved once at class initialisation from the bundled node location.
	 */
	final static String NODE_LISA = Appium.getNodeExecutable().getAbsolutePath();
	final static String NODE_USR = "/usr/local/bin/node";
	final static String NODE_OPT = "/opt/local/bin/node";

	/**
	 * We try and see if we can find the node binary either in the bundled location, in some
	 * location specified by an environment variable called NODE_BIN (won't be standard) or in
	 * the regular locations.
	 * 
	 */
	@SuppressFBWarnings(value = "DMI_HARDCODED_ABSOLUTE_FILENAME", justification = "This is fine since we're doing a multiphase search for node")
	static boolean checkNodeBinaryCommonPlaces(StringBuffer sb) {
		// Search order is bundled node, then NODE_BIN, then /usr/local/bin, then /opt/local/bin;
		// the first existing path wins.
		File f = new File(NODE_LISA);
		if (f.exists()) {
			return true;
		}

		String env = System.getenv("NODE_BIN");
		if (env != null) {
			f = new File(env);
			if (f.exists()) {
				return true;
			}
		}

		f = new File(NODE_USR);
		if (f.exists()) {
			return true;
		}

		f = new File(NODE_OPT);
		if (f.exists()) {
			return true;
		}

		sb.append("Node binary could not be found in the usual places" + lf);
		return false;
	}

	/**
	 * try and find the node binary using which
	 * 
	 */
	private static boolean checkNodeBinaryUsingWhichCommand(StringBuffer sb) {
		ArrayList<String> cmds = new ArrayList<>();
		cmds.add("which");
		cmds.add("node");
		// The trimmed stdout of which must be an existing path; error text merged from stderr
		// fails the exists test.
		String result = launchCmd(cmds, true);
		if (result != null) {
			result = result.trim();
			if (new File(result).exists()) {
				return true;
			}
		}
		sb.append("Node binary not found using the which command." + lf);
		return false;
	}

	/**
	 * try and find the node binary using AppleScript
	 * 
	 */
	private static boolean checkNodeBinaryUsingApplescript(StringBuffer sb) {
		// The script asks a running Appium app for its node path, and otherwise returns the text
		// NULL.
		String appScript = "try\n" + "  set appiumIsRunning to false\n" + "  tell application \"System Events\"\n" + "    set appiumIsRunning to name of every process contains \"Appium\"\n"
				+ "  end tell\n" + "  if appiumIsRunning then\n" + "    tell application \"Appium\" to return node path\n" + "  end if\n"
				+ "end try\n" + "return \"NULL\"\n";
		ArrayList<String> cmds = new ArrayList<>();
		cmds.add("osascript");
		cmds.add("-e");
		cmds.add("'" + appScript + "'");
		String result = launchCmd(cmds, true);
		if (result != null) {
			result = result.trim();
			if (new File(result).exists()) {
				return true;
			}
		}
		sb.append("Node binary not found using AppleScript." + lf);
		return false;
	}

	/*
	 * helper launch a command line command
	 */
	private static String launchCmd(ArrayList<String> cmds, boolean waitForResponse) {
		// system independent line separator
		String line_sep = System.lineSeparator();
		// Output is read only when waitForResponse is true: all of stdout first, then stderr, with
		// lines joined by the platform separator. The exit code is never checked, so callers judge
		// by the text alone.
		StringBuilder result = new StringBuilder();
		try {
			ProcessBuilder pb = new ProcessBuilder(cmds);
			Process proc = pb.start();
			if (waitForResponse) {
				BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				BufferedReader errorIn = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

				String line;
				while ((line = br.readLine()) != null) {
					if (result.length() > 0) {
						result.append(line_sep);
					}
					result.append(line);
				}

				while ((line = errorIn.readLine()) != null) {
					if (result.length() > 0) {
						result.append(line_sep);
					}
					result.append(line);
				}
				br.close();
				errorIn.close();
			}
		} catch (IOException e) {
			// A failed launch is only printed to stderr and ends with empty output.
			e.printStackTrace();
		}

		// Empty output and a failed launch both give null, so callers cannot tell them apart.
		return (result.length() > 0) ? result.toString() : null;
	}

	/** prompt the user for whether to fix something or not */
	private static boolean promptToFix(String message, String title) {
		boolean ok = false;
		// YES_OPTION and OK_OPTION share the value 0, so the comparison is true exactly when Yes
		// is chosen. A closed dialog counts as No.
		if (JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
			ok = true;
		}
		return ok;
	}

	/**
	 * ensure the app info plist is writable
	 * 
	 * @param appName
	 *            the app in question
	 * @return true if it is writable, false otherwise
	 */
	public static boolean ensureInfoPlistWritable(String appName) {
		// A missing Info.plist returns false. An already writable file returns true without any
		// change.
		boolean isWritable = false;
		File infoPList = new File(appName + "/Info.plist");
		if (infoPList.exists()) {
			if (infoPList.canWrite()) {
				return true;
			} else {
				try {
					// setWritable reports false when the permission cannot be changed, and that
					// becomes the result.
					isWritable = infoPList.setWritable(true);
				} catch (SecurityException sx) {
					// not permitted; reported as not writable
				}
			}
		}

		return isWritable;
	}

	/**
	 * ensures an iOS simulator app is executable by everyone
	 * 
	 * @param appName
	 *            the apps path
	 * @param returnExecutable
	 *            will be appended with the path to the executable named in the Info.plist
	 * @return true if the app is executable and false otherwise
	 */
	public static boolean ensureAppIsExecutable(String appName, StringBuffer returnExecutable) {
		// On hosts other than macOS the app is assumed executable and nothing is checked or
		// appended.
		if (!OSUtils.isOSX()) {
			return true;
		}

		// need to be a .app
		if (!appName.endsWith(".app")) {
			return false;
		}

		boolean isExecutable = false;
		File executable = null;
		Map<String, Object> plistItems = new HashMap<>();
		try {
			File appFile = new File(appName);
			File fileInfoPlist = new File(appFile, "Info.plist");
			// The executable name comes from CFBundleExecutable in the values that PlistUtils
			// collects into plistItems.
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(fileInfoPlist);
			PlistUtils.getValues(rootDict, plistItems);
			executable = new File(appFile, (String) plistItems.get("CFBundleExecutable"));
			// The path is appended before existence is checked, so the caller's buffer, which must
			// not be null, may be filled even when false is returned.
			returnExecutable.append(executable);
		} catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException
				| SAXException ex) {
			return false;
		}

		if (executable != null && executable.exists()) {
			try {
				// The set replaces all existing permission bits, giving read and execute to owner,
				// group and others with no write bit; e.g. mode 0755 becomes 0555.
				Set<PosixFilePermission> permissionSet = new HashSet<PosixFilePermission>();
				permissionSet.add(PosixFilePermission.GROUP_EXECUTE);
				permissionSet.add(PosixFilePermission.GROUP_READ);
				permissionSet.add(PosixFilePermission.OTHERS_READ);
				permissionSet.add(PosixFilePermission.OTHERS_EXECUTE);
				permissionSet.add(PosixFilePermission.OWNER_EXECUTE);
				permissionSet.add(PosixFilePermission.OWNER_READ);
				Files.setPosixFilePermissions(executable.toPath(), permissionSet);
				// The result comes from canExecute for the current user after the change, not from
				// the permission call itself.
				isExecutable = executable.canExecute();
			} catch (IOException ex) {
				// permissions could not be changed; reported as not executable
			}
		}

		return isExecutable;
	}
}
