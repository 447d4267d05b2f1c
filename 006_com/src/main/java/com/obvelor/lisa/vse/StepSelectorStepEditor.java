/*
 * A Swing editor for the step selector that adds a target-step column to the generic switch-case
 * entries table. display runs the base display and then fills a drop-down of the test case's node
 * names, which edits that column. The table model reads and writes each row's next step for the
 * last column and hands every other column to the base model. Adding a row appends a fresh
 * CaseStepEntry and refreshes the table.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.NodeListDropdown;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * The case selector editor.
 */

public class StepSelectorStepEditor extends SwitchCaseStepEditor<StepSelectorStep> {

    @NonNls 
    public static final String CLASS = "com.obvelor.lisa.vse.StepSelectorStepEditor"; //$NON-NLS-1$

    /**
     * Display its configuration.
     */
    public void display() {
        super.display();
        SwitchCaseStepController<?> csc = (SwitchCaseStepController<?>) getController();
        // The cast relies on entriesEditor having been built by createEntriesEditor below.
        CSEEntriesEditor entriesEditor = (CSEEntriesEditor)this.entriesEditor;
        // The drop-down list is reloaded on every display call, so steps added since the last
        // display appear.
        entriesEditor.nextStepEditor.stepDropdown.setList(csc.getTestCaseInfo().getNodes());
    }

    protected EntriesEditor createEntriesEditor() {
        return new CSEEntriesEditor();
    }

    protected static class CSEEntriesEditor extends EntriesEditor {
        private NextStepEditor nextStepEditor = new NextStepEditor();
        CSEEntriesEditor() {
            // The column is found by its header text, so this must use the same resource key that
            // CSEEntriesModel passes to its base constructor. JTable.getColumn throws
            // IllegalArgumentException if no column has that header.
            entriesTable.getColumn(ModuleVSE.resources.get("autogen.vse.StepSelectorStepEditor.CSEEntriesEditor.str.0")) //$NON-NLS-1$
                .setCellEditor(nextStepEditor);
            // Rows are made as tall as the drop-down so that the editor fits inside a cell.
            entriesTable.setRowHeight(nextStepEditor.stepDropdown.getPreferredSize().height);
        }

        protected EntriesModel createEntriesModel() {
            return new CSEEntriesModel();
        }
    }
    
    protected static class CSEEntriesModel extends EntriesModel {

        CSEEntriesModel() {
            // This header text is the one the editor uses to find the target column.
            super(ModuleVSE.resources.get("autogen.vse.StepSelectorStepEditor.CSEEntriesEditor.str.0")); //$NON-NLS-1$
        }

        public String getTitle() {
            return ModuleVSE.resources.get("autogen.vse.StepSelectorStepEditor.CSEEntriesModel.str.0"); //$NON-NLS-1$
        }

        /**
         * Return the value at the passed values.
         * 
         * @param row
         * @param col
         * @return Object
         */
        public Object getValueAt(int row, int col) {
            // The last column holds the row's target step. All other columns come from the base
            // model.
            if (col == LAST_COLUMN) {
                CaseStepEntry casv = (CaseStepEntry) getRowData().get(row);
                return casv.getNextStep();
            }
            return super.getValueAt(row, col);
        }

        /**
         * Set the value at the passed values.
         * 
         * @param val
         * @param row
         * @param col
         */
        public void setValueAt(Object val, int row, int col) {
            if (col == LAST_COLUMN) {
                CaseStepEntry casv = (CaseStepEntry) getRowData().get(row);
                // The value is the node name from NextStepEditor. Firing an update for this one
                // row makes the table redraw it.
                casv.setNextStep(val.toString());
                fireTableRowsUpdated(row, row);
            } else {
                super.setValueAt(val, row, col);
            }
        }

        public void addRow(@SuppressWarnings("unused")
        JTable table) {
            // The new row starts with CaseStepEntry's default values, and the table argument is
            // ignored.
            CaseStepEntry case1 = new CaseStepEntry();
            getRowData().add(case1);
            refresh();
        }
    }

    
    /**
     * One drop-down instance serves every cell in the column. Its current name is reset from the
     * cell value each time editing starts.
     */
    private static final class NextStepEditor extends AbstractCellEditor implements TableCellEditor {
        private NodeListDropdown stepDropdown = new NodeListDropdown(false, true, false);
        
        NextStepEditor() {
            // nothing
        }
        
        public Object getCellEditorValue() {
            return stepDropdown.getCurrentNodeName();
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int col) {
            stepDropdown.setCurrentNodeName(value.toString());
            return stepDropdown;
        }
        
    }
}
