/*
 * Locates Android SDK tools on disk, starting from the ANDROID_HOME property. getAndroidHome
 * checks the property and the directory, getDir resolves build-tools, platform-tools or tools
 * beneath it, and getCmd builds the OS-specific executable path inside those directories. Every
 * lookup re-reads the property, so no paths are cached. The adb bridge and emulator objects are
 * created on first request and then reused.
 */
package com.obvelor.lisa.mobile.android.impl;

import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidDebugBridge;
import com.obvelor.lisa.mobile.android.AndroidEmulator;
import com.obvelor.lisa.mobile.android.AndroidSdk;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.WindowsUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AndroidSdkImpl implements AndroidSdk {

	private AndroidDebugBridge adb;
	private AndroidEmulator emulator;
	
	@Override
	public synchronized AndroidDebugBridge getAdb() {
		if (adb == null) {
			adb = new AndroidDebugBridgeImpl();
		}
		return adb;
	}

	@Override
	public File getAndroidHome() throws AndroidSdkException {
		String path = null;
		path = LisaUtils.getProperty("ANDROID_HOME", null);
		if (StringUtils.isEmpty(path)) {
			throw new AndroidSdkException(ERR_ANDROID_HOME_NOT_SET);
		}
		// fix it if it is windows
		if (OsUtils.isWindows()) {
			path = WindowsUtils.expandEnvStrings(path);
		}
		// android home
		File androidHome = new File(path);
		if (!androidHome.exists()) {
			throw new AndroidSdkException(ERR_ANDROID_HOME_DOES_NOT_EXIST);
		}
		if (!androidHome.isDirectory()) {
			throw new AndroidSdkException(ERR_ANDROID_HOME_NOT_A_DIR);
		}
		return androidHome;
	}

	@Override
	public String getCmd(AndroidConstants.Cmd cmd) throws AndroidSdkException {
		if (cmd == null) {
			throw new AndroidSdkException(ERR_PARAM_CANNOT_BE_EMPTY);
		}
		File file = null;
		switch (cmd) {
		case AAPT:
			// Candidate folders for aapt are tried in this order: each supported build-tools
			// version subfolder, in the order ArrayUtils.revert returns, then platform-tools, then
			// tools. The first regular file named aapt (aapt.exe on Windows) wins. Because getDir
			// throws when a folder is missing, an absent build-tools folder raises an exception
			// before platform-tools is tried.
			List<File> locations = new ArrayList<File>();
			for (String supported : ArrayUtils.revert(getSupportedBuildTools())) {
				locations.add(new File(getDir(AndroidConstants.Dir.BUILD_TOOLS), supported));
			}
			locations.add(getDir(AndroidConstants.Dir.PLATFORM_TOOLS));
			locations.add(getDir(AndroidConstants.Dir.TOOLS));
			for (File dir : locations) {
				File aapt = new File(dir, OsUtils.isWindows() ? "aapt.exe" : "aapt");
				if (aapt.exists() && aapt.isFile()) {
					file = aapt;
					break;
				}
			}
			break;
		case ADB:
			file = new File(getDir(AndroidConstants.Dir.PLATFORM_TOOLS), OsUtils.isWindows() ? "adb.exe" : "adb");
			break;
		case ANDROID:
			file = new File(getDir(AndroidConstants.Dir.TOOLS), OsUtils.isWindows() ? "android.bat" : "android");
			break;
		case EMULATOR:
			file = new File(getDir(AndroidConstants.Dir.TOOLS), OsUtils.isWindows() ? "emulator.exe" : "emulator");
			break;
		default:
			break;
		}
		// Besides existing, the file must be executable; the message uses the lower-cased constant
		// name, so ADB gives "adb".
		if (file == null || !file.exists() || !file.canExecute()) {
			throw new AndroidSdkException(MessageFormat.format(ERR_CANNOT_BE_FOUND, cmd.toString().toLowerCase()));
		}
		return file.getAbsolutePath();
	}

	@Override
	public File getDir(AndroidConstants.Dir dir) throws AndroidSdkException {
		if (dir == null) {
			throw new AndroidSdkException(ERR_PARAM_CANNOT_BE_EMPTY);
		}
		// sdk
		File home = getAndroidHome();
		
		// dir
		File result = null;
		switch (dir) {
		case BUILD_TOOLS:
			result = new File(home, "build-tools");
			break;
		case PLATFORM_TOOLS:
			result = new File(home, "platform-tools");
			break;
		case TOOLS:
			result = new File(home, "tools");
			break;
		default:
			break;
		}
		// The resolved subfolder must exist as a directory; the error message names the Dir
		// constant that was asked for.
		if (!result.exists() || !result.isDirectory()) {
			throw new AndroidSdkException(MessageFormat.format(ERR_DOES_NOT_EXIST, dir));
		}
		return result;
	}

	@Override
	public AndroidEmulator getEmulator() {
		if (emulator == null) {
			emulator = new AndroidEmulatorImpl();
		}
		return emulator;
	}

	@Override
	public String[] getSupportedBuildTools() {
		return SUPPORTED_BUILD_TOOLS;
	}
	
}
