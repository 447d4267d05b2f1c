/*
 * Every ProxyLogger method here has an empty body, so all events passed to it are discarded and
 * nothing is written anywhere.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.web.recorder.ProxyTrans;

/**
 * No-op logger.
 */
public class NullProxyLogger implements ProxyLogger {

    @Override
    public void logMessage(int cnum, String msg, Object o, Throwable tw) {

    }

    @Override
    public void logMessage(int cnum, String msg) {

    }

    @Override
    public void logMessage(int cnum, String msg, Object o) {

    }

    @Override
    public void logRequestBuffer(int cnum, byte[] chunk, int from, int size) {

    }

    @Override
    public void logRewriteBuffer(int cnum, byte[] chunk, int from, int size) {

    }

    @Override
    public void logPostBuffer(int cnum, byte[] chunk, int from, int size) {

    }

    @Override
    public void logResponseBuffer(int cnum, byte[] chunk, int from, int size) {

    }

    @Override
    public void logProxyTrans(int cnum, ProxyTrans pr) {

    }

    @Override
    public void logXMLChunk(int cnum, String xml) {

    }

    /**
     * There is no stream to release, so closing does nothing, and calls made after close stay
     * harmless.
     */
    @Override
    public void close() {

    }

}
