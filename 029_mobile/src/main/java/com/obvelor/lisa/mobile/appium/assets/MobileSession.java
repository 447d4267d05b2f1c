/*
 * Wraps either an Appium-backed MobileWebDriver or a Perfecto MobileDriver behind the Selenium
 * WebDriver, TakesScreenshot and JavascriptExecutor interfaces, with the constructor that runs
 * setting sessionType and so choosing which driver each call uses. A caller builds a subclass,
 * calls connect(), which does shared bookkeeping around the subclass's subConnect(), then uses the
 * pass-through methods, and ends with close() or quit(). Most WebDriver methods delegate only for
 * Appium and Testdroid sessions and throw UnsupportedOperationException for Perfecto ones. Page
 * source is cached as JSON text, as XML text and as a parsed ScreenXml; makeTargetVisible
 * refreshes the XML caches while it swipes toward an off-screen target. fixScreenRotation turns
 * Android screenshots to match the device or page-source orientation.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.mobile.appium.AbstractScreenHierarchyTracker;
import com.obvelor.lisa.mobile.appium.ScreenJson;
import com.obvelor.lisa.mobile.appium.ScreenJsonDiff;
import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.SelendroidJson2Xml;
import com.obvelor.lisa.mobile.appium.gestures.GestureContext;
import com.obvelor.lisa.mobile.appium.gestures.SwipeScreen;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.perfecto.PerfectoTranslator;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.perfectomobile.selenium.MobileDriver;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.remote.Response;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class MobileSession implements WebDriver, TakesScreenshot, JavascriptExecutor {
    // isAppium treats both Appium and Testdroid as Appium sessions, so they share the
    // appiumWebDriver paths; Perfecto sessions use perfectoDriver instead.
    protected enum SessionType {Appium, Perfecto, Testdroid}

    private static final Log LOGGER = LogFactory.getLog(MobileSession.class);

    // Capability and property key names; the constants ending in 1x hold camel-case spellings kept
    // next to the hyphenated forms.
    public static final String BROWSER_NAME = "browserName";
    public static final String DEVICE = "device";
    public static final String IOS = "ios";
    public static final String SELENDROID = "selendroid";
    public static final String PHONEGAP = "phonegap";
    public static final String MODE = "Application_Mode";
    public static final String ANDROID = "android";
    public static final String MIXED_MODE = "MIXED_MODE";
    @Deprecated
    public static final String VERSION = "version";
    public static final String APP_PACKAGE = "app-package";
    public static final String APP_PACKAGE1x = "appPackage";
    public static final String APP_ACTIVITY = "app-activity";
    public static final String APP_ACTIVITY1x = "appActivity";
    public static final String APP = "app";
    public static final String DEVICE_ID = "deviceId";
    public static final String UDID = "udid";
    public static final String DEVICE_NAME = "deviceName";
    public static final String PLATFORM_NAME = "platformName";
    public static final String PLATFORM_VERSION = "platformVersion";
    public static final String APPIUM_VERSION = "appium-version";
    public static final String AUTOMATION_NAME = "automationName";
    public static final String NEW_COMMAND_TIMEOUT = "newCommandTimeout";

    // Mutable double-precision point used only by the rotation maths; the constructor goes through
    // the overridden setLocation, and the public fields let getMinMaxPointRotation read
    // coordinates directly.
    private static class DoublePoint extends Point2D {
        public double x, y;

        public DoublePoint(double x, double y) {
            this.setLocation(x, y);
        }

        @Override
        public double getX() {
            return this.x;
        }

        @Override
        public double getY() {
            return this.y;
        }

        @Override
        public void setLocation(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Rounds each coordinate to the nearest integer, so (-49.6, 150.4) becomes (-50, 150),
         * which absorbs the tiny errors of Math.cos and Math.sin at right angles.
         */
        public Point toPoint() {
            return new Point((int) Math.round(this.x), ((int) Math.round(this.y)));
        }

        @Override
        public String toString() {
            return super.toString() + "[x: " + this.x + ", y: " + this.y + " ]";
        }
    }


    // Rotates the four corners of a width x height image about its centre and returns {min, max}
    // of their rounded positions, i.e. the bounding box of the rotated image. Example: 100x200 at
    // -90 degrees, centre (50,100): corners land at (-50,150), (150,150), (-50,50), (150,50),
    // giving min (-50,50) and max (150,150), so fixScreenRotation allocates a 200x100 canvas.
    private static Point[] getMinMaxPointRotation(int width, int height, double radians) {
        DoublePoint centerPoint = new MobileSession.DoublePoint(width / 2f, height / 2f);
        DoublePoint ulPoint = MobileSession.rotatePoint(0, 0, centerPoint.x, centerPoint.y, radians);
        DoublePoint llPoint = MobileSession.rotatePoint(0, height, centerPoint.x, centerPoint.y, radians);
        DoublePoint urPoint = MobileSession.rotatePoint(width, 0, centerPoint.x, centerPoint.y, radians);
        DoublePoint lrPoint = MobileSession.rotatePoint(width, height, centerPoint.x, centerPoint.y, radians);
        // Seeds min with the larger side and max with its negative so that the first corner
        // checked replaces both extremes.
        int minX = width > height ? width : height;
        int minY = minX;
        int maxX = -minX;
        int maxY = -minX;
        DoublePoint[] points = {ulPoint, llPoint, urPoint, lrPoint};
        Point min = new Point(minX, minY);
        Point max = new Point(maxX, maxY);
        for (DoublePoint point : points) {
            Point pt = point.toPoint();
            if (pt.x < min.x)
                min.x = pt.x;
            if (pt.x > max.x)
                max.x = pt.x;
            if (pt.y < min.y)
                min.y = pt.y;
            if (pt.y > max.y)
                max.y = pt.y;
        }
        return new Point[]{min, max};
    }

    // Standard 2D rotation of (x,y) by angle a radians about (cx,cy); because screen y grows
    // downward, a positive angle turns points clockwise on screen, the same sense
    // Graphics2D.rotate uses in fixScreenRotation.
    private static DoublePoint rotatePoint(double x, double y, double cx, double cy, double a) {
        return new DoublePoint(cx + ((x - cx) * Math.cos(a) - (y - cy) * Math.sin(a)),
                               cy + ((x - cx) * Math.sin(a) + (y - cy) * Math.cos(a)));
    }


    // Last page sources fetched by getPageSourceAsXml and getPageSource, plus the ScreenXml parsed
    // from the XML; the getCached methods fill them lazily and makeTargetVisible refreshes them
    // after each swipe.
    protected String cachedXmlPageSource = null;
    protected ScreenXml cachedScreenXml = null;
    protected String cachedJsonPageSource = null;


    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    // Shared by all instances: counts open Perfecto sessions so the custom client SSL scheme is
    // uninstalled when the first one connects and installed again when the last one closes or
    // fails to connect.
    private static volatile int perfectoSessionCount = 0;

    // Free-form string settings read by getMobileProperty; for example close checks
    // lisa.mobile.session.keepalive and augmentXPaths checks use.screen.xml.
    protected final Map<String, String> mobileProperties = new HashMap<String, String>();
    protected String androidDeviceInUse = null;
    protected String app;
    protected String app_activity;
    protected String app_package;
    protected String appiumServer;
    protected MobileWebDriver appiumWebDriver;
    protected String appName;
    protected String cloud;
    protected String deviceId;
    protected String username;
    protected String password;
    protected String browserName;
    protected String device;
    protected String version;
    protected boolean mixed_mode;
    protected final ProgressCallback pcb_;
    protected MobileDriver perfectoDriver;
    protected boolean phonegap;
    protected boolean phonegapAppium;
    // When true the app path is neither normalized nor checked on the local disk, since it refers
    // to a location on the remote host.
    protected boolean remoteSession = false;
    protected SessionType sessionType;
    // Perfecto constructors set this to 0; the Appium constructor stores the value given.
    protected final int timeout;

    // Perfecto constructor: stores the cloud and device settings only; no connection happens until
    // connect().
    public MobileSession(String cloud,
                         String deviceId,
                         String app,
                         String appName,
                         String username,
                         String password,
                         ProgressCallback callback) {
        this.cloud = cloud;
        this.app = app;
        this.deviceId = deviceId;
        this.appName = appName;
        this.username = username;
        this.password = password;
        this.sessionType = SessionType.Perfecto;
        this.timeout = 0;
        this.pcb_ = callback;
    }

    // Perfecto constructor that also records the Android package and activity to launch.
    public MobileSession(String cloud,
                         String deviceId,
                         String app,
                         String appName,
                         String app_package,
                         String app_activity,
                         String username,
                         String password,
                         ProgressCallback callback) {
        this.cloud = cloud;
        this.app = app;
        this.deviceId = deviceId;
        this.appName = appName;
        this.app_package = app_package;
        this.app_activity = app_activity;
        this.username = username;
        this.password = password;
        this.sessionType = SessionType.Perfecto;
        this.timeout = 0;
        this.pcb_ = callback;
    }

    // Appium constructor for a local session; delegates with isRemote false, so the app path is
    // checked on disk.
    public MobileSession(String browserName,
            String device,
            String version,
            String app,
            String app_package,
            String app_activity,
            boolean isPhonegap,
            String appiumServer,
            int timeout,
            @Nullable ProgressCallback callback) throws TestRunException {
        this(browserName, device, version, app, app_package, app_activity, isPhonegap, appiumServer, timeout, false, callback);
    }

    // Appium constructor; throws TestRunException before anything else is stored when a local app
    // path is missing, or when it ends in .app but is not a directory (an iOS bundle is a folder).
    public MobileSession(String browserName,
                         String device,
                         String version,
                         String app,
                         String app_package,
                         String app_activity,
                         boolean isPhonegap,
                         String appiumServer,
                         int timeout,
                         boolean isRemote,
                         @Nullable ProgressCallback callback) throws TestRunException {
        this.app = app;
        this.remoteSession = isRemote;
        this.browserName = browserName;
        this.device = device;
        this.version = version;
        // A null app skips the disk check below, so sessions with no app file can still be
        // created.
        if (!this.remoteSession) {
            this.app = FilenameUtils.normalize(app);
        }

        if (this.app != null && !this.remoteSession) {
            File f = new File(this.app);
            if (!f.exists() || (app.endsWith(".app") && !f.isDirectory())) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Invalid app:" + this.app);
                LOGGER.warn("Application " + this.app + " is not a directory", illegalArgumentException);
                TestRunException e = new TestRunException("Application not found: '" + this.app + "'", illegalArgumentException);
                throw e;
            }
            LOGGER.debug("Application " + this.app + " looks OK");
        }
        this.app_package = app_package;
        this.app_activity = app_activity;
        this.phonegap = isPhonegap;
        this.appiumServer = appiumServer;

        LOGGER.debug("Appium server should be at " + appiumServer);
        LOGGER.info("Created (but not yet connected) " + this);
        this.timeout = timeout;
        this.pcb_ = callback;
        this.sessionType = SessionType.Appium;
    }

    public void setApplication(String app) {
        this.app = app;
    }

    public void setMobileProperty(String key, String value) { this.mobileProperties.put(key, value); }
    public String getMobileProperty(String key) { return this.mobileProperties.get(key); }
    // Missing or empty values give the alternate; any other text is parsed by
    // Boolean.parseBoolean, so only "true" in any letter case yields true and, for example, "yes"
    // yields false.
    public boolean getMobileProperty(String key, boolean alternate) {
        String value = this.getMobileProperty(key);
        return StringUtils.isEmpty(value) ? alternate : Boolean.parseBoolean(value);
    }
    public void removeMobileProperty(String key) { this.mobileProperties.remove(key); }
    // Returns a new Properties filled from the map, so changes made to it do not affect this
    // session's properties.
    public Properties getMobileProperties() {
        Properties props = new Properties();
        props.putAll(this.mobileProperties);
        return props;
    }
    // True unless use.screen.xml is set to true; makeTargetVisible only swipes when this returns
    // false.
    public boolean augmentXPaths() { return !this.getMobileProperty("use.screen.xml", false); }

    // Does nothing for Perfecto sessions.
    public void back() {
        if (isAppium()) {
            ((MobileWebDriver) getInnerWebDriver()).back();
        }
    }

    // For Appium, quits and drops the driver unless the keepalive property is present with any
    // value, in which case the driver stays open. For Perfecto, resets apps when MobileSettings
    // asks for it, releases the device, quits the driver and decrements the shared Perfecto
    // counter even on failure, then rethrows the error.
    public void close() {
        if (isAppium() && appiumWebDriver != null) {
            if (this.getMobileProperty("lisa.mobile.session.keepalive") == null) {
                appiumWebDriver.quit();
                appiumWebDriver = null;
            }
        } else if (perfectoDriver != null) {
            try {
                if (StrUtil.isNotEmpty(deviceId)) {
                    LOGGER.info("Releasing device");
                    if (MobileSettings.doDeviceReset()) {
                        perfectoDriver.getDevice(deviceId).resetApplications();
                    }
                    perfectoDriver.getDevice(deviceId).close();
                }
                perfectoDriver.quit();
                LOGGER.info("Quit perfecto session");
                perfectoDriver = null;
            } catch (Throwable t) {
                LOGGER.warn("Error closing perfecto session", t);
                throw t;
            } finally {
                // The counter is decremented here whether or not quitting succeeded, so it matches
                // the increment done in connect.
                if (--perfectoSessionCount == 0) {
                    Environment.installCustomClientSSLScheme();
                }
            }
        }
    }

    // Template for all subclasses: counts Perfecto sessions, calls subConnect, then switches
    // PhoneGap Appium sessions into web mode. A LisaException is logged; on a workstation it
    // becomes an error dialog and connect returns normally, except that a cancelled processing
    // dialog is rethrown, while elsewhere it is rethrown wrapped in IllegalStateException.
    public final void connect() throws LisaException {
        Profiler p = Profiler.start(this, "connect");
        try {
            LOGGER.info("Connecting " + this);
            try {
                if (sessionType == SessionType.Perfecto) {
                    // Post-increment: only the transition from 0 to 1 uninstalls the SSL scheme,
                    // so a second concurrent Perfecto session leaves it alone.
                    if (perfectoSessionCount++ == 0) {
                        Environment.uninstallCustomClientSSLScheme();
                    }
                }
                subConnect();
            } catch (Throwable th) {
                // Rolls the count back when subConnect fails so that a failed attempt does not
                // keep the SSL scheme uninstalled.
                if (sessionType == SessionType.Perfecto) {
                    if (--perfectoSessionCount == 0) {
                        Environment.installCustomClientSSLScheme();
                    }
                }
                throw th;
            }
            // Runs only after subConnect has succeeded, since it needs the connected
            // appiumWebDriver and its platform.
            if (isAppium() && phonegap) {
                appiumWebDriver.setWebMode(getPlatform());
            }
            LOGGER.info("Connected " + this);
        } catch (LisaException ex) {
            LOGGER.error("Cannot establish session", ex);
            if (Environment.isWorkstation()) {
                // A cancelled processing dialog is passed on instead of showing an error dialog
                if (ex.getCaught() instanceof ProcessingDialogCancelledException) {
                    throw ex;
                }
                LisaGuiPanel.errorMsg(null, "Connection Error", "Failed to establish connection", ex);
            } else {
                throw new IllegalStateException(ex);
            }
        } finally {
            if (p != null) {
                p.finish(null);
            }
        }
    }

    public abstract void subConnect() throws LisaException;

    // Appium sessions only; the call is timed by the Profiler like the other driver calls.
    public Object executeAsyncScript(String script, Object... args) {
        Profiler p = Profiler.start(this, "executeAsyncScript");
        try {
            if (!isAppium()) {
                throw new UnsupportedOperationException("Not implemented");
            }
            return ((RemoteWebDriver) appiumWebDriver).executeAsyncScript(script, args);
        } finally {
            if (p != null) {
                p.finish(null);
            }
        }
    }

    // Up to three attempts: a WebDriverException is logged and followed by a one-second pause
    // before the next try, and null is returned once the loop ends. A Perfecto session throws
    // UnsupportedOperationException at once, which is not caught here, and a null appiumWebDriver
    // makes all three passes fall through to return null.
    @Override
    public Object executeScript(String script, Object... args) {
        Profiler p = Profiler.start(this, "executeScript " + script);
        try {
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    if (!isAppium()) {
                        throw new UnsupportedOperationException("Not implemented");
                    }
                    if (appiumWebDriver != null) {
                        Object returned = ((RemoteWebDriver) appiumWebDriver).executeScript(script, args);
                        return returned;
                    }
                } catch (WebDriverException wdx) {
                    LOGGER.error("executeScript-retry" + wdx.toString());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ix) {
                    }
                    if (attempt >= 3) {
                        throw wdx;
                    }
                }
            }
            return null;
        } finally {
            if (p != null) {
                p.finish(null);
            }
        }
    }

    // Only Appium and Testdroid sessions delegate; Perfecto sessions throw
    // UnsupportedOperationException, as do the other pass-through methods below such as get,
    // getTitle, manage, switchTo and navigate.
    @Override
    public WebElement findElement(By by) {
        if (isAppium()) {
            return appiumWebDriver.findElement(by);
        }
        throw new UnsupportedOperationException("Not implemented");
    }

    public List<WebElement> findElements(By by) {
        if (isAppium()) {
            return appiumWebDriver.findElements(by);
        }
        throw new UnsupportedOperationException("Not implemented");
    }

    // Rotates an Android screenshot to match the device orientation, or else the orientation of the page source.
    // Orientation codes: 1 = 90 degrees, 2 = 180 degrees, 3 = 270 degrees.
    public byte[] fixScreenRotation(byte[] screen, String pageSource) {
        // The input bytes are returned unchanged unless a rotation is decided on and the image is
        // redrawn successfully.
        byte[] result = screen;
        if (StrUtil.isNotEmpty(pageSource)) {
            if (this.isAndroid() && !this.isPhonegap()) {
                ImageIcon image = new ImageIcon(screen);
                int imageWidth = image.getIconWidth();
                int imageHeight = image.getIconHeight();
                double DegreesRotate = 0.0d;
                int devOrientation = -1;
                // Only LocalAppiumSession reports a device orientation; other sessions keep -1 and
                // fall back to comparing the image shape with the page source.
                if (isAndroid() && (this instanceof LocalAppiumSession)) {
                    devOrientation = getDeviceOrientation();
                }
                // A square image can't show its orientation by shape, so it is rotated only when
                // the device reports 180 degrees; a reported 0 passes this test but matches no
                // case, leaving no rotation.
                if (imageWidth != imageHeight || devOrientation == 2) {
                    if (devOrientation != -1) {
                        if (devOrientation == 1) {
                            DegreesRotate = -90.0d;
                        } else if (devOrientation == 3) {
                            DegreesRotate = 90.0d;
                        } else if (devOrientation == 2) {
                            DegreesRotate = 180d;
                        }
                    } else {
                        // Fallback: taller-than-wide means portrait; if the orientation parsed
                        // from the JSON page source differs, the image is turned -90 degrees.
                        ScreenOrientation imageOrientation = imageHeight > imageWidth ? ScreenOrientation.PORTRAIT : ScreenOrientation.LANDSCAPE;
                        JSONObject json = (JSONObject) JSONSerializer.toJSON(pageSource, ScreenJsonDiff.createJsonConfigForBounds());
                        ScreenJson screenJson = new ScreenJson(json);
                        ScreenOrientation jsonOrientation = screenJson.getOrientation(json);
                        if (jsonOrientation != imageOrientation) {
                            DegreesRotate = -90d;
                        }
                    }
                }

                if (DegreesRotate != 0.0d) {
                    long startTicks = System.currentTimeMillis();
                    ByteArrayInputStream bais = new ByteArrayInputStream(screen);
                    try {
                        BufferedImage bufferedImage = ImageIO.read(bais);
                        // The new canvas takes the bounding box of the rotated corners, so a
                        // 90-degree turn swaps width and height.
                        Point[] minMax = MobileSession.getMinMaxPointRotation(bufferedImage.getWidth(), bufferedImage.getHeight(), Math.toRadians(DegreesRotate));
                        BufferedImage rotated = new BufferedImage(minMax[1].x - minMax[0].x, minMax[1].y - minMax[0].y, bufferedImage.getType());
                        Graphics2D graphics = rotated.createGraphics();
                        // Moves the origin to the centre of the new canvas, rotates there, then
                        // shifts back by half the old size, so the old image's centre lands on the
                        // new canvas centre before it is drawn.
                        graphics.translate(rotated.getWidth() / 2, rotated.getHeight() / 2);
                        graphics.rotate(Math.toRadians(DegreesRotate));
                        graphics.translate(-bufferedImage.getWidth() / 2, -bufferedImage.getHeight() / 2);
                        graphics.drawImage(bufferedImage, 0, 0, null);
                        graphics.dispose();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encodes as PNG whatever format came in.
                        ImageIO.write(rotated, "png", baos);
                        baos.flush();

                        result = baos.toByteArray();
                        long endTicks = System.currentTimeMillis();
                        LOGGER.debug("Rotation ticks:" + (endTicks - startTicks));
                    } catch (IOException iox) {
                    }
                }
            }
        }
        return (result);
    }

    public void get(String s) {
        if (isAppium()) {
            appiumWebDriver.get(s);
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public String getAndroidDeviceInUse() {
        return androidDeviceInUse;
    }

    public String getAppiumVersion() {
        if (appiumWebDriver != null) {
            return appiumWebDriver.getAppiumVersion();
        } else {
            return null;
        }
    }

    public String getCurrentUrl() {
        if (isAppium()) {
            return appiumWebDriver.getCurrentUrl();
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    // Reads the "device" capability from the live driver; isIOS depends on this value.
    protected String getDevice() {
        if (isAppium()) {
            Capabilities capabilities = ((RemoteWebDriver) appiumWebDriver).getCapabilities();
            Object device = capabilities.getCapability(DEVICE);
            return (String) device;
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    // Returns 0 here; fixScreenRotation treats 0 as needing no rotation.
    public int getDeviceOrientation() { return 0; }

    // The Perfecto driver is cast to WebDriver; Testdroid counts as Appium and returns
    // appiumWebDriver.
    public WebDriver getInnerWebDriver() {
        if (isAppium()) {
            return appiumWebDriver;
        } else if (isPerfecto()) {
            return (WebDriver) perfectoDriver;
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    // Sends a raw getScreenOrientation command to the Appium session. A null response or an
    // IOException gives null; a returned string that is not a ScreenOrientation constant name
    // makes valueOf throw IllegalArgumentException.
    public ScreenOrientation getOrientation() {
        Profiler p = Profiler.start(this, "getOrientation");
        try {
            if (!isAppium()) {
                throw new UnsupportedOperationException("Not implemented");
            }
            try {
                Command getOrientationCmd =
                        new Command(((RemoteWebDriver) appiumWebDriver).getSessionId(), "getScreenOrientation");
                Response resp = ((RemoteWebDriver) appiumWebDriver).getCommandExecutor().execute(getOrientationCmd);
                if (resp == null) {
                    return null;
                } else {
                    return ScreenOrientation.valueOf((String) resp.getValue());
                }
            } catch (IOException ioex) {
                LOGGER.error("Could not fetch device orientation", ioex);
                return null;
            }
        } finally {
            if (p != null) {
                p.finish(null);
            }
        }
    }

    // Synchronized with the other page-source methods so the cached JSON matches the source
    // returned. For Appium 1.x non-PhoneGap sessions the XML source is converted to JSON first.
    @Override
    public synchronized String getPageSource() {
        Profiler p = Profiler.start(this, "getPageSource");
        try {
            if (!isAppium()) {
                throw new UnsupportedOperationException("Not implemented");
            }
            String src = this.appiumWebDriver.getPageSource();
            if (Appium.isVersion1x(getAppiumVersion()) && !isPhonegap()) {
                src = Appium.screenXMLtoJSON(src);
            }
            this.cachedJsonPageSource = src;
            return src;
        } finally {
            if (p != null) {
                p.finish(null);
            }
        }
    }

    // With resetDriver true, the screen tracker is reset before fetching.
    public synchronized String getPageSource(boolean resetDriver) {
        if (resetDriver && isAppium()) {
            Reset();
        }
        return getPageSource();
    }

    // Appium 1.x returns the source as given, except that Selendroid and PhoneGap sources are
    // converted from JSON to XML; other versions ask for XML through the "mobile: source" script.
    // The result also replaces the cached XML.
    public String getPageSourceAsXml() {
        String result = null;
        if (isAppium()) {
            if (Appium.isVersion1x(getAppiumVersion())) {
                result = appiumWebDriver.getPageSource();
                if (isSelendroid() || isPhonegap()) {
                    result = SelendroidJson2Xml.jsonToXmlStr(result);
                }
            } else {
                HashMap<String,String> args = new HashMap<>();
                args.put("type", "xml");
                result = (String) appiumWebDriver.executeScript("mobile: source", args);
            }
            this.cachedXmlPageSource = result;
            return result;
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    // Fetches only when nothing is cached, so a stale value persists until getPageSourceAsXml is
    // called again.
    public String getCachedXmlPageSource() {
        if (this.cachedXmlPageSource == null) {
            this.getPageSourceAsXml();
        }
        return this.cachedXmlPageSource;
    }

    // Reparses only when the cached XML text differs from the last parsed text. A parse failure is
    // logged and the previous ScreenXml, possibly null, is returned; a null source throws
    // RuntimeException.
    public ScreenXml getCachedScreenXml() {
        String source = getCachedXmlPageSource();
        if (source == null) {
            throw new RuntimeException("Page source has not been updated.");
        } else if (this.cachedScreenXml == null || !this.cachedScreenXml.getXml().equals(source)) {
            try {
                this.cachedScreenXml = new ScreenXml(source);
            } catch (SAXException e) {
                LOGGER.error("Failed to parse ScreenXml", e);
            }
        }
        return this.cachedScreenXml;
    }

    // Like getCachedXmlPageSource, fetches only when nothing is cached.
    public String getCachedJsonPageSource() {
        if (this.cachedJsonPageSource == null) {
            this.getPageSource();
        }
        return this.cachedJsonPageSource;
    }

    // Perfecto sessions translate the recorded path against the last JSON page source cached by
    // getPageSource; all other sessions return the path unchanged.
    public String translateTargetPath(String recordedPath, String recordedJson) {
        if (isPerfecto()) {
            return PerfectoTranslator.translateToPerfectoPlayback(recordedPath, (PerfectoMobileSession) this, this.cachedJsonPageSource, recordedJson);
        }
        return recordedPath;
    }

    // Tries up to four swipes inside the recorded scrollable parent of the target until the target
    // is visible in the live screen XML. Every error, including a failed parse, is logged rather
    // than thrown, so playback continues even when the target stays hidden.
    public void makeTargetVisible(GestureContext context, String targetPath) {
        // Returns early in the default mode, and when there is no target or no recorded XML to
        // locate the scrollable parent.
        if (augmentXPaths() || StrUtil.isEmpty(targetPath)) {
            return;
        }
        if (context.getRecordedXmlPageSource() == null) {
            return;
        }
        String xpath = ActionUtils.stripXPathWrapper(targetPath);
        // Visibility is tested with the stripped and translated path, while the recorded-XML
        // lookups below use the original targetPath.
        xpath = translateTargetPath(xpath, context.getRecordedPageSource());
        ScreenXml screenXml = getCachedScreenXml();
        if (screenXml.isTargetVisible(xpath)) {
            return;
        }
        LOGGER.info("makeTargetVisible: Swiping for target " + xpath);
        try {
            ScreenXml recordedXml = new ScreenXml(context.getRecordedXmlPageSource());
            String scrollableXPath = recordedXml.findScrollableParentXPath(targetPath);
            if (scrollableXPath != null) {
                Rectangle recordedScrollableBounds = recordedXml.getTargetBounds(scrollableXPath);
                Rectangle recordedTargetBounds = recordedXml.getTargetBounds(targetPath);
                LOGGER.info("makeTargetVisible: Swiping inside " + scrollableXPath);
                // Target top relative to the scrollable top, as a fraction of its height. Example:
                // scrollable at y=100 with height 1000 and target at y=300 gives 0.2, below 0.5,
                // so the swipe runs from the 20% line to the 80% line.
                double yOffset = (recordedTargetBounds.getY() - recordedScrollableBounds.getY()) / recordedScrollableBounds.getHeight();
                boolean scrollUpDown = (yOffset < 0.5d);
                Rectangle screenBounds = screenXml.getRootBounds();
                Rectangle scrollableBounds = recordedXml.getTargetBounds(scrollableXPath);
                // Swipe points come from recorded bounds. Example: x=0, width=600, y=100,
                // height=1000 gives centre x 300, top 300, bottom 900, so with the 0.2 offset
                // above the swipe goes from (300,300) to (300,900).
                double center = scrollableBounds.x + (scrollableBounds.width / 2d);
                double top = scrollableBounds.y + (scrollableBounds.height * 0.20d);
                double bottom = scrollableBounds.y + (scrollableBounds.height * 0.80d);
                int startX = (int) center;
                int startY = (int) (scrollUpDown ? top : bottom);
                int endX = startX;
                int endY = (int) (scrollUpDown ? bottom : top);
                double duration = 0.800;
                // The end of the gesture is given by the current root bounds, taken from the live
                // screen, not from the recording.
                SwipeScreen swipeAction = new SwipeScreen(new Point(startX, startY), new Point(endX, endY), new Point(screenBounds.width, screenBounds.height), duration);
                int maxAttempts = 4;
                // Refreshes the XML source and its parsed ScreenXml after every swipe so the next
                // visibility check sees the new screen; an unchanged XML is only logged and the
                // loop keeps going.
                while (maxAttempts-- > 0 && !screenXml.isTargetVisible(xpath)) {
                    String currentXml = screenXml.getXml();
                    swipeAction.execute(this, context);
                    this.getPageSourceAsXml();
                    screenXml = getCachedScreenXml();
                    String newXml = screenXml.getXml();
                    if (currentXml.equals(newXml)) {
                        LOGGER.warn("makeTargetVisible: Swiping did not have an effect " + targetPath);
                    }
                }
            } else {
                LOGGER.warn("makeTargetVisible: Could not find scrollable xpath from " + targetPath);
            }
        } catch (Throwable t) {
            LOGGER.error("makeTargetVisible: " + t.getMessage(), t);
        }
    }

    // Anything that isIOS does not report as iOS is treated as Android, Selendroid included.
    public Platform getPlatform() {
        if (isIOS()) {
            return Platform.IOS;
        }
        return Platform.ANDROID;
    }


    // Retries once on WebDriverException; a second failure propagates. Perfecto captures through
    // the device selected by deviceId.
    @Override
    public <X> X getScreenshotAs(OutputType<X> xOutputType) throws WebDriverException {
        Profiler p = Profiler.start(this, "getScreenShot");
        try {
            if (isAppium()) {
                return ((TakesScreenshot) appiumWebDriver).getScreenshotAs(xOutputType);
            }
            return perfectoDriver.getDevice(deviceId).getScreenshotAs(xOutputType);
        } catch (WebDriverException e) {
            LOGGER.error("Error getting screenshot; retrying once only");
            if (isAppium()) {
                return ((TakesScreenshot) appiumWebDriver).getScreenshotAs(xOutputType);
            }
            return perfectoDriver.getDevice(deviceId).getScreenshotAs(xOutputType);
        } finally {
            if (p != null) {
                p.finish(null);
            }
        }
    }

    // Only sessions of type Appium return a tracker; Testdroid and Perfecto sessions get null even
    // though Testdroid counts as Appium elsewhere.
    public AbstractScreenHierarchyTracker getScreenTracker() {
        if (sessionType == SessionType.Appium) {
            return appiumWebDriver.getScreenTracker();
        }
        if (sessionType == SessionType.Perfecto) {
            return null;
        }
        return null;
    }

    public String getTitle() {
        if (isAppium()) {
            return appiumWebDriver.getTitle();
        }
        throw new UnsupportedOperationException("Not implemented");
    }

    // A null version becomes "", so isIOS7's startsWith check doesn't hit a null.
    public String getVersion() {
        if (isAppium()) {
            return version == null ? "" : version;
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public String getWindowHandle() {
        if (isAppium()) {
            return appiumWebDriver.getWindowHandle();
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public Set<String> getWindowHandles() {
        if (isAppium()) {
            return appiumWebDriver.getWindowHandles();
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    // Inherits isIOS's behaviour, so for a non-Appium session it throws through getDevice.
    public boolean isAndroid() {
        return !isIOS() && !isSelendroid();
    }

    public boolean isAppium() {
        return (sessionType == SessionType.Appium || sessionType == SessionType.Testdroid) ;
    }

    // Reports whether the driver for this session type is still held; close sets it to null.
    public boolean isConnected() {
        if (isAppium()) {
            return appiumWebDriver != null;
        } else {
            return perfectoDriver != null;
        }
    }

    // getDevice runs first, so a non-Appium session throws here. Selendroid is never iOS; a
    // missing device capability counts as iOS; names containing iphone, ipad or ios win over
    // android; otherwise only an attached iOS device on a LocalAppiumSession gives true.
    public boolean isIOS() {
        String os = getDevice();
        if (isSelendroid()) {
            return false;
        }
        if (os == null) {
            return true;
        }
        os = os.toLowerCase();
        if (os.contains("iphone") || os.contains("ipad") || os.contains(IOS)) {
            return true;
        }
        if (os.contains("android")) {
            return false;
        }
        if (!isAppium()) {
            throw new UnsupportedOperationException("Not implemented");
        }
        if (this instanceof LocalAppiumSession) {
            LocalAppiumSession local = (LocalAppiumSession) this;
            if (local.isAttachedIosDevice()) {
                return true;
            }
        }
        return false;
    }

    // Compares the session version against "7.0" using Appium's version comparison.
    public final boolean isAtLeastIOS7() {
        return isIOS() && Appium.isAtLeastVersion(getVersion(), "7.0");
    }

    // Matches any version starting with 7, such as 7.0 or 7.1.2, but not 8.0.
    public final boolean isIOS7() {
        return isIOS() && getVersion().startsWith("7");
    }

    public final boolean isIOSMixedMode() {
        return isIOS() && isMixedMode();
    }

    public final boolean isMixedMode() {
        return mixed_mode;
    }

    public final boolean isPerfecto() {
        return sessionType == SessionType.Perfecto;
    }

    public final boolean isTestdroid() {
        return sessionType == SessionType.Testdroid;
    }

    public boolean isPhonegap() {
        return phonegap;
    }

    public boolean isPhonegapAppium() {
        return phonegapAppium;
    }

    // Compares the device name given to the constructor, not the driver capability used by isIOS.
    public boolean isSelendroid() {
        if (isAppium()) {
            return SELENDROID.equalsIgnoreCase(device);
        }
        return false;
    }

    public Options manage() {
        if (isAppium()) {
            return appiumWebDriver.manage();
        }
        throw new UnsupportedOperationException("Not implemented");
    }

    public TargetLocator switchTo() {
        if (isAppium()) {
            return appiumWebDriver.switchTo();
        }
        throw new UnsupportedOperationException("Not implemented");
    }

    public Navigation navigate() {
        if (isAppium()) {
            return appiumWebDriver.navigate();
        }
        throw new UnsupportedOperationException("Not implemented");
    }

    // Shares close's behaviour, including the keepalive property.
    public void quit() {
        close();
    }

    // Resets only the screen tracker; with no driver or tracker it does nothing.
    public void Reset() {
        if (appiumWebDriver != null) {
            if (appiumWebDriver.getScreenTracker()!= null) {
                appiumWebDriver.getScreenTracker().Reset();
            }
        }
    }

    public void setAndroidDeviceInUse(String androidDevice) {
        this.androidDeviceInUse = androidDevice;
    }

    // Accepts only RemoteWebElement targets in Appium sessions; anything else throws
    // UnsupportedOperationException.
    public void setElementValue(WebElement target, String value) {
        Profiler p = Profiler.start(this, "setElementValue");
        try {
            LOGGER.debug("Sending keys " + value);
            if (isAppium() && (target instanceof RemoteWebElement)) {
                appiumWebDriver.setValue((RemoteWebElement) target, value);
            } else {
                throw new UnsupportedOperationException("Not implemented");
            }
            LOGGER.debug("Sent keys " + value);
        } finally {
            if (p != null) {
                p.finish(null);
            }
        }
    }

    // Exactly "PORTRAIT" or "LANDSCAPE" go to the standard setScreenOrientation command, so
    // valueOf always finds a match there. Any other value is mapped to a UI Automation orientation
    // on iOS, logged as an error when unknown, and ignored without logging on Android.
    public void setOrientation(String newOrientation) {
        Profiler p = Profiler.start(this, "setOrientation");
        try {
            if (!isAppium()) {
                throw new UnsupportedOperationException("Not implemented");
            }
            if (!"PORTRAIT".equals(newOrientation) && !"LANDSCAPE".equals(newOrientation)) {
                if (isIOS()) {
                    String uiaOrientation = null;
                    switch (newOrientation) {
                    case "landscapeRight":
                        uiaOrientation = "LANDSCAPERIGHT";
                        break;
                    case "landscapeLeft":
                        uiaOrientation = "LANDSCAPELEFT";
                        break;
                    case "portrait":
                        uiaOrientation = "PORTRAIT";
                        break;
                    case "portraitUpsideDown":
                        uiaOrientation = "PORTRAIT_UPSIDEDOWN";
                        break;
                    }
                    if (uiaOrientation != null) {
                        // Builds a UI Automation script, e.g. "landscapeLeft" becomes
                        // target.setDeviceOrientation(UIA_DEVICE_ORIENTATION_LANDSCAPELEFT); and
                        // runs it through executeScript with its retries.
                        String script = "target.setDeviceOrientation(UIA_DEVICE_ORIENTATION_" + uiaOrientation + ");";
                        executeScript(script);
                    } else {
                        LOGGER.error("Could not set device orientation to " + newOrientation);
                    }
                }
            } else {
                try {
                    ScreenOrientation orientation = ScreenOrientation.valueOf(newOrientation);
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("orientation", orientation);
                    Command setOrientationCmd = new Command(((RemoteWebDriver) appiumWebDriver).getSessionId(), "setScreenOrientation", parameters);
                    ((RemoteWebDriver) appiumWebDriver).getCommandExecutor().execute(setOrientationCmd);
                } catch (IOException ioex) {
                    LOGGER.error("Could not set device orientation", ioex);
                }
            }
        } finally {
            if (p != null) {
                p.finish(null);
            }
        }
    }

    // Both switch methods only update the screen tracker's notion of the active context; they do
    // nothing without a tracker.
    public void switchToBrowser(String activeBrowser) {
        if (isAppium()) {
            if (appiumWebDriver.getScreenTracker() != null) {
                appiumWebDriver.getScreenTracker().setActiveBrowser_(activeBrowser);
            }
        }
    }

    public void switchToNative() {
        if (isAppium()) {
            if (appiumWebDriver.getScreenTracker() != null) {
                appiumWebDriver.getScreenTracker().goNative();
            }
        }
    }

    // Selendroid only: switches to native mode, finds the CordovaWebView in the native XML and
    // returns its bounds. Returns null for other sessions, when the view is missing or when lookup
    // fails.
    public Rectangle getWebViewBounds() {
        Rectangle source = null;
        if (isSelendroid()) {
            MobileWebDriver webDriver = (MobileWebDriver) this.getInnerWebDriver();

            try {
                webDriver.setNativeMode();
                String xml = webDriver.getPageSourceNative();
                ScreenXml nativeScreen = new ScreenXml(xml);
                Element webView = nativeScreen.findElementByXPath("//CordovaWebView");
                if (webView != null) {
                    source = nativeScreen.getTargetBounds(webView);
                }
            } catch (Throwable t) {
                LOGGER.error("Failed to get native bounds", t);
            } finally {
                // Restores web mode even after a failure so later calls keep working in the web
                // context.
                try {
                    webDriver.setWebMode(webDriver.getPlatform());
                } catch (LisaException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        return source;
    }

    // Always waits the full maxWaitMS; an interruption ends the wait early and is logged, not
    // propagated.
    public void waitUntilScreenReady(int maxWaitMS) throws InterruptedException {
        try {
            Thread.sleep(maxWaitMS);
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted", e);
        }
    }

    // Used by the constructor and connect log lines; reports the Appium settings, which stay null
    // for Perfecto sessions.
    @Override
    public String toString() {
        return new StringBuilder().append(getClass().getName()).append("@").append(Integer.toHexString(hashCode()))
                .append("[browserName='").append(browserName).append('\'')
                .append(", device='").append(device).append('\'')
                .append(", version='").append(version).append('\'')
                .append(", app='").append(app).append('\'')
                .append(", appiumServer='").append(appiumServer).append('\'')
                .append(']').toString();
    }

    // Returns the underlying driver uncast so callers can reach backend-specific calls.
    public Object raw() {
        if (isAppium()) {
            return appiumWebDriver;
        } else if (isPerfecto()) {
            return perfectoDriver;
        } else {
            throw new UnsupportedOperationException("Not implemented for non-appium mobile sessions");
        }
    }
}
