package com.ca.l2w.gui;

import net.java.balloontip.BalloonTip;

/**
 * Shows a balloon as the tool tip of the component it is attached to.
 */
public final class ToolTipUtils {

    private ToolTipUtils() {
    }

    /**
     * The balloon shows when the mouse rests on its component for initialDelay ms and hides after
     * showDelay ms or when the mouse leaves.
     */
    public static void balloonToToolTip(BalloonTip balloon, int initialDelay, int showDelay) {
        net.java.balloontip.utils.ToolTipUtils.balloonToToolTip(balloon, initialDelay, showDelay);
    }
}
