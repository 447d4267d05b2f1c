package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.FileHelper;
import com.obvelor.util.MD5Utils;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("nls")
public class SauceLabsCloudHelper {
	private static class ZipCallback implements ProcessingCallback {

		private final String newApp_;
		private final String password_;
		private final ProgressCallback pcb_;
		private final String userName_;

		ZipCallback(String newApp, String userName, String password, ProgressCallback pcb) {
			newApp_ = newApp;
			userName_ = userName;
			password_ = password;
			pcb_ = pcb;
		}

		/**
		 * Failures are logged with their cause and then rethrown as a plain Throwable carrying
		 * only a localized message, which the processing dialog reports.
		 */
		public void doCallback(Object param) throws Throwable {
			try {
				uploadAppToMobileCloud(newApp_, userName_, password_, pcb_);
			} catch (Exception ex) {
				LOGGER.error(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.ZipCallback.str.0", new String[] { newApp_ }), ex);
				throw new Throwable(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.ZipCallback.str.1", new String[0]));
			}
		}

	}

	@NonNls
	public final static String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private final static Log LOGGER = LogFactory.getLog(SauceLabsCloudHelper.class);

	private final static char[] URI_RESERVED = new char[] { ';', '/', '?', ':', '@', '&', '=', '+', '$', ',' };
	private final static char URI_SAFE_CHAR = '_';
	private final static char[] URI_UNWISE = new char[] { '{', '}', '|', '\\', '^', '[', ']', '`' };

	private final static String ZIP_EXT_SANS_DOT = "zip";
	public final static String ZIP_EXT = "."+ZIP_EXT_SANS_DOT;

	private static void buildZipFileNames(String root, String app, ArrayList<String> fileList) {
		File file = new File(app);

		if (file.isFile()) {
			fileList.add(file.getAbsolutePath());
		}

		if (file.isDirectory()) {
			// A trailing separator marks the entry as a directory when it is added to the zip.
			fileList.add(file.getAbsolutePath() + File.separator);

			// list() returns null for a directory that cannot be read, and the loop would then
			// throw a NullPointerException.
			String[] subFiles = file.list();
			for (String subFile : subFiles) {
				String subFilePath = file.getAbsolutePath() + File.separator + subFile;

				buildZipFileNames(root, subFilePath, fileList);
			}
		}
	}

	private static boolean checkUploadNeeded(String newApp, String userName, String password) throws LisaException {
		// A null result means the listing could not be fetched over HTTP; an upload is then
		// attempted anyway.
		JSONObject json = getCloudStorageInfo(newApp, userName, password);

		if (json != null) {
			try {
				// The storage listing reports a failure through an "error" key. When the key is
				// absent, getString throws JSONException, which is the normal path.
				String jError = json.getString("error");
				throw new LisaException(jError, null);
			} catch (JSONException jx) {
				// eat it, this is a good thing
			}

			String name = new File(newApp).getName();
			String md5 = null;
			try {
				// If the local MD5 cannot be computed, the method falls back to uploading rather
				// than failing the run.
				md5 = MD5Utils.md5HashOfFile(newApp);
			} catch (IOException e) {
				LOGGER.error("Error calculating md5 of '"+newApp+"'", e);
				return true;
			}

			JSONArray filesArray = json.getJSONArray("files");
			@SuppressWarnings("unchecked")
			Iterator<JSONObject> jsi = filesArray.iterator();
			while (jsi.hasNext()) {
				JSONObject file = jsi.next();
				if (file.containsKey("name")) {
					if (file.get("name").toString().equals(name)) {
						// The upload is skipped only when the name, the byte length and the MD5
						// all match. A matching name with a different size or hash returns true
						// straight away, without looking at any later entries.
						if (new File(newApp).length() == Integer.valueOf(file.get("size").toString())) {
							if (file.get("md5").toString().equals(md5)) {
								return false;
							}
						}
						return true;
					}
				}
			}
		}

		return true;
	}

	private static String getCloudInfoURL(String path, String username) {
		// Both parameters of this builder are ignored; the URL depends only on the username.
		return String.format("https://saucelabs.com/rest/v1/storage/%s", username);
	}

	public static String getCloudName(String app) {
		return "sauce-storage:" + FileHelper.getFileName(app);
	}
	@SuppressWarnings("nls")
	private static JSONObject getCloudStorageInfo(String newApp, String userName, String password) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpHost targetHost = new HttpHost("saucelabs.com", 443, "https");
			client.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(userName, password));

			HttpGet httpget = new HttpGet(getCloudInfoURL(newApp, userName));

			HttpResponse response = client.execute(httpget);

			HttpEntity responseEntity = response.getEntity();
			ByteArrayOutputStream strm = new ByteArrayOutputStream();
			responseEntity.writeTo(strm);
			String retStr = new String(strm.toByteArray());
			// The cast assumes the response body is a JSON object. A JSON array body would throw
			// ClassCastException, which the IOException handler does not catch.
			return (JSONObject) JSONSerializer.toJSON(retStr);
		} catch (IOException e) {
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	private static String getCloudUploadURL(String path, String username) {
		// overwrite=true lets a re-upload replace a stored file with the same name, which is what
		// happens when the hashes differ.
		return String.format("https://saucelabs.com/rest/v1/storage/%s/%s?overwrite=true", username, FileHelper.getFileName(path));
	}
	private static String getUriSafeFileName(String path) {
		File file = new File(path);

		String name = file.getName();
		String prefix = file.getParent();

		if (prefix == null) {
			prefix = "";
		} else if (!StringUtils.isEmpty(prefix)) {
			if (!prefix.endsWith(File.separator)) {
				prefix += File.separator;
			}
		}

		StringBuilder sb = new StringBuilder();
		char[] input = name.toCharArray();
		for (char c : input) {
			boolean allowed = true;

			for (char reseved : URI_RESERVED) {
				if (c == reseved) {
					allowed = false;
					break;
				}
			}
			for (char unwise : URI_UNWISE) {
				if (c == unwise) {
					allowed = false;
					break;
				}
			}

			if (Character.isWhitespace(c)) {
				allowed = false;
			}

			// The file separator is kept even when it is also in the reserved or unwise sets. For
			// example, on Windows '\\' stays unchanged instead of becoming '_'.
			if (c == File.separatorChar) {
				allowed = true;
			}

			sb.append(allowed ? c : URI_SAFE_CHAR);
		}

		// Only the final name is rewritten; the directory prefix is kept as given. For example,
		// "/tmp/My App.zip" becomes "/tmp/My_App.zip".
		return prefix + sb.toString();
	}
	private static String getZipEntryName(String root, String file) {
		String zFile = file;

		// Entry names start at the first occurrence of the root's file name in the path, so the
		// archive keeps the bundle folder as its top level. The name could also match earlier in
		// the path.
		int rootIndex = file.indexOf(FileHelper.getFileName(root));
		if (rootIndex >= 0) {
			zFile = file.substring(rootIndex);
		}

		// Zip entry names use '/', so Windows separators are converted.
		if (zFile.indexOf('\\') != -1) {
			zFile = zFile.replace('\\', '/');
		}
		return zFile;
	}

	public static String getZippedAppName(String app) {
		if (StringUtils.isEmpty(app)) {
			throw new IllegalArgumentException();
		}
		// The zip always goes into the temp directory under the app's base name. For example,
		// "/apps/Foo.app" becomes "<tmp>/Foo.zip".
		app = Environment.getTempDir().getAbsolutePath() + File.separator + FileHelper.removeFileExtension(FileHelper.getFileName(app)) + ZIP_EXT;
		app = getUriSafeFileName(app);
		return app;
	}

	// TODO - Support for Android?
	private static boolean isIOS(String app) {
		// The directory zipping path is always taken, so the single-file branch in zipApplication
		// never runs.
		return true;
	}

	// newApp ends in .ZIP and contains the app. The method of zipping up
	// the file
	// depends on whether it is Android or iOS
	@SuppressWarnings("nls")
	private static void uploadAppToMobileCloud(String newApp, String userName, String password, ProgressCallback pcb_) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpHost targetHost = new HttpHost("saucelabs.com", 443, "https");
		client.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(userName, password));

		HttpPost httpPost = new HttpPost(getCloudUploadURL(newApp, userName));

		File appFile = new File(newApp);
		httpPost.setHeader("Content-Type", "application/octet-stream");
		httpPost.setEntity(new FileEntity(appFile));

		LOGGER.info("Uploading " + String.format("%.2f", (appFile.length() / 1024.0 / 1024.0)) + "mb to " + httpPost.getURI());

		String retStr;
		try {
			HttpResponse response = client.execute(httpPost);

			HttpEntity responseEntity = response.getEntity();
			ByteArrayOutputStream strm = new ByteArrayOutputStream();
			responseEntity.writeTo(strm);
			retStr = new String(strm.toByteArray());
		} finally {
			client.getConnectionManager().shutdown();
		}

		// Read the uploaded size from the response and compare it to the local file
		int uploadedLength;
		// Picks the text after the first "size": key. The offset is 8, not the 7 characters of the
		// key, so the first character after the colon is skipped as well. The number then runs to
		// the next comma, which means a size field that is the last member of the object would
		// throw here.
		String sizeStr = retStr.substring(retStr.indexOf("\"size\":") + 8);
		sizeStr = sizeStr.substring(0, sizeStr.indexOf(","));
		uploadedLength = Integer.valueOf(sizeStr.trim());
		// The server's reported size is the only upload check made here; a mismatch turns into an
		// IOException even though the POST itself returned.
		if (uploadedLength != new File(newApp).length()) {
			throw new IOException("upload to cloud had failed");
		}
		LOGGER.info("Upload complete");
	}

	static String zipAndUploadAppToMobileCloud(MobileWebDriver webDriver, int timeout, String app, String userName, String accessKey, ProgressCallback progressCallback) throws IOException, LisaException {
		LOGGER.debug("zipAndUploadAppToMobileCloud: begin");
		LOGGER.debug(String.format("zipAndUploadAppToMobileCloud: app: %s", app));

		File appFile = new File(app);
		if (!appFile.exists()) {
			throw new FileNotFoundException(app);
		}

		String zippedApp = getZippedAppName(app);
		File zipFile = new File(zippedApp);

		LOGGER.debug(String.format("zipAndUploadAppToMobileCloud: zip file %s", zippedApp));

		// Any stale zip is removed first, so the zip step and the copy step below always write a
		// fresh file.
		if (zipFile.exists() && !zipFile.delete()) {
			throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.6",
					new Object[] { zipFile }),
					null);
		}

		if (!FileHelper.getFileExtension(app).toLowerCase().equals(ZIP_EXT_SANS_DOT)) {
			LOGGER.debug(String.format("zipAndUploadAppToMobileCloud: archiving app %s to zip file %s", app, zippedApp));
			zipApplication(app, zippedApp);
		} else {
			try {
				// If the app specified is a zip, then copy into the temp area.
				LOGGER.debug(String.format("zipAndUploadAppToMobileCloud: the app is already a zip file, copying to %s", zipFile));
				FileUtils.copy(appFile, zipFile);
			} catch (FileException e) {
				throw new LisaException(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.6",
						new Object[] { zipFile }), null);
			}
		}

		// Now try uploading the zip file to the cloud.
		try {
			// On a workstation, upload failures are shown in a dialog and not rethrown, so the
			// caller still gets the file name.
			if (zippedApp != null && checkUploadNeeded(zippedApp, userName, accessKey)) {
				// On a workstation the upload runs behind a processing dialog;
				// otherwise it is done directly.
				if (Environment.isWorkstation()) {
					final ZipCallback zipCallback = new ZipCallback(zippedApp, userName, accessKey, progressCallback);
					try {
						if (progressCallback != null) {
							progressCallback.setDeterminate(100);
							progressCallback.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.1",
									new String[] { app }));
						}
						LisaGuiPanel.doProcessingDialog(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.2",
								new String[0]),
								null,
								ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.2",
										new String[0]),
								zipCallback,
								true);
						if (progressCallback != null) {
							progressCallback.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.3",
									new String[0]));
						}
					} catch (Throwable throwable) {
						LisaGuiPanel.errorMsg(null,
								ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.4",
										new String[0]),
								ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.5",
										new String[0]),
								throwable);
						if (progressCallback != null) {
							progressCallback.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.5",
									new String[0]));
						}
					}
				} else {
					uploadAppToMobileCloud(zippedApp, userName, accessKey, progressCallback);
				}
			}
		} catch (LisaException lx) {
			throw lx;
		}

		// Return the zipped app's file name without directory information.
		String result = FileHelper.getFileName(zippedApp);
		LOGGER.debug(String.format("zipAndUploadAppToMobileCloud: returning %s", result));
		LOGGER.debug("zipAndUploadAppToMobileCloud: end");

		return result;
	}
	// Only supports IOS Bundle at the moment.
	public static void zipApplication(String app, String zippedApp) throws IOException {
		File zf = new File(zippedApp);
		// Creates the file first so that a path which cannot be written to fails with a localized
		// message before any stream is opened.
		if (!zf.exists() && !zf.createNewFile())
			throw new IOException(ModuleMobile.resources.get("autogen.mobile.appium.assets.SauceLabsCloudHelper.str.0",
					new String[] { zippedApp }));

		try (FileOutputStream fots = new FileOutputStream(zf);
				ZipOutputStream zots = new ZipOutputStream(fots);) {
			if (isIOS(app)) {
				zipApplicationDirectory(app, zots);
			} else {
				zipApplicationFile(FileHelper.removeFileName(app), FileHelper.getFileName(app), zots);
			}
		}
	}
	private static void zipApplicationDirectory(String app, ZipOutputStream zots) throws IOException {
		ArrayList<String> fileList = new ArrayList<String>();
		buildZipFileNames(app, app, fileList);
		for (String child : fileList) {
			zipApplicationFile(app, child, zots);
		}
	}
	private static void zipApplicationFile(String root, String file, ZipOutputStream zots) throws IOException {
		File fin = new File(file);
		ZipEntry entry = new ZipEntry(getZipEntryName(root, file));
		// A fixed timestamp gives identical archives for identical content, which keeps the MD5
		// comparison in checkUploadNeeded meaningful across runs.
		entry.setTime(0);
		zots.putNextEntry(entry);
		// A directory gets an entry with no data.
		if (fin.isDirectory()) {
			return;
		}

		try (FileInputStream fins = new FileInputStream(fin);) {
			int count;
			byte[] buffer = new byte[8192];
			// The loop ends only at end of stream (-1); reads of zero bytes are skipped.
			while ((count = fins.read(buffer)) >= 0) {
				if (count > 0)
					zots.write(buffer, 0, count);
			}
			zots.flush();
		}

	}

	/**
	 * Cuts a version string to its major and minor parts only when it has three or more
	 * components. For example, "7.1.2" becomes "7.1", while "7.1" is returned unchanged.
	 */
	public static String adjustSauceVersionTag(String version) {
		String parts[] = version.split("\\.");

		if (parts.length < 3) {
			return version;
		}

		return parts[0] + "." + parts[1];
	}
}
