/*
 * Read-only Swing table model that lists the parts of a WSDL message, one row per part, with a
 * name column and a type column. setMessage rebuilds the row list and fires a data-changed event.
 * getCurrentRow maps a table's selected row back to its Part.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.core.ModuleLegacy;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A table model of the parts
 */
public class MessageTableModel extends AbstractTableModel 
{
    protected static Log cat =
        LogFactory.getLog("com.obvelor.lisa.dynexec.axis.OperationTableModel");

    /**
     * Column titles come from the resources; their order must match the NAME and TYPE indexes.
     */
    private String[] columns = { 
        ModuleLegacy.resources.get("axis.messtm.partName", new String[0]), 
        ModuleLegacy.resources.get("axis.messtm.partType", new String[0]) 
    };

    private static final int NAME = 0;
    private static final int TYPE = 1;

    private Message msg;
    private List partList;

    public MessageTableModel()
    {
        setMessage(null);
    }

    public MessageTableModel(Message msg)
    {
        setMessage(msg);
    }

    /** Sets the message for this table model. Flushes old data and causes GUI
     *  to be redrawn to be consistent.
     */
    public void setMessage(Message msg)
    {
        this.msg = msg;
        // A fresh list is built on every call, so a null message leaves zero rows.
        partList = new ArrayList();
        if (msg != null) {
            // getOrderedParts(null) returns all parts in declared order; only when that gives none
            // are the values of the parts map used.
            partList.addAll(msg.getOrderedParts(null));
            if (partList.size() == 0) // fall back to the unordered parts
                partList.addAll(msg.getParts().values());
        }
        refresh();
    }

    public Message getMessage()
    {
        return msg;
    }

    /** Refresh the data in the GUI based on data contained in this model and
     *  its parts.
     */
    public void refresh()
    {
        super.fireTableDataChanged();
    }

    /** 
     * @return the current row selected.
     */ 
    public Object getCurrentRow(JTable curOfThisView)
    {
        // The view's selected row is used directly as an index into partList.
        int row = curOfThisView.getSelectedRow();
        return partList.get(row);
    }

    // ///////// //
    // INTERFACE //
    // ///////// //

    public int getRowCount()
    {
        return partList.size();
    }

    public int getColumnCount() { return columns.length; }

    public Class getColumnClass(int col)
    {
        return String.class;
    }

    public boolean isCellEditable(int row, int col)
    {
        return false;
    }

    public String getColumnName(int col)
    {
        return columns[col];
    }

    public Object getValueAt(int row, int col)
    {
        Part p = (Part)partList.get(row);
        switch (col) {
        case NAME:
            return p.getName();
        case TYPE:
            // A type-based part shows its type name; when there is none, the element name is shown
            // instead. The value returned is a QName even though getColumnClass reports String.
            QName elemType = p.getTypeName();
            if (elemType == null) {
                elemType = p.getElementName();
            }
            return elemType;
        }
        // Reached only for a column index other than NAME or TYPE.
        return ModuleLegacy.resources.get("axis.messtm.naMsg", new String[0]);
    }

    /**
     * Does nothing, which matches isCellEditable always returning false.
     */
    public void setValueAt(Object aValue, int row, int col)
    {
    }
}
