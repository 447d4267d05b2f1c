package com.obvelor.lisa.mobile.crawler;

/**
 * Defines constants to use with {@link GestureTemplate#name}
 */
public interface GestureConstants {

	/**
	 * Names for custom templates; they must not equal a verb name or the GestureTemplate
	 * constructor throws.
	 */
	final String SWIPE_SLIDER_LEFT			= "SwipeSliderLeft";
	final String SWIPE_SLIDER_RIGHT			= "SwipeSliderRight";

	final String TAP_PICKER_WHEEL_UP		= "TapPickerWheelUp";
	final String TAP_PICKER_WHEEL_DOWN	= "TapPickerWheelDown";
}
