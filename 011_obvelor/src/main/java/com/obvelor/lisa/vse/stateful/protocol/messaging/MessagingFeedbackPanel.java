/*
 * A feedback panel with a status label at the top, a read-only destination table in the center,
 * and a pending-message count at the bottom. configure builds the row list, with the request
 * destination first and then the response destinations, and hands that list to the table model.
 * setStatus and setPendingCount can be called from any thread and move the label update onto the
 * Swing event thread when needed. The table's add, move and double-click callbacks do nothing, and
 * its edit actions are disabled.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.esb.ModuleESB;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class MessagingFeedbackPanel extends JPanel implements BrandedTableHandler {

    private DestinationProperties requestDestination;
    private ArrayList<DestinationProperties> responseDestinations;

    protected BrandedTable destinationTable = null;
    protected DestinationFeedBackTableModel destTableModel = null;

    private JLabel target;
    private JLabel status = new JLabel();
    private JLabel pendingCount = new JLabel();

    public MessagingFeedbackPanel() {
        setUp();
    }

    private void setUp() {
        setLayout(new BorderLayout());
        // Starts with a null list, so the table is empty until configure is called.
        destTableModel = new DestinationFeedBackTableModel((ArrayList<DestinationProperties>)null);
        destinationTable = new BrandedTable(this, destTableModel, true, ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingFeedbackPanel.str.0"));
        // One renderer class serves both column classes that the model reports, String and
        // DestinationProperties.
        destinationTable.getTable().setDefaultRenderer(String.class, new DestinationFeedbackExtendedTableCellRenderer());
        destinationTable.getTable().setDefaultRenderer(DestinationProperties.class, new DestinationFeedbackExtendedTableCellRenderer());
        // Delete and move are disabled, because this table only displays live destination state.
        destinationTable.getDelAction().setEnabled(false);
        destinationTable.getDownAction().setEnabled(false);
        destinationTable.getUpAction().setEnabled(false);
        destinationTable.getButtonPanel().setEnabled(false);
        add(destinationTable, BorderLayout.CENTER);
        add(status, BorderLayout.NORTH);
        JLabel pendingLabel = new JLabel(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingFeedbackPanel.str.1"));
        // size the count label for large values before resetting it
        pendingCount.setText("9,999,999,999");
        // Freezing the preferred size keeps the layout from shifting as the count gains digits.
        pendingCount.setPreferredSize(pendingCount.getPreferredSize());
        pendingCount.setText("0");
        JPanel pendingPanel = new JPanel(new FlowLayout());
        pendingPanel.add(pendingLabel);
        pendingPanel.add(pendingCount);
        add(pendingPanel, BorderLayout.SOUTH);
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    }

    /**
     * Null arguments keep the values from earlier calls. The responses are copied into a new list,
     * and a separate row list is built each time. The request row appears only when responses are
     * also known. Example: request R with responses [A, B] gives the rows R, A, B. Request R with
     * null responses and no earlier responses gives an empty table.
     */
    void configure(DestinationProperties requestDestination, List<? extends DestinationProperties> responseDestinations) {
        ArrayList<DestinationProperties> destList = new ArrayList<DestinationProperties>();
        if (requestDestination != null) {
            this.requestDestination = requestDestination;
        }
        if (responseDestinations != null) {
            this.responseDestinations = new ArrayList<DestinationProperties>();
            this.responseDestinations.addAll(responseDestinations);
        }
        if (this.responseDestinations != null) {
            destList.addAll(this.responseDestinations);
        }
        if ((this.requestDestination != null) && (this.responseDestinations != null)) {
            destList.add(0, this.requestDestination);
        }
        destTableModel.setDestinations(destList, true);
    }

    public void addRow(JTable currentOfTable) {
    }

    public void delRow(JTable currentOfTable) {
    }

    /**
     * This is the only handler callback with an effect.
     */
    public void enableTableDeleteAction(boolean b) {
        destinationTable.getDelAction().setEnabled(b);
    }

    public void moveRowUp(JTable currentOfTable) {
    }

    public void moveRowDown(JTable currentOfTable) {
    }

    public void dblClick(JTable onTable, int row, int col) {
    }

    public DestinationProperties getRequestDestination() {
        return requestDestination;
    }

    public void setRequestDestination(DestinationProperties requestDestination) {
        this.requestDestination = requestDestination;
    }

    /**
     * Returns the stored list itself. The table reads a separate list built by configure, so
     * adding to this list adds no rows until configure runs again.
     */
    public ArrayList<DestinationProperties> getResponseDestinations() {
        return responseDestinations;
    }

    /**
     * Replaces the field only; the table keeps its current rows until configure is called.
     */
    public void setResponseDestinations(ArrayList<DestinationProperties> responseDestinations) {
        this.responseDestinations = responseDestinations;
    }

    /**
     * Refires data-changed on the current rows, so changes made inside the same
     * DestinationProperties objects, such as message counts, become visible.
     */
    public void refresh() {
        destTableModel.refresh();
    }

    /**
     * On the event thread the text is applied at once; from any other thread it is queued with
     * invokeLater and appears later.
     */
    public void setStatus(final String text) {
        if (SwingUtilities.isEventDispatchThread()) {
            status.setText(text);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    status.setText(text);
                }
            });
        }
    }

    /**
     * The count is formatted with Integer.toString, without grouping, and is applied at once or
     * queued the same way as setStatus.
     */
    public void setPendingCount(final int count) {
        if (SwingUtilities.isEventDispatchThread()) {
            pendingCount.setText(Integer.toString(count));
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pendingCount.setText(Integer.toString(count));
                }
            });
        }
    }
}
