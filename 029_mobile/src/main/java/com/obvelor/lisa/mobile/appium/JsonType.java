package com.obvelor.lisa.mobile.appium;

/**
 * Enum for types of JSON
 */
enum JsonType {
    /**
     * Kinds of page source a handler can be chosen for.
     */
    unknown, ios, android;
}
