package com.obvelor.lisa.mobile.crawler.dialect;

import com.obvelor.lisa.mobile.appium.ScreenXml;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public interface IGestureDialect {

    /**
     * Gets all target types on which the given gesture is valid
     * @param gesture The gesture for which to get all valid types
     * @return an editable List of element type names
     */
    List<String> getTargetTypesForGesture(String gesture);

    /**
     * Gets a list of all valid gestures for the given target
     * @param target the target Element
     * @return an editable List of gesture names
     */
    List<String> getGesturesForTarget(Element target);

    /**
     *
     * @return a set of element types that are never considered
     */
    Set<String> getNonViewTypes();

    /**
     * True when the element should be treated as a visible target in the given screen.
     */
    boolean isViewTarget(ScreenXml screenXml, Element target);

    /**
     * True when any gesture valid for the element enters data.
     */
    boolean isDataTarget(ScreenXml screenXml, Element target);
}
