package com.ca.lisa.core.userdataupgrade;

import java.nio.file.Path;

/**
 * Class for holding the details of files to select by name
 */
public class FileSelectFilter {
    private FileType type;
    private String filter;
    private boolean isRegex;

    /**
     * Constructor, Creates a new instance
     *
     * @param type     Type of file
     * @param filter   Search filter
     * @param isRegex  Whether it is a regex search or not
     */
    public FileSelectFilter(String filter, FileType type, boolean isRegex) {
        // The constructor takes the filter first and the type second, the opposite order of the
        // javadoc.
        this.filter = filter;
        this.type = type;
        this.isRegex = isRegex;
    }

    /**
     * Constructor, Creates a new instance
     *
     * @param type        Type of file
     * @param filter      Search filter
     */
    public FileSelectFilter(String filter, FileType type) {
        this(filter, type, false);
    }
    /**
     * Filter typ, FILE or FOLDER
     *
     * @return type of the filter
     */
    public FileType getType() {
        return type;
    }

    /**
     * Returns the search term
     *
     * @return search term
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Whether it is a regex or absolute term
     *
     * @return whether it is a regex
     */
    public boolean isRegex() {
        return isRegex;
    }

    /**
     * Tests this filter to a given File
     *
     * @param loc Path
     * @return 'true' if given Path matches the filter
     */
    public boolean matches(Path loc) {
        // Only the last path element is tested, and the type is not checked here, so a folder with
        // a matching name also matches.
        boolean matches;
        if (isRegex) {
            // String.matches must match the whole file name, not just part of it. For example
            // "itko-ejb3-examples-(.+)\\.jar" matches "itko-ejb3-examples-1.0.jar" but not
            // "x-itko-ejb3-examples-1.0.jar".
            matches = loc.getFileName().toString().matches(filter);
        } else {
            matches = loc.getFileName().toString().equals(filter);
        }
        return matches;
    }

    public enum FileType {
        FILE, FOLDER
    }
}
