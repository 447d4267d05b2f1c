/*
 * Registers iOS UI automation element types with their gestures. Cells, buttons, links and
 * switches are tappable. Sliders and picker wheels get gestures given by bare names rather than
 * Verb values. Switches are also settable, and plain and secure text fields take keys. Windows,
 * tables, alerts, keyboards, bars and similar container or indicator types are listed as non-view
 * types.
 */
package com.obvelor.lisa.mobile.crawler.dialect;

import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.pagesource.IOSPageSourceConstants;
import com.obvelor.lisa.mobile.crawler.GestureConstants;
import com.obvelor.lisa.mobile.utils.ArrayUtils;

import java.util.Set;

public class IOSGestureDialect extends AbstractGestureDialect implements IOSPageSourceConstants, GestureConstants {

    public static final IGestureDialect instance = new IOSGestureDialect();

    public static final char IOS_SECURE_CHAR = '\u2022';

    private IOSGestureDialect() {
        add("UIATableCell", Verb.TapElement);
        add("UIAButton", Verb.TapElement);
        add("UIALink", Verb.TapElement);
        add("UIASwitch", Verb.TapElement);

        // Registered by name; since they are neither SendKeys nor SetValue, they never make an
        // element a data target.
        add("UIASlider", "SwipeSliderLeft");
        add("UIASlider", "SwipeSliderRight");
        add("UIAPickerWheel", "TapPickerWheelUp");
        add("UIAPickerWheel", "TapPickerWheelDown");

        add("UIASwitch", Verb.SetValue);

        add("UIATextField", Verb.SendKeys);
        add("UIASecureTextField", Verb.SendKeys);
    }

    private static final Set<String> NON_VIEW_TYPES = ArrayUtils.asSet(
            "UIAActionSheet",
            "UIAActivityIndicator",
            "UIAAlert",
            "UIAElement",
            "UIAKey",
            "UIAKeyboard",
            "UIAPageIndicator",
            "UIAPopover",
            "UIAProgressIndicator",
            "UIAStatusBar",
            "UIATableView",
            "UIAWindow",
            "UIANavigationBar"
    );

    @Override
    public Set<String> getNonViewTypes() {
        return NON_VIEW_TYPES;
    }

}
