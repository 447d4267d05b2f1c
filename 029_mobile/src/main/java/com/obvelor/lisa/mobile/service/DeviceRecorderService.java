/*
 * Backs the device recorder. It appends recorded event text to per-recording files under a temp
 * "mobile" directory and lists those files as hand-built JSON objects carrying metadata read back
 * from each recording. It starts MAR generation on a background thread and infers that job's
 * progress from whether a project directory or a MAR file exists. It also stores uploaded app
 * binaries under an id/version directory taken from the app's own metadata, unzipping zip uploads,
 * and starts and stops Appium sessions kept in a shared table keyed by session id. Caller-supplied
 * names go through fileInside, and most methods answer with a map whose "result" is OK or ERROR.
 */
package com.obvelor.lisa.mobile.service;

import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.AndroidAvdHelper;
import com.obvelor.lisa.mobile.appium.AndroidEmulator;
import com.obvelor.lisa.mobile.appium.AppiumDoctor;
import com.obvelor.lisa.mobile.appium.process.AppiumSession;
import com.obvelor.lisa.mobile.testgen.ondevice.DeviceEventStream;
import com.obvelor.lisa.mobile.testgen.ondevice.DeviceEventTestGenerator;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeviceRecorderService {
	/**
	 * The three values testCaseStatus can return.
	 */
	public static final String STATUS_IDLE = "IDLE";
	public static final String STATUS_RUNNING = "RUNNING";
	public static final String STATUS_DONE = "DONE";

	/**
	 * Every working directory sits under the environment temp dir. Recordings and app directories
	 * are created on demand by appendEvents and uploadApp, not here.
	 */
	private static final File ROOT = new File(Environment.getTempDir(), "mobile");
	private static final File RECORDING_ROOT = new File(ROOT, "device_recordings");
	private static final File APP_ROOT = new File(ROOT, "app_files");
	private static final File PROJECTS_ROOT = new File(ROOT, "project_temp");
	private static final File MAR_OUTPUT_ROOT = new File(ROOT, "mar_files");

	private static final String RECORDING_ID = "recording_id";
	private static final String RECORDING_ID_TAG = "recordingid";
	private static final String CREATED_ON = "createdon";
	private static final String CREATED_ON_TAG = "start";
	@SuppressWarnings("unused")
	private static final String UPDATED_ON_TAG = "finish";

	/**
	 * Keys come in pairs: the plain constant is the key looked up in the map from recordingInfo,
	 * and the _TAG constant is the JSON field name written by recordingInfoToJson.
	 */
	public static final String APP_NAME = "appName";
	private static final String APP_NAME_TAG = "application";

	public static final String MODEL = "model";
	private static final String MODEL_TAG = "devicemodel";

	public static final String DEVICEID = "deviceid";
	private static final String DEVICEID_TAG = "deviceid";

	public static final String APP_VERSION = "appVersion";
	private static final String APP_VERSION_TAG = "appversion";

	public static final String FAMILY = "family";
	private static final String FAMILY_TAG = "devicefamily";

	public static final String APP_ID = "appID";
	private static final String APP_ID_TAG = "bundleid";

	public static final String OS_VERSION = "osVersion";
	private static final String OS_VERSION_TAG = "osversion";

	private static final String APP_EXT = ".app";
	
	private static final Log LOGGER = LogFactory.getLog(DeviceRecorderService.class);	


	@SuppressWarnings("resource")
	public final static Object appendEvents(String guid, String events) {
		File recordingFile = getRecordingFile(guid);

		if (!recordingFile.getParentFile().exists()) {
			recordingFile.getParentFile().mkdirs();
		}
		// Append mode makes repeated calls for one guid accumulate in call order, and a missing
		// file is created. Closing the PrintStream also closes fos, so the second close from
		// try-with-resources does nothing further.
		try (FileOutputStream fos = new FileOutputStream(getRecordingFile(guid), true)) {
			PrintStream ps = new PrintStream(fos);
			ps.println(events);
			ps.close();
		} 
		catch (IOException e) {
			return e;
		}

		return "OK";
	}

	// Looks for recordings in the recording directory and returns a list of JSON strings of the form:
	// {"recordingid":"...", ...}, ...
	
	public final static List<String> listRecordings() {
		List<String> recordings = new ArrayList<String>();
		if (RECORDING_ROOT.isDirectory()) {
			StringBuilder sb = new StringBuilder();

			for (File f : RECORDING_ROOT.listFiles()) {
				if (f.isFile()) {
					// The one builder is reset for each file so that objects don't run together.
					sb.setLength(0);
					sb.append("{");
					// Filename identifies the Recording properly
					sb.append("\"" + RECORDING_ID_TAG + "\":" + "\"");
					// The id is the file name with ".txt" removed, e.g. "abc.txt" -> "abc", which
					// is the inverse of getRecordingFile.
					String guid = f.getName().replace(".txt", "");
					sb.append(guid).append("\",");
					// append recording information to the list,
					// Date updated on is done separately because its based on the file itself
					Map<String, Object> info = recordingInfo(guid);
					// recordingInfo returns null when the file can't be read. An empty map then
					// makes every metadata field render as the text null.
					if (info == null) {
						info = new HashMap<String, Object>();
					}
					sb.append(recordingInfoToJson(info,f));
					sb.append("}");
					recordings.add(sb.toString());
				}
			}
		}
		return recordings;
	}

	// Converts the Hash Map of recording information to JSON string.

	@SuppressWarnings("unused")
	private static String recordingInfoToJson(Map<String, Object> info, File f) {
		StringBuilder sb = new StringBuilder();
		// A new formatter is created on each call, so none is shared between threads.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date updatedon_date = new Date(f.lastModified());
		String updatedon = dt.format(updatedon_date).toString();

		sb.append("\"" + UPDATED_ON_TAG + "\":\"" + updatedon + "\",");
		sb.append("\"" + CREATED_ON_TAG + "\":\"" + info.get(CREATED_ON) + "\",");
		sb.append("\"" + APP_NAME_TAG + "\":\"" + info.get(APP_NAME) + "\",");
		sb.append("\"" + MODEL_TAG + "\":\"" + info.get(MODEL) + "\",");
		sb.append("\"" + DEVICEID_TAG + "\":\"" + info.get(DEVICEID) + "\",");
		sb.append("\"" + APP_VERSION_TAG + "\":\"" + info.get(APP_VERSION) + "\",");
		sb.append("\"" + FAMILY_TAG + "\":\"" + info.get(FAMILY) + "\",");
		sb.append("\"" + APP_ID_TAG + "\":\"" + info.get(APP_ID) + "\",");
		sb.append("\"" + OS_VERSION_TAG + "\":\"" + info.get(OS_VERSION) + "\"");

		return sb.toString();
	}

	/**
	 * Obtain a map of recording metadata.
	 * @param guid - GUID of the recording.
	 * @return - Hash map containing the information, may contain only some of the known
	 *           meta data in case recording is not complete.
	 */
	@SuppressWarnings("resource")
	public final static Map<String, Object> recordingInfo(String guid) {
		File recording = getRecordingFile(guid);
		// Only IOException is caught. Any other failure while opening or reading the stream
		// reaches the caller.
		try (DeviceEventStream stream = new DeviceEventStream(recording)) {
			return stream.getDeviceInfo();
		} catch (IOException e) {
			return null;
		}
	}

	public final static Object deleteRecording(String recordingGuid) {
		// Returns the Boolean from File.delete, which is false when the file was absent or
		// couldn't be removed. An id that resolves outside the recordings root throws
		// IllegalArgumentException from fileInside.
		return getRecordingFile(recordingGuid).delete();
	}

	// Call the mar generator class to create MAR file for the Device Recording Id passed to this method as parameter

	public final static Object createTestCase(final String recordingGuid) {
		// Returns "OK" as soon as the thread starts, and the outcome is visible only through
		// testCaseStatus. Each call starts its own thread, even for the same guid.
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				DeviceEventTestGenerator.marGenerator(recordingGuid);
			}
		};
		new Thread(worker, "DeviceRecorder").start();
		return "OK";
	}

	// Derives the status from ProjectDir, MarFile and returns one of the Status Constant RUNNING, DONE or IDLE

	public final static String testCaseStatus(String recordingGuid) {
		File projectDir = getProjectDir(recordingGuid);
		File marFile = getMarFile(recordingGuid);
		String result = STATUS_IDLE;
		if (projectDir.isDirectory()) {
			result = STATUS_RUNNING;
		} else if (marFile.isFile()) {
			result = STATUS_DONE;
		}
		return result;
	}

	// Get the parent dir for a specific app --> all the apps of particular app_id.version gets downloaded into this directory
	// Returns an app found there, preferring an iphonesimulator build

	public static File findAppByIdVersion(String appId, String appVersion)
			throws FileNotFoundException, FileException {
		// Entries whose application info is empty are skipped. The first usable entry becomes the
		// result, and any later entry whose DTPlatformName is iphonesimulator (any case) replaces
		// it. For example, [device.ipa, sim.app] gives sim.app, and [sim.app, x.ipa with iphoneos]
		// keeps sim.app. The method returns null if nothing is usable and throws
		// FileNotFoundException when the directory doesn't exist.
		File parentDir = getAppParentDir(appId, appVersion);
		if (parentDir.isDirectory()) {
			File result = null;
			for (File f : parentDir.listFiles()) {
				Map<String, Object> info = FileUtils.getApplicationInfo(f);
				if (!info.isEmpty()) {
					String platform = (String) info.get("DTPlatformName");
					if (result == null ||
							"iphonesimulator".equalsIgnoreCase(platform)) {
						result = f;
					}
				}
			}
			return result;
		} else {
			throw new FileNotFoundException(parentDir.getAbsolutePath());
		}
	}

	/**
	 * One guid ties together its recording file, project directory and MAR file, each under its
	 * own root.
	 */
	public static File getRecordingFile(String guid) {
		return fileInside(RECORDING_ROOT, guid + ".txt");
	}

	public static File getProjectDir(String guid) {
		return fileInside(PROJECTS_ROOT, guid);
	}

	public static File getAppParentDir(String appId, String appVersion) {
		// Id and version form two nested directory levels, e.g. ("com.x.y", "1.2") ->
		// app_files/com.x.y/1.2.
		return fileInside(APP_ROOT, appId + "/" + appVersion);
	}

	public static File getMarFile(String guid) {
		return fileInside(MAR_OUTPUT_ROOT, guid + ".mar");
	}

	/**
	 * Resolves name against base and compares canonical paths, so ".." segments and symlinks are
	 * resolved before the check. The result must equal base or start with base plus a separator,
	 * which keeps a sibling such as "app_files2" out of "app_files" and rejects "../x". A failed
	 * check or failed canonicalisation throws IllegalArgumentException, and nothing is created on
	 * disk.
	 */
	private static File fileInside(File base, String name) {
		File file = new File(base, name);
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
				throw new IllegalArgumentException("Path outside of " + base + ": " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path: " + name, e);
		}
		return file;
	}

	@SuppressWarnings("resource")
	public final static Object uploadApp(String filename, InputStream is) {
		Map<String, String> reply = new HashMap<String, String>();
		try {
			File tmpDir = new File(APP_ROOT, "tmp");
			tmpDir.mkdirs();
			File tmpApp = fileInside(tmpDir, filename);
			// The stream truncates any tmp file with the same name left by an earlier upload.
			try (FileOutputStream fos = new FileOutputStream(tmpApp, false)) {
				int bytesRead = 0;
				byte[] buffer = new byte[4096];

				while ((bytesRead = is.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}
			}
			Map<String, Object> appProps = FileUtils.getApplicationInfo(tmpApp);

			// iOS bundle keys are tried first. If there is no bundle identifier, the id and
			// version are both replaced by the Android package and versionName.
			String appId = (String) appProps.get("CFBundleIdentifier");
			String appVersion = (String) appProps.get("CFBundleVersion");

			if (StringUtils.isEmpty(appId)) {
				appId = (String) appProps.get("package");
				appVersion = (String) appProps.get("versionName");
			}

			File parentDir = getAppParentDir(appId, appVersion);
			parentDir.mkdirs();
			File appFile = fileInside(parentDir, filename);
			// REPLACE_EXISTING means that re-uploading the same file name for the same id and
			// version overwrites the earlier copy.
			Files.move(tmpApp.toPath(), appFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);

			// Only an exact ".zip" suffix takes this branch. The reported path assumes the archive
			// holds a folder named after it, e.g. "MyApp.zip" -> parentDir/MyApp.app. The zip is
			// deleted after extraction and after ensureInfoPlistWritable on that path.
			if (filename.endsWith(".zip")) {
				File zipFile = appFile;
				unzip(zipFile, parentDir);
				int lastDot = filename.lastIndexOf(".");
				if (lastDot != -1) {//e.g. "MyApp.zip" --> "MyApp.app"
					filename = filename.substring(0, lastDot) + APP_EXT;
				} else {
					filename = filename + APP_EXT;
				}
				appFile = fileInside(parentDir, filename);
				AppiumDoctor.ensureInfoPlistWritable(appFile.toString());
				zipFile.delete();
			}
			reply.put("result", "OK");
			reply.put("remote_path", appFile.toString());
		} catch (IOException ioe) {
			reply.put("result", "ERROR");
			reply.put("message", ioe.toString());
		} catch (FileException e) {
			reply.put("result", "ERROR");
			reply.put("message", e.toString());
		} catch (IllegalArgumentException e) {
			reply.put("result", "ERROR");
			reply.put("message", e.toString());
		}
		return reply;
	}

	/**
	 * Shared by every caller and keyed by session id. Hashtable synchronizes each individual get,
	 * put and remove.
	 */
	static Dictionary<String, AppiumSession> remoteSessions = new Hashtable<String, AppiumSession>();

	/**
	 * Always targets the local Appium endpoint on port 4723, so the MalformedURLException branch
	 * applies only to that fixed string. On success the reply carries the new session's Appium
	 * server port and device port.
	 */
	static public Object startAppiumServer(String session_id) {
		Map<String, String> reply = new HashMap<String, String>();
		URL appiumURL = null;
		try {
			appiumURL = new URL("http://localhost:4723/wd/hub");
			// Reusing an existing session_id replaces the stored session and shuts the old one
			// down.
			AppiumSession appiumSession = AppiumSession.make(appiumURL, null, false, null, null);
			if (appiumSession != null) {
				AppiumSession previous = remoteSessions.put(session_id, appiumSession);
				// put returns the session it replaced, which is shut down so it isn't left
				// running. The identity check keeps the new session from being shut down if make
				// hands back the same instance.
				if (previous != null && previous != appiumSession) {
					previous.shutdown();
				}
				reply.put("result", "OK");
				reply.put("remote_appium_port", Long.toString(appiumSession.getAppiumServerProcess().getAppiumPort()));
				reply.put("remote_device_port", Integer.toString(appiumSession.getAppiumServerProcess().getDevicePort()));
			} else {
				reply.put("result", "ERROR");
				reply.put("message", ModuleMobile.resources.get("autogen.mobile.service.DeviceRecorderService.str.5",new String[]{session_id}));
			}
		} catch (MalformedURLException mx) {
			reply.put("result", "ERROR");
			reply.put("message", ModuleMobile.resources.get("autogen.mobile.service.DeviceRecorderService.str.6",new Object[]{appiumURL}));
		}
		return reply;
	}

	/**
	 * A null or empty id yields an empty map with no result key. For a known id the session is
	 * shut down before its entry is removed.
	 */
	static public Object stopAppiumServer(String session_id) {
		Map<String, String> reply = new HashMap<String, String>();
		if (!StringUtils.isEmpty(session_id)) {
			AppiumSession session = remoteSessions.get(session_id);
			if (session != null) {
				reply.put("result", "OK");
				session.shutdown();
				remoteSessions.remove(session_id);
			} else {
				reply.put("result", "ERROR");
				reply.put("message", ModuleMobile.resources.get("autogen.mobile.service.DeviceRecorderService.str.4",new String[]{session_id}));
			}
		}
		return reply;
	}

	/**
	 * An empty version yields an empty map. Otherwise the reply always carries "avd", even on
	 * ERROR, when it may be the empty string.
	 */
	public static Object launchAvd(String version) {
		Map<String, String> reply = new HashMap<String, String>();
		if (!StringUtils.isEmpty(version)) {
			String avd = findAvd(version);
			if (!StringUtils.isEmpty(avd)) {
				try {
					launchAndroidAvd(avd);
					reply.put("result", "OK");
				} catch (LisaException lx) {
					reply.put("result", "ERROR");
					reply.put("message", ModuleMobile.resources.get("autogen.mobile.service.DeviceRecorderService.str.2",new String[]{}));
				}
			} else {
				reply.put("result", "ERROR");
				reply.put("message", ModuleMobile.resources.get("autogen.mobile.service.DeviceRecorderService.str.3",new String[]{}));
			}
			reply.put("avd", avd);
		}

		return reply;
	}

	private static String findAvd(String version) {
		String avd = "";
		// The requirements always include "android", plus the version when it is non-empty.
		Set<String> required = new HashSet<String>();
		required.add("android");
		if (!StringUtils.isEmpty(version)) {
			required.add(version);
		}
		avd = DeviceUtils.findSuitableVirtualDevice(required,"Android",avd);
		return avd;
	}

	/**
	 * Launch the given AVD in an Android emulator
	 * @param avd_name
	 * @throws LisaException
	 */
	private static void launchAndroidAvd(String avd_name) throws LisaException {
		// Strips a case-insensitive "genymotion:" or "virtualbox:" prefix and sets the helper
		// mode, e.g. "genymotion:Pixel" drops 10+1 characters to leave "Pixel". virtualbox also
		// sets the genymotion flag, so both modes require VBoxManage.
		final AndroidAvdHelper fAvdHelper = new AndroidAvdHelper();
		String avdName = avd_name;

		if ( avdName.toLowerCase().startsWith( "genymotion:" ) ) {
			LOGGER.info("Using genymotion");
			fAvdHelper.setGenymotion( true );
			avdName = avdName.substring( "genymotion".length() + 1 );
		} else if ( avdName.toLowerCase().startsWith( "virtualbox:" ) ) {
			LOGGER.info("Using virtualbox");
			fAvdHelper.setGenymotion( true );
			fAvdHelper.setVirtualBox( true );
			avdName = avdName.substring( "virtualbox".length() + 1 );
		}

		if ( fAvdHelper.isGenymotion() && !fAvdHelper.doesVBoxManageExist() ) {
			throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.7",new String[]{}),null);
		}

		List<AndroidEmulator>availableAvds = fAvdHelper.getAvailableAvds();
		List<AndroidEmulator>runningAvds = fAvdHelper.getAvdsRunning();
		LOGGER.info("Avd for asset:'"+avdName+"'");
		String msg = "Available Avds:"+availableAvds.toString();
		LOGGER.info(msg);

		msg = "Running Avds:"+runningAvds.toString();
		LOGGER.info(msg);

		// A name left empty picks the first running AVD, or failing that the first defined one.
		// Both lists are the ones read before anything is killed.
		if (StrUtil.isEmpty(avdName)) {
			if (runningAvds.size()>0) {
				avdName = runningAvds.get(0).getName();	
				msg = "Using first running Avd:"+avdName;
				LOGGER.info(msg);
			} else if (availableAvds.size()>0) {
				avdName = availableAvds.get(0).getName();	
				msg = "Using first defined Avd:"+avdName;
				LOGGER.info(msg);
			}
		}
		// Kill any running emulators.
		// We don't trust them.

		for (AndroidEmulator emu : runningAvds) {
			LOGGER.info("Killing AVD: "+emu);
			fAvdHelper.killEmulator(emu.getName(), emu);
		}

		// Also kill any Genymotion players. They will block our own Genymotion
		// instance otherwise.

		fAvdHelper.killGenymotionPlayers();

		// Restart the ADB

		fAvdHelper.restartADBServer();

		// Recheck what is running now

		runningAvds = fAvdHelper.getAvdsRunning();
		AndroidEmulator runningAvd = AndroidEmulator.findEmulator(runningAvds, avdName);
		// An AVD still listed but offline after the restart is killed again, and the list is
		// refreshed.
		if (runningAvd!=null && runningAvd.isOffline()) {
			// Kill the offline version of this AVD. Workaround for native Android.
			// For Genymotion the player has been shut down.

			LOGGER.info("Killing offline AVD: "+runningAvd);
			fAvdHelper.killEmulator(avdName, runningAvd);

			runningAvds = fAvdHelper.getAvdsRunning();
		}

		// AVD should now be either not present, or offline.
		// If not present we run it, otherwise we are good to go.

		if (!AndroidEmulator.hasAvd(runningAvds, avdName)) {
			if (!AndroidEmulator.hasAvd(availableAvds, avdName)) {
				throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.6",new String[]{avdName}),null);
			}

			int e_port = fAvdHelper.findEmptyPort(runningAvds);

			LOGGER.info("Launching '"+avdName+"' on port "+ e_port);

			if (!fAvdHelper.launchAndWaitForAvd(avdName, e_port, null)) {
				fAvdHelper.killEmulator(avdName, null);
				throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.LocalAppiumSession.str.4",new String[]{avdName}),null);
			}
		} else {
			AndroidEmulator em = AndroidEmulator.findEmulator(runningAvds, avdName);
			LOGGER.info("Requested AVD is already running: "+em);
		}
	}

	/**
	 * The buffer size for unzip, which passes one buffer of this size to extractFile for every
	 * entry.
	 */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * destDir is created with a single-level mkdir. Each entry's path is canonicalised and must
	 * start with the destination plus a separator, so an entry like "../evil" raises IOException
	 * before anything is written for it. A file entry relies on its parent directory already
	 * existing, such as one made by an earlier directory entry.
	 */
	private static void unzip(File zipFilePath, File destDir) throws IOException {
		byte[] bytesIn = new byte[BUFFER_SIZE];

		if (!destDir.exists()) {
			destDir.mkdir();
		}

		String destRoot = destDir.getCanonicalPath() + File.separator;
		try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
			ZipEntry entry = zipIn.getNextEntry();

			while (entry != null) {
				String filePath = destDir.toString() + File.separator + entry.getName();
				// Reject entries that would be written outside the destination directory
				if (!new File(filePath).getCanonicalPath().startsWith(destRoot)) {
					throw new IOException("Zip entry outside of target directory: " + entry.getName());
				}
				if (!entry.isDirectory()) {
					extractFile(zipIn, filePath, bytesIn);
				}
				else {
					File dir = new File(filePath);
					dir.mkdir();
				}
				// Closing the entry positions the stream for getNextEntry, which returns null
				// after the last entry and ends the loop.
				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
			}
		}
	}

	/**
	 * read returns -1 at the end of the current entry, not of the archive, so only this entry is
	 * copied. An existing file at filePath is overwritten.
	 */
	private static void extractFile(ZipInputStream zipIn, String filePath, byte[] bytesIn) throws IOException {
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
			int read = 0;
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		}
	}

	/**
	 * The app tells us what it needs and we try to match that to a device
	 * @param app
	 * @return text identifying the best matching device
	 */
	public static Object findSuitableDevice(String app) {
		// The requirement set derived from the app gains "device" before matching. An OK reply
		// carries the match as deviceId, and an empty app argument gives an ERROR reply without
		// any lookup.
		Map<String, String> reply = new HashMap<String, String>();
		if (StrUtil.isNotEmpty(app)) {
			Set<String> required = DeviceUtils.getAppRequirements(app);
			required.add("device");
			String resolvedDevice = DeviceUtils.findSuitableDevice(required,"");
			if (StrUtil.isNotEmpty(resolvedDevice)) {
				reply.put("result", "OK");
				reply.put("deviceId", resolvedDevice);
				LOGGER.info("Found device "+resolvedDevice);
			} else {
				reply.put("result", "ERROR");	
				String msg = ModuleMobile.resources.get("autogen.mobile.service.DeviceRecorderService.str.0",new String[]{});
				reply.put("message", msg);
				LOGGER.info(msg);
			}
		} else {
			reply.put("result", "ERROR");
			reply.put("message", ModuleMobile.resources.get("autogen.mobile.service.DeviceRecorderService.str.1",new String[]{}));
		}
		return reply;
	}

}
