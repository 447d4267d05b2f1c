/*
 * Extends the Selenium remote driver for Appium sessions on Android and iOS, adding mobile
 * commands, switching between native and web contexts, gestures and page-source capture. The
 * constructor starts the session and swaps in MobileHttpCommandExecutor with extra Appium
 * endpoints. It then reads the Appium version and builds a screen hierarchy tracker. Most commands
 * branch on that version (0.18.x, 1.x, 1.3.4 and later) and on whether the capabilities name
 * Selendroid or iOS. In web mode, page source comes from a bundled JavaScript capture script whose
 * offset and scale placeholders are filled from the measured browser frame and from a static
 * sample icon shared by every instance. webModeEnabled records the current mode, and several
 * gestures drop to native mode and restore web mode afterwards.
 */
package com.obvelor.lisa.mobile.appium.process;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.mobile.appium.AbstractScreenHierarchyTracker;
import com.obvelor.lisa.mobile.appium.ScreenJson;
import com.obvelor.lisa.mobile.appium.ScreenJsonDiff;
import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.WebViewWrapper;
import com.obvelor.lisa.mobile.appium.XPathHelper;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.driver.Action;
import com.obvelor.lisa.mobile.appium.driver.Touch;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.mobile.appium.pagesource.ITargetPredicate;
import com.obvelor.lisa.mobile.appium.testdroid.TestdroidHelper;
import com.obvelor.lisa.mobile.appium.utils.Appium;
import com.obvelor.lisa.mobile.appium.utils.WebDriverMetrics;
import com.obvelor.lisa.mobile.appium.utils.XPathFixer;
import com.obvelor.lisa.mobile.assets.Platform;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.HasTouchScreen;
import org.openqa.selenium.interactions.TouchScreen;
import org.openqa.selenium.interactions.touch.TouchActions;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteTouchScreen;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.openqa.selenium.remote.http.HttpMethod;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.w3c.dom.Element;

/**
 * MobileWebDriver is a wrapper around RemoteWebDriver that holds a few
 * methods specific to mobile applications or iPad-hosted web apps
 *
 */

public class MobileWebDriver extends RemoteWebDriver implements HasTouchScreen, TakesScreenshot {
  /**
   * The three placeholders include their single quotes, so replacing one turns a quoted literal in
   * the capture script into a bare number; for example '%BROWSER_OFFSET_X%' becomes 0 in
   * getUnscaledJson.
   */
  public static final String BROWSER_OFFSET_X = "'%BROWSER_OFFSET_X%'";
  public static final String BROWSER_OFFSET_Y = "'%BROWSER_OFFSET_Y%'";
  public static final String BROWSER_SCALE = "'%BROWSER_SCALE%'";
    
  private static final String BUILD_JSON_SCRIPT_PATH = "com/obvelor/lisa/mobile/resources/buildscreenjson.js";
  public static final String CONTEXT_NATIVE_APP = "NATIVE_APP";
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    
  /**
   * Seconds passed to the background command by goToBackground.
   */
  private static final int DEFAULT_BACKGOUND_WAIT_SEC = 5;

  /**
   * Multipliers used by computeBrowserScale and getJsonCaptureScript. The 2x and 3x values are
   * chosen by comparing the browser offset with the sample icon size. The two Selendroid values
   * are returned as the scale when no browser frame can be measured.
   */
  private static final double DEFAULT_IOS_BROWSER_SCALE = 1.0;       
  private static final double DEFAULT_IOS_BROWSER_SCALE_RETINA = 2.0;       
  private static final double DEFAULT_IOS_BROWSER_SCALE_SIX = 3.0;       
  private static final double DEFAULT_SELENDROID_BROWSER_SCALE = 1.333333332;
  private static final double DEFAULT_SELENDROID_BROWSER_SCALE_1x = 1.5;
    
  /**
   * Stays 1.0 unless getJsonCaptureScript detects a 3x or 2x device, in which case it becomes 3.0
   * or 2.0.
   */
  private double deviceScale_ = 1.0;

  
  @NonNls
  private static final String ERR_SWITCH_TO_WEB_FAILED_ANDROID = Messages.getString("MobileWebDriver.ErrSwitchToWebFailedAndroid");
  @NonNls
  private static final String ERR_SWITCH_TO_WEB_FAILED_IOS = Messages.getString("MobileWebDriver.ErrSwitchToWebFailedIos");
  /**
   * Command names used as keys in the map from getAdditionalCommands and passed to execute or
   * exec.
   */
  public static final String GET_CONTEXT_HANDLES = "getContextHandles";
  public static final String GET_CURRENT_CONTEXT_HANDLE = "getCurrentContextHandle";
  
  /**
   * Filled once by the static block and null if the resource could not be read. Every capture
   * script is built from this text by placeholder replacement, and the text itself is never
   * changed.
   */
  private static String jsonCaptureScriptUnscaled_ = null;

  // Appium Commands
  public static final String KEY_EVENT = "keyEvent";
  private static Log LOGGER = LogFactory.getLog(MobileWebDriver.class);
  public static final String PERFORM_TOUCH_ACTION = "performTouchAction";
  
  public static final String PERFORM_MULTI_TOUCH = "performMultiTouch";
  private static final String HIDE_KEYBOARD = "hideKeyboard";
  /**
   * Static, so the icon set through setSampleIcon is shared by all drivers and cleared by any
   * driver's quit. The 2x and 3x device checks return false while it is null.
   */
  private static Icon sample_icon_ = null;
    
  public static final String SET_VALUE = "setValue";
  
  public static final String SHAKE = "shake";

  public static final String STATUS = "status";
  public static final String SWITCH_TO_CONTEXT = "switchToContext";

  public static final String ROTATE = "rotate";
  public static final String BACKGROUND = "background";

    static{
        // The script is read through MobileSession's class loader and its non-empty lines are
        // concatenated with no line separator. On any failure the stack trace is printed and the
        // unscaled script stays null.
        ClassLoader classloader = MobileSession.class.getClassLoader();
        // load the unscaled capture script, skipping empty lines
        try( InputStream is = classloader.getResourceAsStream(BUILD_JSON_SCRIPT_PATH);){
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                if(line.length() > 0){
                    sb.append(line);
                }
            } 
            jsonCaptureScriptUnscaled_ = sb.toString();
            br.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /*
    * Number of attempts when waiting for an element.
    */
  private static final int TIME_OUT_IN_SECONDS = 10;

  //
  // static helpers
  //
  /**
   * determine the offset of the browser frame within the UI.
   *
   * @param driver MobileWebDriver
   *
   * @return Rectangle
   */
  private static Rectangle computeBrowserOffset(final MobileWebDriver driver) {
      // Tries up to eleven times (30000 / 3000 + 1) to find the browser element in the native page
      // source and return its rectangle. A thrown error sleeps 3 s before the next try, while a
      // missing browser element moves on at once. An interrupt or running out of tries yields a
      // zero rectangle. Selendroid PhoneGap sessions return null instead, which
      // getJsonCaptureScript turns into a zero rectangle.
      LOGGER.debug("computing browser offset");
    // get the page source and look for the browser element
    long pageSourceTimeout = 30000;
    long retryDelay = 3000;
    long nRetry = pageSourceTimeout / retryDelay + 1;
    // The post-decrement makes the last pass see nRetry equal to 0, which is how the catch block
    // tells the final failure apart: it is printed instead of being followed by a sleep.
    while (nRetry-- > 0) {
      try {
        if (isSelendroidPhonegap((DesiredCapabilities) driver.getCapabilities()) == true) {
          return null;
        }

        boolean isAndroid = isAndroid((DesiredCapabilities) driver.getCapabilities());
        String jsonStr = null;
        jsonStr = driver.getAppiumPageSource();
        // Appium 1.x returns XML, so it is converted to JSON before parsing; Android JSON is
        // parsed with a config for bounds values.
        if (Appium.isVersion1x(driver.appiumVersion) == true) {
          jsonStr = Appium.screenXMLtoJSON(jsonStr);
        }
        JSONObject rootJson = null;
          if (isAndroid == true) {
          JsonConfig jc = ScreenJsonDiff.createJsonConfigForBounds();
            rootJson = (JSONObject) JSONSerializer.toJSON(jsonStr, jc);
        } else {
            rootJson = (JSONObject) JSONSerializer.toJSON(jsonStr);
        }

        ScreenJson screenJson = new ScreenJson(rootJson);

        JSONObject browser = screenJson.findBrowserElement();
        if (browser == null) {
            LOGGER.debug("browser frame not located");
          continue;
        }
        Rectangle result = screenJson.getObjectRect(browser);
           LOGGER.debug("computeBrowserOffset located browser frame at" + result.toString());
        return result;
      } catch (Throwable th) {
        if (nRetry == 0) {
          th.printStackTrace();
        } else {
          try {
            Thread.sleep(retryDelay);
          } catch (InterruptedException ix) {
            break;
          }
        }
      }
    }

      LOGGER.debug("computing browser offset failed");
    // return default
    return new Rectangle(0, 0, 0, 0);
  }

  /**
   * @param browserOffset  incoming browser offset
   * @param driver    incoming driver
   * @return          the scale
   */
  private static double computeBrowserScale(final Rectangle browserOffset, final RemoteWebDriver driver) {
      
      // Scale is the measured browser frame width over the width of the browser element in the
      // unscaled capture (offset 0, scale 1), or 1.0 when either is unavailable. Selendroid
      // PhoneGap returns that ratio only when it was measured, else a fixed default that depends
      // on Appium 1.x. Other sessions multiply it by 3, 2 or 1 from the icon tests; an offset
      // width of 750 over a source width of 375 gives 2.0, and a 2x device then yields 4.0.
      LOGGER.debug("computing browser scale with browser offset:"+browserOffset.toString());
    String appiumVersion = ((MobileWebDriver) driver).appiumVersion;

    JSONObject json = getUnscaledJson(driver);

    ScreenJson screenJson = new ScreenJson(json);

      double result = 1.0;
    // locate browser element
    JSONObject browser = screenJson.findBrowserElement();

      if (browser != null && browserOffset.getWidth() != 0) {
      Rectangle srcFrame = screenJson.getObjectRect(browser);
      LOGGER.debug("detected browser frame:"+srcFrame.toString());
      result = browserOffset.getWidth() / srcFrame.getWidth();
    }
    if (isSelendroidPhonegap((DesiredCapabilities) driver.getCapabilities()) == true) {
       if (browser != null && browserOffset.getWidth() != 0) {
         return result;
       }
      if (Appium.isVersion1x(appiumVersion) == true) {
           LOGGER.debug("browser scale for selendroid under appium 1.x : "+DEFAULT_SELENDROID_BROWSER_SCALE_1x);
        return DEFAULT_SELENDROID_BROWSER_SCALE_1x;
      } else {
          LOGGER.debug("default selendroid browser scale : "+DEFAULT_SELENDROID_BROWSER_SCALE);
        return DEFAULT_SELENDROID_BROWSER_SCALE;
      }
    } else if (isDevicePlusSize(browserOffset, driver) == true) {
          LOGGER.debug("ios retina browser scale : "+DEFAULT_IOS_BROWSER_SCALE_SIX);
      result = result * DEFAULT_IOS_BROWSER_SCALE_SIX;
      return result;
    } else if (isDeviceRetina(browserOffset, driver) == true) {
          LOGGER.debug("ios retina browser scale : "+DEFAULT_IOS_BROWSER_SCALE_RETINA);
      result = result * DEFAULT_IOS_BROWSER_SCALE_RETINA;
      return result;
    } else {
          LOGGER.debug("default ios browser scale : "+DEFAULT_IOS_BROWSER_SCALE);
      result = result * DEFAULT_IOS_BROWSER_SCALE;
      return result;
    }
  }

  /**
   * Commands added to the executor on top of the standard WebDriver ones.
   * @return the command map
   */
  private static Map<String, CommandInfo> getAdditionalCommands(boolean isTestdroid) {
    // Each entry maps a command name to an HTTP method and path template. Placeholders such as
    // :sessionId and :id are filled from the session and from the parameters given to execute, as
    // exec(SET_VALUE, "id", ...) does in setValue.
    Map<String, CommandInfo> additionalCommands = new HashMap<>();
    additionalCommands.put(SWITCH_TO_CONTEXT, new CommandInfo("/session/:sessionId/context", HttpMethod.POST));
    additionalCommands.put(GET_CURRENT_CONTEXT_HANDLE, new CommandInfo("/session/:sessionId/context", HttpMethod.GET));
    additionalCommands.put(GET_CONTEXT_HANDLES, new CommandInfo("/session/:sessionId/contexts", HttpMethod.GET));
    additionalCommands.put(PERFORM_TOUCH_ACTION, new CommandInfo("/session/:sessionId/touch/perform", HttpMethod.POST));
    additionalCommands.put(PERFORM_MULTI_TOUCH, new CommandInfo("/session/:sessionId/touch/multi/perform", HttpMethod.POST));
    additionalCommands.put(SET_VALUE, new CommandInfo("/session/:sessionId/appium/element/:id/value", HttpMethod.POST));
    additionalCommands.put(KEY_EVENT, new CommandInfo("/session/:sessionId/appium/device/keyevent", HttpMethod.POST));
    additionalCommands.put(SHAKE, new CommandInfo("/session/:sessionId/appium/device/shake", HttpMethod.POST));
    additionalCommands.put(ROTATE, new CommandInfo("/session/:sessionId/appium/device/rotate", HttpMethod.POST));
    additionalCommands.put(BACKGROUND, new CommandInfo("/session/:sessionId/appium/app/background", HttpMethod.POST));
    additionalCommands.put(HIDE_KEYBOARD, new CommandInfo("/session/:sessionId/appium/device/hide_keyboard", HttpMethod.POST));
    return additionalCommands;
  }

  private CommandExecutor getPatchedExecutor(URL remoteAddress) {
      // Reads isTestdroid(), so isTestdroid_ must be assigned before the constructor calls this.
      return new MobileHttpCommandExecutor(this, getAdditionalCommands( isTestdroid()), remoteAddress);
  }

  private static JSONObject getUnscaledJson(RemoteWebDriver driver1) {
      JSONObject json = null;
      // Zero offsets and a scale of 1 make the script report coordinates in the web view's own
      // units. computeBrowserScale and getJsonCaptureScript(WebViewWrapper) compare these with a
      // measured frame. Unparsable output gives null.
      String script = jsonCaptureScriptUnscaled_.replace(BROWSER_OFFSET_X, "0");
                  script = script.replace(BROWSER_OFFSET_Y, "0");
                  script = script.replace(BROWSER_SCALE, "1");
      MobileWebDriver driver = (MobileWebDriver) driver1;
      String source = driver.getUnscaledPhonegapPageSource(script);
      try {
          json = (JSONObject) JSONSerializer.toJSON(source);
      } catch (JSONException jx) {
          return json = null;
      }
      return json;
  }

  public static String getUnscaledJsonCaptureScript(){
      return jsonCaptureScriptUnscaled_;
  }
  public static WebElement getWaitWebElement(MobileSession session, String targetPath) {
    // The session first translates the target path into a locator; the WebDriver overload below
    // uses the path unchanged.
    MobileWebDriver driver = (MobileWebDriver) session.getInnerWebDriver();
    String locator = session.translateTargetPath(targetPath, null);
    
    return driver.getWaitWebElement(locator);
  }
  
  public static WebElement getWaitWebElement(WebDriver driver1, String targetPath) {
    return ((MobileWebDriver) driver1).getWaitWebElement(targetPath);
  }

  /**
   * return an element, waiting a while for it to appear if necessary
   *
   * @param targetPath   xpath expression
   *
   * @return the web element, or null if not found
   */
  public WebElement getWaitWebElement(String targetPath) {
    // Runs up to TIME_OUT_IN_SECONDS lookups through the overridden findElement, which yields null
    // instead of throwing. A null result, or a pending tempWaitMs, forces another pass. The
    // temporary wait is slept once and reset to 0, so an element that was found is looked up again
    // after that delay. Each failed pass sets a one-second implicit wait, so later lookups wait on
    // the server side. After all passes the result may still be null.
    By by = XPathHelper.decideHowToFind(targetPath);
    WebElement result = null;
        for (int i = 0; i < TIME_OUT_IN_SECONDS; i++) {
      try {
        result = findElement(by);
        // Throwing here routes both retry cases into the catch block that sets the implicit wait.
        if (getTempWaitMs() > 0 || result == null) {
              Thread.sleep(getTempWaitMs());
          setTempWaitMs(0);
          throw new Exception("try again");
        }
        break;
      } catch (Exception ix) {
              manage().timeouts().implicitlyWait(1, TimeUnit.SECONDS);
      }
    }
    // Only a found element is rechecked; a timeout is ignored and the earlier element is returned.
    if (waitForTargetPresence == true && result != null) {
      try {
              WebDriverWait wait = new WebDriverWait(this, TIME_OUT_IN_SECONDS);
        wait.until(ExpectedConditions.presenceOfElementLocated(by));
      } catch (TimeoutException tx) {
        // ignored; the element found earlier is returned
      }
    }
    return result;
  }

  /**
   * Set through setWaitForTargetPresence; when true, getWaitWebElement adds a presence wait after
   * finding an element.
   */
  private boolean waitForTargetPresence = false;
  
  public void setWaitForTargetPresence(boolean x) {
    waitForTargetPresence = x;
  }
  
  private static boolean isAndroid(DesiredCapabilities desiredCapabilities_) {
    // platformName must be null or a String because of the cast, and the match ignores case, so
    // "Android" and "ANDROID" both count.
    Object platformName = desiredCapabilities_.getCapability("platformName");
    if ("android".equalsIgnoreCase((String) platformName) == true) {
      return true;
    }
    return false;
  }

  public boolean isAndroid() {
    return isAndroid(desiredCapabilities_);
  }

  public static boolean isIOS(Capabilities capabilities) {
    // Either platformName or the browser name equal to "ios", ignoring case, marks the
    // capabilities as iOS.
    Object platformName = capabilities.getCapability("platformName");
    String browserName = capabilities.getBrowserName();
    if ("ios".equalsIgnoreCase((String) platformName) == true) {
      return true;
    }
    if (browserName != null) {
      if ("ios".equalsIgnoreCase(browserName) == true) {
        return true;
      }
    }
    return false;
  }

  protected static Platform getPlatform(Capabilities desiredCapabilities) {
      /*
       * desired caps can contain the platform, or else the browser name
       */
      Object platformName = desiredCapabilities.getCapability("platformName");
      Object browserName = desiredCapabilities.getCapability("browserName");
      // The iOS test comes first, so platformName "android" with browserName "ios" gives IOS. Any
      // other platform, such as "Windows" or a missing value, throws IllegalArgumentException.
      if ("ios".equalsIgnoreCase((String) platformName) == true || browserName != null && "ios".equalsIgnoreCase((String)browserName)) {
          return Platform.IOS;
      } else if ("android".equalsIgnoreCase((String) platformName)) {
          return Platform.ANDROID;
      } else {
          throw new IllegalArgumentException(String.format("Plaform not supported: %s", platformName));
      }
  }

  /**
   * Checks if iOS PhoneGap mixed mode is enabled
   * @param desiredCapabilities the desired Capabilities objects
   * @return true if iOS PhoneGap mixed mode is set
   */
  public static boolean isIOSMixedMode(DesiredCapabilities desiredCapabilities) {
    if (isMixedMode(desiredCapabilities) && isIOS(desiredCapabilities) == true) {
      return true;
    }
    return false;
  }

  /**
   * Checks if PhoneGap mixed mode is enabled
   * @param desiredCapabilities the desired Capabilities object
   * @return true if PhoneGap mixed/default mode is set
   */
  public static boolean isMixedMode(DesiredCapabilities desiredCapabilities) {
    // The value is compared through toString ignoring case, so any object that prints as
    // MIXED_MODE qualifies; a missing capability means not mixed.
    Object applicationMode = desiredCapabilities.getCapability("Application_Mode");
    if (applicationMode == null) {
      return false;
    }
    if (applicationMode.toString().equalsIgnoreCase("MIXED_MODE")) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether phonegap:true is active
   * @param desiredCapabilities desired capabilities
   * @return true if phonegap is active
   */
  public static boolean isPhonegap(DesiredCapabilities desiredCapabilities) {
    // Accepts a Boolean true or any string equal to "true" ignoring case, since the value is
    // compared through toString.
    Object phonegap = desiredCapabilities.getCapability("phonegap");
    if (phonegap != null && phonegap.toString().equalsIgnoreCase("true")) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if the size of the web view is consistent with retina
   * @return boolean
   */
  private static boolean isDeviceRetina(Rectangle browserOffset, RemoteWebDriver driver) {
    // True only for iOS with a sample icon at least twice the offset in both height and width. For
    // example, a 375 by 603 offset against a 750 by 1334 icon passes, since 750 ≤ 750 and 1206 ≤
    // 1334.
    if (isIOS(driver.getCapabilities()) == false) {
      return false;
    }
    if (sample_icon_ != null) {
      return browserOffset.getHeight() * DEFAULT_IOS_BROWSER_SCALE_RETINA <= sample_icon_.getIconHeight() &&
          browserOffset.getWidth() * DEFAULT_IOS_BROWSER_SCALE_RETINA <= sample_icon_.getIconWidth();
    }
    return false;
  }

  /**
   * Returns true if the size of the web view is consistent with retina plus size 3x
   * @return boolean
   */
  private static boolean isDevicePlusSize(Rectangle browserOffset, RemoteWebDriver driver) {
    // Same test as isDeviceRetina with factor 3. The 375 by 603 offset fails against a 750 by 1334
    // icon because 1809 exceeds 1334.
    if (isIOS(driver.getCapabilities()) == false) {
      return false;
    }
    if (sample_icon_ != null) {
      return browserOffset.getHeight() * DEFAULT_IOS_BROWSER_SCALE_SIX <= sample_icon_.getIconHeight() &&
          browserOffset.getWidth() * DEFAULT_IOS_BROWSER_SCALE_SIX <= sample_icon_.getIconWidth();
    }
    return false;
  }

  /**
   * Checks whether the selendroid automation device is active
   * @param desiredCapabilities desired capabilities
   * @return true if selendroid is the device
   */
  public static boolean isSelendroid(DesiredCapabilities desiredCapabilities) {
    // The device capability is compared through toString, ignoring case, against "selendroid".
    Object phonegap = desiredCapabilities.getCapability("device");
    if (phonegap != null && phonegap.toString().equalsIgnoreCase("selendroid")) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether the selendroid automation mixed mode is active
   * @param desiredCapabilities desired capabilities
   * @return true if selendroid mixed mode is active
   */
  public static boolean isSelendroidMixedMode(DesiredCapabilities desiredCapabilities) {
    if (isSelendroid(desiredCapabilities) && isMixedMode(desiredCapabilities)) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether the selendroid phonegap automation is active
   * @param desiredCapabilities desired capabilities
   * @return true if selendroid is active without mixed mode
   */
  public static boolean isSelendroidPhonegap(DesiredCapabilities desiredCapabilities) {
    Object phonegap = desiredCapabilities.getCapability("device");
    // Equivalent to Selendroid without mixed mode; computeBrowserOffset and computeBrowserScale
    // treat these sessions specially.
    if (phonegap != null && phonegap.toString().equalsIgnoreCase("selendroid") && isSelendroidMixedMode(desiredCapabilities) == false) {
      return true;
    }
    return false;
  }

  /**
   * Make a MobileWebDriver (on a new session) - using the Appium server
   *
   * @param url
   * @param desiredCapabilities
   * @return the driver, or null
   * @throws ProcessingDialogCancelledException 
   */
  public static MobileWebDriver make(String url, DesiredCapabilities desiredCapabilities, boolean external, String deviceUid, boolean isIOSDevice, String androidAvd, ProgressCallback pcb) throws ProcessingDialogCancelledException {
    // Session creation is delegated to MobileSessionManager. A null session or a malformed URL
    // gives null, while cancellation from the progress dialog is rethrown.
    try {
      AppiumSession session = MobileSessionManager.INSTANCE.createSession(url, desiredCapabilities, external, deviceUid, isIOSDevice, androidAvd, pcb);
      return (session != null ? session.getDriver() : null);
    } catch ( ProcessingDialogCancelledException pdcx ) {
      throw pdcx;
    } catch (MalformedURLException mux) {
      mux.printStackTrace();
      return null;
    }
  }

  /**
   * Opens a temporary Android session to record the Appium version and the
   * browser offset in the given capabilities.
   *
   * @param url                 url
   * @param desiredCapabilities desiredCapabilities
   *
   * @return the updated desired capabilities
   * @throws ProcessingDialogCancelledException 
   */
    public static DesiredCapabilities preInitializeForSelendroid(URL url, DesiredCapabilities desiredCapabilities, boolean external, String deviceId, String androidAvd, ProgressCallback pcb) throws ProcessingDialogCancelledException {

        // Only Selendroid sessions outside mixed mode are pre-initialized; all others come back
        // untouched.
        if (isSelendroid(desiredCapabilities) == false) {
            return desiredCapabilities;
        }
        if (isSelendroidMixedMode(desiredCapabilities) == true) {
            return desiredCapabilities;
        }
        MobileWebDriver driver = null;
        try {
            // A copy is used so the probing session runs as a plain Android session. This also
            // keeps computeBrowserOffset from taking its Selendroid PhoneGap early return.
            DesiredCapabilities desiredCapabilities1 = new DesiredCapabilities(desiredCapabilities);
            desiredCapabilities1.setCapability("device", "Android");
            if (desiredCapabilities1.getCapability("testdroid_app") != null) {
                desiredCapabilities1.setCapability("testdroid_target", "android");
            } else {
                desiredCapabilities1.setCapability("automationName", "Android");
            }
            driver = MobileWebDriver.make(url.toString(), desiredCapabilities1, external, deviceId, false, androidAvd, pcb);
            if (driver != null) {
                // These values are written into the caller's capabilities object, where
                // initAppiumVersion and getJsonCaptureScript of a later driver read them instead
                // of querying again.
                desiredCapabilities.setCapability("appiumVersion", driver.appiumVersion);
                Rectangle offset = computeBrowserOffset(driver);
                driver.setBrowserOffset(offset);
                desiredCapabilities.setCapability("browserOffset", driver.getBrowserOffset());             
            }
        } catch ( final ProcessingDialogCancelledException pdcx ) {
            throw pdcx;
      } finally {
        // The probe session is always ended, even when computing the offset fails or the dialog is
        // cancelled.
        if (driver != null) {
          driver.quit();
        }
      }
    return desiredCapabilities;
  }

    /**
     * @param sessionKey
     */
    public static void release(final String sessionKey) {
        MobileSessionManager.INSTANCE.release(sessionKey);
    }

  /**
   * use an Icon to determine driver properties
   *
   * @param icon  property image
   */
  public static void setSampleIcon(Icon icon) {
    // A null icon is ignored, so only quit clears a stored icon.
    if (icon != null) {
      sample_icon_ = icon;
    }
  }

    private boolean isPhonegap = false;
    /**
     * Cached capture script with placeholders filled. quit resets it, and it stays null while no
     * sample icon is set.
     */
    private String jsonCaptureScript;
  // remember if we have gotten a page source successfully
  private boolean pageSourceReady = false;
    
  // tracks the screen hierarchy
  private AbstractScreenHierarchyTracker shTracker_;
  
  /**
   * One-shot delay in milliseconds consumed by the next getWaitWebElement, which sleeps it and
   * resets it to 0.
   */
  private int tempWaitMs;
  private RemoteTouchScreen touch;
  /**
   * Set true when setWebMode returns normally and false whenever setNativeMode runs, whatever the
   * outcome of that switch.
   */
  private boolean webModeEnabled = false;
  /**
   * Single listener notified by onExecute; registerOnTouch replaces it.
   */
  private ITouchable touchable_;

  /**
   * Fixed at construction; almost every command compares it with Appium version ranges.
   */
  private final String appiumVersion;

  /**
   * Offset of the browser frame on screen, set by getJsonCaptureScript or through
   * setBrowserOffset; null before either.
   */
  private Rectangle browserOffset_;

  /**
   * Zero until getJsonCaptureScript computes it.
   */
  private double browserScale_;

  /**
   * The capabilities passed to the constructor; getCapabilities returns them in place of the
   * server's.
   */
  private DesiredCapabilities desiredCapabilities_;

  private final boolean isTestdroid_;

  private WebDriverMetrics driverMetrics;

  /**
   * The superclass starts the session with its own executor before this body runs. The executor is
   * replaced next so that later commands, including the status call inside initAppiumVersion, can
   * reach the extra endpoints. isTestdroid_ must be set before the patched executor reads it, and
   * desiredCapabilities_ before initAppiumVersion reads it. The tracker is created last, after the
   * version and touch screen are in place.
   */
  public MobileWebDriver(final URL url, final DesiredCapabilities desiredCapabilities1) {
    super(url, desiredCapabilities1);
    isTestdroid_ = desiredCapabilities1.getCapability("testdroid_app") != null;

    // patch the executor so we can get additional commands.
    setCommandExecutor(getPatchedExecutor(url));
    desiredCapabilities_ = desiredCapabilities1;
      appiumVersion = initAppiumVersion();
      // The touch screen sends its commands through this driver's execute method, so they are
      // recorded by the metrics too.
      touch = new RemoteTouchScreen(getExecuteMethod());
      shTracker_ = AbstractScreenHierarchyTracker.make(this);
  }

  // Android
  public void back() {
    // Android BACK key code
    sendKeyEvent(4);
  }

  public Response exec(String command, String... args) {
    // Arguments are name, value pairs, and all values travel as strings; for example
    // exec(KEY_EVENT, "keycode", "4") sends {keycode: "4"}. An odd count throws
    // IllegalArgumentException.
    if (args.length % 2 != 0) {
      throw new IllegalArgumentException();
    }

    final Map<String, String> params = new HashMap<String, String>();

    for (int i = 0; i < args.length; i += 2) {
      params.put(args[i], args[i + 1]);
    }

    return execute(command, params);
  }

  @Override
  protected Response execute(String driverCommand, Map<String, ?> parameters) {
    // Every command, including those issued by the superclass, is recorded around the call;
    // endExecute is skipped when the command throws.
    getDriverMetrics().startExecute(driverCommand, parameters);
    final Response response = super.execute(driverCommand, parameters);
    getDriverMetrics().endExecute(response);
    return response;
  }

  public WebDriverMetrics getDriverMetrics() {
    // Created on first use because execute already runs while the superclass constructor is
    // starting the session, before this class has set any field.
    if(driverMetrics == null) {
      driverMetrics = new WebDriverMetrics();
    }
    return driverMetrics;
  }

  /**
   * One retry after two seconds on a WebDriverException; a second failure propagates. A null
   * script result gives null.
   */
  private String executePhonegapScript(String capturePageSourceScript) {
      Object result = null;
      try {
          result = this.executeScript(capturePageSourceScript);
      } catch (WebDriverException wdx) {
          try {
              Thread.sleep(2000);
          } catch (Exception exx) {
          }
          System.out.println("executeScript-retrying");
          result = this.executeScript(capturePageSourceScript);
      }
    return result != null ? result.toString() : null;
  }

  @Override
  public WebElement findElement(By by) {
    try {
        // Before the tracker exists, as during construction, and for non-XPath locators, the
        // lookup goes straight to Selenium.
        if (shTracker_ == null || !(by instanceof By.ByXPath)) {
            return super.findElement(by);
        }

        // A mixed-mode locator names the browser it targets, and the tracker records that browser
        // before the lookup.
        if (XPathHelper.isMixedModeLocator((By.ByXPath) by)) {
            shTracker_.setActiveBrowser_(XPathHelper.getActiveBrowserFromLocator(((By.ByXPath) by)));
        }

        if (XPathHelper.isWebAbsolutePathLocator(by)) {
            // apply the A43 Samsung XPath workaround when needed
            if (XPathFixer.needsA43SamsungFix(this)) {
                // The fix is applied and the locator rewritten only on devices that need it,
                // before it is turned into a web view locator.
                XPathFixer.FixXpathImplementation(this);
                by = XPathFixer.fixA43SamsungXPath(by);
            }
            return super.findElement(XPathHelper.makeWebViewLocator(((By.ByXPath) by)));
        }
        return super.findElement(by);
    } catch (Exception ex) {
        return null;
    }
  }

  /**
   * Bypasses the override above, so exceptions from Selenium reach the caller and no locator
   * rewriting takes place.
   */
  public WebElement findElementBase(By by) {
    return super.findElement(by);
  }

  private String getAppiumPageSource() {
    // The native XML source is read in native context, so web mode is left for the read and
    // restored in finally. A failure to restore is logged, not thrown.
    boolean switchBackToWebMode = false;
    if (inWebMode()) {
      setNativeMode();
      switchBackToWebMode = true;
    }
    try {
      return getPageSourceInternal();
    } finally {
      if (switchBackToWebMode) {
        try {
          setWebMode(getPlatform());
        } catch (LisaException ex) {
          LOGGER.error("An error occurred while switching to web mode", ex);
        }
      }
    }
  }

  /**
   * Current appium version
   * @return current appium version
   */
  public String getAppiumVersion() {
      return appiumVersion;
  }

  @Override
  public Capabilities getCapabilities() {
    // Returns the constructor's capabilities, so entries such as browserOffset and appiumVersion
    // stored by preInitializeForSelendroid are seen here. The superclass value is used only while
    // the field is still null during construction.
    if (desiredCapabilities_ != null) {
      return (Capabilities) desiredCapabilities_;
    }
    return super.getCapabilities();
  }

    public void hideKeyboard() {
    execute(HIDE_KEYBOARD);
  }

  public List<String> getContextHandles() {
    // When isTestdroid() holds, getTestdroidContextHandles checks the returned type; otherwise the
    // value is cast unchecked.
    if (isTestdroid() == true) {
      return getTestdroidContextHandles();
    }
    return (List<String>) execute(GET_CONTEXT_HANDLES).getValue();
  }

  public String getCurrentContextHandle() {
    return (String) execute(GET_CURRENT_CONTEXT_HANDLE).getValue();
  }

  private String getJsonCaptureScript() {
    // Builds the capture script on first need. The offset comes from the browserOffset capability,
    // else from computeBrowserOffset, else a zero rectangle. On a 3x or 2x device the offset's x
    // and y are multiplied and deviceScale_ is set, so (0, 64) becomes (0, 128) on a 2x device.
    // Then the offset and computeBrowserScale fill the placeholders.
    if (jsonCaptureScript == null) {
      browserOffset_ = (Rectangle) getCapabilities().getCapability("browserOffset");
      if (browserOffset_ == null) {
         browserOffset_ = computeBrowserOffset(this);  // get it from the page source
      }
            if (browserOffset_ == null) {
                browserOffset_ = new Rectangle(0, 0, 0, 0);
            }
         LOGGER.info("Browser offset: " + browserOffset_);
            if (isDevicePlusSize(browserOffset_, this)) {
                deviceScale_ = DEFAULT_IOS_BROWSER_SCALE_SIX;
                 browserOffset_.x=browserOffset_.x*3;
                 browserOffset_.y=browserOffset_.y*3;
            } else if (isDeviceRetina(browserOffset_, this)) {
                deviceScale_ = DEFAULT_IOS_BROWSER_SCALE_RETINA;
                 browserOffset_.x=browserOffset_.x*2;
                 browserOffset_.y=browserOffset_.y*2;
            }
            jsonCaptureScript = jsonCaptureScriptUnscaled_.replace(BROWSER_OFFSET_X, String.valueOf(browserOffset_.x));
            jsonCaptureScript = jsonCaptureScript.replace(BROWSER_OFFSET_Y, String.valueOf(browserOffset_.y));
      browserScale_ = computeBrowserScale(browserOffset_, this);
            LOGGER.info("Browser scale: " + browserScale_);
            jsonCaptureScript = jsonCaptureScript.replace(BROWSER_SCALE, String.valueOf(browserScale_));

            // without a sample icon the script is not cached
            if (sample_icon_ == null) {
                // Without an icon the device size is unknown, so the script is rebuilt on each
                // call until an icon is set. The fields still keep the offset and scale of the
                // last build.
                String returnScript = jsonCaptureScript;
                jsonCaptureScript = null;
                return returnScript;
            }
      }
      return jsonCaptureScript;
  }
  
  /**
   * Builds a fresh script for the given web view on each call, with no caching or device scaling
   * and without touching fields. Scale is the frame width over the unscaled browser width, or 1
   * when either is missing.
   */
  private String getJsonCaptureScript(WebViewWrapper browserJson) {
    String jsonCaptureScript;
    jsonCaptureScript = jsonCaptureScriptUnscaled_;
    Rectangle browserOffset = browserJson.getFrameRectangle();
    LOGGER.info("Browser offset: " + browserOffset);
    
      JSONObject rootJson = getUnscaledJson(this);
    ScreenJson screenJson = new ScreenJson(rootJson);
          JSONObject browser = screenJson.findBrowserElement();
    double browserScale = 1;
    if (browser != null && browserOffset.getWidth() != 0) {
      Rectangle srcFrame = screenJson.getObjectRect(browser);
      browserScale = browserOffset.getWidth() / srcFrame.getWidth();
    }

    LOGGER.info("Browser scale: " + browserScale);
    jsonCaptureScript = jsonCaptureScriptUnscaled_.replace(BROWSER_OFFSET_X, String.valueOf(browserOffset.x));
    jsonCaptureScript = jsonCaptureScript.replace(BROWSER_OFFSET_Y, String.valueOf(browserOffset.y));
    jsonCaptureScript = jsonCaptureScript.replace(BROWSER_SCALE, String.valueOf(browserScale));
    return jsonCaptureScript;
  }

  public String getOSVersion() {
    // Taken from the version capability as passed in.
    return desiredCapabilities_.getVersion();
  }
  
  /**
   * Gets PageSource
   * @return Returns XML or JSON according to the current mode
   * <ul>
   * <li>In native mode, returns the xml page source</li>
   * <li>In web mode, returns JSON object (String)</li>
   * </ul>
   * @see #getPageSourceNative()
   * @see #getPhonegapPageSource()
   */
  @Override
  public String getPageSource() {
    // The tracker, when present, answers first; the mode check below applies only when no tracker
    // was made.
    if (shTracker_ != null) {
        return shTracker_.getPageSource();
    }

    if (inWebMode() == false) {
      return getPageSourceInternal();
    }   
    return getPhonegapPageSource(); 
  }

  private String getPageSourceInternal() {
    // Until one read succeeds, up to six attempts (i from 0 to 5) are made, with three-second
    // pauses on WebDriverException. After six failures or an interrupt, one more plain read lets
    // its exception reach the caller. Once a read has succeeded, only the plain read is used.
    if (pageSourceReady == false) {
      String response = null;
      try {
        for (int i = 0; i <= 5; i++) {
          try {       
              response = super.getPageSource();
              pageSourceReady = true;
              return response;
          } catch (WebDriverException wdx) {
              Thread.sleep(3000);
          }
        }
      } catch (InterruptedException ix) {
        // interrupted; fall through to a plain read
      }
    }
    // just do a read and pass any exceptions that come
    return super.getPageSource();
  }

  /**
   * Gets the xml page source (regardless of the current mode)
   * @see #getPageSource()
   * @see #getPhonegapPageSource()
   * @return Returns XML
   */
  public String getPageSourceNative() {
    return getPageSourceInternal();
  }

  /**
   * Gets the JSON page source (regardless of the current mode)
   * @see #getPageSource()
   * @see #getPageSourceNative()
   * @return Returns JSON
   */
  private String getPhonegapPageSource() {
    // Uses the cached or rebuilt scaled script, so offsets and scale come from
    // getJsonCaptureScript.
    String pageSource = executePhonegapScript(getJsonCaptureScript());
    return pageSource;
  }
  
  /**
   * Scripted through getJsonCaptureScript(WebViewWrapper), so the cached script, offset and scale
   * fields are not affected.
   */
  public String getPhonegapPageSource(WebViewWrapper browserJson) {
    String pageSource = executePhonegapScript(getJsonCaptureScript(browserJson));
    return pageSource;
  }

  @Override
  public <X> X getScreenshotAs(OutputType<X> textOutputType) throws WebDriverException {

    // The screenshot command's value is a base64 PNG string, which the output type converts.
    Response response = execute("screenshot");
    Object value = response.getValue();
    String base64Str = value.toString();
    return textOutputType.convertFromBase64Png(base64Str);
  }
 
  /**
   * returns the scaling required for converging between
   * device-native coordinates (for input simulation) and
   * scaled display coordinates for diff analysis.
   *
   * @return  scale
   */
  public double getDeviceScale() {
    return deviceScale_;
  }
  
  public AbstractScreenHierarchyTracker getScreenTracker() {
    return shTracker_;
  }
  
  public String getStatus() {
      // initAppiumVersion searches the string form of this value for version=.
      Response rsp = exec(STATUS);
      String status = rsp.getValue().toString();
      return status;
  }
   
  public int getTempWaitMs() {
    return tempWaitMs;
  }

  public TouchScreen getTouch() {
    return touch;
  }

  /**
   * The caller supplies an already filled script; getUnscaledJson passes one with zero offset and
   * scale 1.
   */
  private String getUnscaledPhonegapPageSource(String jsonScript) {
      String pageSource = executePhonegapScript(jsonScript);
    return pageSource;
  }
  
  public void goToBackground(MobileSession sessionDriver) {
    // A RuntimeException whose message contains "never started" is only logged at info level; any
    // other is rethrown.
    int sleepSec = DEFAULT_BACKGOUND_WAIT_SEC;
    try {
      exec(BACKGROUND, "seconds", Integer.toString(sleepSec));
    } catch (RuntimeException rx) {
      if (rx.getMessage().contains("never started")) {
        LOGGER.info("Android warning: Could not return to the activity of origin.");
      } else {
        throw rx;
      }
    }
  }

    /**
     *
     * @return the Appium version taken from the capabilities, the server status
     *     or Testdroid
     */
    private String initAppiumVersion() {
      // Sources are tried in order: a non-empty appiumVersion capability, then the server status,
      // then the helper for isTestdroid sessions, which yields "" on IOException.
      if (desiredCapabilities_.getCapability("appiumVersion") != null) {
          String ver = desiredCapabilities_.getCapability("appiumVersion").toString();
          if (!ver.isEmpty()) {
              return ver;
          }
      }
      String status = "";
      if (isTestdroid() == false) {
          status = getStatus();
          // The greedy prefix takes the text after the last version= up to a comma or brace, so
          // {build={version=1.3.4, revision=x}} gives 1.3.4. No match throws RuntimeException out
          // of the constructor.
          String regexString = ".*version=([^,}]+).*";
          Pattern regex = Pattern.compile(regexString);
          Matcher matcher = regex.matcher(status);
          if (matcher.matches() == true) {
              String version = matcher.group(1);
              // A version starting with Sauce is replaced by the appium-version capability, or by
              // 0.18.2 when that is empty.
              if (version.startsWith("Sauce")) {
                  version = (String) desiredCapabilities_.getCapability("appium-version");
                  if (StrUtil.isEmpty(version) == true) {
                      version = "0.18.2";
                  }
              }
              return version;
          }
          throw new RuntimeException("Failed to parse Appium version from " + status);      
      }
      try {
          return TestdroidHelper.getAppiumVersion(desiredCapabilities_);
      } catch (IOException e) {
      }
      return "";
  }

  public boolean inWebMode() {
      return webModeEnabled;
  }

  /**
    * Determines the platform (Android or iOS) based on the caps
    *
    * @return the platform
    */
  public Platform getPlatform() {
      return getPlatform(desiredCapabilities_);
  }
  
  public boolean isIOS() {
      return isIOS(desiredCapabilities_);
  }

    // TODO: This doesn't reflect the phonegap capability
    public boolean isPhonegap() {
        return isPhonegap;
    }

  public boolean isSelendroid() {
    return isSelendroid(desiredCapabilities_);
  }

  /**
   * Performs a touch action if running against a newer version of Appium. An
   * <code>UnsupportedOperationException</code> is thrown if older versions of
   * Appium are being used.
   *
   * @param actions
   *          The touch actions to perform
   */
  public void performTouchAction(Action... actions) {
      // Touch.touchActions turns the actions into the touch/perform body; only 1.x versions send
      // it.
      if (Appium.isVersion1x(appiumVersion) == true) {
        execute(PERFORM_TOUCH_ACTION, Touch.touchActions(actions));
    } else {
        throw new UnsupportedOperationException(PERFORM_TOUCH_ACTION + " not supported on Appium " + appiumVersion);
    }
  }

  @Override
  public void quit() {
 
        // Leaves web mode first so the session ends in native context.
        if (inWebMode()) {
            setNativeMode();
        }

        // Clears the cached script and the static icon, which other drivers share.
        jsonCaptureScript = null;
        sample_icon_ = null;

        // The id is read before super.quit, since the superclass clears it. A failing quit is
        // swallowed so release still runs for the session.
        SessionId sid = this.getSessionId();
        String sessionId = (sid != null ? sid.toString() : null);
        try {
            super.quit();
        } catch (RuntimeException rex) { }
        if (sessionId != null) {
            release(sessionId);
        }
  }

  /**
   * Performs multi-touch action if running against a newer version of Appium.
   * An <code>UnsupportedOperationException</code> is thrown if older versions of
   * Appium are being used.
   *
   * @param multiTouchActions
   *          The multi touch actions to perform
   */
  public void performMultiTouchAction(Action[] ... multiTouchActions) {
    // Each argument array is one finger's chain; Touch.multiTouchActions builds the combined body.
    if (Appium.isVersion1x(appiumVersion) == true) {
      execute(PERFORM_MULTI_TOUCH, Touch.multiTouchActions(multiTouchActions));
    } else {
        throw new UnsupportedOperationException(PERFORM_TOUCH_ACTION + " not supported on Appium " + appiumVersion);
    }
  }

  public void sendKeyEvent(int keyCode) {
    // Appium 1.x gets the keyevent endpoint with the code as a string; older servers get the
    // mobile: keyevent script with an Integer.
    if (Appium.isVersion1x(appiumVersion) == true) {
      exec(KEY_EVENT, "keycode", Integer.toString(keyCode));
        } else {
      HashMap<String, Integer> params = new HashMap<String, Integer>();
            params.put("keycode", keyCode);
            executeScript("mobile: keyevent", new Object[] { params });
        }
    }

  public void setNativeMode() {
        try {
      // 0.18.x leaves the web view by script. 1.x switches to NATIVE_APP by window for Selendroid
      // and by context otherwise. Other versions send nothing. Failures are only logged, and the
      // flag is cleared in finally regardless.
      if (Appium.isVersion018x(appiumVersion) == true) {
                executeScript("mobile: leaveWebView");
      } else if (Appium.isVersion1x(appiumVersion) == true) {
                if (isSelendroid()) {
                    switchTo().window(CONTEXT_NATIVE_APP);
                } else {
          switchToContext(CONTEXT_NATIVE_APP);
                }
            }
        } catch (Exception ex) {
            LOGGER.debug("Failed to switch to native context", ex);
        } finally {
            webModeEnabled = false;
        }
    }

    public void setPhonegap(boolean UsePhoneGap) {
        isPhonegap = UsePhoneGap;
    }

  public void setTempWaitMs(int tempWaitMs) {
    this.tempWaitMs = tempWaitMs;
  }

  public void setValue(RemoteWebElement element, String value) {
    String id = element.getId();
       // 1.x sends the id as the :id path value together with the text; older servers get mobile:
       // setValue with element and value.
       if (Appium.isVersion1x(appiumVersion) == true) {
      exec(SET_VALUE, "id", id, "value", value);
        } else {
      HashMap<String, String> params = new HashMap<String, String>();
            params.put("element", id);
            params.put("value", value);
    executeScript("mobile: setValue", new Object[] { params });
        }
    }
        
    /**
     * Sets the web mode for the appium session
     *
     * @throws com.obvelor.lisa.test.LisaException Some unexpected error occurred
     */
  public void setWebMode(final Platform platform) throws LisaException {

        // In 0.18.x a failed switch to WEBVIEW falls back to visiting every window handle, ending
        // on the last one returned.
        if (Appium.isVersion018x(appiumVersion) == true) {
            try {
                switchTo().window("WEBVIEW");
            } catch (Exception ex) {
                Set<String> handles = getWindowHandles();
                for (String winHandle : handles) {
                    switchTo().window(winHandle);
                }
            }
        } else if (Appium.isVersion1x(appiumVersion) == true) {
            try {
                // Switches into every non-native context in turn, so the session ends in the last
                // web context listed.
                List<String> handles = getContextHandles();
                for (String winHandle : handles) {
                    if (winHandle.equals(CONTEXT_NATIVE_APP) == false) {
                        if (isSelendroid()) {
                            switchTo().window(winHandle);
                        } else {
              switchToContext(winHandle);
                        }
                    }
                }
            } catch (Exception ex) {
                // The message key follows the platform. A null platform gives a null message, and
                // an unsupported one is reported as a LisaException wrapping an
                // IllegalArgumentException.
                String messageKey = null;       
                if (platform != null) {
                    switch (platform) {
                        case ANDROID:
                            messageKey = ERR_SWITCH_TO_WEB_FAILED_ANDROID;
                            break;
                        case IOS:
                            messageKey = ERR_SWITCH_TO_WEB_FAILED_IOS;
                            break;
                        default:
                            try{
                                throw new IllegalArgumentException(String.format("Not supported: %s", platform));
                            }catch(IllegalArgumentException iae){
                                throw new LisaException("An error occurred", iae);
                            }
                    }
                }
              throw new LisaException(messageKey, ex);
            }
        }
        // Reached whenever no exception escapes, including for versions matching neither branch.
        webModeEnabled = true;
    }

    /**
     * 1.x uses the shake endpoint; older servers get the mobile: shake script.
     */
    public void shake() {
            if (Appium.isVersion1x(appiumVersion) == true) {
              exec(SHAKE);
            } else {
      executeScript("mobile: shake");
        }
    }
    
   
  public void swipe(int beginX, int beginY, int endX, int endY, int duration, ScreenXml screenXml) throws LisaException {
    // iOS swipes last at least 500 ms.
    if (isIOS()) {
      duration = Math.max(500, duration);
    }

    Rectangle screenRect = screenXml.getRootBounds();

    // Ratios are relative to the root bounds; for example beginX 160 on a 320-wide root gives 0.5.
    double startXRatio = (double) beginX / (double) screenRect.width;
    double startYRatio = (double) beginY / (double) screenRect.height;

    double endXRatio = (double) endX / (double) screenRect.width;
    double endYRatio = (double) endY / (double) screenRect.height;

    if (isSelendroid()) {
      boolean isWebMode = inWebMode();
      try {
        if (isWebMode) {
          setNativeMode();
        }
        // The flick speed is the travel times the duration in seconds, with a floor of 0.5 s; a
        // 200-pixel move with duration 300 gives 200 × 0.5 = 100.
        double durationSeconds = Math.max(500, duration) / 1000.0;
        int deltaX = Math.abs(beginX - endX);
        int deltaY = Math.abs(beginY - endY);
        TouchActions ta = new TouchActions(this).down(beginX, beginY).flick((int) (deltaX * durationSeconds), (int) (deltaY * durationSeconds))
                .up(endX, endY);
        ta.perform();
      } finally {
        if (isWebMode) {
          setWebMode(getPlatform());
        }
      }
    } else if (Appium.isAtLeastVersion1_3_4(appiumVersion)) {
       if (isIOS()) {
        boolean isWebMode = webModeEnabled;
        try {
          if (isWebMode) {
            setNativeMode();
          }
          if (isWebMode) {
            // In web mode the ratios are used without locating an element.
            performTouchAction(Touch.press(startXRatio, startYRatio), Touch.wait(duration), Touch.moveTo(endXRatio, endYRatio), Touch.release());
          } else {
            // The predicate skips application, window and table view nodes, so the swipe is aimed
            // at a narrower enclosing element.
            ITargetPredicate predicate = new ITargetPredicate() {
              @Override
              public boolean accept(ScreenXml screenXml, Element target) {
                String nodeName = target.getNodeName();
                return nodeName.equals("UIAApplication") == false && nodeName.equals("UIAWindow") == false && nodeName.equals("UIATableView") == false;
              }
            };

            Element swipeTarget = Gesture.getEnclosingTarget(screenXml, predicate, new Point(beginX, beginY), new Point(endX, endY));
            if (swipeTarget == null) {
              // With no enclosing target a scroll is sent, and a start below the end (beginY >
              // endY) is sent as "down".
              String direction = beginY > endY ? "down" : "up";
              HashMap<String, String> params = new HashMap<String, String>();
              params.put("direction", direction);
              executeScript("mobile: scroll", new Object[] { params });
            } else {
              String swipeTargetXPath = screenXml.getBestXPath(swipeTarget);
              RemoteWebElement webElement = (RemoteWebElement) findElement(By.xpath(swipeTargetXPath));
              LOGGER.info("Swiping inside " + swipeTargetXPath + " start: " + beginX + "," + beginY + " end: " + endX + "," + endY);
              performTouchAction(Touch.press(webElement, startXRatio, startYRatio), Touch.wait(duration), Touch.moveTo(endXRatio, endYRatio), Touch
                      .release());
            }
          }
        } finally {
          // Restore errors here are wrapped in RuntimeException, while the Selendroid branch lets
          // LisaException through.
          if (isWebMode) {
            try {
              setWebMode(getPlatform());
            } catch (Exception ex) {
              throw new RuntimeException(ex);
            }
          }
        }
      } else {
        // Non-iOS servers from 1.3.4 get absolute coordinates.
        performTouchAction(Touch.press(beginX, beginY), Touch.wait(duration), Touch.moveTo(endX, endY), Touch.release());
      }
    } else {
      HashMap<String, Object> params = new HashMap<String, Object>();
      // Older servers take mobile: swipe. iOS gets ratios as strings; other platforms get
      // coordinates capped at the root width and height. The duration is sent in seconds.
      if (isIOS() == true) {
        duration = Math.max(500, duration);
        params.put("startX", String.valueOf(((double) beginX) / (double) screenRect.width));
        params.put("startY", String.valueOf(((double) beginY) / (double) screenRect.height));
        params.put("endX", String.valueOf(((double) endX) / (double) screenRect.width));
        params.put("endY", String.valueOf(((double) endY) / (double) screenRect.height));
      } else {
        params.put("startX", Math.min(beginX, screenRect.width));
        params.put("startY", Math.min(beginY, screenRect.height));
        params.put("endX", Math.min(endX, screenRect.width));
        params.put("endY", Math.min(endY, screenRect.height));
      }
      params.put("duration", (duration / 1000.0));
      executeScript("mobile: swipe", new Object[] { params });
    }
  }

  public void swipe(RemoteWebElement element, int beginX, int beginY, int endX, int endY, int duration, int width, int height) {
     if (isIOS() == true) {
      duration = Math.max(500, duration);
    }

    // Ratios are relative to the width and height given by the caller.
    double startXRatio = (double) beginX / (double) width;
    double startYRatio = (double) beginY / (double) height;

    double endXRatio = (double) endX / (double) width;
    double endYRatio = (double) endY / (double) height;

    // Version 1.3.4 or later on non-Selendroid sessions uses touch actions: iOS presses the
    // element with ratios in native mode, and other platforms use absolute offsets on the element.
    if (Appium.isAtLeastVersion1_3_4(appiumVersion) && isSelendroid() == false) {
        if (isIOS()) {
        boolean isWebMode = webModeEnabled;
        try {
          if (isWebMode) {
            setNativeMode();
          }
          performTouchAction(Touch.press(element, startXRatio, startYRatio), Touch.wait(duration), Touch.moveTo(endXRatio, endYRatio), Touch.release());
        } finally {
          if (isWebMode) {
            try {
              setWebMode(getPlatform());
            } catch (Exception ex) {
              throw new RuntimeException(ex);
            }
          }
        }
      } else {
        performTouchAction(Touch.press(element, beginX, beginY), Touch.wait(duration), Touch.moveTo(endX, endY), Touch.release());
      }
    } else {
      if (isSelendroid()) {
        // Same flick speed rule as the other swipe: travel times the duration in seconds, with a
        // floor of 0.5 s.
        double durationSeconds = Math.max(500, duration) / 1000.0;
        int deltaX = Math.abs(beginX - endX);
        int deltaY = Math.abs(beginY - endY);
        TouchActions ta = new TouchActions(this).down(beginX, beginY).flick((int) (deltaX * durationSeconds), (int) (deltaY * durationSeconds))
                .up(endX, endY);
        ta.perform();
      } else {
 // The element id is added when it can be read; a failure leaves the swipe without an element. Web
 // mode sends absolute coordinates and native mode sends ratios, with the duration as a string of
 // seconds.
 HashMap<String, Object> params = new HashMap<String, Object>();
        try {
          String elId = element.getId();
          params.put("element", elId);
        } catch (Throwable tx) {
          // ignore
        }
        if (inWebMode()) {
          params.put("startX", beginX);
          params.put("startY", beginY);
          params.put("endX", endX);
          params.put("endY", endY);
        } else {
          params.put("startX", startXRatio);
          params.put("startY", startYRatio);
          params.put("endX", endXRatio);
          params.put("endY", endYRatio);
        }
        params.put("duration", String.valueOf((duration / 1000.0)));
        executeScript("mobile: swipe", new Object[] { params });
      }
    }
  }

  public void switchToContext(String context) {
    // Sent to the context endpoint as the name parameter.
    exec(SWITCH_TO_CONTEXT, "name", context);
    }       
    /*
     * sends the rotate command with the given arguments
     */
    public void rotate ( HashMap <String, Double> args){
        // The argument map is sent unchanged as the rotate body.
        this.execute(ROTATE, args);
    }
    
    /**
     * Pinches in on the element at the centre
     * @param el The element to perform the action on
     */ 
    public void pinch(RemoteWebElement el) {
    // The centre is the location plus half the size, and dy is half the height. Location (10, 20)
    // with size 100 by 60 gives centre (60, 50) and dy 30, so the presses use y 20 and 80 with el
    // before both fingers move to el.
    Dimension size = el.getSize();
    org.openqa.selenium.Point p = el.getLocation();
        org.openqa.selenium.Point centre = new org.openqa.selenium.Point(p.getX() + size.getWidth()/2, p.getY() + size.getHeight()/2);
        int dy = centre.getY() - p.getY();
        performMultiTouchAction(
                Touch.actions(Touch.press(el, centre.getX(), centre.getY() - dy), Touch.moveTo(el), Touch.release()), 
                Touch.actions(Touch.press(el, centre.getX(), centre.getY() + dy), Touch.moveTo(el), Touch.release()));
  } 

    /**
     * Pinches in on the coordinate
     * @param x x coordinate
     * @param y y coordinate
     */
  public void pinch(int x, int y) {
    // dy is 100 unless the upper finger would start above 0 or the lower one below the window
    // height. For example y 40 gives dy 40, so the fingers start at y 0 and 80 and both move to
    // (x, 40).
    int height = manage().window().getSize().getHeight();
    int dy = 100;
    if (y-dy < 0) {
      dy = ( y - 0 );
    } else if (y+dy > height){
      dy = height - y;
    } 
    performMultiTouchAction(
            Touch.actions(Touch.press(x, y - dy), Touch.moveTo(x, y), Touch.release()), 
            Touch.actions(Touch.press(x, y + dy), Touch.moveTo(x, y), Touch.release()));
  }

    /**
     * Expands out on the element at the centre
     * @param el The element to perform the action on
     */
    public void zoom(RemoteWebElement el) {
    // Reverse of pinch: both fingers press el and move apart to the centre minus and plus dy.
    Dimension size = el.getSize();
    org.openqa.selenium.Point p = el.getLocation();
        org.openqa.selenium.Point centre = new org.openqa.selenium.Point(p.getX() + size.getWidth()/2, p.getY() + size.getHeight()/2);
        int dy = centre.getY() - p.getY();
        performMultiTouchAction(
                Touch.actions(Touch.press(el), Touch.moveTo(el, centre.getX(), centre.getY() - dy), Touch.release()), 
                Touch.actions(Touch.press(el), Touch.moveTo(el, centre.getX(), centre.getY() + dy), Touch.release()));
  } 

    /**
     * Expands out on the coordinate
     * @param x x coordinate
     * @param y y coordinate
     */
  public void zoom(int x, int y) {
    // Same dy rule as pinch(int, int), but both fingers start at (x, y) and move to y - dy and y +
    // dy.
    int height = manage().window().getSize().getHeight();
    int dy = 100;
    if (y-dy < 0) {
      dy = ( y - 0 );
    } else if (y+dy > height){
      dy = height - y;
    } 
    performMultiTouchAction(
            Touch.actions(Touch.press(x, y), Touch.moveTo(x, y - dy), Touch.release()), 
            Touch.actions(Touch.press(x, y), Touch.moveTo(x, y + dy), Touch.release()));
  }

  /**
   * notifies the registered touchable, if any
   */
  public void onExecute() {
    // Does nothing until registerOnTouch has stored a listener.
    if (touchable_ != null) {
      touchable_.touch();
    }
  }

  public List<String> getTestdroidContextHandles() {
    Response response = execute(GET_CONTEXT_HANDLES);
    Object value = response.getValue();
    // Because of erasure the cast only checks that the value is a List, so a value that is not a
    // list becomes a WebDriverException carrying that value.
    try {
      @SuppressWarnings("unchecked")
      List<String> strings = (List<String>) value;
      return strings;
    } catch (ClassCastException ex) {
      throw new WebDriverException("Returned value cannot be converted to List<String>: " + value, ex);
    }
  }

public void registerOnTouch(ITouchable iTouchable) {
    touchable_ = iTouchable;
    
    }

  /**
   * Zero until getJsonCaptureScript has run.
   */
  public double getBrowserScale() {
    return browserScale_;
  }

  public Rectangle getBrowserOffset() {
    return browserOffset_;
  }

  /**
   * preInitializeForSelendroid uses this to store the measured offset; when first building the
   * script, getJsonCaptureScript reads the capability, not this field.
   */
  public void setBrowserOffset(Rectangle browserOffset) {
    this.browserOffset_  = browserOffset;
  }
  
  /**
   * Fixed at construction from whether the testdroid_app capability is present.
   */
  public boolean isTestdroid() {
    return isTestdroid_;
  }


}
