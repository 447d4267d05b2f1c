package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.Verb;

import java.awt.Point;
import java.util.Map;

/**
 * Pinch close.
 */
public class PinchClose extends Pinch {

    /**
     * Script command name passed to executeScript for a closing pinch.
     */
    final static String JS_CMD = "mobile: pinchClose";

    /**
     * Creates specified class instance from specified action string.
     * 
     * @param action the String action
     * @return the Gesture.
     */
    public static PinchClose fromActionString(String action) {
        // A null map means the action string could not be parsed, and the factory then returns
        // null.
        Map<String, Object> pv = parse(action);
        if (pv != null) {
            return new PinchClose((Point) pv.get("start"), (Point) pv.get("finish"), (Point) pv.get("pivot"), (Point) pv.get("midway"),
                    (Double) pv.get("duration"), (String) pv.get("targetPath"));
        }
        return null;
    }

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
    public PinchClose(Point start, Point finish, Point pivot, Point midway, double duration, String targetPath) {
        super(start, finish, pivot, midway, duration, targetPath);
    }

    @Override
    public double calcZoom() {
        // Closing moves the finish nearer the pivot, so rs is larger than rf and the result is
        // positive; start 100 from the pivot and finish 40 from it gives 0.6.
        double rs = Point.distance(start_.x, start_.y, pivot_.x, pivot_.y);
        double rf = Point.distance(finish_.x, finish_.y, pivot_.x, pivot_.y);
        return (rs - rf) / rs;
    }

    @Override
    public String getActionJSCommand() {
        return JS_CMD;
    }

    @Override
    public String getActionVerb() {
        return Verb.PinchClose.toString();
    }

    @Override
    public String getActionDescription() {
        return "Zoom Out";
    }
}
