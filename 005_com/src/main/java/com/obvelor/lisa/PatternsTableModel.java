/*
 * Shows a list of string-generator patterns as a Swing table with three columns (name, pattern,
 * category), reading and writing the pattern objects themselves. The list given to the constructor
 * is kept by reference. Edits made through setValueAt therefore change those same objects, and
 * getAllPatterns returns that same list. Every cell is editable only when the model was built as
 * custom; otherwise writes are ignored. Code that changes the list directly calls refresh so that
 * attached tables redraw.
 */
package com.obvelor.lisa;

import com.obvelor.util.StringGeneratorPattern;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PatternsTableModel
    extends AbstractTableModel {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa..PatternsTableModel");

    static int PATTERN_TYPE_BUILT_IN = 0;
    static int PATTERN_TYPE_CUSTOM = 1;
    private String[] columns = {"Name", "Pattern", "Category"};
    /**
     * These indices match the positions in the columns array, so getValueAt and setValueAt switch
     * on the same numbers that getColumnName uses.
     */
    public static final int NAME= 0;
    public static final int PATTERN= 1;
    public static final int CATEGORY= 2;
    private boolean isCustom = false;
    private List<StringGeneratorPattern> patternsList;

    public PatternsTableModel(List<StringGeneratorPattern> patternsList, boolean isCustom) {
        super();
        this.patternsList = patternsList;
        this.isCustom = isCustom;
    }

    public StringGeneratorPattern getPattern(int row) {
        return patternsList.get(row);
    }

    public void refresh() {
        // Tells listening tables that any row may have changed, so they re-query the row count and
        // all cell values.
        fireTableDataChanged();
    }

    /**
     * override superclass method
     */
    public int getRowCount() {
        return patternsList.size();
    }

    /**
     * override superclass method
     */
    public int getColumnCount() {
        return columns.length;
    }

    /**
     * override superclass method
     */
    public Class getColumnClass(int col) {
        return String.class;
    }

    /**
     * override superclass method
     */
    public boolean isCellEditable(int row, int col) {
        // This is decided per model, not per cell, so either every cell can be edited or none can.
        return isCustom;
    }

    /**
     * override superclass method
     */
    public String getColumnName(int col) {
        return columns[col];
    }

    /**
     * override superclass method
     */
    public Object getValueAt(int row, int col) {
        StringGeneratorPattern pattern = patternsList.get(row);
        switch (col) {
        case NAME:
            return pattern.getName();
        case PATTERN:
            return pattern.getPattern();
        case CATEGORY:
          return pattern.getCategory();
        default:
            // An index past the three known columns yields an empty string rather than an
            // exception.
            return "";
        }
    }

    /**
     * override superclass method
     */
    public void setValueAt(Object aValue, int row, int col) {
        // setValueAt can be called directly, not only after isCellEditable, so the same custom
        // check is repeated here.
        if(!isCustom) return;
        StringGeneratorPattern pattern = patternsList.get(row);
        switch (col) {
        case NAME:
            // aValue must not be null, because toString is called on it for every known column.
            pattern.setName(aValue.toString());
        break;

        case PATTERN:
            pattern.setPattern(aValue.toString());
        break;

        case CATEGORY:
            pattern.setCategory(aValue.toString());
        break;

        default:
        break;
        }
    }

    public List<StringGeneratorPattern> getAllPatterns(){
        return patternsList;
    }
}
