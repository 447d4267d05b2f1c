package com.obvelor.lisa.jms.wm;

/**
 * Marker interface for webMethods broker engine callbacks.
 *
 */

public interface WMBrokerEngineCallBacks {
}
