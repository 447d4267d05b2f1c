/*
 * A read-only Swing table model over a list of DestinationProperties, one row per destination,
 * with name, type, connection and count columns. The list is held by reference, not copied, so
 * callers that change it or its elements must call refresh (or setDestinations with true) to fire
 * a data-changed event. The name column returns the whole DestinationProperties object rather than
 * a string, so that a renderer registered for that class can draw icons. A null list behaves as an
 * empty table.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.esb.ModuleESB;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DestinationFeedBackTableModel extends AbstractTableModel {

    private static Log log = LogFactory.getLog(DestinationFeedBackTableModel.class);

    /**
     * Header order must match the *_COL index constants below.
     */
    private static final String[] COLUMNS = new String[]{
            ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationFeedBackTableModel.str.0"),
            ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.2"),
            ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationFeedBackTableModel.str.1"),
            ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationFeedBackTableModel.str.2")};

    public static final int NAME_COL = 0;
    public static final int TYPE_COL = 1;
    public static final int CONNINFO_COL = 2;
    public static final int COUNT_COL = 3;

    ArrayList<DestinationProperties> destinations;

    public DestinationFeedBackTableModel() {
    }

    public DestinationFeedBackTableModel(ArrayList<DestinationProperties> destinations) {
        setDestinations(destinations, false);
    }

    /**
     * The constructor passes false, since no table can be listening before construction.
     */
    public void setDestinations(ArrayList<DestinationProperties> destinations, boolean refresh) {
        this.destinations = destinations;
        if (refresh) {
            refresh();
        }
    }

    /**
     * Returns "" when no list is set or the row is past the end. The row accessors below all
     * follow this pattern, except that the count accessor defaults to "0".
     */
    public String getDestinationName(int row) {
        if ((destinations != null) && (destinations.size() > row)) {
            return destinations.get(row).getDestination();
        }
        return "";
    }

    public String getConnectionInfo(int row) {
        if ((destinations != null) && (destinations.size() > row)) {
            return destinations.get(row).getConnectionDescription();
        }
        return "";
    }

    public String getMessageCount(int row) {
        if ((destinations != null) && (destinations.size() > row)) {
            return destinations.get(row).getReceivedMessageCount() + "";
        }
        return "0";
    }

    public String getDetinationType(int row) {
        if ((destinations != null) && (destinations.size() > row)) {
            return destinations.get(row).getDestinationType();
        }
        return "";
    }

    public void refresh() {
        fireTableDataChanged();
    }

    public int getRowCount() {
        if (destinations != null) {
            return destinations.size();
        }
        return 0;
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    /**
     * For the name column the DestinationProperties itself is returned, matching getColumnClass.
     * The count is turned into a string, for example 5 becomes "5". Unknown columns yield "".
     */
    public Object getValueAt(int row, int col) {
        if (destinations == null) {
            return "";
        }
        if (destinations.size() > row) {
            DestinationProperties d = destinations.get(row);
            switch (col) {
                case NAME_COL:
                    return d;
                case CONNINFO_COL:
                    return d.getConnectionDescription();
                case TYPE_COL:
                    return d.getDestinationType();
                case COUNT_COL:
                    return d.getReceivedMessageCount() + "";
            }
        }
        return "";
    }

    /**
     * Intentionally empty, because isCellEditable always returns false.
     */
    public void setValueAt(Object aValue, int row, int col) {

    }

    /**
     * Column 0 reports DestinationProperties and every other column reports String; the feedback
     * panel registers a renderer for each of these two classes.
     */
    public Class getColumnClass(int col) {
        switch (col) {
            case NAME_COL:
                return DestinationProperties.class;
        }
        return String.class;
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public String getColumnName(int col) {
        return COLUMNS[col];
    }
}
