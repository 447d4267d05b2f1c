package com.obvelor.lisa.jms.tibco;

/**
 * Callback handle of the Tibco RV engine, passed to the dispatcher thread.
 */
public interface TibcoRVEngineCallBacks{
}
