package com.obvelor.lisa.test;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.ca.lisa.util.LisaDataDirUtils;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.license.ILicense;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The settings of the running program: its name and id, the installation directory (LISA_HOME),
 * the user data directory, the merged properties (system, local.properties, site.properties,
 * lisa.properties), the connected registry, the hot deploy class loader and the metrics.
 * A program creates one instance at start; everything else is static.
 */
public class Environment {

    private static final Log cat = LogFactory.getLog(Environment.class);

    /** Installation directory, always ending with a file separator. */
    public static final String LISA_HOME = computeLisaHome();

    /** Merged properties of the program (see SiteProperties.processLocalAndSiteProps). */
    public static final Properties lisaProps = new Properties();

    /** Credentials object for WebLogic SSL lookups; none unless set by a program. */
    public static Object WEBLOGIC_SSLCONTEXT = null;

    private static final String USER_PROPERTIES_FILENAME = "lisa.user.properties";
    private static final String DATA_DIR_PROP = "lisa.data.dir";
    private static final String HOT_DEPLOY_PROP = "lisa.hotDeploy";

    private static String appName = "LISA";
    private static int appId = 0;
    private static boolean l2w = false;
    private static boolean performanceVSE = false;
    private static int edition = 0;
    private static volatile ILicense license;
    private static volatile TestRegistry testRegistry;
    private static volatile String testRegistryName;
    private static File tempDir;
    private static String hotDeployPath;
    private static HotDeployClassLoader classLoader;
    private static final MetricRegistry metrics = new MetricRegistry();
    private static final ThreadLocal<Map<String, Object>> threadProps = ThreadLocal.withInitial(HashMap::new);

    static {
        System.setProperty("LISA_HOME", LISA_HOME);
        lisaProps.putAll(System.getProperties());
    }

    public Environment(String appName) {
        this(appName, 6);
    }

    public Environment(String appName, int appId) {
        this(appName, appId, false);
    }

    /**
     * @param appName name of the program
     * @param appId   id of the program (0 workstation, 1 simulator, 2 coordinator, 3 registry, ...)
     * @param useHotDeploy true to load classes through the hot deploy class loader at once
     */
    public Environment(String appName, int appId, boolean useHotDeploy) {
        Environment.appName = appName;
        Environment.appId = appId;
        Environment.l2w = appId == 18 || appId == 19;
        refreshSystemProperties();
        if (useHotDeploy)
            setCurrentThreadContextClassLoader();
    }

    // ---------------------------------------------------------------- program

    public static String getAppName() { return appName; }

    public static int getAppId() { return appId; }

    public static boolean isL2w() { return l2w; }

    /** True for the desktop workstations (ids 0, 10, 18). */
    public static boolean isWorkstation() { return appId == 0 || appId == 10 || appId == 18; }

    public static int getEdition() { return edition; }

    public static String getEditionName() { return isVseEdition() ? "VSE" : "LISA"; }

    public static boolean isVseEdition() { return getEdition() == 6; }

    public static boolean isPerformanceVSE() { return performanceVSE; }

    public static void setPerformanceVSE(boolean performance) { performanceVSE = performance; }

    public static String getBrand() { return getProperty("lisa.brand", "DevTest"); }

    /** Version number from the properties (lisa.version), "0.0.0.0" in a development build. */
    public static String getVersionNumber() { return getProperty("lisa.version", "0.0.0.0"); }

    public static String getL2wVersionNumber() { return getProperty("l2w.version", getVersionNumber()); }

    /** Major.minor of the version number, as used in documentation addresses. */
    public static String getVersionNumberForDocs() {
        String[] parts = getVersionNumber().split("\\.");
        return parts.length >= 2 ? parts[0] + "." + parts[1] : getVersionNumber();
    }

    public static String getBuildNumber() { return getProperty("lisa.build", "0.0.0.0"); }

    public static String getBuildText() { return getProperty("lisa.build.text", ""); }

    public static String getVersionString() { return getVersionNumber() + " (" + getBuildNumber() + ")"; }

    public static void banner(String text) {
        System.out.println(text);
        System.out.println(getBrand() + " " + getVersionString());
    }

    /** Stops the program when the Java version is older than 1.8. */
    public static void confirmJavaSupportedVersion() {
        String spec = System.getProperty("java.specification.version", "0");
        double v;
        try {
            v = spec.startsWith("1.") ? Double.parseDouble(spec.substring(2)) : Double.parseDouble(spec.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return;
        }
        if (v < 8) {
            System.err.println("Unsupported Java version " + spec);
            System.exit(1);
        }
    }

    public static void setupShutdownHook(Runnable r) {
        Runtime.getRuntime().addShutdownHook(new Thread(r, appName + " shutdown"));
    }

    /** Points log4j at LISA_HOME/logging.properties when it exists. */
    public static void setupLogging() {
        File f = new File(getLisaHomeFile("logging.properties"));
        if (f.isFile()) {
            try {
                org.apache.log4j.PropertyConfigurator.configure(f.getAbsolutePath());
            } catch (Throwable t) {
                cat.warn("Could not configure logging from " + f, t);
            }
        }
    }

    // ---------------------------------------------------------------- properties

    public static String getProperty(String key) {
        String v = lisaProps.getProperty(key);
        return v != null ? v : System.getProperty(key);
    }

    public static String getProperty(String key, String def) {
        String v = getProperty(key);
        return v != null ? v : def;
    }

    /** Every property whose name starts with the prefix. */
    public static Map<String, String> propsStartingWith(String prefix) {
        Map<String, String> m = new HashMap<String, String>();
        for (String k : lisaProps.stringPropertyNames()) {
            if (k.startsWith(prefix))
                m.put(k, lisaProps.getProperty(k));
        }
        return m;
    }

    /**
     * The value of the clear property, else the decrypted value of the encrypted one, else def.
     */
    public static String loadEncryptedProp(String clearKey, String encKey, String def) {
        String v = getProperty(clearKey);
        if (v != null)
            return v;
        String enc = getProperty(encKey);
        if (enc != null) {
            try {
                return AESCrypto.decrypt(enc);
            } catch (Throwable t) {
                cat.warn("Could not decrypt property " + encKey, t);
            }
        }
        return def;
    }

    /** Same as loadEncryptedProp(clearKey, encKey, null). */
    public static String loadEncryptedProp(String clearKey, String encKey) {
        return loadEncryptedProp(clearKey, encKey, null);
    }

    /**
     * Same as loadEncryptedProp(clearKey, encKey, def), reading the test state of ts first.
     */
    public static String loadEncryptedProp(TestExec ts, String clearKey, String encKey, String def) {
        String v = ts == null ? null : clearOrDecrypted(ts.getStateString(clearKey, null), ts.getStateString(encKey, null), encKey);
        return v != null ? v : loadEncryptedProp(clearKey, encKey, def);
    }

    /**
     * Same as loadEncryptedProp(ts, clearKey, encKey, def), reading the properties given first.
     */
    public static String loadEncryptedProp(Properties props, TestExec ts, String clearKey, String encKey, String def) {
        String v = props == null ? null : clearOrDecrypted(props.getProperty(clearKey), props.getProperty(encKey), encKey);
        return v != null ? v : loadEncryptedProp(ts, clearKey, encKey, def);
    }

    /**
     * @return the clear value if not empty, else the decrypted value if there is one, else null
     */
    private static String clearOrDecrypted(String clear, String enc, String encKey) {
        if (clear != null && clear.length() > 0)
            return clear;
        if (enc != null && enc.length() > 0) {
            try {
                return AESCrypto.decrypt(enc);
            } catch (Throwable t) {
                cat.warn("Could not decrypt property " + encKey, t);
            }
        }
        return null;
    }

    /** Reloads local, site and lisa properties and copies them into the system properties. */
    public static synchronized void refreshSystemProperties() {
        Properties merged = SiteProperties.processLocalAndSiteProps();
        if (!merged.containsKey("LISA_HOME"))
            merged.setProperty("LISA_HOME", LISA_HOME);
        lisaProps.putAll(merged);
        for (String k : merged.stringPropertyNames()) {
            if (System.getProperty(k) == null)
                System.setProperty(k, merged.getProperty(k));
        }
    }

    public static Object getThreadProperty(String key) { return threadProps.get().get(key); }

    public static void setThreadProperty(String key, Object value) { threadProps.get().put(key, value); }

    public static void removeThreadProperty(String key) { threadProps.get().remove(key); }

    // ---------------------------------------------------------------- directories

    private static String computeLisaHome() {
        String h = System.getProperty("LISA_HOME");
        if (h == null || h.length() == 0)
            h = System.getenv("LISA_HOME");
        if (h == null || h.length() == 0)
            h = new File(".").getAbsoluteFile().getParent();
        if (!h.endsWith("/") && !h.endsWith(File.separator))
            h += File.separator;
        return h;
    }

    public static String getLisaHomeFile(String name) {
        return LISA_HOME + name;
    }

    /**
     * The data directory named by lisa.data.dir (system property, or lisa.user.properties in the
     * user home then in LISA_HOME, or the LISA_DATA_DIR variable); null when none is configured.
     */
    public static String getConfiguredDataDir() {
        String d = System.getProperty(DATA_DIR_PROP);
        if (d == null)
            d = readDataDirProp(new File(System.getProperty("user.home"), USER_PROPERTIES_FILENAME));
        if (d == null)
            d = readDataDirProp(new File(LISA_HOME, USER_PROPERTIES_FILENAME));
        if (d == null)
            d = System.getenv("LISA_DATA_DIR");
        return LisaDataDirUtils.replacePathVariablesIfAny(d);
    }

    private static String readDataDirProp(File f) {
        if (!f.isFile())
            return null;
        Properties p = new Properties();
        try (InputStream is = Files.newInputStream(f.toPath())) {
            p.load(is);
        } catch (IOException e) {
            return null;
        }
        return p.getProperty(DATA_DIR_PROP);
    }

    /** The configured data directory, else USER_HOME/.lisa. */
    public static String getAppDataDir() {
        String d = getConfiguredDataDir();
        if (d == null)
            d = new File(System.getProperty("user.home"), ".lisa").getPath();
        File f = new File(d);
        if (!f.exists())
            f.mkdirs();
        return f.getPath();
    }

    public static String getAppDataDirFile(String name) {
        return new File(getAppDataDir(), name).getPath();
    }

    public static boolean doesFileExistsInAppDataDir(String name) {
        return new File(getAppDataDir(), name).exists();
    }

    /** Temporary directory (lisa.tmpdir, else APPDATA/tmp); created when missing. */
    public static synchronized File getTempDir() {
        if (tempDir == null) {
            String t = getProperty("lisa.tmpdir");
            File f = t != null ? new File(t) : new File(getAppDataDir(), "tmp");
            if (!f.exists())
                f.mkdirs();
            tempDir = f;
            if (System.getProperty("lisa.tmpdir") == null)
                System.setProperty("lisa.tmpdir", f.getAbsolutePath());
        }
        return tempDir;
    }

    // ---------------------------------------------------------------- class loading

    /** Hot deploy directory (lisa.hotDeploy, else LISA_HOME/hotDeploy). */
    public static synchronized String getHotDeployPath() {
        if (hotDeployPath == null)
            hotDeployPath = getProperty(HOT_DEPLOY_PROP, getLisaHomeFile("hotDeploy"));
        return hotDeployPath;
    }

    public static synchronized void changeHotDeployPath(String path) {
        hotDeployPath = path;
        if (classLoader != null)
            classLoader = classLoader.resetClassLoader(path, null);
    }

    public static synchronized ClassLoader getClassLoader() {
        if (classLoader == null)
            classLoader = new HotDeployClassLoader(Environment.class.getClassLoader(), getHotDeployPath());
        return classLoader.getLatest();
    }

    /** Drops the current class loader (running the runnable in between) and makes a new one. */
    public static synchronized void resetClassLoader(Runnable r) {
        if (classLoader == null) {
            if (r != null)
                r.run();
            getClassLoader();
        } else {
            classLoader = classLoader.resetClassLoader(r);
        }
    }

    public static void setCurrentThreadContextClassLoader() {
        Thread.currentThread().setContextClassLoader(getClassLoader());
    }

    // ---------------------------------------------------------------- registry

    public static TestRegistry getTestRegistry() { return testRegistry; }

    public static String getTestRegistryName() { return testRegistryName; }

    public static String getTestRegistryFullName() {
        return testRegistryName;
    }

    public static TestRegistry setTestRegistry(TestRegistry registry) {
        testRegistry = registry;
        if (registry == null)
            testRegistryName = null;
        return registry;
    }

    /**
     * Sets the registry of this process; with updateBroker, its broker address is recorded too (a
     * registry that starts in this process has set up its own broker and passes false).
     */
    public static TestRegistry setTestRegistry(TestRegistry registry, boolean updateBroker) {
        setTestRegistry(registry);
        if (updateBroker && registry != null)
            updateBrokerUrl(registry);
        return registry;
    }

    /** Connects to the registry at the address; null when it does not answer. */
    public static TestRegistry setTestRegistry(String name) {
        if (name == null)
            return null;
        TestRegistry r = RegistryClient.confirmConnect1Try(name);
        if (r != null) {
            testRegistry = r;
            testRegistryName = name;
        }
        return r;
    }

    /**
     * Connects to the registry at the address; for a registry running in this process (asLocal),
     * which set itself when it started, only the name is recorded.
     */
    public static TestRegistry setTestRegistry(String name, boolean asLocal) {
        if (asLocal && testRegistry != null) {
            testRegistryName = name;
            return testRegistry;
        }
        return setTestRegistry(name);
    }

    /** Registry to connect to when none is given: the auto-connect registry of the properties. */
    public static String getDefaultTestRegistryUrl() {
        return SiteProperties.getAutoTestRegistryName(lisaProps);
    }

    public static TestRegistry setDefaultTestRegistry() {
        return setTestRegistry(getDefaultTestRegistryUrl());
    }

    public static void disconnectTestRegistry() {
        testRegistry = null;
        testRegistryName = null;
    }

    /** Records the broker address of a registry running in this process. */
    public static void updateBrokerUrl(TestRegistry registry) {
        try {
            Integer port = registry.getBrokerPort();
            if (port != null && port.intValue() != 0)
                lisaProps.setProperty("lisa.registry.broker.port", port.toString());
        } catch (Exception e) {
            cat.warn("Could not read broker port", e);
        }
    }

    public static int getActivationRetryCount() {
        try {
            return Integer.parseInt(getProperty("lisa.registry.activation.retry", "3").trim());
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    // ---------------------------------------------------------------- licence

    public static ILicense getLicense() { return license; }

    public static void setLicense(ILicense l) { license = l; }

    public static boolean isLicenseLoaded() { return license != null; }

    /** True only when the licence helper has given a licence. */
    public static boolean isLicenseValid() {
        if (license == null) {
            try {
                license = LicenseHelper.refreshLicense();
            } catch (Throwable t) {
                cat.error("License check failed", t);
                return false;
            }
        }
        return license != null;
    }

    // ---------------------------------------------------------------- metrics

    public static MetricRegistry getMetricsRegistry() { return metrics; }

    /** Registers the metric, replacing one of the same name. */
    public static void registerMetric(String name, Metric metric) {
        metrics.remove(name);
        metrics.register(name, metric);
    }

    // ---------------------------------------------------------------- SSL and portal

    public static String getClientKeyStorePath() { return getProperty("ssl.client.cert.path"); }

    public static String getClientKeyStorePassword() {
        return loadEncryptedProp("ssl.client.cert.pass", "ssl.client.cert.pass.encrypted", null);
    }

    public static String getServerKeyStorePath() { return getProperty("ssl.server.cert.path"); }

    public static String getServerKeyStorePassword() {
        return loadEncryptedProp("ssl.server.cert.pass", "ssl.server.cert.pass.encrypted", null);
    }

    private static javax.net.ssl.SSLSocketFactory savedSocketFactory;

    /** Installs the client key store (ssl.client.cert.*) as the default for HTTPS connections. */
    public static synchronized void installCustomClientSSLScheme() {
        String path = getClientKeyStorePath();
        if (path == null)
            return;
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance(path.toLowerCase().endsWith(".p12") ? "PKCS12" : java.security.KeyStore.getDefaultType());
            String pass = getClientKeyStorePassword();
            char[] pw = pass == null ? null : pass.toCharArray();
            try (InputStream is = Files.newInputStream(new File(path).toPath())) {
                ks.load(is, pw);
            }
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            if (savedSocketFactory == null)
                savedSocketFactory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            cat.warn("Could not install the client key store " + path, e);
        }
    }

    /** Restores the HTTPS socket factory that was in place before installCustomClientSSLScheme. */
    public static synchronized void uninstallCustomClientSSLScheme() {
        if (savedSocketFactory != null) {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(savedSocketFactory);
            savedSocketFactory = null;
        }
    }

    public static String getPortalHostname() {
        return getProperty("devtest.hostname", getProperty("lisa.portal.hostname", "localhost"));
    }

    public static String getPortalMonitorTestURL(String suiteId, String testRunId) {
        return "http://" + getPortalHostname() + ":" + getProperty("devtest.port", "1507")
                + "/devtest/#/main/monitor?suiteId=" + suiteId + "&testRunId=" + testRunId;
    }
}
