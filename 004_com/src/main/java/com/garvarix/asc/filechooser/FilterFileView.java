/*
 * Chooses a file chooser icon per file from filter entries, each copied from an AscFileFilter by
 * addFilter. getIcon tests the file's base name and extension against each entry and returns the
 * icon of the first entry where both match. Null files and directories get null, which lets the
 * chooser show its default icon.
 */
package com.garvarix.asc.filechooser;

import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

class FilterFileView extends FileView {
    /**
     * A snapshot of one filter. The lists are cloned, so later adds or removes on the filter's own
     * Vectors do not change what this entry matches.
     */
    private class FilterInfo {
        public Vector extensionFilters;
        public Vector nameFilters;
        public Icon icon;
        private final FilterFileView owner;

        public FilterInfo(Vector names, Vector extensions, Icon filterIcon) {
            owner = FilterFileView.this;
            nameFilters = new Vector();
            extensionFilters = new Vector();
            nameFilters = (Vector) (names).clone();
            extensionFilters = (Vector) (extensions).clone();
            icon = filterIcon;
        }
    }

    public Icon getIcon(File file) {
        if (file == null)
            return null;
        if (file.isDirectory())
            return null;
        String baseName = FileFilterUtils.getBaseName(file);
        String extension = FileFilterUtils.getExtension(file);
        // Entries are tested in the order they were added, so when two filters both match, the
        // earlier one supplies the icon.
        for (int i = 0; i < filters.size(); i++) {
            FilterInfo filterinfo = (FilterInfo) filters.get(i);
            Vector nameFilters = filterinfo.nameFilters;
            Vector extensionFilters = filterinfo.extensionFilters;
            if (FileFilterUtils.matchesAnyName(baseName, nameFilters) && FileFilterUtils.matchesAnyExtension(extension, extensionFilters))
                return filterinfo.icon;
        }

        return null;
    }

    void addFilter(AscFileFilter ascfilefilter) {
        FilterInfo filterinfo = new FilterInfo(ascfilefilter.getFileNameList(), ascfilefilter.getExtensionList(),
                ascfilefilter.getIcon());
        filters.add(filterinfo);
    }

    /**
     * FilterInfo entries, in the order addFilter received them.
     */
    private Vector filters = new Vector();
}
