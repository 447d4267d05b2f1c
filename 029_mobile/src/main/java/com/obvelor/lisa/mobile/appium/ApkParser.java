/*
 * Reads metadata from an Android APK by running the aapt tool from the newest build-tools
 * directory under the Android home and scanning its "dump badging" output. isValid checks
 * separately that the archive holds a manifest entry. parseApk locates the tool on first use and
 * fills the package name, application label and launchable activity; the getters return null until
 * it has run. On Windows the command is wrapped in "cmd /C", with arguments that contain spaces
 * quoted.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ApkParser
{
	String packageName = null;
	String launch_action = null;
	String application_label = null;
	String apkFile = null;
	String android_home;
	String build_tool_path = null;
	boolean valid = false;
	static final String MANIFEST_NAME = "AndroidManifest.xml";

	public ApkParser(String apkFile){
		this.apkFile = apkFile;
		this.android_home = AndroidAvdHelper.getAndroidHome();
	}

	/**
	 * A positive result is cached in valid; a missing file or read error returns false without
	 * caching, so a later call retries.
	 */
	public boolean isValid()
	{
		FileInputStream fis = null;
		ZipInputStream zipIs = null;
		ZipEntry zEntry = null;
		if (valid) return true;
		try {
			fis = new FileInputStream(this.apkFile);
			zipIs = new ZipInputStream(new BufferedInputStream(fis));
			while (!valid && ((zEntry = zipIs.getNextEntry()) != null)) 
				if (zEntry.getName().equals(MANIFEST_NAME)) {
					valid = true;
					break;
				}
			zipIs.close();
		}
		catch(FileNotFoundException e) {
		}
		catch(IOException e){
		}

		return valid;
	}

	/**
	 * Lists the names of build-tools subdirectories that contain an aapt binary, with ".exe" added
	 * on Windows; an unset Android home or a missing directory gives an empty list.
	 */
	public List<String> getToolVersions()
	{
		List<String> tools = new ArrayList<>();
		if (this.android_home != null) {
			String pth = this.android_home + File.separator + "build-tools";
			File build_tools_path = new File(pth);
			if (build_tools_path.exists()) {
				ArrayList<File> files = new ArrayList<>(Arrays.asList(build_tools_path.listFiles()));

				for (File f : files) {
					if (f.isDirectory()) {
						String testPath = f.getAbsolutePath() + File.separator + "aapt";
						if (OSUtils.isWindows()) {
							testPath = testPath + ".exe";
						}
						File tf = new File(testPath);
						if (tf.exists()) {
							tools.add(f.getName());
						}
					}
				}
			}
		}
		return tools;
	}

	/**
	 * Worked example: "28.0.3" packs to (28<<8+0)<<8+3 = 1835011 and "29.0.2" to 1900546, so
	 * 29.0.2 wins. Names whose numbers overflow int are skipped, and the chosen directory is
	 * remembered as build_tool_path for parseApk.
	 */
	public String getToolVersionToUse()
	{
		List<String> build_tools = getToolVersions();
		String version = null;
		Pattern pattern = Pattern.compile("\\d+");
		long largest = 0L;
		for (String p : build_tools) {
			long total = 0L;
			Matcher matcher = pattern.matcher(p);
			try {
				// Pack the version components into one number so the newest version is the largest
				while (matcher.find()) {
					int n = Integer.parseInt(matcher.group());
					total <<= 8;
					total += n;
				}
				if (total > largest) {
					largest = total;
					version = p;
				}
			} catch (NumberFormatException nfx) {
			}
		}
		if (version != null) {
			version = this.android_home + File.separator + "build-tools" + File.separator + version;
			this.build_tool_path = version;
		}
		return version;
	}

	/**
	 * Fields are set only when their pattern is found, so values from an earlier parse survive a
	 * failed match.
	 */
	public void parseApk() {
		String s;
		if (this.build_tool_path == null) {
			getToolVersionToUse();
		}
		ArrayList<String> cmds = new ArrayList<>();

		s = this.build_tool_path + File.separator + "aapt";
		if (OSUtils.isWindows()) {
			s = s + ".exe";
		}
		cmds.add(s);
		cmds.add("dump");
		cmds.add("badging");
		cmds.add(this.apkFile);

		String result = launchCmd(cmds, true);
		if (result != null) {
			Pattern pattern = Pattern.compile("package: name='.*?'");
			Matcher matcher = pattern.matcher(result);
			if (matcher.find()) {
				s = matcher.group();
				// Skips the 15 characters of "package: name='" and drops the closing quote.
				this.packageName = s.substring(15, s.length() - 1);
			}
			pattern = Pattern.compile("application-label:'(.*?)'");
			matcher = pattern.matcher(result);
			if (matcher.find())
				this.application_label = matcher.group(1);
			pattern = Pattern.compile("launchable-activity: name='.*?'");
			matcher = pattern.matcher(result);
			if (matcher.find()) {
				s = matcher.group();
				// Skips the 27 characters of "launchable-activity: name='" and drops the closing
				// quote.
				this.launch_action = s.substring(27, s.length() - 1);
			}
		}
	}

	public String getPackageName()
	{
		return this.packageName;
	}

	public String getApplicationLabel() {
		return this.application_label;
	}

	/**
	 * For "a.b.MainActivity": FullActivity returns it whole, SimpleActivity returns
	 * "MainActivity", and SimpleDotActivity keeps the dot, giving ".MainActivity". A name without
	 * a dot, and an empty or null activity, is returned unchanged.
	 */
	public String getLaunchAction(ActivityFormat activityFormat) {
		String activity = this.launch_action;
		if (!StrUtil.isNotEmpty(activity)) {
			return activity;
		}

		if (activityFormat != ActivityFormat.FullActivity) {
			int lastDot = activity.lastIndexOf('.');
			if (lastDot != -1) {
				if (activityFormat == ActivityFormat.SimpleActivity)
					lastDot++;
				activity = activity.substring(lastDot);
			}
		}
		return activity;
	}

	/**
	 * Output and error lines are joined into one string, all of standard output first; with
	 * waitForResponse false nothing is read and null is returned. An IOException is printed, and
	 * any text collected so far is still returned.
	 */
	private String launchCmd(ArrayList<String> cmds, boolean waitForResponse) {
		StringBuilder result = new StringBuilder();
		String line_sep = System.lineSeparator();
		try {
			AdjustCmdForWindows(cmds);
			ProcessBuilder pb = new ProcessBuilder(cmds);

			Process proc = pb.start();
			if (waitForResponse) {
				BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				BufferedReader errorIn = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

				String line = null;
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
			e.printStackTrace();
		}
		return result.length() > 0 ? result.toString() : null;
	}

	private void AdjustCmdForWindows(ArrayList<String> cmds)
	{
		if ((!OSUtils.isWindows()) || (cmds.size() <= 1)) return;
		if (!cmds.get(0).startsWith("cmd")) {
			cmds.add(0, "cmd");
			cmds.add(1, "/C");
		}
		// Quote arguments containing spaces
		int idx = 2;
		// Starts after "cmd /C", and skips arguments already starting with a quote.
		for (idx = 2; idx < cmds.size(); idx++) {
			String s = cmds.get(idx);
			if ((s.startsWith("\"")) || (s.indexOf(' ') == -1)) 
				continue;
			s = "\"" + s + "\"";
			cmds.set(idx, s);
		}
	}

	public static enum ActivityFormat
	{
		FullActivity, 
		SimpleActivity, 
		SimpleDotActivity;
	}
}
