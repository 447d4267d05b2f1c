/*
 * Names the event types and JSON keys shared between recorded event streams and the generator that
 * turns them into test steps; TOUCH_EVENTS and RECORDING_PROPERTY_KEYS group them for membership
 * checks.
 */
package com.obvelor.lisa.mobile.testgen.ondevice;

import com.obvelor.lisa.mobile.utils.ArrayUtils;

import java.util.Set;

/**
 * These constants couple the test generator to the instrumented application and device.
 */
public interface DeviceEventConstants 
{
    public static final String TOUCHES_BEGAN = "touchesBegan";
    public static final String TOUCHES_MOVED = "touchesMoved";
    public static final String TOUCHES_ENDED = "touchesEnded";
    public static final String TOUCHES_CANCELLED = "touchesCancelled";
    /**
     * Membership here decides which events DeviceEventTestGenerator gathers into one touch
     * gesture; other events met mid-gesture are logged and skipped.
     */
    public static final Set<String> TOUCH_EVENTS = ArrayUtils.asSet(TOUCHES_BEGAN, TOUCHES_MOVED, TOUCHES_ENDED, TOUCHES_CANCELLED);
    
    public static final String TEXT_CHANGED = "textChanged";
    
    public static final String ORIENTATION_CHANGED = "orientationChanged";
    
    public static final String SEGUE = "segue";
    
    public static final String SHAKE = "shake";
    
    public static final String BACK = "back";

    // Event JSON keys:
    public static final String EVENT_NAME = "event";
    /**
     * Each event's delay in milliseconds, which the generator sums into a swipe's duration;
     * DeviceEventJSON uses the same key strings in its own fields.
     */
    public static final String MS_DELTA = "ms";
    public static final String PAYLOAD = "data";
    public static final String PATH = "path";
    
    // Recording Keys:
    public static final String MODEL = "model";
    public static final String FAMILY = "family";
    public static final String OS_VERSION = "osVersion";
    public static final String SCREEN_SIZE = "screenSize";
    public static final String PIXEL_SCALE = "pixelScale";
    
    public static final String APP_ID = "appID";
    public static final String APP_VERSION = "appVersion";
    public static final String APP_NAME = "appName";
    
    /**
     * Keys of the first, device-information record; the generator reads screen size, pixel scale
     * and the app entries from that record.
     */
    public final static Set<String> RECORDING_PROPERTY_KEYS = ArrayUtils.asSet(MODEL, FAMILY, OS_VERSION, 
                                                                               SCREEN_SIZE, PIXEL_SCALE,
                                                                               APP_ID, APP_VERSION, APP_NAME);
}
