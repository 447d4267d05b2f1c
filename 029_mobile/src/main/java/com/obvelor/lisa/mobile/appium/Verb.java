/*
 * Enumerates the mobile step actions, from taps, swipes and gestures to waits, assertions and
 * keyboard handling, and pairs each constant with a display label read from ModuleMobile.resources
 * under its own key. The constructor stores that label and getName returns it, so callers get the
 * resource text while name() still yields the Java identifier.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.ModuleMobile;

public enum Verb {

	/**
	 * Every label is looked up while the enum class initializes, so ModuleMobile.resources must be
	 * loaded before Verb is first used.
	 */
	GetElement(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.0")),TapElement(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.1")),PreciseTap(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.2")),
	SendKeys(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.3")),SetValue(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.4")),LongTapElement(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.5")),
	LongTapScreen(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.6")),SwipeScreen(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.7")),SwipeElement(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.8")),
	ScrollTo(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.9")),
	Rotate(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.10")),PinchOpen(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.11")),PinchClose(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.12")),
	Shake(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.13")),
	ChangeOrientation(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.14")),
	Background(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.15")),Comment(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.16")),Script(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.17")),
        
        Wait(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.18")),AssertValue(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.19")),
	AssertValueRegex(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.20")),AssertInvisible(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.21")),
	AssertVisible(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.22")),AssertContactByName (ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.23")),

	Back(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.24")),TypeKeyboard(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.25")),  // TypeKeyboard = same as Sendkeys but does it through typing using keboard without locating the edit box
	/**
	 * Key suffixes do not follow declaration order (HideKeyboard uses str.28, ahead of DoubleTap's
	 * str.26), so each label is bound by its explicit key, not by ordinal; reordering constants
	 * leaves the labels unchanged.
	 */
	HideKeyboard(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.28")),
	DoubleTap(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.26")), AssertState(ModuleMobile.resources.get("autogen.mobile.appium.Verb.str.27"));
 
 

        /**
         * Resource label fixed at construction; distinct from the constant's name().
         */
        private String name_;
        Verb(String name) {
            name_ = name;
        }
        public String getName() {
            return name_;
        }
}
