package com.obvelor.lisa.web.recorder;

/**
 * Receives what a recording proxy or browser captures.
 */
public interface ProxyListener {

    /** A transaction was captured. */
    void newTrans(ProxyTrans trans);

    void warning(String msg, Throwable tw);

    void error(String msg, Throwable tw);
}
