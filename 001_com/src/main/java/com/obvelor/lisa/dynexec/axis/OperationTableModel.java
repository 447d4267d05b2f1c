/*
 * Backs a read-only Swing table listing WSDL operations, one row per entry in a caller-supplied
 * list, with columns for the operation name, its input name and its output name. Each element of
 * the list is cast to a javax.wsdl Operation when a cell is read. The list is held by reference,
 * so changes to it show only after refresh or setOperationList fires a data-changed event. Missing
 * or nameless inputs and outputs are shown as localized placeholder messages.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.core.ModuleLegacy;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.Output;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table model for displaying operations
 */
public class OperationTableModel extends AbstractTableModel {
    protected static Log cat = LogFactory.getLog(
            "com.obvelor.lisa.dynexec.axis.OperationTableModel");

    /**
     * Header texts are in the same order as the NAME, INPUT and OUTPUT indexes below, so
     * getColumnName and getValueAt agree on what each column is.
     */
    private String[] columns =
            {ModuleLegacy.resources.get("axis.opertablemodel.opname"),
                    ModuleLegacy.resources.get("axis.opertablemodel.inputname"), ModuleLegacy.resources.get(
                            "axis.opertablemodel.outputname")};

    private final static int NAME = 0;
    private final static int INPUT = 1;
    private final static int OUTPUT = 2;

    /**
     * Every element must be an Operation, because getValueAt casts it without a check.
     */
    List rows;

    public OperationTableModel() {
        setOperationList(new ArrayList());
    }

    public OperationTableModel(List arows) {
        setOperationList(arows);
    }

    /**
     * The list is kept, not copied, and the table is told that all its data may have changed.
     */
    public void setOperationList(List arows) {
        rows = arows;
        refresh();
    }

    public List getOperationList() {
        return rows;
    }

    public void refresh() {
        fireTableDataChanged();
    }

    /**
     * The precondition is a selected row. getSelectedRow returns -1 when nothing is selected, and
     * it gives a view index that is used directly as the list index.
     */
    public Object getCurrentRow(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        return rows.get(row);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.length;
    }

    public Class getColumnClass(int col) {
        return String.class;
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public String getColumnName(int col) {
        return columns[col];
    }

    public Object getValueAt(int row, int col) {
        Operation op = (Operation) rows.get(row);
        switch (col) {
            case NAME: {
                return op.getName();
            }
            case INPUT: {
                // A null input and an input with a null or empty name map to different messages. A
                // one-way operation, for example, reads "no input" rather than "anonymous".
                Input in = op.getInput();
                if (in == null) {
                    return ModuleLegacy.resources.get("axis.opertablemodel.noinputMsg");
                }

                if (in.getName() == null || in.getName().length() == 0) {
                    return ModuleLegacy.resources.get("axis.opertablemodel.anonymousMsg");
                }

                return in.getName();
            }
            case OUTPUT: {
                Output out = op.getOutput();
                if (out == null) {
                    return ModuleLegacy.resources.get("axis.opertablemodel.nooutputMsg");
                }

                if (out.getName() == null || out.getName().length() == 0) {
                    return ModuleLegacy.resources.get("axis.opertablemodel.anonymousMsg");
                }

                return out.getName();
            }
        }
        // This is reached only for a column index outside 0 to 2.
        return ModuleLegacy.resources.get("axis.opertablemodel.naMsg");
    }

    /**
     * This intentionally does nothing, because isCellEditable always returns false.
     */
    public void setValueAt(Object aValue, int row, int col) {
    }
}
