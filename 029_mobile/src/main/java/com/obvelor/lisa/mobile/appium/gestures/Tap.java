/*
 * Models a single or double tap on a mobile screen, aimed either at a target path (an xpath or a
 * name(...) form) or at a point on the screen, and converts between taps and textual action
 * strings. The execute method picks a route from the session kind. With Appium and a path, it
 * finds and caches the element, then clicks it, sends "mobile: tap" at its location, or taps the
 * centre taken from the cached screen XML. Appium point taps use TouchActions or a scaled "mobile:
 * tap", and Perfecto sessions pass the tap to the session's own click.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.XPathHelper;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.Profiler;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.touch.TouchActions;

public class Tap extends ExecutableGesture {

  /**
   * Tag names, compared in upper case, for which a displayed element on iOS is tapped at its
   * computed centre instead of through WebElement.click.
   */
  private static final Set<String> BAD_IOS_NODES = ArrayUtils.asSet("INPUT", "A", "P", "UIATEXTFIELD", "UIASECURETEXTFIELD");

  protected UITarget target_;
  /**
   * Filled lazily by the first Appium execute and reused by later calls, so setTargetElement can
   * skip the lookup.
   */
  protected WebElement targetElement_;
  protected String targetPath_;
  protected Point tapPoint_;
  protected boolean doubleTap_ = false;

  public Tap(Point tapPt, UITarget target, Point midpoint) {
    super(midpoint);
    target_ = target;
    tapPoint_ = tapPt;
  }

  public Tap(Point tapPoint, Point midpoint) {
    super(midpoint);
    tapPoint_ = tapPoint;
  }

  protected Tap(String targetPath) {
    this(targetPath, false);
  }

  /**
   * Path-based taps have no recorded screen, so the superclass gets the origin as midpoint. A
   * "name(OK)" path keeps only "OK": the first substring drops "name(" and the second drops the
   * closing parenthesis.
   */
  protected Tap(String targetPath, boolean doubleTap) {
    super(new Point(0, 0));
    doubleTap_ = doubleTap;
    if (targetPath.startsWith("name(") && targetPath.endsWith(")")) {
      targetPath = targetPath.substring(5);
      targetPath_ = targetPath.substring(0, targetPath.length() - 1);
    } else {
      if (targetPath != null) {
        targetPath_ = targetPath;
      }
    }
  }

  public String getTargetPath() {
    return targetPath_;
  }

  public void setTargetPath(String path) {
    targetPath_ = path;
  }

  public void setTargetElement(WebElement targetElement) {
    targetElement_ = targetElement;
  }

  /**
   * Clearing the path sends the next execute down the coordinate branch, so the tap goes to pt
   * rather than to an element.
   */
  public void convertToPreciseTap(Point pt) {
    targetPath_ = null;
    tapPoint_ = pt;
  }

  /**
   * Parses the formats written by getActionString and a few more, returning null for an
   * unparseable coordinate string or an empty one. The "tap" check comes first, and neither
   * "ptap=" nor "path=" starts with "tap".
   */
  public static Tap fromActionString(String action) {
    boolean doubleTap = false;
    if (!action.startsWith("tap")) {
      if (action.startsWith("ptap=")) {
        try {
          // "ptap=10,20,30,40" splits into ptap,10,20,30,40, giving tap point (10,20) and midpoint
          // (30,40).
          String[] bits = action.split("=|,");
          Point tappoint = new Point(Integer.valueOf(bits[1]), Integer.valueOf(bits[2]));
          Point midpoint = new Point(Integer.valueOf(bits[3]), Integer.valueOf(bits[4]));
          return new Tap(tappoint, midpoint);
        } catch (Exception ex) {
          return null;
        }
      } else {
        // Takes the text between the first '=' and ",duration" as the path; any duration value is
        // dropped and the tap is single.
        if (action.contains(",duration")) {
          String tap = action.substring(0, action.indexOf(",duration"));
          String targetpath = tap.substring(tap.indexOf('=') + 1);
          return new Tap(targetpath, doubleTap);
        } else {
          if (action.startsWith("path=")) {
            String tp = action.substring(5);
            int idx = tp.indexOf(",tapCount=");
            if (idx > -1) {
              // Only an exact tapCount of 2 makes a double tap; any other count is cut off with
              // the suffix and stays single.
              if (tp.contains("tapCount=2")) {
                doubleTap = true;
              }
              tp = tp.substring(0, idx);
            }
            return new Tap(tp, doubleTap);
          } else {
            if (action.startsWith("xpath(")) {
              int idx = action.indexOf(",tapCount=");
              if (idx > -1) {
                if (action.contains("tapCount=2")) {
                  doubleTap = true;
                }
                action = action.substring(0, idx);
              }
              return new Tap(action, doubleTap);
            } else {
              if (action.length() > 0) {
                return new Tap(action);
              }
            }
          }
        }
      }
    } else {
      Point tapPoint;
      Point midway;
      try {
        // "tap=(100,200),screen=(1080,1920)" splits into tap,"",100,200,"",screen,"",1080,1920, so
        // indexes 2 and 3 are the point and 7 and 8 the screen size, which is halved to give
        // midpoint (540,960).
        String[] swipeBits = action.split("=|,|\\(|\\)");
        tapPoint = new Point(Integer.valueOf(swipeBits[2]), Integer.valueOf(swipeBits[3]));
        midway = new Point(Integer.valueOf(swipeBits[7]) / 2, Integer.valueOf(swipeBits[8]) / 2);
      } catch (Exception ex) {
        return null;
      }
      return new Tap(tapPoint, midway);
    }
    return null;
  }

  public String getActionString() {
    if (target_ != null) {
      // Windows, pickers, web views and calendar, time picker or action bar paths are recorded by
      // coordinates plus screen size rather than by path. Any other target is written as "path=".
      if (target_.getType().equals("UIAWindow") || target_.getType().equals("UIAPickerWheel") || target_.getType().equals("UIAPicker")
          || target_.getType().equals("UIAWebView")
          || (target_.getXpath() != null && (target_.getXpath().contains("CalendarView") || target_.getXpath().contains("timepicker") || target_
              .getXpath().contains("android.app.ActionBar")))) {
        Rectangle screenRect = getScreen();
        return String.format("tap=(%d,%d),screen=(%d,%d)", (int) tapPoint_.getX(), (int) tapPoint_.getY(), screenRect.width, screenRect.height);
      } else {
        return String.format("path=%s", target_.getTarget());
      }
    } else {
      if (targetPath_ != null) {
        return String.format("path=%s", targetPath_);
      }
    }
    return null;
  }

  /**
   * Prefers the page source already held by the context and fetches it from the session only when
   * absent; no test state is passed.
   */
  public Object execute(MobileSession driver, GestureContext context) {
    String pageSource = context.getPageSource();
    if (pageSource == null) {
      pageSource = driver.getPageSource();
    }
    execute(null, driver, context.getScreen(), pageSource, null);
    return null;
  }

  public void execute(TestExec ts, MobileSession session, Rectangle screen, String jsonScreenDescriptor, String capturedScreenJson)
      throws IllegalArgumentException {
    Profiler p = Profiler.start(this, "Tap.execute");
    try {
      // Paths whose last element is filtered by isValidTarget do nothing at all.
      if (!isValidTarget()) {
        return;//nop
      }
      if (targetPath_ != null && session.isAppium()) {//coming from a textual xpath path
        if (targetElement_ == null) {
          targetElement_ = MobileWebDriver.getWaitWebElement(session, targetPath_);
        }
        if (targetElement_ == null) {
          throw new IllegalArgumentException("Cannot find target element for tap " + this);
        }
        boolean isPerfectoAppium = session.isPhonegapAppium();
        // Phonegap Appium sessions skip the visibility query and count the element as displayed.
        boolean isDisplayed = isPerfectoAppium ? true : targetElement_.isDisplayed();
        boolean isIOS = session.isIOS();
        if (!isDisplayed && session.isSelendroid()) {//can be invisible but just way outside the screen
          org.openqa.selenium.Point location = targetElement_.getLocation();
          // Selendroid may report off-screen elements as hidden, so an element whose top-left lies
          // in (0, width] by (0, height] counts as displayed.
          isDisplayed = location != null && location.x > 0 && location.y > 0 && location.x <= screen.width && location.y <= screen.height;
        }
        // On non-iOS a hidden element that is still on screen is tapped through "mobile: tap" at
        // its top-left corner, not its centre; off-screen elements raise
        // ElementNotVisibleException.
        if (!isDisplayed && !isIOS) {
          org.openqa.selenium.Point location = targetElement_.getLocation();
          if (location != null && location.x > 0 && location.y > 0 && location.x <= screen.width && location.y <= screen.height) {
            HashMap<String, Double> args = new HashMap<String, Double>();
            args.put("x", (double) location.x);
            args.put("y", (double) location.y);
            if (doubleTap_) {
              args.put("tapCount", 2.0);
            }
            session.executeScript("mobile: tap", args);
          } else {
            throw new ElementNotVisibleException("element:" + targetPath_ + " is not visible");
          }
        } else {
          // True only for Phonegap sessions that are neither Selendroid nor Android.
          boolean sendPreciseTap = session.isPhonegap() && !session.isSelendroid() && !(session.isAndroid() && session.isPhonegap());
          if (!sendPreciseTap && isIOS && !isPerfectoAppium) {
            String tagName = targetElement_.getTagName();
            sendPreciseTap = BAD_IOS_NODES.contains(tagName.toUpperCase());
          }
          try {
            if (sendPreciseTap) {
              sendAsPreciseTap(session, capturedScreenJson);
              if (doubleTap_) {
                sendAsPreciseTap(session, capturedScreenJson);
              }
            } else {
              // Android double taps are only logged and no click is sent.
              if (session.isAndroid() && doubleTap_) {
                LOGGER.warn("Double tap is Android is not supported by Appium.");
              } else {
                targetElement_.click();
                if (doubleTap_) {
                  targetElement_.click();
                }
              }
            }
          } catch (WebDriverException ex) {
            // In mixed-mode Selendroid one single retry is made with the same method and any
            // failure of it is ignored. In all other sessions the WebDriverException is not
            // rethrown.
            if (session.isMixedMode() && session.isSelendroid()) {
              try {
                if (sendPreciseTap) {
                  sendAsPreciseTap(session, capturedScreenJson);
                } else {
                  targetElement_.click();
                }
              } catch (Exception e) {
              }
            }
          }
        }
        if (ts != null) {
          // Publishes the tapped element to the test state so later steps can read it under this
          // key.
          ts.setStateObject("lisa.hidden.mobile.target", targetElement_);
        }
      } else {
        if (session.isAppium()) {
          // A tap by coordinates must run in the native context, so an active web context is left
          // first and restored in the finally block even when the touch fails.
          if (session.isMixedMode()) {
            MobileWebDriver driver = (MobileWebDriver) session.getInnerWebDriver();
            String browser = driver.getScreenTracker().getActiveBrowser();
            if (browser != null) {
              driver.getScreenTracker().goNative();
            }
            try {
              Point click = toScreen(tapPoint_, screen);
              TouchActions down = new TouchActions(driver).down(click.x, click.y);
              TouchActions up = new TouchActions(driver).up(click.x, click.y);
              down.perform();
              up.perform();
            } finally {
              if (browser != null) {
                driver.getScreenTracker().goWeb(browser);
              }
            }
          } else {
            // Stays 1 unless the session is Phonegap, so plain Appium taps use screen coordinates
            // unchanged.
            double scale = 1d;
            Point click = toScreen(tapPoint_, screen);
            if (session.isPhonegap()) {
              MobileWebDriver driver = (MobileWebDriver) session.getInnerWebDriver();
              scale = driver.getBrowserScale();
              Rectangle offset = driver.getBrowserOffset();
              if (session.isSelendroid()) {
                // Coordinates are divided by the browser scale and then shifted by the scaled
                // offset. With click (600,1000), scale 2 and offset (0,100), down and up land at
                // (300,450).
                TouchActions down = new TouchActions(driver)
                    .down((int) ((click.x / scale)) - (int) (offset.x / scale), (int) ((click.y / scale)) - (int) (offset.y / scale));
                TouchActions up = new TouchActions(driver).up((int) (click.x / scale) - (int) (offset.x / scale),
                    (int) (click.y / scale) - (int) (offset.y / scale));
                down.perform();
                up.perform();
                return;
              }
            }
            HashMap<String, Double> args = new HashMap<String, Double>();
            args.put("x", click.getX() / scale);
            args.put("y", click.getY() / scale);
            if (doubleTap_) {
              args.put("tapCount", 2.0);
            }
            session.executeScript("mobile: tap", args);
          }
        } else {
          // Perfecto gets the path, the point and both screen descriptors and resolves the target
          // itself; other non-Appium sessions do nothing.
          if (session.isPerfecto()) {
            ((PerfectoMobileSession) session).click(targetPath_, tapPoint_, jsonScreenDescriptor, capturedScreenJson);
          }
        }
      }
    } finally {
      // The profiler is finished on every exit, including the early returns and thrown exceptions.
      if (p != null) {
        p.finish(null);
      }
    }
  }

  protected void sendAsPreciseTap(MobileSession js, String screenJson) {
    sendAsPreciseTap(js, screenJson, 0d);
  }

  /**
   * Finds the element centre from the cached screen XML rather than from the driver. Any failure
   * is logged and then surfaces as ElementNotVisibleException naming the path. A duration of 0 or
   * less sends no duration key.
   */
  protected void sendAsPreciseTap(MobileSession session, String screenJson, double duration) {
    Point tapPoint = null;
    try {
      if (session.augmentXPaths()) {
        // Called only for its effect of refreshing the cached screen XML before the path is
        // resolved against it.
        session.getPageSourceAsXml();
      }
      String path = session.translateTargetPath(targetPath_, null);
      path = session.getCachedScreenXml().getXPathFromName(path);
      tapPoint = session.getCachedScreenXml().getTargetCenter(path);
      if (session.isAppium()) {
        MobileWebDriver driver = (MobileWebDriver) session.getInnerWebDriver();
        double scale = driver.getDeviceScale();
        // convert from device pixels to the driver's coordinate space
        if (scale > 1) {
          // With device scale 2 a centre of (400,800) becomes (200,400); scales of 1 or below
          // leave the point as is.
          tapPoint.x = (int) (tapPoint.x / scale);
          tapPoint.y = (int) (tapPoint.y / scale);
        }
      }
    } catch (Throwable t) {
      LOGGER.error(t);
    }
    if (tapPoint != null) {
      HashMap<String, Double> args = new HashMap<String, Double>();
      args.put("x", tapPoint.getX());
      args.put("y", tapPoint.getY());
      if (duration > 0) {
        args.put("duration", duration);
      }
      session.executeScript("mobile: tap", args);
    } else {
      throw new ElementNotVisibleException(targetPath_);
    }
  }

  @Override
  public String getActionVerb() {
    throw new NotImplementedException();
  }

  @Override
  public String getActionDescription() {
    // Gives "Tap" followed by the path's type and quoted name when XPathHelper finds them, or "Tap
    // Screen" for coordinate taps.
    String descr = "Tap";
    if (targetPath_ != null) {
      String targetType = XPathHelper.getType(targetPath_);
      if ((targetType != null) && (targetType.length() > 0)) {
        descr += " " + targetType;
      }
      String targetName = XPathHelper.getName(targetPath_);
      if ((targetName != null) && (targetName.length() > 0)) {
        descr += " '" + targetName + "'";
      }
    } else {
      descr += " Screen";
    }
    return descr;
  }

  protected boolean isValidTarget() {
    // Rejects paths whose last element is in notSupportedTargetsFilter; when there is no last
    // element, as for coordinate taps, the superclass decides.
    String lastElement = XPathHelper.getLastPathElement(targetPath_);
    if (lastElement != null) {
      return !notSupportedTargetsFilter.contains(lastElement);
    }
    return super.isValidTarget();
  }

  public Point getTapPoint() {
    // Returns a copy, so callers cannot move the stored point.
    return new Point(tapPoint_);
  }

  /**
   * Last path elements, matched case-sensitively, that isValidTarget treats as untappable.
   */
  static List<String> notSupportedTargetsFilter = Arrays.asList("list", "scroll");
}
