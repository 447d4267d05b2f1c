package com.obvelor.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and the files with one of the given extensions
 * (case-insensitive, without the dot; an empty extension matches files without one). A filter with
 * no extensions accepts every file.
 */
public class SimpleFileFilter extends FileFilter implements java.io.FileFilter {

    /** Accepts every file; it has no description, so choosers add no filter for it. */
    public static final SimpleFileFilter allFilesFilter = new SimpleFileFilter(null, null);

    private final String[] extensions;
    private final String description;

    public SimpleFileFilter(String[] extensions, String description) {
        this.extensions = extensions == null ? new String[0] : extensions.clone();
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory() || extensions.length == 0) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            if (e != null && e.toLowerCase(Locale.ROOT).equals(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @return the first extension, which a save adds to a name that lacks it; null when there is none
     */
    public String getPrimaryExtension() {
        return extensions.length == 0 ? null : extensions[0];
    }

    public String[] getExtensions() {
        return extensions.clone();
    }
}
