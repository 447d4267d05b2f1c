/*
 * Exposes the value symbols of a loaded MIB as a read-only Swing table with three columns: name,
 * full OID and type. There is one row per symbol. The row list is built once in the constructor
 * and never changes, so a table row index maps straight to a symbol; getCurrentOf relies on this
 * to return the selected symbol.
 */
package com.obvelor.lisa.stats.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibValueSymbol;

class MibTableModel implements TableModel {
    public static final int NAME = 0;
    public static final int VALUE = 1;
    public static final int TYPE = 2;

    public static final String[] NAMES = new String[] {
        "Name",
        "Full OID",
        "Type"
    };

    /**
     * Holds only MibValueSymbol entries, in the iteration order of the MIB's symbol collection.
     * Other symbol kinds are dropped, so the row count can be lower than the MIB's total symbol
     * count.
     */
    private List allSymbols;

    public MibTableModel(Mib mib) {
        Collection all = mib.getAllSymbols();
        allSymbols = new ArrayList(all.size());
        Iterator i = all.iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof MibValueSymbol) {
                allSymbols.add(obj);
            }
        }
    }

    public int getRowCount() {
        return allSymbols.size();
    }

    public int getColumnCount() {
        return NAMES.length;
    }

    public String getColumnName(int column) {
        return NAMES[column];
    }

    public Class getColumnClass(int column) {
        switch (column) {
            case NAME:
                return String.class;
            case VALUE:
                return String.class;
            case TYPE:
            default:
                return String.class;
        }    
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    /**
     * The cast cannot fail because the constructor admitted nothing but MibValueSymbol. A column
     * outside 0 to 2 yields null.
     */
    public Object getValueAt(int row, int col) {
        MibValueSymbol ms = (MibValueSymbol) allSymbols.get(row);
        switch (col) {
            case NAME:
                return ms.getName();
            case VALUE:
                return ms.getValue().toString();
            case TYPE:
                return ms.getType().toString();
            default:
                return null;
        }
    }

    public void setValueAt(Object value, int row, int col) {
        // do nothing
    }

    /**
     * Rows are fixed after construction, so no change events are ever fired and no listeners are
     * kept.
     */
    public void addTableModelListener(TableModelListener tableModelListener) {
        // do nothing
    }

    public void removeTableModelListener(TableModelListener tableModelListener) {
        // do nothing
    }

    /**
     * JTable reports -1 when no row is selected, and that returns null here. Callers read the OID
     * from the returned symbol's value.
     */
    public MibValueSymbol getCurrentOf(JTable table) {
        int row = table.getSelectedRow();
        if (row < 0) return null;
        return (MibValueSymbol) allSymbols.get(row);
    }
}
