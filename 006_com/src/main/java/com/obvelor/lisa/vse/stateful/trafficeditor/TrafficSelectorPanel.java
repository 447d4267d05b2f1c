/*
 * Shows the stored service images (Traffic records) in a sortable, single-selection table inside a
 * modal dialog, with export, delete and close buttons beside it. The table reads from a
 * TrafficTableModel wrapped in a SortedTableModel, so view rows are mapped back to Traffic objects
 * by asking for column -1. The full list is loaded through LegacySIManager under a processing
 * dialog before the panel is built. Selection changes enable or disable the export and delete
 * buttons. A delete reloads the whole list and pushes it into the model.
 */
package com.obvelor.lisa.vse.stateful.trafficeditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.LegacySIManager;
import com.obvelor.lisa.vse.stateful.jpamodel.Traffic;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Displays a list of traffic along with some details.
 */
public class TrafficSelectorPanel extends JPanel implements BrandedTableHandler {

    /**
     * Shared by every instance to format the created and last-modified columns; its pattern is a
     * resource string passed through undoPseudoL10N.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.TrafficSelectorPanel.str.0")));

    private static final String TITLE = ModuleLegacy.resources.get("vse.trafficeditor.selector.title");

    /**
     * Holds a reference to a Traffic.
     */
    public static class TrafficHolder {
        /**
         * Starts null and holds whatever the last setTraffic call stored, including null.
         */
        private Traffic traffic;

        public void setTraffic(Traffic traffic) {
            this.traffic = traffic;
        }

        public Traffic getTraffic() {
            return traffic;
        }
    }

    /**
     * The same list object is given to the model, so both read one list until updateTrafficList
     * replaces it in both.
     */
    private List<Traffic> trafficList;
    private BrandedTable trafficTable;
    private TrafficTableModel model;

    /**
     * Display a traffic list modal dialog
     *
     * @param c parent
     */
    public static void doDialog(Component c) {
        JDialog d = ITKODialog.makeDialog(c);
        JComponent cp = (JComponent) d.getContentPane();

        TextMessage inst = new TextMessage(ModuleLegacy.resources.get("vse.trafficeditor.selector.inst"));

        d.setTitle(TITLE);
        cp.setLayout(new GridLayout(1, 1));
        cp.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        cp.setLayout(new BorderLayout());
        cp.add(inst.getComponent(), BorderLayout.NORTH);
        // The dialog itself is passed as owner, which the close button relies on when it casts
        // owner back to JDialog.
        cp.add(createSIManagementPanel(d), BorderLayout.CENTER);

        SwingMisc.showDialogBox(d);
    }

    /**
     * Creates a panel showing traffic with some options
     *
     * @param owner owner
     * @return the panel
     */
    public static JPanel createSIManagementPanel(final Component owner) {
        // The service images are fetched here, blocking behind a processing dialog, before any
        // component is created.
        JPanel result = new JPanel(new ExpressionLayout());

        final TrafficSelectorPanel list = new TrafficSelectorPanel(getServiceImages(owner));

        final JButton export = new JButton(ModuleLegacy.resources.get("vse.trafficeditor.selector.exportlabel"));
        final JButton delete = new JButton(ModuleLegacy.resources.get("vse.trafficeditor.selector.deletelabel"));
        final JButton close = new JButton(ModuleLegacy.resources.get("common.close.b"));

        // The list's right edge stops 4 pixels left of the export button and it fills to the
        // bottom; the three buttons share the widest button's width, stack with 4-pixel gaps, and
        // close is pinned to the bottom.
        result.add(list, "name = 'list'; place: rx = export.x - 4; by = parent.by");
        result.add(export, "name = 'export'; w = max(w, delete.w, close.w); size: x = list.rx + 4; place: x = parent.rx - w");
        result.add(delete, "name = 'delete'; x = export.x; y = export.by + 4; w = export.w");
        result.add(close, "name = 'close'; x = export.x; w = export.w; size: y = delete.by + 4; place: y = parent.by - h");

        // Nothing is selected yet, so both actions start disabled until the selection listener
        // sees a row.
        export.setEnabled(false);
        delete.setEnabled(false);

        ListSelectionListener selector = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Events fired while a selection is still changing are skipped, so the buttons
                // update once per settled selection.
                if (!e.getValueIsAdjusting()) {
                    boolean selected = list.getSelectedTraffic() != null;
                    export.setEnabled(selected);
                    delete.setEnabled(selected);
                }
            }
        };

        // One listener serves all three buttons and picks the action by comparing the event source
        // by identity; close needs owner to be a JDialog, otherwise the cast throws.
        ActionListener actor = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object obj = e.getSource();
                if (obj == export) {
                    exportTraffic(owner, list);
                } else if (obj == delete) {
                    deleteTraffic(owner, list);
                } else if (obj == close) {
                    ((JDialog) owner).dispose();
                }
            }
        };

        // Lets the Escape key trigger the close button.
        ITKODialog.addEscToButton(close);

        list.addListSelectionListener(selector);
        export.addActionListener(actor);
        delete.addActionListener(actor);
        close.addActionListener(actor);

        return result;
    }

    /**
     * The list is filled inside a callback, so a one-slot holder carries it out. If the load
     * throws, the error is shown to the user and an empty list is returned.
     */
    private static List<Traffic> getServiceImages(final Component owner) {
        // Only a final local can be reached from the anonymous callback, so this list serves as a
        // one-element slot for the loaded list.
        final List<List<Traffic>> result = new ArrayList<List<Traffic>>(1);
        try {
            LisaGuiPanel.doProcessingDialog(
                    ModuleLegacy.resources.get("vse.trafficeditor.selector.title"),
                    owner,
                    ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.TrafficSelectorPanel.str.2"),
                    new ProcessingCallback() {
                        public void doCallback(Object ignoreUs) throws Throwable {
                            result.add(LegacySIManager.getAllServiceImages());
                        }
                    }, false);
        } catch (Throwable t) {
            // String.valueOf turns a null message into the text "null" rather than failing.
            LisaGuiPanel.errorMsg(owner, TITLE, String.valueOf(t.getMessage()), t);
        }
        // If the callback never added anything, for example because the load threw, the slot is
        // empty and a fresh empty list is returned, so the table never gets null.
        return result.isEmpty() ? new ArrayList<Traffic>() : result.get(0);
    }

    private static void exportTraffic(Component owner, TrafficSelectorPanel trafficSelector) {
        try {
            Traffic traffic = trafficSelector.getSelectedTraffic();
            if (traffic == null) {
                // The message is the select prompt followed by the lowercased export label.
                LisaGuiPanel.errorMsg(owner,
                        TITLE,
                        ModuleLegacy.resources.get("vse.trafficeditor.selector.select.msg")
                                + " " + ModuleLegacy.resources.get("vse.trafficeditor.selector.exportlabel").toLowerCase());
            } else {
                // The export dialog is parented on the main frame, not on owner, and receives only
                // the record's service info.
                JDialog d = new ExportTrafficDialog(traffic.getServiceInfo(), LisaFrame.getMe());
                SwingMisc.showDialogBox(d);
            }
        } catch (Throwable t) {
            // Any failure, including one while building or showing the export dialog, ends here
            // with the exception message appended.
            LisaGuiPanel.errorMsg(owner,
                    TITLE,
                    ModuleLegacy.resources.get("vse.trafficeditor.selector.export.error")
                            + t.getMessage(), t);
        }
    }

    private static void deleteTraffic(final Component owner, final TrafficSelectorPanel trafficSelector) {
        try {
            final Traffic trafficObj = trafficSelector.getSelectedTraffic();
            if (trafficObj == null) {
                LisaGuiPanel.errorMsg(owner,
                        TITLE,
                        ModuleLegacy.resources.get("vse.trafficeditor.selector.select.msg")
                                + " " + ModuleLegacy.resources.get("vse.trafficeditor.selector.deletelabel").toLowerCase());
            } else {
                // The service info is substituted into the confirmation text by MessageFormat.
                String q = MessageFormat.format(ModuleLegacy.resources.get("vse.trafficeditor.selector.delete.confirm"),
                        trafficObj.getServiceInfo());
                if (LisaGuiPanel.askYesNo(trafficSelector, TITLE, q)) {
                    // The deletion runs under a processing dialog; if it throws out to here, the
                    // catch below shows the error and the list is not reloaded.
                    LisaGuiPanel.doProcessingDialog(TITLE,
                            trafficSelector,
                            ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.TrafficSelectorPanel.str.3"),
                            new ProcessingCallback() {
                                public void doCallback(Object ignoreThis) throws Throwable {
                                    LegacySIManager.deleteServiceImage(trafficObj.getServiceInfo());
                                }
                            }, false);
                    // refresh list
                    trafficSelector.updateTrafficList(LegacySIManager.getAllServiceImages());
                }
            }
        } catch (Throwable t) {
            // Unlike export, this error shows only the fixed message text and passes the exception
            // separately.
            LisaGuiPanel.errorMsg(owner,
                    TITLE,
                    ModuleLegacy.resources.get("vse.trafficeditor.selector.delete.error"), t);
        }
    }

    /**
     * Create a traffic list panel
     *
     * @param trafficList the traffic list
     */
    public TrafficSelectorPanel(List<Traffic> trafficList) {
        this.trafficList = trafficList;
        setup();
    }

    private void setup() {
        setLayout(new GridLayout(1, 1));
        // Sorting is layered over the model, so view row numbers can differ from indexes into
        // trafficList.
        model = new TrafficTableModel(trafficList);
        SortedTableModel stm = new SortedTableModel(model);
        trafficTable = new BrandedTable(stm, false, ModuleLegacy.resources.get("vse.trafficeditor.selector.table.title"), false);
        trafficTable.render(false);

        // add the table view popup text viewer
        PopoutTextView.addPopoutTextViewerJTable(LisaFrame.getMe(),
                ModuleLegacy.resources.get("lisa.branded.popout.view"),
                trafficTable.getTable(),
                true,
                false,
                LisaPrefs.getLisaPrefsObj(),
                true,
                80);

        // add the table to the panel
        add(trafficTable);
        // route table actions to this panel
        trafficTable.setBth(this);
        ITKOJTable t = trafficTable.getTable();
        // Single selection guarantees that getSelectedRow names the one row the export and delete
        // actions act on.
        t.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With auto-resize off, column widths come from autoResize instead of being stretched to
        // the panel width.
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        SwingMisc.autoResize(trafficTable.getTable());
    }

    /**
     * Get the selected traffic
     *
     * @return the selected traffic, <code>null</code> if none
     */
    public Traffic getSelectedTraffic() {
        // getSelectedRow returns -1 when nothing is selected.
        int selRow = trafficTable.getTable().getSelectedRow();
        // Column -1 matches no case in the model's switch, so the model returns the whole Traffic
        // object for that row.
        return (selRow > -1) ? (Traffic) trafficTable.getTable().getValueAt(selRow, -1) : null;
    }

    /**
     * Set the selected traffic
     *
     * @param traffic the selected traffic
     */
    public void setSelectedTraffic(Traffic traffic) {
        // The selection model works in view rows, so the row is found through the sorted view.
        int row = -1;
        JTable table = trafficTable.getTable();
        // Scans view rows in order and stops at the first match; a Traffic not in the list leaves
        // row at -1 and clears the selection.
        for (int i = 0; i < table.getRowCount() && row < 0; i++) {
            Object value = table.getValueAt(i, -1);
            if (traffic == null ? value == null : traffic.equals(value)) {
                row = i;
            }
        }
        if (row > -1) {
            // Selecting a single row fires the selection listeners, which enable the export and
            // delete buttons.
            trafficTable.getTable().getSelectionModel().setSelectionInterval(row, row);
        } else {
            trafficTable.getTable().getSelectionModel().clearSelection();
        }
    }

    /**
     * Set the traffic list to display
     *
     * @param newList new list
     */
    public void updateTrafficList(List<Traffic> newList) {
        trafficList = newList;
        // The model fires a full data change, so the table rereads every row from the new list.
        model.setTrafficData(newList);
        // need to autoresize the table
        SwingMisc.autoResize(trafficTable.getTable());
    }

    /**
     * Add a ListSelectionListener to the table selector
     *
     * @param selListener the selection listener
     */
    public void addListSelectionListener(ListSelectionListener selListener) {
        trafficTable.getTable().getSelectionModel().addListSelectionListener(selListener);
    }

    /**
     * The add, delete and move row actions from the branded table do nothing, so the list changes
     * only through the delete button or updateTrafficList.
     */
    public void addRow(JTable currentOfTable) {
    }

    public void delRow(JTable currentOfTable) {
    }

    public void moveRowUp(JTable currentOfTable) {
    }

    public void moveRowDown(JTable currentOfTable) {
    }

    /**
     * A double click shows the same information message whatever row or column was clicked.
     */
    public void dblClick(JTable onTable, int row, int col) {
        LisaGuiPanel.infoMsg(LisaFrame.getInstance(),
                ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.TrafficSelectorPanel.str.4"),
                ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.TrafficSelectorPanel.str.5"));
    }

    /**
     * Reads straight from the list reference it is given and never copies it, so changes made
     * through addRow also appear in the caller's list.
     */
    private class TrafficTableModel extends AbstractTableModel {
        private List<Traffic> trafficList;

        TrafficTableModel(List<Traffic> trafficList) {
            this.trafficList = trafficList;
        }

        void setTrafficData(List<Traffic> trafficList) {
            this.trafficList = trafficList;
            fireTableDataChanged();
        }

        public int getColumnCount() {
            return columns.length;
        }

        public int getRowCount() {
            return trafficList.size();
        }

        public String getColumnName(int col) {
            return columns[col];
        }

        public Object getValueAt(int row, int col) {
            // A row outside 0 to size minus 1 makes the list access throw.
            Traffic traffic = trafficList.get(row);
            switch (col) {
                case NAME:
                    return traffic.getServiceInfo();
                case CREATED:
                    return sdf.format(traffic.getCreated());
                case LAST_MODIFIED:
                    // Only the last-modified date is checked, and a missing one yields a null
                    // cell; the created date is always formatted.
                    return traffic.getLastModified() == null ? null : sdf.format(traffic.getLastModified());
                case DESCRIPTION:
                    return traffic.getNotes();
            }

            // Any column outside 0 to 3, such as -1, yields the Traffic itself; this is how rows
            // are turned back into records.
            return traffic;
        }

        void addRow(Traffic traffic) {
            // With three rows, the new record lands at index 3 and the insert event covers just
            // row 3.
            int row = trafficList.size();
            trafficList.add(traffic);
            fireTableRowsInserted(row, row);
        }
    }

    /**
     * The order of these headers must match the index constants below, and their count of four
     * sets the column count.
     */
    private static final String columns[] = {
            ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.3"),
            ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.TrafficSelectorPanel.str.6"),
            ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.TrafficSelectorPanel.str.7"),
            ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.TrafficSelectorPanel.str.8")
    };

    /**
     * Model column indexes used by getValueAt; each must point to its header's slot in columns.
     */
    private static final int NAME = 0;
    private static final int CREATED = 1;
    private static final int LAST_MODIFIED = 2;
    private static final int DESCRIPTION = 3;

}
