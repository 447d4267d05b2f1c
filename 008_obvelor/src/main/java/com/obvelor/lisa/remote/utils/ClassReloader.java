package com.obvelor.lisa.remote.utils;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of an extension jar; a new loader per load lets a changed jar be loaded again.
 */
public class ClassReloader extends URLClassLoader {

    public ClassReloader(URL[] urls) {
        super(urls);
    }

    public ClassReloader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
