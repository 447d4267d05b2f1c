package com.obvelor.lisa.test;

import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for loading site.properties, local.properties and lisa.properties. Site properties can be obtained
 * from the Registry.
 */
public class SiteProperties {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.SiteProperties");

	public static final String LISA_PROPS_FNAME = "lisa.properties";
	public static final String LISA_PROPS_KEY = LISA_PROPS_FNAME;

	public static final String LOCAL_PROPS_KEY = "LISA_LOCAL_PROPERTIES";
	@NonNls
	public static final String LOCAL_PROPS_FNAME = "local.properties";
	public static final String SITE_PROPS_KEY = "LISA_SITE_PROPERTIES";
	@NonNls
	public static final String SITE_PROPS_FNAME = "site.properties";

	public static final String AUTO_TR_KEY = "lisaAutoConnect";

	/**
	 * These are the properties before we overwrite them.
	 */
	private static Properties bootSystemProperties;

	private static Properties CACHED_SITE_PROPERTIES;

	private static final Object sitePropsLock = new Object();

	@NonNls
	private static final String RW_MODE = "rw";

	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

	/**
	 * Lazily fills the cache under sitePropsLock. If the registry path yields null, the cache
	 * stays null and the next call tries again.
	 */
	public static Properties getSiteProperties() {
		synchronized (sitePropsLock) {
			if (CACHED_SITE_PROPERTIES == null) {
				// app id 15 reads site.properties from disk
				if (Environment.getAppId() == 15) {
					CACHED_SITE_PROPERTIES = loadPropertiesFile(SITE_PROPS_KEY, SITE_PROPS_FNAME);
				} else {
					// download from the coordinator
					CACHED_SITE_PROPERTIES = processTestRegistry();
				}
			}
		}

		// May return null when site properties come from a registry that is unset or failed.
		return CACHED_SITE_PROPERTIES;
	}

	/**
	 * This is a convenience method called during startup to process the local.properties and site.properties files.
	 */
	public static Properties processLocalAndSiteProps() {
		// Starts from a copy of the boot snapshot. Because processPropertiesIntoSystem never
		// overwrites a key, the order below is the precedence. Boot system properties win, then
		// the app-data local.properties, then the LISA_HOME local.properties, then site
		// properties, then lisa.properties.
		Properties systemProps = SiteProperties.getBootSystemProperties();

		try {
			// In workstation mode a local.properties in the app data dir is
			// processed first, ahead of the one in <LISA_HOME>.
			if (Environment.isWorkstation() && Environment.doesFileExistsInAppDataDir(LOCAL_PROPS_FNAME)) {
				Properties dataDirLocal = loadPropertiesFile(LOCAL_PROPS_KEY, LOCAL_PROPS_FNAME, true);
				processPropertiesIntoSystem(systemProps, dataDirLocal);
			}
			Properties local = loadPropertiesFile(LOCAL_PROPS_KEY, LOCAL_PROPS_FNAME);
			processPropertiesIntoSystem(systemProps, local);

			// Reloads the cache unconditionally, even if getSiteProperties already filled it. The
			// result may be null when the registry is absent or unreachable.
			synchronized (sitePropsLock) {
				if (Environment.getAppId() == 15) { // load site.properties from disk
					CACHED_SITE_PROPERTIES = loadPropertiesFile(SITE_PROPS_KEY, SITE_PROPS_FNAME);
				} else { // download from coordinator
					CACHED_SITE_PROPERTIES = processTestRegistry();
				}
			}
			processPropertiesIntoSystem(systemProps, CACHED_SITE_PROPERTIES);

			Properties lisa = loadPropertiesFile(LISA_PROPS_KEY, LISA_PROPS_FNAME);
			processPropertiesIntoSystem(systemProps, lisa);
			// A null site result is legal here. It is skipped by processPropertiesIntoSystem and
			// only changes the log message.
			if (CACHED_SITE_PROPERTIES == null) {
				cat.debug("Processing local.properties");
			} else {
				cat.debug("Processing local.properties and site.properties.");
			}
		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("test.env.badload");
			cat.warn(msg, ex);
		}
		return systemProps;
	}

	/**
	 * Obtains a copy of the boot system properties.
	 * 
	 * @return our clone of the boot system properties.
	 */
	synchronized private static Properties getBootSystemProperties() {
		if (bootSystemProperties == null) {
			bootSystemProperties = new Properties();
			Properties systemProperties = System.getProperties();
			Enumeration<?> propertyNames = systemProperties.propertyNames();
			while (propertyNames.hasMoreElements()) {
				Object propertyName = propertyNames.nextElement();
				bootSystemProperties.put(propertyName, systemProperties.get(propertyName));
			}
		}
		Properties clone = new Properties();
		clone.putAll(bootSystemProperties);
		return clone;
	}

	/**
	 * Loads the specified properties file from the disk. The File is wrapped in a lock to make the reads safe across
	 * processes.
	 */
	public static Properties loadPropertiesFile(String filePropKey, String defFileName) {
		return loadPropertiesFile(filePropKey, defFileName, false);
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "yep we are sleeping with a lock held")
	synchronized public static Properties loadPropertiesFile(String filePropKey, String defFileName, boolean loadFromAppDataDir) {
		Properties props = new Properties();
		String floc = "";
		try {
			// One lock file per file name, for example "locks/.site.properties.lock" under the app
			// data directory.
			String lockfile = "locks" + File.separator + "." + defFileName + ".lock";
			File cacheLockFile = new File(Environment.getAppDataDir(), lockfile);
			if (!cacheLockFile.exists()) {
				try {
					createLocksFolder();
				} catch (Exception e) {
					throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.3",cacheLockFile +" "+ e.getMessage()));
				}

				// A separate file lock file is used so that the same monitor
				// can be used when this class updates the the encrypted
				// passwords
				// in the site or local properties files.. Even though locking
				// is a bit more certain to succeed with a separate lock file,
				// this may not always be the case. Non-unique failures with
				// the lock file will be exposed by this call.
				if (!cacheLockFile.createNewFile()) {
					throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.3",cacheLockFile));
				}
			}

			RandomAccessFile cacheLock = null;
			FileChannel cacheLockChannel = null;
			FileLock lock = null;

			try {
				// Read-write mode is needed for an exclusive lock
				int attempts = 0;
				cacheLock = new RandomAccessFile(cacheLockFile, RW_MODE);
				cacheLockChannel = cacheLock.getChannel();

				// Try to get the lock, wait some time between tries, and try 3 times.
				// However, if we don't get the lock, we still try it anyway so that
				// an item is returned.
				while (null == (lock = cacheLockChannel.tryLock()) && ++attempts < 3) {
					try {
						cat.debug("Waiting for file lock on " + cacheLockFile);
						Thread.sleep(500);
					} catch (InterruptedException ignore) {
					}
				}

				if (lock == null && cat.isDebugEnabled()) {
					cat.debug("Could not acquire lock. Settling for a possibly dirty read...");
				}

				// This message is also logged when lock is null.
				if (cat.isDebugEnabled()) {
					cat.debug("Obtained file lock on " + cacheLockFile);
				}

				// the lock is always released below, even if reading throws

				try {
					// A system property named by filePropKey overrides the default location.
					// Without it, the file comes from the app data directory or from LISA_HOME.
					floc = System.getProperty(filePropKey);
					if (StrUtil.isEmpty(floc)) {
						if (loadFromAppDataDir) {
							floc = Environment.getAppDataDirFile(defFileName);
						} else {
							floc = Environment.getLisaHomeFile(defFileName);
						}
					}
					try (InputStream is = StreamHelp.fileOpener(floc)) {
						props.load(is);
					}
					// This call may rewrite the file on disk, which is why it runs while the lock
					// is still held.
					processSSLPasswordProperties(props, floc);

					if (defFileName.equals(LOCAL_PROPS_FNAME)) {
						// warn about any values that have leading or trailing whitespace
						Enumeration<Object> keys = props.keys();
						while (keys.hasMoreElements()) {
							String key = (String) keys.nextElement();
							String value = (String) props.get(key);
							// Only local.properties is checked. For example, the value "abc " has
							// length 4 but trims to 3, so it is warned about.
							if (value.length() != value.trim().length()) {
								cat.warn(new StringBuilder().append("Value")
										.append(" of property ").append(key).append(" in ").append(LOCAL_PROPS_FNAME).append(" file may contain extra characters.").toString());
							}
						}
					}
				} catch (FileNotFoundException ffe) {
					cat.debug("Properties file: " + floc + " was not found.");
					// this is not an error condition, we just won't have anything
				} catch (Throwable ex) {
					cat.debug("Error reading properties file: " + floc + ex.getMessage(), ex);
				}
			} finally {
				try {
					if (lock != null) {
						lock.release();
						cat.debug("Released file lock on " + cacheLockFile);
					}
				} catch (IOException e) {
					cat.error("Unable to release file lock on " + cacheLockFile, e);
				}

				if (cacheLockChannel != null) {
					StreamHelp.close(cacheLockChannel);
				}

				if (cacheLock != null) {
					StreamHelp.close(cacheLock);
				}
			}

		} catch (IOException e) {
			cat.error("Unable to read properties file for " + filePropKey, e);

		} catch (Throwable ex) {
			cat.debug("Error reading properties file: " + floc + ex.getMessage(), ex);
		}

		return props;
	}

	/**
	 * Creates the locks directory once and opens read, write and execute to all users, so
	 * processes run by different accounts can share the lock files. Any failure throws a
	 * RuntimeException.
	 */
	public static void createLocksFolder() {
		final File dir = new File(Environment.getAppDataDir(), "locks");
		if(!dir.exists()){
			if (!dir.mkdirs()) {
				throw new RuntimeException("locksDirCreate");
			}

			// make the folder accessible to all users
			if (!dir.setReadable(true, false)) {
				throw new RuntimeException("locksDirReadPerms");
			}

			if (!dir.setWritable(true, false)) {
				throw new RuntimeException("locksDirWritePerms");
			}

			if (!dir.setExecutable(true, false)) {
				throw new RuntimeException("locksDirExecPerms");
			}
		}
	}

	/**
	 * Known properties that need to be encrypted if they are clear text, paired with their encrypted names.
	 */
	private static final String[][] propsToEncrypt = { { "ssl.client.cert.pass", "ssl.client.cert.pass.encrypted" }, { "ws.ssl.client.cert.pass", "ws.ssl.client.cert.pass.encrypted" },
			{ "ssl.client.key.pass", "ssl.client.key.pass.encrypted" },
			{ "ws.ssl.client.key.pass", "ws.ssl.client.key.pass.encrypted" }, { "ssl.server.cert.pass", "ssl.server.cert.pass.encrypted" }, { "lisa.ntlm.domain", "lisa.ntlm.domain.encrypted" },
			{ "lisa.ntlm.user", "lisa.ntlm.user.encrypted" }, { "lisa.ntlm.pass", "lisa.ntlm.pass.encrypted" },
			{ "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStorePassword.encrypted" }, { "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStorePassword.encrypted" },

			{ "lisa.http.domain", "lisa.http.domain.encrypted" }, { "lisa.http.user", "lisa.http.user.encrypted" }, { "lisa.http.pass", "lisa.http.pass.encrypted" },
			{ "lisa.http.kerberos.principal", "lisa.http.kerberos.principal.encrypted" }, { "lisa.http.kerberos.pass", "lisa.http.kerberos.pass.encrypted" },

			// Web proxy
			{ "lisa.http.webProxy.host.domain", "lisa.http.webProxy.host.domain.encrypted" },
			{ "lisa.http.webProxy.host.account", "lisa.http.webProxy.host.account.encrypted" },
			{ "lisa.http.webProxy.host.credential", "lisa.http.webProxy.host.credential.encrypted" },
			// End Web Proxy

			{ "lisa.rmi.client.keystore.password", "lisa.rmi.client.keystore.password_enc" }, { "lisa.rmi.client.truststore.password", "lisa.rmi.client.truststore.password_enc" },
			{ "lisa.rmi.server.keystore.password", "lisa.rmi.server.keystore.password_enc" }, { "lisa.rmi.server.truststore.password", "lisa.rmi.server.truststore.password_enc" },
			{ "laf.password", "laf.password.encrypt" }, { "laf.group.password", "laf.group.password.encrypt" }, { "laf.httpproxy.password", "laf.httpproxy.password.encrypt" }, 
			{ "lisa.acl.ldap.securityCredential", "lisa.acl.ldap.securityCredential_enc" }, { "rally.api.key", "rally.api.key_enc" } };

	private static ImmutableMap<String, String> propsToEncryptMap;

	static {
		// ImmutableMap.Builder.build() throws on duplicate keys, so every clear-text name in
		// propsToEncrypt must be unique.
		ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.builder();
		for (String[] propToEncrypt : propsToEncrypt) {
			mapBuilder.put(propToEncrypt[0], propToEncrypt[1]);
		}
		propsToEncryptMap = mapBuilder.build();

	}

	/**
	 * Encrypts clear-text password properties in the site/local property file and rewrites the file. Lines in the file
	 * are matched by property-name prefix, since properties can appear in any order in the file.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC", justification = "legacy code around voodoo, maintain b/w compat.")
	private static void processSSLPasswordProperties(Properties props, String floc) {
		try {
			String[] propsValues = new String[propsToEncrypt.length];
			boolean[] propsValueExists = new boolean[propsToEncrypt.length];
			boolean[] propsEncValueExists = new boolean[propsToEncrypt.length];

			boolean needToEncrypt = false;
			boolean needToMigrate = false;

			final boolean[] propsMigValueExists = new boolean[propsToMigrate.length];
			for (int i = 0; i < propsToMigrate.length; i++) {
				String[] migrate = propsToMigrate[i];
				// if the old property is set, migrate its value to the new property;
				// the encryption code later handles any .encrypted version.
				if (props.containsKey(migrate[0])) {
					Object value = props.remove(migrate[0]);
					// don't overwrite any new value if its set.
					propsMigValueExists[i] = props.containsKey(migrate[1]);
					if (!propsMigValueExists[i]) {
						props.put(migrate[1], value);
					}
					needToMigrate = true;
				}
			}

			for (int i = 0; i < propsToEncrypt.length; i++) {
				String[] encrypt = propsToEncrypt[i];
				propsValueExists[i] = props.containsKey(encrypt[0]);
				propsValues[i] = props.getProperty(encrypt[0]);
				if (propsValueExists[i]) {
					needToEncrypt = true;
				}
			}

			// help cover some cases of newly introduced properties to casually "encrypt"
			Set<String> autoPasswdEncyptKeys = new HashSet<>();
			// Keys matched by needsAutoEncrypt are stored under key + "_enc". For example,
			// "db.password" becomes "db.password_enc".
			for (Object k : props.keySet()) {
				String key = (String) k;
				if (needsAutoEncrypt(key) && !propsToEncryptMap.containsKey(key)) {
					autoPasswdEncyptKeys.add(key);
					needToEncrypt = true;
				}
			}

			if (needToEncrypt || needToMigrate) {
				for (int i = 0; i < propsToEncrypt.length; i++) {
					String[] encrypt = propsToEncrypt[i];
					if (propsValueExists[i]) {
						if (props.containsKey(encrypt[1])) {
							cat.warn(encrypt[1] + " will be overrridden");
						}
						// The clear-text value replaces any existing encrypted value, which is why
						// the warning above is logged.
						props.put(encrypt[1], AESCrypto.encrypt(propsValues[i]));
						props.remove(encrypt[0]);
					}
				}
				for (String key : autoPasswdEncyptKeys) {
					props.put(key + "_enc", AESCrypto.encrypt(props.getProperty(key)));
					props.remove(key);
				}
				// record which encrypted properties exist now
				for (int i = 0; i < propsToEncrypt.length; i++) {
					String[] encrypt = propsToEncrypt[i];
					propsEncValueExists[i] = props.containsKey(encrypt[1]);
				}
				// Rewrite the file with clear-text entries replaced by their encrypted form.
				// Unlike when reading the file, this can account for extra spaces
				File tmpPropsFile = new File(floc + "_tmp");
				// Writes to floc + "_tmp" first, so the original file is left untouched until the
				// rename step below.
				boolean shouldContinue;
				try (InputStream in = StreamHelp.fileOpener(floc)) {
					try (FileOutputStream out = new FileOutputStream(tmpPropsFile)) {
						try (BufferedReader bin = (BufferedReader) StreamHelp.toSafeReader(in, StreamHelp.DEFAULT_READ_ENCODING)) {
							try (BufferedWriter bout = new BufferedWriter(new OutputStreamWriter(out))) {
								while (bin.ready()) {
									shouldContinue = false;
									String line = bin.readLine();
									if (line != null) {
										for (int i = 0; i < propsToMigrate.length; i++) {
											String[] migrate = propsToMigrate[i];
											String separator;
											// The first matching migration entry wins. When the
											// new name already existed, the old line is omitted
											// entirely.
											if (null != (separator = propSeparator(line, migrate[0]))) {
												if (propsMigValueExists[i]) {
													shouldContinue = true;
												} else {
													line = migrate[1] + separator + props.get(migrate[1]);
												}
												break;
											}
										}
										if (shouldContinue) {
											continue;
										}
										for (int i = 0; i < propsToEncrypt.length; i++) {
											String[] encrypt = propsToEncrypt[i];
											String separator;
											if ((null != (separator = propSeparator(line, encrypt[0]))) && propsEncValueExists[i]) {
												line = encrypt[1] + separator + props.get(encrypt[1]);
												break;
											}
											// an existing encrypted line is dropped when a clear-text value was
											// found, since that line is rewritten in encrypted form
											else if ((null != (propSeparator(line, encrypt[1]))) && propsEncValueExists[i]
													&& propsValueExists[i]) {
												shouldContinue = true;
												break;
											}
										}
										if (shouldContinue) {
											continue;
										}

										String trimmed = line.trim();
										for (String k : autoPasswdEncyptKeys) {
											// This is a prefix test on the trimmed line. A longer
											// key that shares the prefix would also be replaced.
											if (trimmed.startsWith(k)) {
												line = "" + k + "_enc=" + props.getProperty(k + "_enc") + "";
											}
										}

										bout.write(line);
										// Lines are written with the platform line separator,
										// whatever the file used before.
										bout.write(System.getProperty("line.separator"));
									}
								}
							}
						}
					}
				}

				File propFile = new File(floc);
				File propFileBackup = new File("" + floc + "_old");

				// try to overwrite properties file, use backup file to overwrite old properties file if writing to new properties
				// file fails
				if (propFile.renameTo(propFileBackup)) { // backup file successfully created
					if (!tmpPropsFile.renameTo(propFile)) { // attempt to overwrite old properties with new properties
						cat.warn("Unable to overwrite " + floc + " with _tmp file.");
						if (!propFileBackup.renameTo(propFile)) { // failed to restore the old file, must preserve it, do
							// not delete the _tmp or the _old files
							throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.8",propFile,floc));
						}
					} else {
						if (!propFileBackup.delete()) {
							cat.warn("Unable to delete old properties file " + propFileBackup.getPath());
						}
					}
				} else {
					cat.warn("Unable to rename " + floc + " to _old file.");
				}
			}
		} catch (Exception e) {
			cat.debug("Unable to encrypt the ssl keystore password", e);
		}
	}

	/**
	 * The suffix test is case-sensitive: "db.password" matches, "db.Password" does not. Keys
	 * starting with "laf", "rpt" or "eclipselink" are never auto-encrypted.
	 */
	private static boolean needsAutoEncrypt(String key) {
		if (!key.endsWith("password"))
			return false;

		// prefixes excluded from automatic encryption
		String[] legacyPasswdPropPrefixes = { "laf", "rpt", "eclipselink" };
		for (String s : legacyPasswdPropPrefixes) {
			if (key.startsWith(s)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Separators are tried in a fixed order: "=", then " = ", then " ". For example, "a = b"
	 * yields " = ", and the returned separator is reused when the line is rebuilt. Returns null if
	 * none match.
	 */
	private static String propSeparator(String line, String startsWith) {
		if (line.startsWith(startsWith + "=")) {
			return "=";
		} else if (line.startsWith(startsWith + " = ")) {
			return " = ";
		} else if (line.startsWith(startsWith + " ")) {
			return " ";
		}

		return null;
	}

	private static final String[][] propsToMigrate = new String[][] { { "lisa.ntlm.domain", "lisa.http.domain" }, { "lisa.ntlm.domain.encrypted", "lisa.http.domain.encrypted" },
			{ "lisa.ntlm.user", "lisa.http.user" }, { "lisa.ntlm.user.encrypted", "lisa.http.user.encrypted" }, { "lisa.ntlm.pass", "lisa.http.pass" },
			{ "lisa.ntlm.pass.encrypted", "lisa.http.pass.encrypted" }, };

	/**
	 * Returns a new set holding both the clear-text and the encrypted name of every entry.
	 */
	public static Set<String> getPropsToEncrypt() {
		Set<String> PropEncyptKeys = new HashSet<>();
		for (int i = 0; i < propsToEncrypt.length; i++) {
			String[] encrypt = propsToEncrypt[i];
			PropEncyptKeys.add(encrypt[0]);
			PropEncyptKeys.add(encrypt[1]);
		}
		return PropEncyptKeys;
	}

	/**
	 * Gets the auto-connect registry name.
	 * 
	 * @param props
	 *            to search for key
	 * @return the auto-connect registry name in props, or null if not set
	 */
	public static String getAutoTestRegistryName(Properties props) {
		String name = (String) props.get(AUTO_TR_KEY);
		return name;
	}

	/**
	 * Obtains properties from the TestRegistry.
	 */
	public static Properties processTestRegistry() {
		TestRegistry tr = Environment.getTestRegistry();
		if (tr == null) {
			return null;
		}

		String name = Environment.getTestRegistryName();

		try {
			cat.debug("Access LISA Registry: " + name);
			Properties site = tr.getSiteProperties();
			cat.debug("Completed reading properties from: " + name);
			return site;
		} catch (Throwable tw) {
			System.out.println(ModuleCore.resources.get("autogen.test.SiteProperties.str.11",name));
			cat.error("Could not connect to \"" + name + "\" so site.properties will be limited to local.", tw);
		}
		// return null if the registry couldn't be read.
		return null;
	}

	/**
	 * Merges props into systemProps on a first-writer-wins basis: a key already present is never
	 * overwritten. This is why the call order in processLocalAndSiteProps sets precedence. A null
	 * or empty props is a no-op.
	 */
	private static void processPropertiesIntoSystem(Properties systemProps, Properties props) {
		if (props == null || props.size() == 0)
			return;

		Iterator<?> li = props.entrySet().iterator();
		while (li.hasNext()) {
			Map.Entry<?, ?> me = (Map.Entry<?, ?>) li.next();
			String k = (String) me.getKey();
			String v = (String) me.getValue();

			if (StrUtil.isEmpty(k)) {
				cat.info("Encountered a property with an empty name; ignoring it.");
			}

			String existing = systemProps.getProperty(k);
			// Empty keys are logged above and then skipped here, so they never reach the system
			// properties.
			if (StrUtil.isEmpty(k) || existing != null) {
				if (cat.isInfoEnabled()) {
					cat.debug("Property " + k + " is already defined to be '" + existing + "' so value " + v + " will be ignored");
				}
			} else {
				// These three XML parser factory keys are always dropped, whichever file supplies
				// them.
				if (k.equals("javax.xml.parsers.DocumentBuilderFactory")
						|| k.equals("javax.xml.parsers.SAXParserFactory")
						|| k.equals("javax.xml.transform.TransformerFactory")) {
					// XML parser factory settings are never copied into the system properties
				} else {
					systemProps.setProperty(k, v);
				}
			}
		}
	}

	public static ImmutableMap<String, String> getPropsToEncryptMap() {
		return propsToEncryptMap;
	}
}
