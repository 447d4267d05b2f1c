/*
 * Holds a two-finger rotation as a start point, a pivot, an angle in degrees and a duration. It is
 * built either directly or from an action string through `fromActionString`, and `getActionString`
 * writes it back in the same key layout. `execute` scales the points to the live screen and passes
 * a map of doubles to the session driver's `rotate` method rather than to a script command.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Locale;

import org.openqa.selenium.JavascriptExecutor;

/**
 * Rotate gesture.
 */
public class Rotate extends Gesture {

    double angle_;
    double duration_ = 0;
    Point start_;
    Point pivot_;

    /**
     * Creates specified class instance from specified action string.
     * 
     * @param action the String action
     * @return the Gesture.
     */
    public static Rotate fromActionString(String action) {
        Point start;
        double angle;
        double duration;
        Point pivot;
        Point midway;
        try {
            // x=..,y=..,radius=..,rotation=..,duration=..,pivot=(..,..),screen=(..,..)
            String[] swipeBits = action.split("=|,|\\(|\\)");
            start = new Point(Integer.valueOf(swipeBits[1]), Integer.valueOf(swipeBits[3]));
            // Degrees become radians using 3.14 as pi, and the constructor converts back with the
            // same constant, so `rotation=90` gives 1.57 here and 90 again in `angle_`.
            angle = Double.valueOf(swipeBits[7]) * 3.14 / 180;
            duration = Double.valueOf(swipeBits[9]);
            pivot = new Point(Integer.valueOf(swipeBits[12]), Integer.valueOf(swipeBits[13]));
            // With `pivot=(..,..)` and `screen=(..,..)`, the empty tokens between adjacent
            // separators put the pivot at indexes 12–13 and the screen at 17–18. `midway` is half
            // the screen, so `screen=(800,600)` gives (400,300).
            midway = new Point(Integer.valueOf(swipeBits[17]) / 2, Integer.valueOf(swipeBits[18]) / 2);
        } catch (Exception ex) {
            // Any parse failure, including a null action or too few tokens, yields no gesture
            // instead of an exception.
            return null;
        }
        return new Rotate(start, angle, pivot, midway, duration);
    }

    /**
     * Constructor.
     * 
     * @param startPt the startPt
     * @param angle the angle
     * @param pivot the pivot
     * @param midway the midway
     * @param duration the duration
     */
    public Rotate(Point startPt, double angle, Point pivot, Point midway, double duration) {
        super(midway);
        pivot_ = pivot;
        start_ = startPt;
        angle_ = angle;
        if (Math.abs(angle_) > 3.14) {
            angle_ = angle_ % 3.14;
        }
        angle_ = (angle * 180) / 3.14;
        duration_ = duration;
        // Angles below -180 degrees are moved up by a full turn, so -270 becomes 90.
        if (angle_ < -180.0) {
            angle_ = 360 + angle_;
        }
    }

    @Override
    public String getActionString() {
        // The radius is the distance from `start_` to the point held by the superclass, truncated
        // to an int. The parser skips this token when reading the string back.
        int radius = (int) start_.distance(pt_);
        return String.format(Locale.ROOT, "x=%d,y=%d,radius=%d,rotation=%d,duration=%f,pivot=(%d,%d),screen=(%d,%d)", start_.x, start_.y, radius,
                (int) angle_, duration_, pivot_.x, pivot_.y, getScreen().width, getScreen().height);
    }

    public void execute(JavascriptExecutor js, Rectangle screen) {
        HashMap<String, Double> rotateObject = new HashMap<String, Double>();
        Point newstart = toScreen(start_, screen);
        Point newpivot = toScreen(pivot_, screen);
        // Both points are converted to the given screen and halved before the radius is measured,
        // so the radius is taken between the halved points.
        newstart.x /= 2;
        newstart.y /= 2;
        newpivot.x /= 2;
        newpivot.y /= 2;
        int radius = (int) newstart.distance(newpivot);
        rotateObject.put("x", newstart.getX());
        rotateObject.put("y", newstart.getY());
        // The map is typed to `Double`, so the whole-pixel radius and the touch count of 2.0 are
        // stored as doubles as well.
        rotateObject.put("radius", (double) radius);
        rotateObject.put("rotation", angle_);
        rotateObject.put("duration", duration_);
        // The executor must be a `MobileSession` whose inner driver is a `MobileWebDriver`.
        rotateObject.put("touchCount", 2.0);
        ((MobileWebDriver) ((MobileSession) js).getInnerWebDriver()).rotate(rotateObject);
    }

    @Override
    public String getActionVerb() {
        return Verb.Rotate.toString();
    }

    @Override
    public String getActionDescription() {
        return "Rotate";
    }
}
