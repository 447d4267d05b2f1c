/*
 * Keeps a two-way registry between target types and gesture verb names, filled by subclass
 * constructors through add, and answers every dialect query from it. Type keys are used as XPath
 * expressions when matching an element, so a key can carry predicates. isDataTarget builds on
 * getGesturesForTarget, so registering SendKeys or SetValue for a type makes matching elements
 * data targets.
 */
package com.obvelor.lisa.mobile.crawler.dialect;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.lisa.mobile.utils.xml.XPathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public abstract class AbstractGestureDialect implements IGestureDialect {

    /**
     * Verbs whose presence among an element's gestures makes isDataTarget return true.
     */
    public static final Set<Verb> DATA_ENTRY_VERBS = ArrayUtils.asSet(Verb.SendKeys, Verb.SetValue);

    /**
     * Both maps are kept in step by add, and their lists can hold the same entry twice if a pair
     * is added twice.
     */
    protected final Map<String, List<String>> verbToTypes = new HashMap<String, List<String>>();
    protected final Map<String, List<String>> typeToVerbs = new HashMap<String, List<String>>();


    protected void add(String targetType, Verb verb) {
        add(targetType, verb.name());
    }

    protected void add(String targetType, String verbName) {
        getTypes(verbName, true).add(targetType);
        getVerbs(targetType, true).add(verbName);
    }


    @Override
    public List<String> getTargetTypesForGesture(String gesture) {
        // Returns the stored list itself, or null when no type was registered for the gesture, so
        // changes made by the caller stay in this dialect.
        return getTypes(gesture, false);
    }

    @Override
    public List<String> getGesturesForTarget(Element target) {
        List<String> result = new ArrayList<String>();
        // Each registered type is tried as an XPath against the element, so several keys can match
        // and their verb lists are concatenated in HashMap order. A verb reached through two keys
        // appears twice.
        for (String targetXpath : typeToVerbs.keySet()) {
            if (XPathUtils.elementMatchesXPath(target, targetXpath)) {
                result.addAll(typeToVerbs.get(targetXpath));
            }
        }
        return result;
    }

    @Override
    public boolean isViewTarget(ScreenXml screenXml, Element target) {
        // The root element and any node whose name is in the subclass's non-view set are excluded,
        // and every other element counts as a view.
        return !DOMTraversal.isRoot(target) && !getNonViewTypes().contains(target.getNodeName());
    }

    @Override
    public final boolean isDataTarget(ScreenXml screenXml, Element target) {
        for (String verbName : getGesturesForTarget(target)) {
            // Names that do not convert to a Verb come back null and are skipped.
            Verb verb = GestureDialectUtils.verbForName(verbName);
            if (verb != null && isDataEntryVerb(verb)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isDataEntryVerb(Verb verb) {
        return DATA_ENTRY_VERBS.contains(verb);
    }


    /**
     * With create false this returns null for an unknown verb; with true it first inserts an empty
     * list and returns that.
     */
    private List<String> getTypes(String verb, boolean create) {
        List<String> types = verbToTypes.get(verb);
        if (create && types == null) {
            verbToTypes.put(verb, types = new ArrayList<String>());
        }
        return types;
    }

    private List<String> getVerbs(String targetType, boolean create) {
        List<String> verbs = typeToVerbs.get(targetType);
        if (create && verbs == null) {
            typeToVerbs.put(targetType, verbs = new ArrayList<String>());
        }
        return verbs;
    }
}
