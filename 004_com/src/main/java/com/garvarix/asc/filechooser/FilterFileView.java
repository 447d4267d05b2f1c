package com.garvarix.asc.filechooser;

import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

class FilterFileView extends FileView {
    private class FilterInfo {
        public Vector extensionFilters;
        public Vector nameFilters;
        public Icon icon;
        private final FilterFileView owner;

        public FilterInfo(Vector vector, Vector vector1, Icon icon1) {
            owner = FilterFileView.this;
            nameFilters = new Vector();
            extensionFilters = new Vector();
            nameFilters = (Vector) (vector).clone();
            extensionFilters = (Vector) (vector1).clone();
            icon = icon1;
        }
    }

    public Icon getIcon(File file) {
        if (file == null)
            return null;
        if (file.isDirectory())
            return null;
        String s1 = FileFilterUtils.getBaseName(file);
        String s = FileFilterUtils.getExtension(file);
        for (int i = 0; i < filters.size(); i++) {
            FilterInfo filterinfo = (FilterInfo) filters.get(i);
            Vector vector = filterinfo.nameFilters;
            Vector vector1 = filterinfo.extensionFilters;
            if (FileFilterUtils.matchesAnyName(s1, vector) && FileFilterUtils.matchesAnyExtension(s, vector1))
                return filterinfo.icon;
        }

        return null;
    }

    void addFilter(AscFileFilter ascfilefilter) {
        FilterInfo filterinfo = new FilterInfo(ascfilefilter.getFileNameList(), ascfilefilter.getExtensionList(),
                ascfilefilter.getIcon());
        filters.add(filterinfo);
    }

    private Vector filters = new Vector();
}
