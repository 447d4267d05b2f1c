/*
 * Table of method rows, each holding a method name, the step to run, a run-to-end flag, a property
 * name and a return type in the column order the constants give. prepareRenderer asks
 * getToolTipText for a per-cell tooltip built from other cells in the same row. setValueAt resets
 * the run-to-end and property cells whenever the step cell is set to an empty string.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.components.BandedTable;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

class MethodTable extends BandedTable {
    /**
     * Column indices shared with MethodTableModel, which uses them to decide which cells are
     * editable.
     */
    public static final int METHOD_NAME_COLUMN = 0;
    public static final int STEP_COLUMN = 1;
    public static final int TO_END_COLUMN = 2;
    public static final int PROPERTY_COLUMN = 3;    
    public static final int RETURN_TYPE_COLUMN = 4;

    public MethodTable() {
        super();
    }

    public MethodTable(int numRows, int numColumns) {
        super(numRows, numColumns);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, colIndex);

        if (c != null && c instanceof JComponent) {
            JComponent jc = (JComponent)c;

            String tip = getToolTipText(rowIndex, colIndex);

            // A cell with no tip has the tooltip cleared, so it does not keep whatever tooltip the
            // renderer already had.
            jc.setToolTipText(tip);
        }
        return c;
    }

    /**
     * Columns other than run-to-end, property and return type get null. A run-to-end cell holding
     * anything but Boolean.TRUE, including null, gets the run-once text. The property column picks
     * one of three texts: a blank step gives the fictional-response text, a step with a property
     * gives the property text, and a step without one gives the last-response text.
     */
    private String getToolTipText(int rowIndex, int colIndex) {
        String tip = null;

        if (colIndex == TO_END_COLUMN) {
            String stepName = (String)getValueAt (rowIndex, STEP_COLUMN);
            Boolean toEnd = (Boolean)getValueAt (rowIndex, TO_END_COLUMN);

            if (Boolean.TRUE.equals(toEnd)) {
                tip = ModuleLegacy.resources.get("ws.simulator.editor.tooltip.runToEnd", new String[]{stepName});
            } else {
                tip = ModuleLegacy.resources.get("ws.simulator.editor.tooltip.runOnce", new String[]{stepName});
            }
        } else if (colIndex == PROPERTY_COLUMN) {
            String stepName = (String)getValueAt(rowIndex, STEP_COLUMN);
            String methodName = (String)getValueAt(rowIndex, METHOD_NAME_COLUMN);
            String propertyName = (String)getValueAt(rowIndex, PROPERTY_COLUMN);

            if (hasText(stepName)) {
                if (hasText(propertyName)) {
                    tip = ModuleLegacy.resources.get("ws.simulator.editor.tooltip.returnProperty", new String[]{methodName, propertyName});
                } else {
                    tip = ModuleLegacy.resources.get("ws.simulator.editor.tooltip.returnLastResponse", new String[]{methodName});
                }
            } else {
                tip = ModuleLegacy.resources.get("ws.simulator.editor.tooltip.returnFictionalResponse", new String[]{methodName});
            }
        } else if (colIndex == RETURN_TYPE_COLUMN) {
            String methodName = (String)getValueAt(rowIndex, METHOD_NAME_COLUMN);
            String returnType = (String)getValueAt(rowIndex, RETURN_TYPE_COLUMN);

            tip = ModuleWS.resources.get("autogen.ws.MethodTable.str.0", new String[]{methodName,returnType});
        }
        return tip;
    }

    /**
     * Whitespace-only counts as no text, so a step cell of spaces is treated as having no step.
     */
    private boolean hasText(String s) {
        if (s == null || s.trim().length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void setValueAt(Object aValue, int row, int col) {
        super.setValueAt(aValue, row, col);

        // Only the empty string triggers the reset, not null; the nested calls target other
        // columns, so they never re-enter this branch.
        if (col == STEP_COLUMN && "".equals(aValue)) {
            //setting the next step to be empty
            setValueAt(Boolean.FALSE, row, MethodTable.TO_END_COLUMN);
            setValueAt("", row, MethodTable.PROPERTY_COLUMN);
        }
    }
}
