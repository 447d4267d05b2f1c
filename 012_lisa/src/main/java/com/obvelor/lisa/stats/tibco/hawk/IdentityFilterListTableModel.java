package com.obvelor.lisa.stats.tibco.hawk;

import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.TabularDataDescriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Swing table that lists the index fields of a tabular Hawk method result and lets the user enter
 * a filter value for each.
 */
public class IdentityFilterListTableModel extends AbstractTableModel {

    /**
     * The logger category names IdentityKeysListTableModel rather than this class.
     */
    private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.tibco.hawk.IdentityKeysListTableModel");
    private final static String[] COLUMNS = {"Name", "Filter Value"};
    public final static int NAME_COL = 0;
    public final static int VALUE_COL = 1;

    private MethodDescriptor method;
    private String[] fields;
    private String[] filterValues;

    public IdentityFilterListTableModel() {
    }

    public IdentityFilterListTableModel(MethodDescriptor method) {
        setIdentityFields(method, false);
    }

    /**
     * @param method a MethodDescriptor
     * @param refresh a boolean variable
     */
    public void setIdentityFields(MethodDescriptor method, boolean refresh) {
        this.method = method;
        try {
            DataDescriptor ds = method.getReturnDescriptor();
            // Only tabular results have identity fields; any other result type gives an empty
            // table.
            if (ds != null && ds instanceof TabularDataDescriptor) {
                TabularDataDescriptor cd = (TabularDataDescriptor) ds;
                // index names are not exposed publicly, read them reflectively
                Field f = TabularDataDescriptor.class.getDeclaredField("indexNames");
                // Reading the private field needs setAccessible; the field name is tied to the
                // Hawk library's internals, and a failure falls through to the empty-table catch.
                f.setAccessible(true);
                fields = (String[]) f.get(cd);
                if (fields != null) {
                    // One value slot per field, keeping the two arrays the same length; slots
                    // start null until edited.
                    filterValues = new String[fields.length];
                } else {
                    // When the index names are null, fields stays null, so rows report 0 and
                    // getCurrentIdentityFilters returns null.
                    filterValues = new String[0];
                }
            } else {
                fields = new String[0];
                filterValues = new String[0];
            }
        } catch (Exception e) {
            fields = new String[0];
            filterValues = new String[0];
            if (log.isDebugEnabled()) {
                log.debug("Failed to load hawk identity fields: [" + method.getName() + "] ", e);
            }
        }

        if (refresh) refresh();
    }

    /**
     * @param method a MethodDescriptor
     */
    public void setIdentityFields(MethodDescriptor method) {
        setIdentityFields(method, true);
    }

    /**
     * Get the current user selected filters.
     *
     * @return a <code>ArrayList</code> object
     */
    public ArrayList<IdentityFilterInfo> getCurrentIdentityFilters() {
        // Returns null rather than an empty list when no descriptor was loaded; each returned
        // filter's type is left unset.
        if (fields == null) return null;
        ArrayList<IdentityFilterInfo> out = new ArrayList<IdentityFilterInfo>();
        IdentityFilterInfo info = null;
        for (int i = 0; i < fields.length; i++) {
            info = new IdentityFilterInfo();
            info.setFieldName(fields[i]);
            info.setFilterValue(filterValues[i]);
            out.add(info);
        }
        return out;
    }

    public void refresh() {
        fireTableDataChanged();
    }

    /**
     * @return a int object
     */
    public int getRowCount() {
        if (fields != null) return fields.length; else return 0;
    }

    /**
     * @return a int object
     */
    public int getColumnCount() {
        return COLUMNS.length;
    }

    /**
     * @param row a int
     * @param col a int
     * @return a Object object
     */
    public Object getValueAt(int row, int col) {
        if (fields == null) return "";

        // Rows beyond the field count render as empty strings instead of failing.
        if (fields.length > row) {
            switch (col) {
                case NAME_COL:
                    return fields[row];
                case VALUE_COL:
                    return filterValues[row];
            }
        }

        return "";
    }

    /**
     * @param aValue a java.lang.Object object
     * @param row a int variable
     * @param col a int variable
     */
    public void setValueAt(Object aValue, int row, int col) {
        switch (col) {
            case VALUE_COL:
                // Writes without a bounds or null check; it relies on the table only editing rows
                // that exist.
                filterValues[row] = aValue.toString();
                break;
        }
    }

    /**
     * @param col a int
     * @return a Class object
     */
    public Class getColumnClass(int col) {
        switch (col) {
            case VALUE_COL:
                return String.class;
        }
        return String.class;
    }

    /**
     * @param row a int
     * @param col a int
     * @return a boolean object
     */
    public boolean isCellEditable(int row, int col) {
        switch (col) {
            case VALUE_COL:
                return true;

            case NAME_COL:
                return false;
        }
        return (false);
    }

    /**
     * @param col a int
     * @return a String object
     */
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

}
