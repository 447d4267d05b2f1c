package com.obvelor.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows files in the desktop's file browser.
 */
public final class ShowFileUtils {

    private static final Log log = LogFactory.getLog(ShowFileUtils.class);

    private ShowFileUtils() {
    }

    /**
     * Opens the folder that holds the file.
     */
    public static void showFile(File file) {
        File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
        try {
            if (Desktop.isDesktopSupported() && dir != null)
                Desktop.getDesktop().open(dir);
        } catch (IOException | UnsupportedOperationException e) {
            log.warn("Cannot show " + file + ": " + e.getMessage());
        }
    }
}
