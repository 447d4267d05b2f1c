package com.obvelor.lisa.stats.tibco.hawk;

import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.MethodDescriptor;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Swing table of a Hawk method's arguments, with an editable Value column used to build the call
 * parameters.
 */
public class MethodParameterListTableModel extends AbstractTableModel {

    private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.tibco.hawk.MethodParameterListTableModel");
    private final static String[] COLUMNS = {"Name", "Type", "Description", "Value"};
    public final static int NAME_COL = 0;
    public final static int TYPE_COL = 1;
    public final static int DESC_COL = 2;
    public final static int VALUE_COL = 3;

    private MethodDescriptor method;
    private DataDescriptor[] params;
    private String[] paramValues;

    public MethodParameterListTableModel() {
    }

    public MethodParameterListTableModel(MethodDescriptor method) {
        setMethods(method, false);
    }

    /**
     * Get the current user selected parameters
     *
     * @return a <code>ArrayList</code> object
     */
    public ArrayList<HawkMethodParameterInfo> getCurrentParameters() {
        if (params == null) return null;
        DataDescriptor m = null;
        String val = null;
        ArrayList<HawkMethodParameterInfo> out = new ArrayList<HawkMethodParameterInfo>();
        HawkMethodParameterInfo info = null;
        for (int i = 0; i < params.length; i++) {
            m = params[i];
            // paramValues is indexed in step with params; unedited values stay null.
            val = paramValues[i];
            info = new HawkMethodParameterInfo();
            info.setParameterName(m.getName());
            info.setParameterValue(val);
            info.setParameterType(m.getType());
            out.add(info);
        }

        return out;
    }

    /**
     * @param method a MethodDescriptor
     * @param refresh a boolean variable
     */
    public void setMethods(MethodDescriptor method, boolean refresh) {
        this.method = method;
        params = method.getArgumentDescriptors();
        // When arguments are null, paramValues keeps any earlier array, which may no longer match
        // the new method.
        if (params != null) paramValues = new String[params.length];
        if (refresh) refresh();
    }

    /**
     * @param method a MethodDescriptor
     */
    public void setMethods(MethodDescriptor method) {
        setMethods(method, true);
    }

    public void refresh() {
        fireTableDataChanged();
    }

    /**
     * @return a int object
     */
    public int getRowCount() {
        if (params != null) return params.length; else return 0;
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
        if (params != null) {
            // Does not check row against the array length; an out-of-range row throws.
            DataDescriptor m = params[row];
            switch (col) {
                case NAME_COL:
                    return m.getName();
                case TYPE_COL:
                    return m.getType();
                case DESC_COL:
                    return m.getDescription();
                case VALUE_COL:
                    return paramValues[row];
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
                paramValues[row] = aValue.toString();
                break;
        }
    }

    /**
     * @param col a int
     * @return a Class object
     */
    public Class getColumnClass(int col) {
        switch (col) {
            case NAME_COL:
                return String.class;
            case TYPE_COL:
                return String.class;
            case DESC_COL:
                return String.class;
        }
        // The Value column reports Object, so the table uses its generic renderer and editor for
        // it.
        return Object.class;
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
            case TYPE_COL:
                return false;
            case DESC_COL:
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
