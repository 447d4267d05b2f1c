package com.obvelor.lisa.ws;

import com.obvelor.lisa.http.SSLInfo;

/**
 * Interface for callbacks that provide an fully-populated SSLInfo object
 * 
 */
public interface SSLInfoCallback {
    /**
     * Returns a populated SSLInfo object from the caller.
     * 
     * @return an SSLInfo object
     */
    public SSLInfo getSSLInfo();
}
