/*
 * Static helpers that pick the gesture dialect for a screen's page-source dialect, fetch gesture
 * templates for a verb name, and turn names into Verb values.
 */
package com.obvelor.lisa.mobile.crawler.dialect;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.pagesource.PageSourceDialect;
import com.obvelor.lisa.mobile.crawler.GestureTemplate;
import com.obvelor.lisa.mobile.crawler.GestureTemplateMap;

import java.util.List;

public class GestureDialectUtils {

    public static IGestureDialect dialectFor(ScreenXml screenXml) {
        return dialectFor(screenXml.getDialect());
    }

    public static IGestureDialect dialectFor(PageSourceDialect dialect) {
        switch (dialect) {
            case Android:
                return AndroidGestureDialect.instance;
            case iOS:
                return IOSGestureDialect.instance;
            case HTML:
                return HTMLGestureDialect.instance;
            default:
                // Any other dialect value gives null, so callers must handle a missing dialect; a
                // null argument makes the enum switch throw.
                return null;
        }
    }

    public static List<GestureTemplate> templatesFor(String verbName) {
        return GestureTemplateMap.getInstance().getGesturesForVerb(verbName);
    }

    public static Verb verbForName(String name) {
        // Any failure, including an unknown or null name, is swallowed and turned into null.
        try {
            return Verb.valueOf(name);
        } catch (Throwable t) {}
        return null;
    }
}
