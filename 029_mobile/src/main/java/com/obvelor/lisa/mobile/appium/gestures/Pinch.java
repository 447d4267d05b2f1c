/*
 * Holds a two-finger pinch as start, finish and pivot points, a duration and an optional element
 * path, and can write it out as an action string or replay it as a mobile script call. `parse`
 * splits an action string into a map, which the subclass factories pass back into the constructor.
 * The constructor stores the points and then keeps the subclass's `calcZoom` result as `zoom_`.
 * `execute` scales the points, turns the zoom into a percent, resolves the optional element and
 * runs the script command that the subclass names.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.remote.RemoteWebElement;

/**
 * Pinch gesture.
 */
public abstract class Pinch extends Gesture {

    double zoom_;
    Point start_;
    Point finish_;
    Point pivot_;
    double duration_ = 0;
    String targetPath_ = null;

    /**
     * Constructor.
     * 
     * @param start the start
     * @param finish the finish
     * @param pivot the pivot
     * @param midway the midway
     * @param duration the duration
     * @param targetPath the targetPath
     */
    public Pinch(Point start, Point finish, Point pivot, Point midway, double duration, String targetPath) {
        super(midway);
        start_ = start;
        finish_ = finish;
        pivot_ = pivot;
        duration_ = duration;
        targetPath_ = targetPath;
        double rs = Point.distance(start.x, start.y, pivot_.x, pivot_.y);
        double rf = Point.distance(finish.x, finish.y, pivot_.x, pivot_.y);
        zoom_ = (rs - rf) / rs;
        // `calcZoom` is a subclass override that runs while this constructor is still running. It
        // can rely only on `start_`, `finish_` and `pivot_`, which are assigned above, and any
        // field declared in the subclass is still at its default here.
        zoom_ = calcZoom();
    }

    /**
     * Calculates the zoom factor from the distances of start and finish to the pivot.
     * @return double.
     */
    abstract public double calcZoom();

    /**
     * Generate a data map for Pinch parameters that are passed into the constructor.
     * @param action the String parameters
     * @return data map, null if the action string cannot be parsed
     */
    public static Map<String, Object> parse(String action) {
        String targetPath = null;
        Map<String, Object> pinchVars = null;
        try {
            // startX=..,startY=..,endX=..,endY=..,duration=..,zoom=..,pivot=(..,..),screen=(..,..)[,path=..]
            String[] swipeBits = action.split("=|,|\\(|\\)");
            Point start = new Point(Integer.valueOf(swipeBits[1]), Integer.valueOf(swipeBits[3]));
            Point finish = new Point(Integer.valueOf(swipeBits[5]), Integer.valueOf(swipeBits[7]));
            double duration = Double.valueOf(swipeBits[9]);
            Point pivot = new Point(Integer.valueOf(swipeBits[14]), Integer.valueOf(swipeBits[15]));
            // `midway` is half the recorded screen size, so `screen=(800,600)` gives (400,300).
            Point midway = new Point(Integer.valueOf(swipeBits[19]) / 2, Integer.valueOf(swipeBits[20]) / 2);
            int pIdx = action.indexOf(",path=");
            if (pIdx > 0) {
                // The path is cut from the raw string rather than from the split tokens, so commas
                // or brackets inside it survive.
                targetPath = action.substring(pIdx + 6);
            }
            pinchVars = new HashMap<>();
            pinchVars.put("start", start);
            pinchVars.put("finish", finish);
            pinchVars.put("duration", duration);
            pinchVars.put("pivot", pivot);
            pinchVars.put("midway", midway);
            pinchVars.put("targetPath", targetPath);
        } catch (Exception ex) {
            // Ignore
        }
        // Any failure, including a null action, too few tokens or a bad number, leaves the map
        // null, and the subclass factories then return null.
        return pinchVars;

    }

    @Override
    public String getActionString() {
        // A zero duration is written as 1.0 here, but `execute` still sends `duration_` as it is.
        double duration = (duration_ != 0 ? duration_ : 1.0);
        Rectangle screen = getScreen();
        String s = String.format(Locale.ROOT, "startX=%d,startY=%d,endX=%d,endY=%d,duration=%f,zoom=%f,pivot=(%d,%d),screen=(%d,%d)", start_.x, start_.y,
                finish_.x, finish_.y, duration, zoom_, pivot_.x, pivot_.y, screen.width, screen.height);
        if (targetPath_ != null) {
            s += ",path=" + targetPath_;
        }
        return s;
    }

    public void execute(JavascriptExecutor js, Rectangle screen) {
        HashMap<String, Object> pinchObj = new HashMap<String, Object>();
        Point newstart = toScreen(start_, screen);
        Point newfinish = toScreen(finish_, screen);
        newstart.x /= 2;
        newstart.y /= 2;
        newfinish.x /= 2;
        newfinish.y /= 2;
        pinchObj.put("startX", newstart.getX());
        pinchObj.put("startY", newstart.getY());
        pinchObj.put("endX", newfinish.getX());
        pinchObj.put("endY", newfinish.getY());
        pinchObj.put("duration", duration_);
        // Taking the absolute value makes both directions send at least 100, so a zoom of 0.5 or
        // -0.5 gives 150.
        double zoomPct = (Math.abs(zoom_) * 100) + 100;
        pinchObj.put("percent", (int) zoomPct);
        if (targetPath_ != null) {
            // The executor must be a `MobileSession`. If no element is found, the map is sent
            // without an element id.
            RemoteWebElement element = (RemoteWebElement) MobileWebDriver.getWaitWebElement((MobileSession) js,
                    targetPath_);
            if (element != null) {
                String elemId = element.getId();
                pinchObj.put("element", elemId);
            }
        }
        js.executeScript(getActionJSCommand(), new Object[] { pinchObj });
    }

    abstract public String getActionJSCommand();
}
