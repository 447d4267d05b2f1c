/*
 * Registers the Android widget classes that can be tapped, and marks CheckBox and RadioButton as
 * also settable, which makes them data targets. Layouts and plain views are listed as non-view
 * types. The single instance is built eagerly when the class loads.
 */
package com.obvelor.lisa.mobile.crawler.dialect;

import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.pagesource.AndroidPageSourceConstants;
import com.obvelor.lisa.mobile.utils.ArrayUtils;

import java.util.Set;

public class AndroidGestureDialect extends AbstractGestureDialect implements AndroidPageSourceConstants {

    public static final IGestureDialect instance = new AndroidGestureDialect();

    private AndroidGestureDialect() {
        add("android.widget.TextView", Verb.TapElement);
        add("android.widget.Button", Verb.TapElement);
        add("android.widget.CheckBox", Verb.TapElement);
        add("android.widget.RadioButton", Verb.TapElement);
        add("android.widget.Spinner", Verb.TapElement);
        add("android.widget.CheckedTextView", Verb.TapElement);

        add("android.widget.CheckBox", Verb.SetValue);
        add("android.widget.RadioButton", Verb.SetValue);
    }

    /**
     * Initialized after instance, so the constructor must not read this set; it is only read later
     * through getNonViewTypes.
     */
    private static final Set<String> NON_VIEW_TYPES = ArrayUtils.asSet(
            "android.widget.FrameLayout",
            "android.widget.LinearLayout",
            "android.widget.RelativeLayout",
            "android.widget.TableLayout",
            "android.widget.TableRow",
            "android.view.View"
    );

    @Override
    public Set<String> getNonViewTypes() {
        return NON_VIEW_TYPES;
    }
}
