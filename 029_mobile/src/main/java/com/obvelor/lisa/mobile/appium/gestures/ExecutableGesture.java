/*
 * Base for gestures that run themselves against a mobile session and gesture context, returning an
 * object.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.assets.MobileSession;

import java.awt.Point;

public abstract class ExecutableGesture extends Gesture{

    public ExecutableGesture(Point pt) {
        super(pt);
    }

    abstract public Object execute(MobileSession session, GestureContext context);

}
