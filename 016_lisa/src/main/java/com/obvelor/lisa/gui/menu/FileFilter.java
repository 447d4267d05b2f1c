package com.obvelor.lisa.gui.menu;

import java.io.File;

/**
 * Filter for files
 */
public interface FileFilter {
    /**
     * Check if file matches the filter
     * @param file - file
     * @return true - if the file matches filter, false otherwise
     */
    boolean matches(File file);
}
