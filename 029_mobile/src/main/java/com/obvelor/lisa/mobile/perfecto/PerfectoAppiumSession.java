/*
 * Connects a mobile test session to a remote cloud host through an Appium WebDriver endpoint. The
 * constructor records the connection settings and derives a default media repository key and the
 * hub address. subConnect runs subConnectImpl either inside a processing dialog on a workstation
 * or directly otherwise. subConnectImpl uploads the local app through the cloud driver, replaces
 * the repository key with the upload's result, builds the desired capabilities from that key and
 * hands them to connectCloud, which creates the WebDriver. repositoryKey is shared state, so
 * capabilities must be built only after the upload step has run.
 */
package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.perfectomobile.selenium.MobileDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.remote.DesiredCapabilities;

public class PerfectoAppiumSession extends MobileSession {
    
    /**
     * Adapter that lets the processing dialog run the connection: doCallback ignores its argument
     * and runs the enclosing session's subConnectImpl, so any exception that subConnectImpl throws
     * is raised inside the dialog call.
     */
    class Callback implements ProcessingCallback {
        
        private final String cloud_;
        private final ProgressCallback pcb;
        private final PerfectoAppiumSession session_;
        
        Callback(final PerfectoAppiumSession session, final String cloud, final ProgressCallback pcb_) {
            session_ = session;
            cloud_ = cloud;
            pcb = pcb_;
        }
        
        @Override
        public void doCallback(final Object o) throws Throwable {
            subConnectImpl();
        }
    }
    
    private static final Log logger = LogFactory.getLog(PerfectoAppiumSession.class);
    
    /**
     * Appium version sent as the appiumVersion capability and also reported by getAppiumVersion.
     */
    private static final String PERFECTO_APPIUM_VERSION = "1.4";
    
    /**
     * Key formed from the device id, so device id abc123 gives abc123_SCRIPT_KEY.
     */
    String pgsrcScriptRepositoryKey = null;
    
    /**
     * Media repository location of the app: it starts as a default built in the constructor, is
     * replaced in subConnectImpl by the value that uploadMedia returns, and is read whenever
     * capabilities are built.
     */
    private String repositoryKey;
    
    public PerfectoAppiumSession(final String cloud,
                                 final String deviceId,
                                 final String app,
                                 final String app_name,
                                 final String app_package,
                                 final String app_activity,
                                 final String username,
                                 final String password,
                                 final boolean phonegap_flag,
                                 final ProgressCallback callback)
            throws TestRunException {
        super(cloud, deviceId, app, app_name, app_package, app_activity, username, password, callback);
        logger.debug("init: begin");
        // Label and value pairs that are formatted with a ': ' separator and logged one per line
        // at debug level; the password is not part of the table.
        final String[][] table = new String[][] { {"hostName", cloud}, {"deviceId", deviceId}, {"app", app},
                {"appName", appName}, {"userName", username}, {"phonegap_flag", "" + phonegap_flag}};
        for (final String s : StringUtils.format(table, ": ")) {
            logger.debug(String.format("createSessionForPerfecto: %s", s));
        }
        // Every session of this class is marked as PhoneGap on Appium, while the plain phonegap
        // flag follows the caller's argument.
        phonegapAppium = true;
        phonegap = phonegap_flag;
        logger.debug("init: end");
        pgsrcScriptRepositoryKey = deviceId + "_SCRIPT_KEY";
        // Default key, kept if the upload never replaces it; only the file name of app is used, so
        // /builds/App.ipa gives PUBLIC:Selenium/App.ipa.
        repositoryKey = "PUBLIC:Selenium/" + FilenameUtils.getName(app);
        appiumServer = initAppiumServerAddress();
    }
    
    /**
     * Connect to cloud, showing a processing dialog when running on a workstation.
     */
    @Override
    public void subConnect() throws LisaException {
        try {
            // The session is marked as Appium before connecting, on both the workstation path and
            // the direct path.
            sessionType = SessionType.Appium;
            if (Environment.isWorkstation()) {
                final Callback callback = new Callback(this, cloud, pcb_);
                try {
                    if (pcb_ != null)
                        pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"));
                    // On a workstation the connection work runs through the dialog with the
                    // Callback, and the progress status is set from resource strings before and
                    // after the dialog when a callback exists.
                    LisaGuiPanel.doProcessingDialog(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"),
                            null,
                            ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"),
                            callback,
                            true);
                    if (pcb_ != null)
                        pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.1"));
                }
                catch (final ProcessingDialogCancelledException pdcx) {
                    // Cancellation is rethrown untouched, so the generic Throwable handler below,
                    // which must stay after this catch, does not report it as an error; the outer
                    // catch turns it into a LisaException with the message Cancelled Operation.
                    throw pdcx;
                }
                catch (final Throwable throwable) {
                    // Any other failure is shown in an error message, reported through the
                    // progress callback when one exists, and rethrown wrapped in a LisaException
                    // that keeps the original message.
                    LisaGuiPanel.errorMsg(null,
                            ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.3"),
                            ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"),
                            throwable);
                    if (pcb_ != null) {
                        pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"));
                    }
                    throw new LisaException(throwable.getMessage(), throwable);
                }
            }
            else {
                subConnectImpl();
            }
        }
        catch (final ProcessingDialogCancelledException pdcx) {
            throw new LisaException("Cancelled Operation", pdcx);
        }
    }
    
    /**
     * Upload the application and open a connection to the cloud.
     * 
     * @throws LisaException
     */
    public void subConnectImpl() throws LisaException {
        DesiredCapabilities caps = null;
        // Two levels of catch: the inner one covers the file check and the upload, printing the
        // stack trace and carrying on, so a failed upload leaves repositoryKey at its constructor
        // default; only failures while building capabilities reach the outer catch and become a
        // LisaException.
        try {
            try {
                final File ipa = new File(app);
                if (!ipa.exists()) {
                    throw new LisaException("Could not find local IPA file '" + app + "'", new IOException());
                }
                // A cloud driver is opened with the session credentials; the upload below runs
                // through it, and its return value becomes the repository key used in the
                // capabilities.
                perfectoDriver = new MobileDriver(cloud, username, password);
                logger.info("Success!  uploading IPA");
                if (pcb_ != null) {
                    pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.10"));
                }
                repositoryKey = perfectoDriver.uploadMedia(app);
                if (pcb_ != null) {
                    pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.11"));
                }
            }
            catch (final Throwable ex) {
                ex.printStackTrace();
            }
            // Built after the upload so that the app capability carries the key the upload
            // returned.
            caps = makeDesiredCapabilities();
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new LisaException("failed to upload media", e);
        }
        // Reached only when the capabilities were built; the actual WebDriver session is opened
        // here.
        connectCloud(caps);
    }
    
    /**
     * Upload a file to the media repository, reading it fully into memory first.
     */
    private void uploadMedia(String filePath, final String repositoryId) throws Exception {
        final File path = new File(filePath);
        if (!path.exists())
            throw new Exception("Could not find local IPA file '", new IOException());
        final byte[] content = readFile(path);
        // Each colon gains a slash for the URL path, so PUBLIC:Selenium/App.ipa becomes
        // PUBLIC:/Selenium/App.ipa.
        final String repId = repositoryId.replace(":", ":/");
        // The upload operation, the credentials and the overwrite flag travel as query parameters,
        // and the file bytes form the request body.
        final URL url = new URL("https://" + cloud + "/services/repositories/media/" + repId + "?operation=upload&user="
                + username + "&password=" + password + "&overwrite=true");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        if (content != null) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The file bytes are copied into an in-memory buffer, which is written to the request
            // body after connect, followed by a CRLF.
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.write(content);
            outStream.flush();
            outStream.close();
            connection.connect();
            outStream.writeTo(connection.getOutputStream());
            connection.getOutputStream().write(new String("\r\n").getBytes());
            connection.getOutputStream().flush();
            final int code = connection.getResponseCode();
            // Any code above 200 counts as failure, so 201 throws while 200 passes.
            if (code > 200) {
                throw new IOException("Operation failed with code " + code);
            }
        }
    }
    
    /**
     * Upload a file to the media repository, streaming it in chunks.
     */
    private void uploadMedia2(String filePath, final String repositoryId) throws Exception {
        final File path = new File(filePath);
        if (!path.exists())
            throw new Exception("Could not find local IPA file '", new IOException());
        final String repId = repositoryId.replace(":", ":/");
        final URL url = new URL("https://" + cloud + "/services/repositories/media/" + repId + "?operation=upload&user="
                + username + "&password=" + password + "&overwrite=true");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Unlike uploadMedia, the body is streamed from the file after connect, and no CRLF is
        // appended.
        connection.connect();
        final InputStream file = new FileInputStream(path);
        final OutputStream output = connection.getOutputStream();
        try {
            // The copy runs in chunks of up to 4096 bytes, so a 10000-byte file typically goes out
            // as 4096, 4096 and 1808 bytes; the loop stops when read returns 0 or -1.
            final byte[] buffer = new byte[4096];
            int length;
            while ((length = file.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
        }
        finally {
            // Both streams are closed whatever happens during the copy, the request stream first,
            // and the response code is read only after they are closed.
            output.close();
            file.close();
        }
        final int code = connection.getResponseCode();
        if (code > 200) {
            throw new IOException("Operation failed with code " + code);
        }
    }
    
    /**
     * Allocates an array of the file's length, cast to int, and fills it with a single read call;
     * the stream is closed in the finally block even if the read throws.
     */
    private byte[] readFile(final File path) throws FileNotFoundException, IOException {
        final int length = (int) path.length();
        final byte[] content = new byte[length];
        final InputStream inStream = new FileInputStream(path);
        try {
            // Read in the bytes
            inStream.read(content);
        }
        finally {
            inStream.close();
        }
        return content;
    }
    
    @Override
    public String getAppiumVersion() {
        return PERFECTO_APPIUM_VERSION;
    }
    
    /**
     * Opens the WebDriver session at appiumServer with the given capabilities and times the work
     * under the SessionEstablishment profiler label; every failure, a cancelled dialog included,
     * ends as a TestRunException after any driver already created has been quit.
     */
    private void connectCloud(final DesiredCapabilities caps) throws TestRunException {
        try {
            final Profiler p1 = Profiler.start(this, "SessionEstablishment");
            
            try {
                // Creates the driver: a URL is parsed from appiumServer, the Selendroid
                // pre-initialization runs with the progress callback, and the new driver is stored
                // in appiumWebDriver for the steps that follow.
                final ProcessingCallback procCallback = new ProcessingCallback() {
                    
                    @Override
                    public void doCallback(final Object o) throws Throwable {
                        final URL serverURL = new URL(appiumServer);
                        MobileWebDriver.preInitializeForSelendroid(serverURL, caps, true, null, null, pcb_);
                        appiumWebDriver = new MobileWebDriver(serverURL, caps);
                    }
                };
                if (!Environment.isWorkstation()) {
                    // Off a workstation the driver is created inline, then the implicit wait and
                    // the PhoneGap setup are applied.
                    procCallback.doCallback(null);
                    // The implicit wait uses timeout in seconds, so a timeout of 30 lets element
                    // lookups wait up to 30 seconds.
                    appiumWebDriver.manage().timeouts().implicitlyWait(timeout, TimeUnit.SECONDS);
                    if (isPhonegap()) {
                        preInitializeForPhonegap();
                    }
                }
                else {
                    try {
                        if (pcb_ != null)
                            pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"));
                        LisaGuiPanel.doProcessingDialog(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"),
                                null,
                                ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.0"),
                                procCallback,
                                true);
                        // Runs only after the dialog returns, because the driver it configures is
                        // created inside the callback.
                        appiumWebDriver.manage().timeouts().implicitlyWait(timeout, TimeUnit.SECONDS);
                        if (isPhonegap()) {
                            preInitializeForPhonegap();
                        }
                        if (pcb_ != null)
                            pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.1"));
                    }
                    catch (final ProcessingDialogCancelledException pdcx) {
                        // Cancellation skips the error dialog below and becomes a LisaException in
                        // the next catch out, which the final Throwable catch wraps again in a
                        // TestRunException.
                        throw pdcx;
                    }
                    catch (final Throwable throwable) {
                        LisaGuiPanel.errorMsg(null,
                                ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.3"),
                                ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"),
                                throwable);
                        if (pcb_ != null) {
                            pcb_.setStatus(ModuleMobile.resources.get("autogen.mobile.appium.assets.CloudAppiumSession.str.2"));
                        }
                        // Rethrown as is; the outermost catch quits any driver and converts the
                        // error.
                        throw throwable;
                    }
                }
            }
            catch (final ProcessingDialogCancelledException pdcx) {
                throw new LisaException("Cancelled Operation", pdcx);
            }
            finally {
                // The profiler is finished on success and on every failure path.
                if (p1 != null) {
                    p1.finish(null);
                }
            }
        }
        catch (final Throwable e) {
            // Quitting here ends a driver that was already created when a later step, such as
            // setting the implicit wait, failed.
            if (appiumWebDriver != null) {
                appiumWebDriver.quit();
            }
            logger.error("Failed to create cloud session to " + appiumServer, e);
            throw new TestRunException(e.getMessage(), e);
        }
    }
    
    private void preInitializeForPhonegap() {
    }
    
    /**
     * Later settings overwrite earlier ones, so order matters: the generic device keys come first,
     * then the platform keys chosen by the app extension, then the mode rules.
     */
    private DesiredCapabilities makeDesiredCapabilities() {
        final DesiredCapabilities dc = new DesiredCapabilities();
        dc.setCapability("appiumVersion", PERFECTO_APPIUM_VERSION);
        dc.setCapability("takeScreenshots", true);
        dc.setCapability("user", username);
        dc.setCapability("password", password);
        // repositoryKey must already hold the upload result at this point.
        dc.setCapability("app", repositoryKey);
        if (isPhonegap()) {
            dc.setCapability("phonegap", true);
        }
        if (browserName != null) {
            dc.setCapability("browserName", browserName);
        }
        if (device != null) {
            dc.setCapability("device", device);
            dc.setCapability("deviceName", device);
            dc.setCapability("automationName", device);
        }
        if (version != null) {
            dc.setCapability("version", version);
            dc.setCapability("platformVersion", version);
        }
        // The extension check ignores case, so Game.APK takes the Android branch; any other
        // extension, or none, takes the iOS branch.
        if (app != null) {
            if (app.toLowerCase().endsWith(".apk")) {
                // Runs after the device block, so deviceName becomes deviceId and device becomes
                // Android, replacing the values set from the device field.
                addAndroidCapabilities(dc);
            }
            else {
                addIOSCapabilities(dc);
            }
        }
        
        // The mode rules exclude each other: mixed mode only adds Application_Mode, a selendroid
        // device turns the phonegap flag on, and an android device with phonegap set is switched
        // to selendroid with the three device keys overwritten.
        if (isMixedMode()) {
            dc.setCapability("Application_Mode", "MIXED_MODE");
        }
        else if (device != null && device.equalsIgnoreCase("selendroid")) {
            phonegap = true;
        }
        else if (device != null && device.equalsIgnoreCase("android") && phonegap) {
            // The device field itself changes, so the switch to selendroid stays on the session
            // beyond this capability set.
            device = "selendroid";
            dc.setCapability("device", device);
            dc.setCapability("deviceName", device);
            dc.setCapability("automationName", device);
        }
        return dc;
    }
    
    /**
     * platformName is set in every case; device-specific keys are added only for a non-empty
     * device id that is not a simulator id.
     */
    private void addIOSCapabilities(final DesiredCapabilities dc) {
        dc.setCapability("platformName", "iOS");
        
        if (StrUtil.isNotEmpty(deviceId)) {
            if (!DeviceUtils.isSimulatorId(deviceId)) {
                final String uid = deviceId.toLowerCase();
                // For example, device id Lab-iPad-07 lowercases to lab-ipad-07, fails the iphone
                // test, matches ipad and gives deviceName iPad, while udid stays Lab-iPad-07.
                String deviceName = deviceId;
                // A device id holding a family name is cut down to that family for deviceName, while
                // udid keeps the full device id.
                if (uid.contains("iphone"))
                    deviceName = "iPhone";
                else if (uid.contains("ipad"))
                    deviceName = "iPad";
                else if (uid.contains("ipod"))
                    deviceName = "iPod";
                
                dc.setCapability("deviceName", deviceName);
                dc.setCapability("udid", deviceId);
                Map<String, Object> info = null;
                try {
                    // Reads the app's metadata from the local file; on a FileException the stack
                    // trace is printed and info stays null, so bundleId is not set.
                    info = FileUtils.getApplicationInfo(new File(app));
                }
                catch (final FileException e) {
                    e.printStackTrace();
                }
                if (info != null) {
                    // The bundleId capability carries the bundle identifier from the app's info.
                    final String bundleId = (String) info.get("CFBundleIdentifier");
                    dc.setCapability("bundleId", bundleId);
                }
            }
        }
    }
    
    /**
     * Changes and returns the same object, whose return value the caller ignores; deviceName here
     * is the raw device id, not a family name as on iOS.
     */
    private DesiredCapabilities addAndroidCapabilities(final DesiredCapabilities capabilities) {
        
        capabilities.setCapability("deviceName", deviceId);
        capabilities.setCapability("platformName", "Android");
        capabilities.setCapability("appPackage", app_package);
        capabilities.setCapability("app", repositoryKey);
        capabilities.setCapability("appActivity", app_activity);
        capabilities.setCapability("device", "Android");
        
        return capabilities;
    }
    
    /**
     * The hub address is the https scheme, the cloud host and the fixed path below; it is called
     * from the constructor and parsed into a URL in connectCloud.
     */
    public String initAppiumServerAddress() {
        return "https://" + cloud + "/nexperience/perfectomobile/wd/hub";
    }
}
