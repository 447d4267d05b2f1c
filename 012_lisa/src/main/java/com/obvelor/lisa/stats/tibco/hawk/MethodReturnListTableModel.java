package com.obvelor.lisa.stats.tibco.hawk;

import COM.TIBCO.hawk.talon.CompositeDataDescriptor;
import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.MethodDescriptor;

import java.lang.reflect.Field;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Read-only Swing table of the fields in a composite Hawk method result.
 */
public class MethodReturnListTableModel extends AbstractTableModel {

    private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.tibco.hawk.MethodReturnListTableModel");
    private final static String[] COLUMNS = {"Name", "Type", "Description", "Open Type"};
    public final static int NAME_COL = 0;
    public final static int TYPE_COL = 1;
    public final static int DESC_COL = 2;
    public final static int VALUE_COL = 3;

    private MethodDescriptor method;
    private Object[] params;

    public MethodReturnListTableModel() {
    }

    public MethodReturnListTableModel(MethodDescriptor method) {
        setMethodReturns(method, false);
    }

    /**
     * @param method a MethodDescriptor
     * @param refresh a boolean variable
     */
    public void setMethodReturns(MethodDescriptor method, boolean refresh) {
        this.method = method;
        try {
            DataDescriptor ds = method.getReturnDescriptor();
            // For a result type that is not composite or is absent, the table is left empty.
            if (ds != null && ds instanceof CompositeDataDescriptor) {
                CompositeDataDescriptor cd = (CompositeDataDescriptor) ds;
                // element descriptors are not exposed publicly, read them reflectively
                Field f = CompositeDataDescriptor.class.getDeclaredField("elementDescriptors");
                f.setAccessible(true);
                params = (Object[]) f.get(cd);
            } else {
                params = new Object[0];
            }
        } catch (Exception e) {
            params = new Object[0];
            if (log.isDebugEnabled()) {
                log.debug("Failed to load hawk method return objects: [" + method.getName() + "] ", e);
            }
        }

        if (refresh) refresh();
    }

    /**
     * @param method a MethodDescriptor
     */
    public void setMethodReturns(MethodDescriptor method) {
        setMethodReturns(method, true);
    }

    /**
     * @param row a int variable
     * @return a java.lang.String object
     */
    public String getAttributeName(int row) {
        // This tests the array's runtime type, not its elements, so names are only returned when
        // the reflected array was created as a DataDescriptor array.
        if (params != null && params.length > row && params instanceof DataDescriptor[]) {
            return ((DataDescriptor) params[row]).getName();
        } else return null;
    }

    /**
     * @param row a int variable
     * @return a java.lang.String object
     */
    public String getAttributeDescription(int row) {
        if (params != null && params.length > row && params instanceof DataDescriptor[]) {
            return ((DataDescriptor) params[row]).getDescription();
        } else return "No description available.";
    }

    /**
     * @param row a int variable
     * @return a java.lang.Object object
     */
    public Object getAttributeValue(int row) {
        if (params != null && params.length > row) {
            return params[row];
        } else return null;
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
        if (params == null) return "";
        if (params.length > row) {
            Object m = params[row];
            if (m instanceof DataDescriptor) {
                DataDescriptor d = (DataDescriptor) m;
                switch (col) {
                    case NAME_COL:
                        return d.getName();
                    case TYPE_COL:
                        return d.getType();
                    case DESC_COL:
                        return d.getDescription();
                    case VALUE_COL:
                        // The Open Type column shows isOpenData as the text "true" or "false".
                        return d.isOpenData() + "";
                }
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
        return String.class;
    }

    /**
     * @param row a int
     * @param col a int
     * @return a boolean object
     */
    public boolean isCellEditable(int row, int col) {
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
