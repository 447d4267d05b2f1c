package com.obvelor.lisa.web;

import com.obvelor.lisa.dynexec.ListListTableModel;
import com.obvelor.util.StrUtil;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple model for editing multiple key/value pairs of data expected on a rendered page.  We have to use a List
 * to hang on to so we have to have these explicit methods.
 */
public class PagePropTableModel extends ListListTableModel {

    /** The logger */
    protected static Logger log = LoggerFactory.getLogger(PagePropTableModel.class);

    /**
     * Column indexes; getValueAt and setValueAt switch on these, so they must match the order of
     * the headers added to COL_LIST below.
     */
    static final int PROP_COL = 0;
    static final int OBSERVED_COL = 1;
    static final int EXPRESSION_COL = 2;
    static final int NUM_COLS = 3;

    private static final List COL_LIST = new LinkedList();

    static {
        // Header order here is the column order: property, observed, expression, matching
        // PROP_COL, OBSERVED_COL and EXPRESSION_COL.
        COL_LIST.add(ModuleHTTPWeb.resources.get("autogen.web.PagePropTableModel.str.0"));
        COL_LIST.add(ModuleHTTPWeb.resources.get("autogen.web.PagePropTableModel.str.1"));
        COL_LIST.add(ModuleHTTPWeb.resources.get("autogen.web.PagePropTableModel.str.2"));
    }

    /**
     * Constructs a new PagePropTableModel.
     */
    public PagePropTableModel() {
        super(COL_LIST, new LinkedList());
    }

    /**
     * Returns the value at the given location.
     * 
     */
    public Object getValueAt(int row, int col) {
        // Every row is cast to AssertPagePropEntry, so the row list must hold only those; addRow
        // keeps that true.
        AssertPagePropEntry e = (AssertPagePropEntry)getRowData().get(row);
        switch (col) {
        case PROP_COL:
            return e.getProp();
        case OBSERVED_COL:
            // Observed and expression are passed through safeString before display, while the
            // property column returns the raw value.
            return StrUtil.safeString(e.getObvserved());
        case EXPRESSION_COL:
            return StrUtil.safeString(e.getRegex());
        }
        // Any column index outside the three known ones reads as an empty string.
        return "";
    }

    /**
     * Sets a new value.
     * 
     */
    public void setValueAt(Object aValue, int row, int col) {
        // Values are cast to String, so the table editor must hand back strings; an unknown column
        // changes nothing but still fires an update.
        AssertPagePropEntry e = (AssertPagePropEntry)getRowData().get(row);
        switch (col) {
        case PROP_COL:
            e.setProp((String)aValue);
            break;
        case OBSERVED_COL:
            e.setObvserved((String)aValue);
            break;
        case EXPRESSION_COL:
            e.setRegex((String)aValue);
            break;
        }
        fireTableRowsUpdated(row, row);
    }

    /**
     * Adds a new empty row.
     * 
     */
    public void addRow(JTable currentOfTable) {
        // New rows start with all three fields empty, not null.
        AssertPagePropEntry appe = new AssertPagePropEntry("", "", "");
        getRowData().add(appe);
        fireTableDataChanged();
    }
    /**
     * Do nothing but overload.
     * 
     */
    public void dblClick(JTable onTable, int row, int col) {}
}
