/*
 * Holds a list of AscFileFilter objects and the file-hiding and accept-all flags that
 * JAscFileChooser.applyFilterSet copies onto a chooser. Both flags default to false.
 */
package com.garvarix.asc.filechooser;

import java.util.Vector;

class FilterSettings {
    Vector filters;
    boolean acceptAllFileFilterUsed = false;
    public boolean isAcceptAllFileFilterUsed() {
        return acceptAllFileFilterUsed;
    }

    boolean fileHidingEnabled = false;
    public boolean isFileHidingEnabled() {
        return fileHidingEnabled;
    }

    /**
     * Returns false when no equal filter is in the list.
     */
    public boolean removeFilter(AscFileFilter fi) {
        return filters.remove(fi);
    }

    public void addFilter(AscFileFilter fi) {
        filters.add(fi);
    }

    public void setAcceptAllFileFilterUsed(boolean b) {
        acceptAllFileFilterUsed = b;
    }

    /**
     * Keeps the given vector itself, so a change made through either reference shows through both.
     */
    public FilterSettings(Vector f, boolean fileHidingEnabled, boolean acceptAllFileFilterUsed) {
        filters = f;
        this.fileHidingEnabled = fileHidingEnabled;
        this.acceptAllFileFilterUsed = acceptAllFileFilterUsed;
    }
    public FilterSettings() {
        filters = new Vector();
    }

    public Vector getFilters() {
        return filters;
    }

    public void setFileHidingEnabled(boolean b) {
        fileHidingEnabled = b;
    }
}
