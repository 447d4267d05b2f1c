package com.ca.sv.transbundle.inputcontainer;

import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.strategy.TransSourceInfo;

import java.io.InputStream;
import java.net.URL;

/**
 * One stored item of an input container: its name, its bytes as a stream, and any attached source
 * info.
 */
public interface ContentObject {
    /**
     * Each call opens a new stream that the caller must close.
     */
    InputStream getInputStream() throws TransBundleException;
    String getName();
    TransSourceInfo getContentInfo();
    URL getURL() throws TransBundleException;
    /**
     * Keeps the reason why a strategy could not read this content.
     */
    void setMessage(String message);
}
