package com.obvelor.lisa.remote.utils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens pages in the desktop's browser.
 */
public class BrowserUtils {

    private BrowserUtils() {
    }

    /**
     * Opens a URL (scheme://...) or a local file in the desktop's browser.
     */
    public static void launch(String location) {
        if (location == null) {
            return;
        }
        try {
            URI uri = location.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? new URI(location) : new File(location).toURI();
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            } else {
                System.err.println("No desktop browser to open " + location);
            }
        } catch (Exception e) {
            System.err.println("Could not open " + location + " in a browser: " + e);
        }
    }
}
