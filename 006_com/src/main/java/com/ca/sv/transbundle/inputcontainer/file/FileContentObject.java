/*
 * Content object backed by one file on disk. It holds a name, the info the container assigns after
 * asking the strategies, and a message a strategy can leave when it cannot read the content.
 */
package com.ca.sv.transbundle.inputcontainer.file;

import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.strategy.TransSourceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileContentObject implements ContentObject {
    private final File file;
    private final String name;
    private TransSourceInfo transSourceInfo;
    private String message;

    public FileContentObject(File file, String name) {
        this.file = file;
        this.name = name;
    }

    public InputStream getInputStream() throws TransBundleException {
        try {
            // Opens a new stream on each call, which the caller must close. A missing file
            // surfaces as TransBundleException because FileNotFoundException is an IOException.
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new TransBundleException("Can not open content", e);
        }
    }

    public String getName() {
        return name;
    }

    public TransSourceInfo getContentInfo() {
        return transSourceInfo;
    }

    public URL getURL() throws TransBundleException {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new TransBundleException("Can not locate content", e);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    File getFile(){
        return this.file;
    }

    /**
     * Set by the container's store; getContentInfo returns null until then.
     */
    void setInfo(TransSourceInfo transSourceInfo) {
        this.transSourceInfo = transSourceInfo;
    }
}
