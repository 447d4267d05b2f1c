/*
 * Swing panel that keeps two lists of agent entries, one for agents that are online but not
 * connected and one for connected agents, each shown in its own single-column table. The
 * constructor subscribes to the recording facade and fills the connected list first, then the
 * online list, leaving out any agent already connected. The connect, disconnect and add buttons
 * move entries between the lists, call the facade's selectAgent or deselectAgent, and tell the
 * subscriber whether any agent remains selected. Agent list events from the facade add, re-mark or
 * drop entries. Both table models, renderers and selection listeners read the live lists by row
 * index, so each change ends with fireTableEvents to refresh both tables.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentEntry;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentListEvent;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentListUpdateSubscriber;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentRecordingFacade;
import com.obvelor.util.swing.components.BandedTable;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The main Java endpoint plugin GUI panel, which allows one or more agents to
 * be selected.
 */
public class JavaEndpointPanel extends JPanel implements LisaAgentListUpdateSubscriber, ActionListener {
    private static final long serialVersionUID = 200905281457l;

    private static final String agentNameColHdr =
            ModuleLegacy.resources.get("vse.recorder.java.endpoint.columns.agentname");

    private LisaAgentRecordingFacade recordingFacade;
    /**
     * Backing list for the upper table; its table model, renderer and selection listener all index
     * this same list by row, so its order is the row order.
     */
    private List<LisaAgentEntry> onlineAgents = new ArrayList<LisaAgentEntry>();
    /**
     * Backing list for the lower table. Entries stay here while their agent is offline and are
     * only marked offline, unlike onlineAgents, which drops them.
     */
    private List<LisaAgentEntry> connectedAgents = new ArrayList<LisaAgentEntry>();

    private JLabel onlineAgentsLabel =
            new JLabel(ModuleVSE.resources.get("JavaEndpointPanel.onlineAgents.label"));
    private JTable onlineAgentsTable;
    private AbstractTableModel onlineAgentsTableModel;
    private JScrollPane onlineAgentScroller;
    /**
     * Status line under the online table; AgentSelectionListener resets it to two spaces on every
     * row selection change and fills it only for a single selected row.
     */
    private JLabel onlineAgentStatus = new JLabel("  ");
    private JTextField agentNameField = new JTextField();
    private JButton addAgentButton;

    private JLabel connectedAgentsLabel =
            new JLabel(ModuleVSE.resources.get("JavaEndpointPanel.connectedAgents.label"));
    private JTable connectedAgentsTable;
    private AbstractTableModel connectedAgentsTableModel;
    private JScrollPane connectedAgentScroller;
    private JLabel connectedAgentStatus = new JLabel("  ");

    private JButton connectButton;
    private JButton disconnectButton;

    private AgentConnectionSubscriber subscriber;

    /**
     * Creates a new instance of the panel.
     *
     * @param agentFacade The facade to the Java recording functions
     * @param subscriber The sub-panel which should be notified when the selected
     *        agents change state (ie if at least one agent is selected)
     */
    @NonNls
    public JavaEndpointPanel(LisaAgentRecordingFacade agentFacade, AgentConnectionSubscriber subscriber) {
        setLayout(new ExpressionLayout("JavaEndpointPanel"));
        setBorder(BorderFactory.createEmptyBorder(0 /* top */, 0 /* left */, 0 /* bottom */, 20 /* right */));

        this.recordingFacade = agentFacade;
        this.subscriber = subscriber;

        // Registers this panel so agent list changes arrive at onLisaAgentListUpdateEvent.
        this.recordingFacade.subscribe(this);

        // Order matters: the connected list must be filled before setupOnlineAgentsTable runs,
        // because that method skips any agent already in connectedAgents.
        setupConnectedAgentsTable();
        setupOnlineAgentsTable();

        add("onlineAgents", onlineAgentsLabel);
        add("scroller", onlineAgentScroller);
        add("onlineAgentStatus", onlineAgentStatus);

        connectButton = ButtonManager.makeIconButton(ModuleVSE.resources.get("JavaEndpointPanel.connectButton.tip"),
                                                     ModuleVSE.resources.getIcon("JavaEndpointPanel.connectButton.icon"),
                                                     "connect");
        connectButton.addActionListener(this);

        disconnectButton = ButtonManager.makeIconButton(ModuleVSE.resources.get("JavaEndpointPanel.disconnectButton.tip"),
                                                        ModuleVSE.resources.getIcon("JavaEndpointPanel.disconnectButton.icon"),
                                                        "disconnect");
        disconnectButton.addActionListener(this);

        addAgentButton = ButtonManager.makeIconButton(ModuleVSE.resources.get("JavaEndpointPanel.addAgentButton.tip"),
                                                      ModuleVSE.resources.getIcon("JavaEndpointPanel.addAgentButton.icon"),
                                                      "addAgent");
        addAgentButton.addActionListener(this);

        add("connect", connectButton);
        add("disconnect", disconnectButton);
        add("selectedAgentsLabel", connectedAgentsLabel);
        add("agentNameField", agentNameField);
        add("addAgentButton", addAgentButton);
        add("selectedAgentScroller", connectedAgentScroller);
        add("connectedAgentStatus", connectedAgentStatus);
    }

    /**
     * Wraps each agent info from the facade in an online entry and keeps it only if an equal entry
     * is not already connected, so an agent never shows in both tables at startup.
     */
    private void setupOnlineAgentsTable() {
        Iterator<IAgentInfo> iter = recordingFacade.getAgentInfos().iterator();
        synchronized (onlineAgents) {
            while (iter.hasNext()) {
                LisaAgentEntry agentEntry = LisaAgentEntry.createOnlineAgent(iter.next());
                if (!connectedAgents.contains(agentEntry)) {
                    onlineAgents.add(agentEntry);
                }
            }
        }

        onlineAgentsTableModel = new AgentInfoModel(onlineAgents);
        onlineAgentsTable = new BandedTable(onlineAgentsTableModel);

        // One listener goes on both the row and the column selection models; valueChanged acts
        // only on events whose source is the row selection model.
        AgentSelectionListener selectionListener =
                new AgentSelectionListener(onlineAgentsTable, onlineAgents, onlineAgentStatus);

        onlineAgentsTable.getSelectionModel().addListSelectionListener(selectionListener);
        onlineAgentsTable.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
        onlineAgentsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The renderer gets the same list so it can look up the entry behind each row and style
        // offline agents differently.
        onlineAgentsTable.setDefaultRenderer(String.class, new AgentRenderer(onlineAgents));
        onlineAgentScroller = new JScrollPane(onlineAgentsTable);
    }

    private void setupConnectedAgentsTable() {
        // Seeds the connected list from the agents the facade already holds as selected, so
        // reopening the panel shows earlier choices.
        connectedAgents.addAll( recordingFacade.getSelectedAgents().getAllSelectedAgents());

        connectedAgentsTableModel = new AgentInfoModel(connectedAgents);
        connectedAgentsTable = new BandedTable(connectedAgentsTableModel);

        AgentSelectionListener selectionListener =
                new AgentSelectionListener(connectedAgentsTable, connectedAgents, connectedAgentStatus);

        connectedAgentsTable.getSelectionModel().addListSelectionListener(selectionListener);
        connectedAgentsTable.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);
        connectedAgentsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        connectedAgentsTable.setDefaultRenderer(String.class, new AgentRenderer(connectedAgents));
        connectedAgentScroller = new JScrollPane(connectedAgentsTable);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the source object's identity, since this panel is the listener for all
        // three buttons.
        if (e.getSource() == connectButton) {
            connectAgents();
        } else if (e.getSource() == disconnectButton) {
            disconnectAgents();
        } else if (e.getSource() == addAgentButton) {
            addAgent();
        }
    }

    /**
     * Adds the typed name as a connected agent. An empty field, or a name already connected, shows
     * an error dialog and changes nothing. If an equal entry is in the online list, the new entry
     * takes that entry's agent info and replaces it; otherwise it is connected as an offline entry
     * with no agent info, which is drawn in gray italics. In both cases the facade selects the
     * agent and the subscriber is told at least one agent is selected.
     */
    private void addAgent() {
       String agentNameEntered = agentNameField.getText();

        if (agentNameEntered != null && agentNameEntered.length() > 0) {
            LisaAgentEntry agentEntered = LisaAgentEntry.createOfflineAgent(agentNameEntered);
            if (connectedAgents.contains(agentEntered)) {
                LisaGuiPanel.errorMsg(this, ModuleVSE.resources.get("JavaEndpointPanel.addAgent.agentPresent.errorTitle"),
                        ModuleVSE.resources.get("JavaEndpointPanel.addAgent.agentPresent.errorMessage")
                                + agentNameEntered);
                return;
            }

            if (onlineAgents.contains(agentEntered)) {
                // Copies the agent info from the matching online entry, so the new connected row
                // is drawn as online and its status line can show machine and main class.
                agentEntered.markAsOnline(
                        getMatchingAgentFromList(onlineAgents, agentEntered).getAgentInfo());

                connectedAgents.add(agentEntered);
                // Removes the equal entry from the online list so the agent is not listed in both
                // tables.
                onlineAgents.remove(agentEntered);
            } else {
                connectedAgents.add(agentEntered);
            }
            recordingFacade.selectAgent(agentEntered);
            subscriber.notifyAgentsAreSelected(true);
            fireTableEvents();
        } else {
            LisaGuiPanel.errorMsg(this, ModuleVSE.resources.get("JavaEndpointPanel.addAgent.noAgent.errorTitle"),
                            ModuleVSE.resources.get("JavaEndpointPanel.addAgent.noAgent.errorMessage")
                                    + agentNameEntered);
        }
    }

    /**
     * Moves the selected rows of the connected table back to the online list and deselects those
     * agents in the facade. The row indices are read before the selection is cleared, and entries
     * are gathered first and removed in a second loop, because removing inside the first loop
     * would shift later indices. Example: with [A, B, C] and rows {0, 2} selected, removing A
     * first would leave index 2 out of range; collecting A and C first avoids that. Disconnected
     * entries are appended to the end of the online list.
     */
    private void disconnectAgents() {
        int selectedRows[] = connectedAgentsTable.getSelectedRows();

        List<LisaAgentEntry> disconnectedAgents = new ArrayList<LisaAgentEntry>();

        if (selectedRows.length > 0) {
            synchronized (connectedAgents) {
                // clear the selection so the undefined state does not get
                // handled by a listener
                connectedAgentsTable.clearSelection();
                connectedAgentsTable.setEnabled(true);

                for (int row : selectedRows) {
                    // Resolves each row index against the list as it was before any removal, which
                    // the two-loop structure preserves.
                    LisaAgentEntry agentEntry = connectedAgents.get(row);
                    recordingFacade.deselectAgent(agentEntry);
                    onlineAgents.add(agentEntry);
                    disconnectedAgents.add(agentEntry);
                }

                for (LisaAgentEntry disconnectedAgent : disconnectedAgents) {
                    connectedAgents.remove(disconnectedAgent);
                }

                // This reports whether any agents remain connected after the disconnect.
                subscriber.notifyAgentsAreSelected(!connectedAgents.isEmpty());
            }
            fireTableEvents();
        }
    }

    /**
     * Mirror of disconnectAgents: selected online rows are read, then the selection is cleared,
     * the agents are selected in the facade and moved to the end of the connected list. Removal
     * happens in a second loop for the same index-shifting reason. When no row is selected nothing
     * happens, not even a notification.
     */
    private void connectAgents() {
        int[] selectedRows = onlineAgentsTable.getSelectedRows();

        List<LisaAgentEntry> newlyConnectedAgents = new ArrayList<LisaAgentEntry>();

        if (selectedRows.length > 0) {

            // clear the selection so the undefined state does not get
            // handled by a listener
            onlineAgentsTable.clearSelection();
            onlineAgentsTable.setEnabled(true);

            synchronized (onlineAgents) {
                for (int row : selectedRows) {
                    LisaAgentEntry agentEntry = onlineAgents.get(row);
                    recordingFacade.selectAgent(agentEntry);

                    connectedAgents.add(agentEntry);
                    newlyConnectedAgents.add(agentEntry);
                }

                for (LisaAgentEntry connectedAgent : newlyConnectedAgents) {
                    onlineAgents.remove(connectedAgent);
                }

                // Always true here, because this point is reached only when at least one row was
                // connected.
                subscriber.notifyAgentsAreSelected(true);
            }
            fireTableEvents();
        }
    }

    /**
     * Triggered when the connected agent list changes state.
     */
    @Override
    public void onLisaAgentListUpdateEvent(LisaAgentListEvent event) {
        synchronized (this) {
            // Event type 1 means an agent came online and 2 means it went offline; any other type
            // changes no list but still refreshes both tables.
            if (event.getEventType() == 1) { // agent came online
                handleOnlineEvent(event);
            } else if (event.getEventType() == 2) { // agent went offline
                handleOfflineEvent(event);
            }
            fireTableEvents();
        }
    }

    /**
     * Both models are refreshed on every change because most operations move an entry from one
     * list to the other.
     */
    private void fireTableEvents() {
        onlineAgentsTableModel.fireTableDataChanged();
        connectedAgentsTableModel.fireTableDataChanged();
    }

    private void handleOfflineEvent(LisaAgentListEvent event) {
        // Builds an entry from the name alone; it is used only to find the equal entry in the
        // lists.
        LisaAgentEntry offlineAgent = LisaAgentEntry.createOfflineAgent(event.getAgentInfo().getName());
        setAgentOffline(offlineAgent);
    }

    /**
     * A connected agent that goes offline stays in the connected list and is only marked offline,
     * so the user's choice survives; an unconnected one is dropped from the online table.
     */
    private void setAgentOffline(LisaAgentEntry offlineAgent) {
        if (connectedAgents.contains(offlineAgent)) {
            setConnectedAgentOffline(offlineAgent);
        } else {
            setUnconnectedAgentOffline(offlineAgent);
        }
    }

    private void setUnconnectedAgentOffline(LisaAgentEntry offlineAgent) {
        // No-op when the agent is in neither list, as remove returns false.
        onlineAgents.remove(offlineAgent);
    }

    private void setConnectedAgentOffline(LisaAgentEntry offlineAgent) {
        markMatchingAgentInListAsOffline(connectedAgents, offlineAgent);
    }

    private void handleOnlineEvent(LisaAgentListEvent event) {
        LisaAgentEntry onlineAgent = LisaAgentEntry.createOnlineAgent(event.getAgentInfo());
        setAgentOnline(onlineAgent);
    }

    /**
     * A connected agent gets fresh agent info in place. An unconnected agent already listed is
     * refreshed, and a new one is appended to the online list.
     */
    private void setAgentOnline(LisaAgentEntry onlineAgent) {
        if (connectedAgents.contains(onlineAgent)) {
            setConnectedAgentOnline(onlineAgent);
        } else {
            setUnconnectedAgentOnline(onlineAgent);
        }
    }

    private void setUnconnectedAgentOnline(LisaAgentEntry onlineAgent) {
        if (onlineAgents.contains(onlineAgent)) {
            markMatchingAgentInListAsOnline(onlineAgents, onlineAgent);
        } else {
            onlineAgents.add(onlineAgent);
        }
    }

    private void setConnectedAgentOnline(LisaAgentEntry onlineAgent) {
        markMatchingAgentInListAsOnline(connectedAgents, onlineAgent);
    }

    /**
     * The needle's agent info is copied onto the matching entry in the list, so the list keeps its
     * own object and position.
     */
    private static void markMatchingAgentInListAsOnline(List<LisaAgentEntry> haystack, LisaAgentEntry needle) {
        LisaAgentEntry foundInList = getMatchingAgentFromList(haystack, needle);
        foundInList.markAsOnline(needle.getAgentInfo());
    }

    private static void markMatchingAgentInListAsOffline(List<LisaAgentEntry> haystack, LisaAgentEntry needle) {
        LisaAgentEntry foundInList = getMatchingAgentFromList(haystack, needle);
        foundInList.markAsOffline();
    }

    /**
     * Precondition: callers check contains first. With no match indexOf returns -1 and get throws
     * IndexOutOfBoundsException. When several entries are equal, the first one is returned.
     */
    private static LisaAgentEntry getMatchingAgentFromList(List<LisaAgentEntry> haystack, LisaAgentEntry needle) {
        int matchingIndex = haystack.indexOf(needle);
        LisaAgentEntry foundInList = haystack.get(matchingIndex);
        return foundInList;
    }

    /**
     * Single-column table model over a list it does not copy, so the row count follows the list at
     * once and the caller must fire change events after each edit.
     */
    private class AgentInfoModel extends AbstractTableModel {
        private static final long serialVersionUID = 200907211144l;

        private List<LisaAgentEntry> agentInfos;

        AgentInfoModel(List<LisaAgentEntry> agentInfos) {
            this.agentInfos = agentInfos;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Class getColumnClass(int c) {
            return String.class;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return agentInfos.size();
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return agentNameColHdr;
            default:
                // Only column 0 exists; any other index gets an empty header.
                return "";
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Reads by row index straight from the shared list, so a row index past the list's end
            // throws.
            LisaAgentEntry agentEntry = agentInfos.get(rowIndex);

            switch (columnIndex) {
            case 0:
                return agentEntry.getAgentName();
            default:
                return "";
            }
        }
    }

    /**
     * Renders agents without agent information (i.e. offline agents) in dark
     * gray italics.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private class AgentRenderer extends ITKOJTable.DefaultTableCellRenderer {
        private static final long serialVersionUID = 287043161223245536l;
        private List<LisaAgentEntry> agents;

        public AgentRenderer(List<LisaAgentEntry> agents) {
            super();
            this.agents = agents;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int col) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            // Styling applies only to String cell values, which is all this model returns for
            // column 0; the entry is looked up by the same row index the model uses.
            if (value instanceof String) {
                LisaAgentEntry agentEntry = agents.get(row);
                // A null agent info marks an offline entry, such as a name typed in the add field
                // for an agent that is not running.
                if (agentEntry.getAgentInfo() == null) {
                    comp.setForeground(Color.darkGray);
                    comp.setFont(comp.getFont().deriveFont(Font.ITALIC));
                } else {
                    // Reset needed because the renderer component is reused for every cell;
                    // without it, gray italics from an offline row would carry over to the next
                    // online row.
                    comp.setForeground(UIManager.getColor("Table.foreground"));
                    comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
                }
            }
            return comp;
        }
    }

    /**
     * Displays agent information when the user selects an agent listed in one of
     * this panel's tables.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public class AgentSelectionListener implements ListSelectionListener {
        private JTable table;
        private List<LisaAgentEntry> agents;
        private JLabel label;

        AgentSelectionListener(JTable table, List<LisaAgentEntry> agents, JLabel label) {
            this.table = table;
            this.agents = agents;
            this.label = label;
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Column selection events also reach this listener and are ignored here, so the label
            // changes only for row selection changes.
            if (e.getSource() == table.getSelectionModel()) {

                // Cleared first so that empty or multi-row selections leave a blank line instead
                // of stale information.
                label.setText("  ");

                if (this.table.getSelectedRowCount() == 1) {
                    int selectedRow = table.getSelectedRow();

                    // Guards against -1, which getSelectedRow returns when nothing is selected.
                    if (selectedRow >= 0) {
                        LisaAgentEntry agentEntry = agents.get(selectedRow);

                        // Offline entries show the offline message with the agent name; online
                        // entries show the machine and main class from their agent info.
                        String agentInfo = (agentEntry.getAgentInfo() == null)
                                ? ModuleVSE.resources.get("JavaEndpointPanel.agentInfo.offline", agentEntry.getAgentName())
                                : ModuleVSE.resources.get("JavaEndpointPanel.agentInfo.message",
                                                agentEntry.getAgentInfo().getMachine(),
                                                agentEntry.getAgentInfo().getMainClass());
                        label.setText(agentInfo);
                    }
                }
            }
        }
    }

    /**
     * Selects and connects the online agent with the given name, if present.
     *
     * @param targetAgent the agent name to search for
     */
    public void selectAgent(String targetAgent) {
        // Matches the name exactly and stops at the first match. An unknown name, or one already
        // connected and so not in this list, does nothing.
        for(int i=0; i < onlineAgents.size(); i++) {
            if(onlineAgents.get(i).getAgentName().equals(targetAgent)) {
                // The selection replaces any rows already selected, so connectAgents connects
                // only this row.
                onlineAgentsTable.getSelectionModel().setSelectionInterval(i,i);
                // Connects the row just selected and notifies the subscriber as if the user had
                // pressed the connect button.
                connectAgents();
                return;
            }
        }
    }
}
