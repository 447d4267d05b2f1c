package com.obvelor.lisa.remote.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A URL class loader whose close releases its jar files without throwing.
 */
public class CloseableURLClassLoader extends URLClassLoader {

    public CloseableURLClassLoader(URL[] urls) {
        super(urls);
    }

    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            Log.getLogger().warn("Could not close class loader: " + e);
        }
    }
}
