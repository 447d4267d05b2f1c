/*
 * Element and attribute names for Selendroid native page source: the translator uses them to
 * recognise the dialect and to read element bounds from rect children.
 */
package com.obvelor.lisa.mobile.appium.pagesource;

public interface SelendroidNativePageSourceConstants {

    public static final String VIEWS = "views";
    public static final String RECT = "rect";

    public static final String X_ATTR = "x";
    public static final String Y_ATTR = "y";
    public static final String WIDTH_ATTR = "width";
    public static final String HEIGHT_ATTR = "height";

}
