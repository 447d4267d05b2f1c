/*
 * Re-signs an iOS .ipa archive or .app bundle with a provisioning profile and a keychain
 * certificate by running macOS command-line tools. resign first calls verify, then unpacks the
 * input into a temporary directory: unzip for an .ipa, a directory copy for an .app. It lists that
 * directory to find the bundle name, and calls doSign on the bundle. Afterwards it either zips the
 * result over the original .ipa or moves the signed bundle over the original .app. Every external
 * command goes through launchCmd, which merges stdout and stderr and returns null on a non-zero
 * exit or on empty output.
 */
package com.obvelor.lisa.mobile.appium.utils;

import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.util.StrUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class IPASigner {
	
	private static final Log LOGGER = LogFactory.getLog(IPASigner.class);

	String ipaPath;
	String mobileProvisionPath;
	String certificateName;
	
	/**
	 * Top-level folder that an unzipped .ipa is expected to contain, holding the .app bundle.
	 */
	final static String PAYLOAD_DIR = "Payload";
	
	public IPASigner(String ipaPath, String mobileProvisionPath, String certificateName)
	{
		this.ipaPath = ipaPath;
		this.mobileProvisionPath = mobileProvisionPath;
		this.certificateName = certificateName;
	}
	
	/**
	 * Appends a reason to resultBuffer for each failure. The certificate lookup fails when the
	 * tool exits non-zero or its output contains "not be found".
	 */
	public boolean verify(StringBuffer resultBuffer){
		boolean verified = true;
		
		File mpFile = new File(mobileProvisionPath);
		// The branches below repeat these two checks only to choose the message; when both pass,
		// verified is already true and only the certificate lookup can clear it.
		verified = (mpFile.exists() && StrUtil.isNotEmpty(certificateName));
		if (!mpFile.exists()) {
			verified = false;
			resultBuffer.append(ModuleMobile.resources.get("autogen.mobile.appium.utils.IPASigner.str.2", mpFile.toString()));
		} else if(StrUtil.isEmpty(certificateName)) {
			verified = false;
			resultBuffer.append(ModuleMobile.resources.get("autogen.mobile.appium.utils.IPASigner.str.0"));
		} else {
			List<String> cmds = new ArrayList<String>();
			cmds.add("security");
			cmds.add("find-certificate");
			cmds.add("-c");
			cmds.add(certificateName);
			// The macOS security tool searches the keychains for a certificate matching this name.
			String result = launchCmd(cmds, true, null);
			// launchCmd returns null on a non-zero exit, so a null result counts as a failed lookup.
			if (StrUtil.isEmpty(result) || result.contains("not be found")){ 
				verified = false;  
				resultBuffer.append(result != null ? result : ModuleMobile.resources.get("autogen.mobile.appium.utils.IPASigner.str.3", certificateName));
			} 
		}
		return verified;
	}
	
	public void resign() throws Exception, IOException {
		String APP_NAME=null;
		List<String> cmds = new ArrayList<String>();
		StringBuffer resBuffer = new StringBuffer();
		String extension = null;
		boolean isIpa = false;
		boolean isApp = false;
		
		// Verification runs before the temporary directory exists, so rejected input leaves
		// nothing on disk.
		if (!verify(resBuffer)) {
			throw new Exception(resBuffer.toString());
		}
		
		// The check is case-sensitive: "App.IPA" matches neither suffix and ends up at the
		// exception below.
		if (ipaPath.endsWith(".ipa")) {
			isIpa = true;
		} else if (ipaPath.endsWith(".app")) {
			isApp = true;
		} else {
			throw new Exception(ModuleMobile.resources.get("autogen.mobile.appium.utils.IPASigner.str.1"));
		}
		
		Path tempPath = null;
		// Created before the try so that the finally block can always delete it.
		tempPath = Files.createTempDirectory("ipaTemp");

		LOGGER.info("IPA Temp path created:" + tempPath.toString());
		
		try{
			if (isIpa) {
				cmds.add("unzip");
				cmds.add("-q");
				cmds.add(ipaPath);
				cmds.add("-d");
				cmds.add(tempPath.toString());
				
				// With -q the output is usually empty, so result is normally null; a non-zero
				// unzip exit is only logged by launchCmd and does not stop resign.
				String result = launchCmd(cmds, true, null);
				if (result != null) {
					LOGGER.debug("unzip result:" + result);
				}
			} else if (isApp) {
				copyApp(tempPath);
			}
			
			// The expected layouts are tempPath/Payload/X.app for an .ipa and tempPath/X.app for a
			// copied .app.
			String workingAppPath = tempPath.toString();
			if (isIpa) {
				workingAppPath += File.separator + PAYLOAD_DIR;
			}
			cmds.clear();
			cmds.add("ls");
			cmds.add(workingAppPath);
			// The entire ls output becomes the bundle name, so the directory must hold exactly one
			// entry for appToSign to point at the bundle; empty output gives null and the
			// exception.
			APP_NAME = launchCmd(cmds, true, null);
			if (APP_NAME == null) {
				throw new Exception(ModuleMobile.resources.get("autogen.mobile.appium.utils.IPASigner.str.1"));
			}
			
			File appToSign = new File(workingAppPath + File.separator + APP_NAME);
			if (!doSign(appToSign, tempPath, resBuffer)) {
				throw new Exception(resBuffer.toString());
			}
			
			if (isIpa) {
				File tempResignFile = new File(ipaPath + ".temp.ipa");
				if (tempResignFile.exists() && !tempResignFile.delete()){
					throw new Exception("Could not delete existing temp zip file:" + tempResignFile.toString());
				}
				cmds.clear();
				cmds.add("/usr/bin/zip");
				// -r recurses and -y stores symlinks as links; running in tempPath makes "." put
				// Payload/ at the archive root.
				cmds.add("-qry");
				cmds.add(tempResignFile.toString());
				cmds.add(".");
				launchCmd(cmds, true, tempPath.toFile());
				
			
				try {
					Files.move(Paths.get(tempResignFile.getPath()), Paths.get(ipaPath), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException iox) {
					throw iox;
				}
			} else {
				// The bundle is moved out of tempPath before the finally block deletes it. For
				// /x/App.app, the signed copy /tmp/ipaTempN/App.app becomes App.app-temp and then
				// replaces /x/App.app.
				File tempResignFile = new File(appToSign + "-temp");
				Files.move(appToSign.toPath(), tempResignFile.toPath());
				
				File origFile = new File(ipaPath);
				FileUtils.deleteDirectory(origFile);
				
				FileUtils.moveDirectory(tempResignFile, origFile);
			}
		} finally {
			// Runs on success and on any exception.
			FileUtils.deleteDirectory(new File(tempPath.toString()));
		}
	}
	
	/**
	 * Copies the profile into the bundle as embedded.mobileprovision. It decodes the profile into
	 * a plist, extracts its Entitlements with PlistBuddy, and force-signs with them. It then
	 * inspects the signature with codesign -dv. Success means that output contains "Signed Time"
	 * and not "not signed"; the output is appended to resultBuffer either way.
	 */
	private boolean doSign(File appDir, Path tempPath, StringBuffer resultBuffer) {
		File provisionFile = new File(mobileProvisionPath);
		File destFile = new File(appDir, "embedded.mobileprovision");
		try {
			if (!destFile.canWrite()) {
				// Makes an existing read-only copy writable so copyFile can overwrite it. A copy
				// failure stops signing.
				destFile.setWritable(true);
			}
			FileUtils.copyFile(provisionFile, destFile);
		} catch (IOException e1) {
			e1.printStackTrace();
			resultBuffer.append(e1.toString());
			return false;
		}
		File codeSigDir = new File(appDir, "_CodeSignature");
		if (codeSigDir.isDirectory()) {
			// Makes existing signature files writable so that codesign -f can replace them.
			for (File f : codeSigDir.listFiles()){
				if (f.isFile()) {
					f.setWritable(true);
				}
			}
		}
	 
		// Both plists live in tempPath, so resign's finally block removes them even when the
		// deletes below are skipped.
		String PROV_PROFILE = tempPath.toString() + File.separator + "_ProvisionProfile.plist";
		String ENTITLEMENTS = tempPath.toString() + File.separator + "_Entitlements.plist";
	 
		List<String> cmds = new ArrayList<String>();
		cmds.add("/bin/sh");
		cmds.add("-c");
		// Run through /bin/sh -c because the output is redirected into a file.
		cmds.add("security cms -D -i " + shellQuote(provisionFile.toString()) + " > " + PROV_PROFILE);
		String result = launchCmd(cmds, true, null); 
	 
		cmds.clear();
		cmds.add("/bin/sh");
		cmds.add("-c");
		cmds.add("/usr/libexec/PlistBuddy -x -c \"Print Entitlements\" " + PROV_PROFILE + " > " + ENTITLEMENTS);
		result = launchCmd(cmds, true, null); 
	 
		cmds.clear();
		cmds.add("/usr/bin/codesign");
		cmds.add("-v");
		cmds.add("-f");
		cmds.add("-s");
		cmds.add(certificateName);
		cmds.add("--entitlements=" + ENTITLEMENTS);
		cmds.add(appDir.getAbsolutePath());
		result = launchCmd(cmds, true, null); 
		// The intermediate plists are deleted only when codesign printed something.
		if (result != null) {
			LOGGER.info("Signing result:" + result);
			new File(PROV_PROFILE).delete();
			new File(ENTITLEMENTS).delete();
		}
	 
		cmds.clear();
		cmds.add("codesign");
		cmds.add("-dv");
		cmds.add(appDir.getAbsolutePath());
		// launchCmd merges stderr into result, which is where codesign -dv writes its details.
		result = launchCmd(cmds, true, null);
		
		boolean success = StrUtil.isNotEmpty(result) && 
				result.contains("Signed Time") && 
				!result.contains("not signed");
		// A null result is appended as the text "null".
		resultBuffer.append(result);
		return success;
	}
	
	// Wraps a value in single quotes so /bin/sh treats it as one literal word.
	private static String shellQuote(String value) {
		// A quote inside closes, escapes and reopens: a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Copies the .app directory into outputPath under its own name, preserving file dates. An
	 * IOException is only logged; the empty directory then makes resign's ls return null and
	 * throw.
	 */
	private void copyApp(Path outputPath) {
		File appDir = new File(ipaPath);
		try {
			String appName = appDir.getName();
			File destAppDir = new File(outputPath.toFile() + File.separator + appName);
			FileUtils.copyDirectory(appDir, destAppDir, true);
		} catch (IOException e) {
			LOGGER.error("Error copying .app:" + e.toString());
		}
	}
	
	/**
	 * Reads all of stdout, then all of stderr, into one string before waiting for exit. It returns
	 * null for empty output, a non-zero exit code, or an IO or interrupt exception. Without
	 * waitForResponse only the exit code is awaited. A null workingDir keeps the JVM's current
	 * directory.
	 */
	private String launchCmd(List<String> cmds, boolean waitForResponse, File workingDir) {
		String line_sep = System.lineSeparator();
		StringBuilder result = new StringBuilder();
		try {
			ProcessBuilder pb = new ProcessBuilder(cmds);
			if(workingDir != null) {
				pb.directory(workingDir);
			}
			Process proc = pb.start();
			if (waitForResponse) {
				BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				BufferedReader errorIn = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				String line;
				while( (line = br.readLine()) != null ) {
					// Lines are joined by the system separator with no trailing separator.
					if (result.length() > 0) {
						result.append(line_sep);
					}
					result.append(line);
				}
				while( (line = errorIn.readLine()) != null ) {
					if (result.length() > 0) {
						result.append(line_sep);
					}
					result.append(line);
				}
				br.close();
				errorIn.close();
			}
			
			int exitCode = proc.waitFor();
			if(exitCode != 0) {
				LOGGER.error("Error: (exit code " + exitCode + ") " + result.toString());
				// Clearing the text makes the method return null for any failed command.
				result.setLength(0);
			}
		} catch (InterruptedException ix) {
			LOGGER.error("Error:" + ix.toString());
		} catch (IOException e) {
			LOGGER.error("Error:" + e.toString());
		}
		return result.length() > 0 ? result.toString() : null;
	}

}
