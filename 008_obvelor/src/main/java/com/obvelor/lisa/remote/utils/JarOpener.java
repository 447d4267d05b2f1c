package com.obvelor.lisa.remote.utils;

import java.awt.Desktop;
import java.io.File;

/**
 * Opens an archive (jar, war, zip) with the program the desktop has for it.
 */
public class JarOpener {

    private static final Log s_log = Log.getLogger(JarOpener.class.getName());

    private JarOpener() {
    }

    public static void openArchive(File archive) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(archive);
            } else {
                s_log.warn("No desktop program to open " + archive);
            }
        } catch (Exception e) {
            s_log.error("Could not open " + archive, e);
        }
    }
}
