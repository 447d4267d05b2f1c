/*
 * Builds a fixed catalogue of gesture templates, each pairing a Verb with an optional parameter
 * pattern, and answers lookups by exact key or by name. The constructor runs initMap, whose define
 * calls all go through add, which files every template twice: once in a keyed map used by find and
 * once in a per-name list. Patterns mark values to fill in with !...! around expressions over
 * target, screen and slider values.
 */
package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.appium.Verb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestureTemplateMap implements GestureConstants {

    /**
     * Created when the class loads; the public constructor still lets callers build separate
     * instances with their own maps.
     */
    static private final GestureTemplateMap instance = new GestureTemplateMap();

    static public GestureTemplateMap getInstance() {
        return instance;
    }

    /**
     * Lists of templates grouped by the value of getName, kept in definition order.
     */
    private Map<String, List<GestureTemplate>> mapByVerb = new HashMap<>();
    /**
     * One template per getKey string; a later template with the same key replaces the earlier one
     * here, though both stay in mapByVerb.
     */
    private Map<String, GestureTemplate> map = new HashMap<>();

    public GestureTemplateMap() {
        initMap();
    }

    private void initMap() {
        define(Verb.PreciseTap, "ptap=!x!,!y!,!screen.width/2!,!screen.height/2!");
        define(Verb.TapElement, "path=xpath(!xpath!)");
        define(Verb.SetValue, "path=xpath(!xpath!),value=!value!");
        define(Verb.SendKeys, "path=xpath(!xpath!),value=!value!");
        define("SwipeSliderLeft", Verb.SwipeScreen,
                "begin=(!target.x+target.width*slider.position!,!target.y+target.height*0.5!),end=(!target.x+target.width*0.9!,!target.y+target.height*0.5!),duration=0.8,screen=(!screen.width!,!screen.height!)");
        define("SwipeSliderRight", Verb.SwipeScreen,
                "begin=(!target.x+target.width*slider.position!,!target.y+target.height*0.5!),end=(!target.x+target.width*0.1!,!target.y+target.height*0.5!),duration=0.8,screen=(!screen.width!,!screen.height!)");
        define("TapPickerWheelUp", Verb.PreciseTap,
                "ptap=!target.x+target.width*0.5!,!target.y+target.height*0.35!,!screen.width/2!,!screen.height/2!");
        define("TapPickerWheelDown", Verb.PreciseTap,
                "ptap=!target.x+target.width*0.5!,!target.y+target.height*0.65!,!screen.width/2!,!screen.height/2!");
        define(Verb.Back);
    }

    /**
     * returns template found with given verb and template
     */
    public GestureTemplate find(String verb, String template) {
        // The verb argument is matched against getName of the stored template, so it must equal
        // that exactly.
        String key = getKey(verb, template);
        return map.get(key);
    }

    /**
     * returns a string key for given verb + action template
     */
    private String getKey(String verb, String actionTemplate) {
        // A null template gives the name alone; otherwise a space joins them, e.g. ("A", "t=1")
        // gives "A t=1".
        return verb + (actionTemplate == null ? "" : " " + actionTemplate);
    }

    private void define(String name, Verb verb, String template) {
        add(new GestureTemplate(verb, template, name));
    }

    /**
     * With no templates, one template carrying only the Verb is added, as for Back.
     */
    private void define(Verb verb, String... templates) {
        if (templates.length == 0) {
            add(new GestureTemplate(verb));
        } else {
            for (String template : templates) {
                add(new GestureTemplate(verb, template));
            }
        }
    }

    private void add(GestureTemplate gt) {
        String key = getKey(gt.getName(), gt.getTemplate());
        map.put(key, gt);
        getGesturesForVerb(gt.getName()).add(gt);
    }

    /**
     * A miss stores and returns a new empty list, so even lookups add entries, and callers get the
     * live list rather than a copy.
     */
    public List<GestureTemplate> getGesturesForVerb(String verb) {
        List<GestureTemplate> gestures = mapByVerb.get(verb);
        if (gestures == null) {
            mapByVerb.put(verb, gestures = new ArrayList<>());
        }
        return gestures;
    }

}
