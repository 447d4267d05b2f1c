/*
 * Presents a list of HawkMonitorInfo objects as a read-only Swing table with five String columns:
 * agent, micro agent, method, parameters and monitored attribute. The model keeps the caller's
 * list by reference. setMonitors swaps in a new list without notifying views, so callers pair it
 * with refresh to make attached tables redraw.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectedMonitorsListTableModel extends AbstractTableModel {

    private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.tibco.hawk.SelectedMonitorsListTableModel");
    /**
     * Header order must match the *_COL indexes, because getValueAt and getColumnName both index
     * by column position.
     */
    private static final String[] COLUMNS = {"Agent", "Micro Agent", "Method", "Parameters", "Monitored Attribute"};
    public static final int AGENT_COL = 0;
    public static final int MICROAGENT_COL = 1;
    public static final int METHOD_COL = 2;
    public static final int PARAMETER_COL = 3;
    public static final int ATTR_COL = 4;
    /**
     * Only the reference is stored, so rows added or removed by the owner of the list show up
     * after the next refresh.
     */
    private ArrayList<HawkMonitorInfo> monitors;

    public SelectedMonitorsListTableModel(ArrayList<HawkMonitorInfo> monitors) {
        this.monitors = monitors;
    }

    public void refresh() {
        // Tells every listening JTable to re-read the row count and all cells.
        fireTableDataChanged();
    }

    public int getRowCount() {
        // A null list is shown as an empty table rather than failing.
        if (monitors != null) {
            return monitors.size();
        } else {
            return 0;
        }
    }

    /**
     * No table event is fired here; call refresh afterwards or views keep showing the old rows.
     */
    public void setMonitors(ArrayList<HawkMonitorInfo> monitors) {
        this.monitors = monitors;
    }


    public int getColumnCount() {
        return COLUMNS.length;
    }

    public Object getValueAt(int row, int col) {
        HawkMonitorInfo info = monitors.get(row);

        switch (col) {
            case AGENT_COL:
                return info.getAgentName();
            case MICROAGENT_COL:
                return info.getMicroAgent();
            case METHOD_COL:
                return info.getMethod();
            case PARAMETER_COL:
                return info.getParameterString();
            case ATTR_COL:
                return info.getAttribute();
        }
        // Any column index outside 0 to 4 yields an empty string.
        return "";
    }

    public void setValueAt(Object aValue, int row, int col) {

    }

    public Class getColumnClass(int col) {
        return String.class;
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public String getColumnName(int col) {
        return COLUMNS[col];
    }
}
