/*
 * Builds a Swing panel that lists the persisted agents, each with a checkbox icon, under a leading
 * "All" entry, and reports filter changes to a listener. The constructor loads the agent infos
 * from AgentClient and wraps each one in a FilteredAgentInfo that starts checked. It sorts them
 * and shares that one list with the list model, the renderer and both id getters. Clicking the
 * icon area toggles an entry, and the listener then receives a ChangeEvent whose source is the
 * array from getUnselectedAgents.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AgentFilterPanel extends JPanel {

    public static final Icon AGENT_SELECTED = AgentConsole.getIcon("checkbox_enabled.png");
    public static final Icon AGENT_UNSELECTED = AgentConsole.getIcon("checkbox_disabled.png");

    private List<FilteredAgentInfo> m_agentSelectList;
    private JList<FilteredAgentInfo> m_agentFilters;

    public AgentFilterPanel(final AgentConsole mainConsole, final ChangeListener listener) {
        m_agentSelectList = new ArrayList<>();
        m_agentFilters = new JList<>();
        setLayout(new BorderLayout());
        Map agentInfos = new HashMap();
        try {
            // If this throws, the list stays empty, so the panel shows no rows, not even "All".
            agentInfos = AgentClient.getInstance().getPersistedAgentInfos(null);
            m_agentSelectList.add(new FilteredAgentInfo(null));
            for (Object agentInfo : agentInfos.values()) {
                m_agentSelectList.add(new FilteredAgentInfo((IAgentInfo) agentInfo));
            }
            // Sorting puts the "All" entry at index 0, which the click handler and
            // getSelectedAgents depend on; agents follow by name, with unnamed agents after named
            // ones.
            Collections.sort(m_agentSelectList);
        } catch (SQLException e) {
            mainConsole.onConsoleException(e);
        }
        m_agentFilters.setModel(new AgentFilterModel(m_agentSelectList));
        m_agentFilters.setCellRenderer(new AgentFilterCellRenderer());
        m_agentFilters.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // only clicks on the checkbox icon toggle the selection
                if (e.getX() < 20) {
                    // The toggled entry is whichever row the JList has selected; the row is not
                    // worked out from the click point.
                    int sel = m_agentFilters.getSelectedIndex();
                    if (sel > -1 && sel < m_agentSelectList.size()) {

                        FilteredAgentInfo info = m_agentFilters.getSelectedValue();
                        // The flag is flipped first, so the branches below read the new state.
                        info.setSelected(!info.isSelected());

                        if (info.getInfo() == null) { // All
                            for (FilteredAgentInfo fi : m_agentSelectList) {
                                fi.setSelected(info.isSelected());
                            }
                        } else if (!info.isSelected()) {
                            // Re-checking every agent one by one does not re-check "All"; only
                            // clicking "All" itself does.
                            FilteredAgentInfo fi = m_agentSelectList.get(0); // (unselect) All
                            fi.setSelected(false);
                        }
                        // The model fires no change events when flags change, so the list is
                        // repainted by hand to update the icons.
                        m_agentFilters.repaint();
                        m_agentFilters.revalidate();
                        if (listener != null) {
                            // The event source is a long[] array, so a listener must cast
                            // getSource to read the ids.
                            listener.stateChanged(new ChangeEvent(getUnselectedAgents()));
                        }
                    }
                }
            }
        });
        add(m_agentFilters, BorderLayout.CENTER);
    }

    // An empty array means "All" is selected.
    public long[] getSelectedAgents() {
        // Slot i matches list index i, and slot 0 plus every unchecked agent stays 0L. For
        // example, [All off, A on with guid 7, B off] gives [0, 7, 0].
        long agentIds[] = new long[m_agentSelectList.size()];
        for (int i = 0; i < m_agentSelectList.size(); i++) {
            FilteredAgentInfo fai = m_agentSelectList.get(i);
            if ((i == 0) && (fai.isSelected())) {
                agentIds = new long[0];
                break;
            }
            if (i > 0) {
                agentIds[i] = (fai.isSelected()) ? fai.getInfo().getGuid() : 0L;
            }
        }
        return agentIds;
    }

    public long[] getUnselectedAgents() {
        // The result always keeps the full list length, and slot 0 and every checked agent are 0L.
        // For example, [All off, A on with guid 7, B off with guid 9] gives [0, 0, 9], and with
        // everything checked it is all zeros.
        long agentIds[] = new long[m_agentSelectList.size()];
        for (int i = 0; i < m_agentSelectList.size(); i++) {
            FilteredAgentInfo fai = m_agentSelectList.get(i);
            if (fai.getInfo() != null) {
                agentIds[i] = (fai.isSelected()) ? 0L : fai.getInfo().getGuid();
            }
        }
        return agentIds;
    }

    /**
     * The model wraps the panel's own list instance, so flag changes show up without copying, but
     * adding or removing entries would not notify the JList.
     */
    public static class AgentFilterModel extends AbstractListModel<FilteredAgentInfo> {
        private List<FilteredAgentInfo> m_agentSelectList;

        public AgentFilterModel(List<FilteredAgentInfo> agentSelectList) {
            m_agentSelectList = agentSelectList;
        }

        public int getSize() {
            return m_agentSelectList.size();
        }

        public FilteredAgentInfo getElementAt(int index) {
            return m_agentSelectList.get(index);
        }
    }

    public static class AgentFilterCellRenderer extends JLabel implements ListCellRenderer<FilteredAgentInfo> {
        private final Color s_lg = new Color(235, 235, 245);
        private final Border s_border = BorderFactory.createEmptyBorder(5, 5, 5, 5);

        public Component getListCellRendererComponent(JList<? extends FilteredAgentInfo> list, FilteredAgentInfo info,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            setBorder(s_border);
            String value = info.toString();
            setText(value);
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            // The icon shows the filter flag, which is separate from the JList highlight passed in
            // as isSelected.
            setIcon(info.isSelected() ? AGENT_SELECTED : AGENT_UNSELECTED);

            if (!isSelected) {
                // Rows that are not highlighted alternate between white and a light tint by index
                // parity.
                setBackground(((index % 2) == 0) ? Color.WHITE : s_lg);
                setForeground(list.getForeground());
            } else {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            return this;
        }
    }

    /**
     * Implements the raw Comparable, so compareTo casts its argument and accepts only
     * FilteredAgentInfo.
     */
    public static class FilteredAgentInfo implements Comparable {
        public IAgentInfo m_info;
        public boolean m_selected;

        public FilteredAgentInfo(IAgentInfo info) {
            m_info = info;
            // Every entry starts checked, so before any click getSelectedAgents returns an empty
            // array.
            m_selected = true;
        }

        public IAgentInfo getInfo() {
            return m_info;
        }

        public boolean isSelected() {
            return m_selected;
        }

        public void setSelected(boolean selected) {
            m_selected = selected;
        }

        public String toString() {
            return m_info != null ? m_info.getName() : "All";
        }

        @Override
        public int compareTo(Object o) {
            // An entry without info, which is "All", sorts ahead of any other entry.
            if (m_info == null) {
                return -1;
            } else if (((FilteredAgentInfo) o).getInfo() == null) {
                return 1;
            } else {
                FilteredAgentInfo fai = (FilteredAgentInfo) o;
                String name1 = getInfo().getName();
                String name2 = fai.getInfo().getName();
                if (name1 != null && name2 != null) {
                    return name1.compareTo(name2);
                } else {
                    // If only name1 is null the result is 1, so it sorts after; if only name2 is
                    // null it is -1; if both are null it is 0.
                    return (name1 == null ? 1 : 0) - (name2 == null ? 1 : 0);
                }
            }
        }
    }
}
