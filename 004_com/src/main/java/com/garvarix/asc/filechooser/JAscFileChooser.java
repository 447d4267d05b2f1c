/*
 * Extends JFileChooser so that AscFileFilter objects carrying icons drive the file view.
 * setFilterSet copies the flags and filters of a FilterSettings onto the chooser. Each change to
 * the choosable filters rebuilds the view through refreshFileView, and the updatingFilters flag
 * holds those rebuilds back while a whole group is added, so one rebuild follows the group.
 */
package com.garvarix.asc.filechooser;

import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Extension of the JFileChooser class with more filter abilities.<br>
 *
 */
public class JAscFileChooser extends JFileChooser {

    /**
     * Rebuilds the view only when an AscFileFilter is removed outside a group load. The superclass
     * result is returned unchanged.
     */
    public boolean removeChoosableFileFilter(FileFilter f) {
        boolean removed = super.removeChoosableFileFilter(f);
        if (!updatingFilters && f instanceof AscFileFilter) refreshFileView();
        return removed;
    }

    public JAscFileChooser(FileSystemView fsv) {
        super(fsv);
    }

    public JAscFileChooser(String currentDirectoryPath, FileSystemView fsv) {
        super(currentDirectoryPath, fsv);
    }

    public JAscFileChooser(File currentDirectory) {
        super(currentDirectory);
    }

    /**
     * Rebuilds the view so that a FilterFileView does not outlive the filters it was built from.
     */
    public void resetChoosableFileFilters() {
        super.resetChoosableFileFilters();
        refreshFileView();
    }


    private boolean updatingFilters = false;
    
    /**
     * Collects each choosable AscFileFilter that has an icon into a new FilterFileView and
     * installs that view. With no such filter, an installed FilterFileView is removed, while any
     * other file view is left in place.
     */
    private void refreshFileView() {
        FilterFileView fileView = null;
        FileFilter[] filters = this.getChoosableFileFilters();
        for (int i = 0; i < filters.length; i++) {
            if (!(filters[i] instanceof AscFileFilter)) continue;
            AscFileFilter f = (AscFileFilter) filters[i];
            if (f.getIcon() == null) continue;
            if (fileView == null) fileView = new FilterFileView();
            fileView.addFilter(f);
        }
        if (fileView != null) {
            this.setFileView(fileView);
        } else {
            if (this.getFileView() instanceof FilterFileView)
                this.setFileView(null);
        }
    }

    public JAscFileChooser(File currentDirectory, FileSystemView fsv) {
        super(currentDirectory, fsv);
    }

    public JAscFileChooser() {
        super();
    }

    private FilterSettings filterSet;

    /**
     * The order matters: filters are first added with rebuilds held back, then the view is rebuilt
     * once. Filters already on the chooser stay there.
     */
    void setFilterSet(FilterSettings filterSet) {
        this.filterSet = filterSet;
        applyFilterSet();
        refreshFileView();
    }

    private void applyFilterSet() {
        if (filterSet == null) return;
        setFileHidingEnabled(filterSet.isFileHidingEnabled());
        setAcceptAllFileFilterUsed(filterSet.isAcceptAllFileFilterUsed());
        Vector v = filterSet.getFilters();
        // Set before the loop so the overridden add skips its per-filter rebuild, and cleared
        // after it.
        updatingFilters = true;
        for (int i = 0; i < v.size(); i++) {
            addChoosableFileFilter((AscFileFilter)v.get(i));
        }
        updatingFilters = false;
    }
    

    public JAscFileChooser(String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    public void addChoosableFileFilter(FileFilter f) {
        super.addChoosableFileFilter(f);
        if (!updatingFilters && f instanceof AscFileFilter) refreshFileView();
    }
}
