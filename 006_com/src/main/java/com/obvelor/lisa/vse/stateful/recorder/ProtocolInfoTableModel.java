package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.swing.SwingMisc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Models the data that users use to select server definitions and display
 * those that have already been selected.
 */
final class ProtocolInfoTableModel extends AbstractTableModel implements BrandedTableHandler {
    /**
     * Enumerates the columns visible to the user.
     */
    private static final String[] COLUMN_NAMES = {
        ModuleLegacy.resources.get("vse.recorder.select.dps.name"),
        ModuleLegacy.resources.get("vse.recorder.select.dps.desc") };

    /**
     * Shown in the description column of rows that still hold null.
     */
    private static final String SELECT_MESSAGE =
        ModuleLegacy.resources.get("vse.recorder.select.dps.select");
    
    /**
     * Indicates which {@link JTable} owns this instance.
     */
    private JTable owner;
    
    /**
     * Contains the list of protocol infos.
     */
    private List<ProtocolInfo> list;

    /**
     * Creates a new, empty instance.
     */
    public ProtocolInfoTableModel() {
        list = new ArrayList<ProtocolInfo>();
    }
    
    /**
     * Configures the {@link JTable} that owns this instance.
     * @param value the {@link JTable}
     */
    void setOwner(final JTable value) {
        owner = value;
    }
    
    /**
     * @return true if all the infos selected are valid
     */
    boolean areInfosValid() {
        // A null entry marks a row added but not yet given a definition; an empty list counts as
        // valid.
        for (ProtocolInfo info : list) {
            if (info == null) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * @return the list of infos selected
     */
    List<ProtocolInfo> getProtocolInfos() {
        // This is the live backing list, not a copy; changes made by the caller go straight into
        // the table rows.
        return list;
    }
    
    /**
     * Replaces the current list of infos selected with the supplied one.
     * @param list the new list
     */
    void setProtocolInfos(final List<ProtocolInfo> list) {
        // The contents are copied into the existing list, so the caller's list is not kept; null
        // clears the table.
        this.list.clear();
        if (list != null) this.list.addAll(list);
        fireTableDataChanged();        
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount() { return list.size(); }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount() { return COLUMN_NAMES.length; }

    /**
     * {@inheritDoc}
     */
    public String getColumnName(final int index) { return COLUMN_NAMES[index]; }
    
    /**
     * {@inheritDoc}
     */
    public Class<?> getColumnClass(final int index) {
        return index == 0 ? ProtocolInfo.class : String.class;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final ProtocolInfo info = list.get(rowIndex);
        
        switch (columnIndex) {
        case 0:
            return info;
            
        case 1:
            // Null rows show the select prompt and never dereference the info.
            return (info == null) ? SELECT_MESSAGE : info.getDescription();
        }
        
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        return columnIndex == 0;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setValueAt(final Object value, final int rowIndex, final int columnIndex) {
        // The value comes from the combo editor, which holds only ProtocolInfo or null.
        final ProtocolInfo info = (ProtocolInfo) value;
        
        list.set(rowIndex, info);
        fireTableRowsUpdated(rowIndex, rowIndex);
        
        // Needs setOwner to have been called first, because the owner is the table being resized.
        SwingMisc.autoResize(owner);
    }

    /**
     * {@inheritDoc}
     */
    public void addRow(final JTable table) {
        // New rows start as null, so areInfosValid stays false until the user picks a definition.
        final int index = list.size();
        
        list.add(null);
        fireTableRowsInserted(index, index);        
        SwingMisc.autoResize(table);
    }

    /**
     * {@inheritDoc}
     */
    public void delRow(final JTable table) {
        final int[] indexes = table.getSelectedRows();
        
        if (indexes != null) {
            // Rows are removed from the last to the first, since getSelectedRows is in ascending
            // order and earlier removals would shift later indexes. Example: with rows 1 and 3
            // selected, row 3 is removed first and row 1 stays at index 1.
            for (int loop = indexes.length - 1;  loop >= 0;  loop--) {
                final int index = indexes[loop];
                
                list.remove(index);
                fireTableRowsDeleted(index, index);
            }
            
            SwingMisc.autoResize(table);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void dblClick(final JTable table, final int x, final int y) {
         // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    public void moveRowUp(final JTable table) {
        final int[] indexes = table.getSelectedRows();
        
        if ((indexes != null) && (indexes.length == 1)) {
            // The selection moves with the row. Index 0 gives -1 here, so callers must not allow
            // moving up from the first row.
            table.removeRowSelectionInterval(indexes[0], indexes[0]);
            table.addRowSelectionInterval(indexes[0] - 1, indexes[0] - 1);
            swap(indexes[0] - 1, indexes[0]);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void moveRowDown(final JTable table) {
        final int[] indexes = table.getSelectedRows();
        
        if ((indexes != null) && (indexes.length == 1)) {
            table.removeRowSelectionInterval(indexes[0], indexes[0]);
            // Likewise, moving down from the last row would give an index outside the list.
            table.addRowSelectionInterval(indexes[0] + 1, indexes[0] + 1);
            swap(indexes[0], indexes[0] + 1);
        }
    }

    /**
     * Swap the objects at the supplied positions and notify the listeners.
     * @param i1 first index
     * @param i2 second index
     */
    private void swap(final int i1, final int i2) {
        Collections.swap(list, i1, i2);
        // One event covers both rows because they are next to each other.
        fireTableRowsUpdated(i1, i2);
    }
} // end of ProtocolInfoTableModel
