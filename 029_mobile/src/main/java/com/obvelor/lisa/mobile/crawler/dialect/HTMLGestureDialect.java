/*
 * Describes gestures for HTML page sources, where type keys are XPath fragments. Plain tags such
 * as DIV are tappable, checkbox and radio inputs are tappable and settable, and text and password
 * inputs accept keys, so those four input kinds are data targets. Unlike the base class, it
 * decides views by an attribute rather than by node name.
 */
package com.obvelor.lisa.mobile.crawler.dialect;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.pagesource.HTMLPageSourceConstants;
import com.obvelor.lisa.mobile.utils.ArrayUtils;

import java.util.Set;

import org.w3c.dom.Element;

public class HTMLGestureDialect extends AbstractGestureDialect implements HTMLPageSourceConstants {

    public static final IGestureDialect instance = new HTMLGestureDialect();

    private HTMLGestureDialect() {
        add("DIV", Verb.TapElement);
        add("SPAN", Verb.TapElement);
        add("P", Verb.TapElement);
        add("INPUT[@type='button']", Verb.TapElement);
        add("INPUT[@type='checkbox']", Verb.TapElement);
        add("INPUT[@type='radio']", Verb.TapElement);

        add("INPUT[@type='checkbox']", Verb.SetValue);
        add("INPUT[@type='radio']", Verb.SetValue);

        add("INPUT[@type='text']", Verb.SendKeys);
        add("INPUT[@type='password']", Verb.SendKeys);
    }

    private static final String INPUT_BUTTON = "INPUT[@type='button']";

    private static final String INPUT_CHECKBOX = "INPUT[@type='checkbox']";

    private static final String INPUT_RADIO = "INPUT[@type='radio']";

    private static final String INPUT_TEXT = "INPUT[@type='text']";

    private static final String INPUT_PASSWORD = "INPUT[@type='password']";


    /**
     * Not consulted by this class's isViewTarget but still returned by getNonViewTypes; since it
     * is set after instance, the constructor must not read it.
     */
    private static final Set<String> NON_VIEW_TYPES = ArrayUtils.asSet(
            "HTML",
            "BODY",
            "IFRAME"
    );

    @Override
    public Set<String> getNonViewTypes() {
        return NON_VIEW_TYPES;
    }

    @Override
    public boolean isViewTarget(ScreenXml screenXml, Element target) {
        // Only elements carrying an _x attribute count, whatever their name or position, the root
        // included.
        return target.hasAttribute("_x");
    }

}
