/*
 * Stand-in for com.bulenkov.iconloader.util.UIUtil (Konstantin Bulenkov's IconLoader, not served by any
 * registry). isRetina(): true when the default screen is drawn at twice the user-space scale or more.
 */
package com.bulenkov.iconloader.util;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;

public class UIUtil {
    private UIUtil() {
    }

    public static boolean isRetina() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        try {
            GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration();
            AffineTransform t = gc.getDefaultTransform();
            return t.getScaleX() >= 2.0 || t.getScaleY() >= 2.0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
