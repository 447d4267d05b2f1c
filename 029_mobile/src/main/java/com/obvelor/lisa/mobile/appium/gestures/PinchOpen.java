package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.Verb;

import java.awt.Point;
import java.util.Map;

/**
 * Pinch open.
 */
public class PinchOpen extends Pinch {

    /**
     * Script command name passed to executeScript for an opening pinch.
     */
    final static String JS_CMD = "mobile: pinchOpen";

    /**
     * Creates specified class instance from specified action string.
     * 
     * @param action the String action
     * @return the Gesture.
     */
    public static PinchOpen fromActionString(String action) {
        // A null map means the action string could not be parsed, and the factory then returns
        // null.
        Map<String, Object> pv = parse(action);
        if (pv != null) {
            return new PinchOpen((Point) pv.get("start"), (Point) pv.get("finish"), (Point) pv.get("pivot"), (Point) pv.get("midway"),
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
    public PinchOpen(Point start, Point finish, Point pivot, Point midway, double duration, String targetPath) {
        super(start, finish, pivot, midway, duration, targetPath);
    }

    @Override
    public double calcZoom() {
        // Opening moves the finish away from the pivot, so rf is larger than rs and the result is
        // positive; start 40 from the pivot and finish 100 from it gives 1.5.
        double rs = Point.distance(start_.x, start_.y, pivot_.x, pivot_.y);
        double rf = Point.distance(finish_.x, finish_.y, pivot_.x, pivot_.y);
        return (rf - rs) / rs;
    }

    @Override
    public String getActionJSCommand() {
        return JS_CMD;
    }

    @Override
    public String getActionVerb() {
        return Verb.PinchOpen.toString();
    }

    @Override
    public String getActionDescription() {
        return "Zoom In";
    }
}
