/*
 * Table model behind MethodTable that gates editing by column and by row, and holds a service
 * QName and a port name for its users.
 */
package com.obvelor.lisa.ws;

import javax.swing.table.DefaultTableModel;
import javax.xml.namespace.QName;

class MethodTableModel extends DefaultTableModel {
    private QName serviceQName;
    private String portName;
    /**
     * When false, the step, run-to-end and property columns are all read-only; starts true.
     */
    private boolean isMethodEditable = true;

    public MethodTableModel() {
        super();
    }

    public MethodTableModel(Object[][] data, Object[] columns) {
        super(data, columns);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Run-to-end and property cells open only while methods are editable and the row's step
        // cell holds non-blank text, which pairs with MethodTable clearing those cells when the
        // step is emptied; columns beyond the five constants fall through to editable.
        switch (col) {
            case MethodTable.METHOD_NAME_COLUMN :
                return false;
            case MethodTable.RETURN_TYPE_COLUMN:
                // The cell can be opened for editing, but setValueAt drops the edit, so the shown
                // value stays as it was.
                return true;
            case MethodTable.STEP_COLUMN:
                return isMethodEditable;
            case MethodTable.TO_END_COLUMN:
            case MethodTable.PROPERTY_COLUMN:
                if (!isMethodEditable) return false;
                Object obj = getValueAt (row, MethodTable.STEP_COLUMN);
                if (obj == null) {
                    return false;
                }
                String s = obj.toString();
                if (s.trim ().length () == 0) {
                    return false;
                }
        }
        return true;
    }

    @Override
    public void setValueAt(Object v, int row, int col) {
        if (col == MethodTable.RETURN_TYPE_COLUMN) {
            //values for the return type column are not stored
            return;
        }
        super.setValueAt(v, row, col);
    }

    @Override
    public java.lang.Class getColumnClass(int columnIndex)
    {
        // The column class comes from row 0. This throws when the table is empty, and returns Object
        // when the row-0 cell is null.
        if (this.getValueAt(0, columnIndex) != null)
        {
            return this.getValueAt (0, columnIndex).getClass();
        }

        return Object.class;
    }

    public QName getServiceQName() {
        return serviceQName;
    }

    public void setServiceQName(QName qname) {
        serviceQName = qname;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String name) {
        portName = name;
    }

    public void setIsMethodEditable(boolean flag) {
        isMethodEditable = flag;
    }
}
