package com.obvelor.lisa.mobile.ui.editors;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterFactory {
    /**
     * Singleton instance
     */
    public static FileFilterFactory INSTANCE = new FileFilterFactory();

    /**
     * Constructs an instance
     */
    protected FileFilterFactory() {
    }

    /**
     * Creates an instance of a FileFilter
     * @param includeSuffixes The list of suffixes to include
     * @param excludeSuffixes The list of suffixes to exclude - The exclusion list will have higher priority than the inclusion list.
     * @param description The description of the filter
     * @return The FileFilter to use
     */
    public FileFilter createFileFilter(final String[] includeSuffixes, final String[] excludeSuffixes, final String description) {
        // Declare an anonymous class extending FileFilter
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Null and non-existent files are rejected, including directories that no longer
                // exist.
                if (f == null) {
                    return false;
                }

                if (!f.exists()) {
                    return false;
                }
                
                // Exclude any suffixes first
                for (String excludeSuffix : excludeSuffixes) {
                    // Exclusions are checked first and apply to directories too, matching by
                    // case-sensitive name suffix. Both arrays must be non-null: a null array
                    // throws NullPointerException here or below.
                    if (f.getName().endsWith(excludeSuffix)) {
                        return false;
                    }
                }                

                // Directories that survive the exclusions are always accepted so the chooser can
                // still navigate into them.
                if (f.isDirectory()) {
                    return true;
                }

                // Only accept files with any of the suffixes (an empty list will accept nothing)
                boolean endsWithSuffix = false;
                // An empty include list rejects every plain file.
                for (String includeSuffix : includeSuffixes) {
                    if (f.getName().endsWith(includeSuffix)) {
                        endsWithSuffix = true;
                        break;
                    }
                }               
                if (!endsWithSuffix) {
                    return false;
                }

                return true;
            }

            @Override
            public String getDescription() {
                return description;
            }
        };
    }

    /**
     * Creates a FileFilter that filters folders only
     * @param description The description of the filter
     * @return The FileFilter
     */
    public FileFilter createFolderFilter(final String description) {
        // Accepts only existing directories. Every regular file is rejected.
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f == null) {
                    return false;
                }

                if (!f.exists()) {
                    return false;
                }

                if (f.isDirectory()) {
                    return true;
                }

                return false;
            }

            @Override
            public String getDescription() {
                return description;
            }
        };
    }
}
