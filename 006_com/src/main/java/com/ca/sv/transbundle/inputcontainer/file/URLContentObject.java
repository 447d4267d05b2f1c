package com.ca.sv.transbundle.inputcontainer.file;

import com.ca.sv.transbundle.TransBundleException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Content given by its URL instead of stored bytes; it has no file, and its bytes are read from
 * the URL each time.
 */
public class URLContentObject extends FileContentObject {
    private final URL url;

    public URLContentObject(URL url, String name) {
        super(null, name);
        this.url = url;
    }

    @Override
    public InputStream getInputStream() throws TransBundleException {
        try {
            return url.openStream();
        } catch (IOException e) {
            throw new TransBundleException("Can not open content", e);
        }
    }

    @Override
    public URL getURL() {
        return url;
    }
}
