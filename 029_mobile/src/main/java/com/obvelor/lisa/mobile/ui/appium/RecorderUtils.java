/*
 * Declares an empty class with no fields or methods.
 */
package com.obvelor.lisa.mobile.ui.appium;

public class RecorderUtils {
}
