package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.Dimension;

public interface RecorderConstants {

    /** An approximate size of the iPhone 3GS. */
    public static final Dimension IPHONE_3GS_SIZE = new Dimension(320, 480);

    /** An approximate size of the iPhone 4S. */
    public static Dimension IPHONE_4S_SIZE = new Dimension(640, 960);

    /** Scaling factors */
    public static final double [] scales = new double [] { 2d, 1d, .75d, .5d, .25d };

    /** The description of the scaling factors */
    @NonNls
    public static final String [] zooms = new String[] { "200%", "100%", "75%", "50%", "25%" };

}
