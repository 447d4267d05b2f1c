/*
 * A modal Swing dialog lets the user tick a subset of the remote agents reported by AgentClient
 * and returns the ticked ones. The constructor builds the entry list: an "All" entry with null
 * info at index 0, then the agents sorted by name. A list model and a checkbox-style renderer
 * display that list. Clicks near the left edge flip an entry's flag. OK copies the ticked agents
 * into m_ret. display blocks on the modal dialog and then returns that set, which stays empty
 * unless OK was pressed.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class MultiAgentDialog extends JDialog 
{
    private static final Icon AGENT_SELECTED = AgentConsole.getIcon("checkbox_enabled.png");
    private static final Icon AGENT_UNSELECTED = AgentConsole.getIcon("checkbox_disabled.png");
    
    /**
     * Index 0 always holds the "All" entry, and the click handler clears it by that position.
     */
    private final List<FilteredAgentInfo> m_agentSelectList = new ArrayList<FilteredAgentInfo>();
    private final JList                   m_agentFilters = new JList();
    /**
     * Only the OK handler fills this set, and display returns this same instance.
     */
    private final Set<IAgentInfo>              m_ret = new HashSet<IAgentInfo>();
    
    /** Creates a new instance of MultiAgentDialog */
    public MultiAgentDialog(Frame parent) 
    {
        super(parent, true);
        m_agentSelectList.add(new FilteredAgentInfo(null));
        // The name comparator sorts the agents, and it also makes the TreeSet keep only one of any
        // infos whose names compare equal.
        Set<IAgentInfo> ts = new TreeSet<IAgentInfo>(new Comparator<IAgentInfo>(){
           @Override
            public int compare(IAgentInfo info1, IAgentInfo info2) {
               return info1.getName().compareTo(info2.getName());
           }
        });
        ts.addAll(AgentClient.getInstance().getRemoteAgentInfos(null));
        for(IAgentInfo info : ts) {
            // Entries whose isAgent is false are left out of the list.
            if(info.isAgent())
                m_agentSelectList.add(new FilteredAgentInfo(info));
        }
        m_agentFilters.setModel(new AgentFilterModel());
        m_agentFilters.setCellRenderer(new AgentFilterCellRenderer());
        m_agentFilters.addMouseListener(new MouseAdapter(){
           public void mouseClicked(MouseEvent e) 
           { 
               // Only clicks within 20 pixels of the left edge, the icon area, toggle a flag. The
               // toggle acts on the list's selected row rather than on the pointer position.
               if(e.getX() < 20) {
                   int sel = m_agentFilters.getSelectedIndex();
                   if(sel > -1 && sel < m_agentSelectList.size()) {
                       FilteredAgentInfo info = (FilteredAgentInfo)m_agentFilters.getSelectedValue();
                       info.setSelected(!info.isSelected());
                       // Toggling "All" gives every entry, itself included, the new flag.
                       // Unticking one agent, say index 3, also clears index 0, but re-ticking it
                       // does not restore "All".
                       if(info.getInfo() == null) {
                           for(FilteredAgentInfo fi : m_agentSelectList) {
                               fi.setSelected(info.isSelected());
                           }
                       } else if(!info.isSelected()){
                           FilteredAgentInfo fi = m_agentSelectList.get(0);
                           fi.setSelected(false);
                       }
                       // The model fires no change events when flags change, so the list must be
                       // repainted explicitly to show the new icons.
                       m_agentFilters.repaint();
                       m_agentFilters.revalidate();
                   }
               }
           }
        });
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(m_agentFilters), BorderLayout.CENTER);
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener(){
           @Override
            public void actionPerformed(ActionEvent e) 
           {
                Iterator i = m_agentSelectList.iterator();
                while(i.hasNext()) {
                    FilteredAgentInfo fai = (FilteredAgentInfo)i.next();
                    // The "All" entry is skipped because its info is null; its flag only drives
                    // the other entries.
                    if(fai.isSelected() && fai.getInfo() != null)  
                        m_ret.add(fai.getInfo());
                }
                setVisible(false);
                dispose();
           }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener(){
           @Override
            public void actionPerformed(ActionEvent e) 
           {
                setVisible(false);
                dispose();
           }
        });
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(Box.createHorizontalGlue());
        tb.add(ok);
        tb.add(cancel);
        getContentPane().add(tb, BorderLayout.SOUTH);
        setSize(300, 400);
    }
    
    public static Set<IAgentInfo> display(Component c) {
        // The root of c must be a Frame or this cast throws. c must also be showing on screen for
        // getLocationOnScreen to work.
        Frame frame = (Frame) SwingUtilities.getRoot(c);
        MultiAgentDialog mda = new MultiAgentDialog(frame);
        mda.setLocation(c.getLocationOnScreen());
        // Because the dialog is modal, this call blocks until OK or Cancel hides it, so m_ret is
        // read only afterwards.
        mda.setVisible(true); 
        return mda.m_ret;
    }

    private class FilteredAgentInfo implements Comparable 
    {
        public IAgentInfo m_info;
        public boolean    m_selected;

        public FilteredAgentInfo(IAgentInfo info) {
            m_info = info;
            // Every entry starts ticked, so pressing OK straight away returns all listed agents.
            m_selected = true;
        }
        
        public IAgentInfo getInfo() { return m_info; }
        public boolean isSelected() { return m_selected; }
        public void setSelected(boolean selected) { m_selected = selected; }
        
        public String toString() {
            return m_info != null ? m_info.getName() : "All";
        }

        @Override
        public int compareTo(Object o) 
        {
            // The null-info "All" entry orders before any named entry; named entries compare by
            // name.
            if(m_info == null) 
                return -1;
            if(((FilteredAgentInfo)o).getInfo() == null) 
                return 1;
            FilteredAgentInfo fai = (FilteredAgentInfo)o;
            return getInfo().getName().compareTo(fai.getInfo().getName());
        }
    }

    /**
     * The model reads the live m_agentSelectList on each call and never notifies listeners.
     */
    private class AgentFilterModel extends AbstractListModel 
    {
        public int getSize() {
            return m_agentSelectList.size();
        }

        public Object getElementAt(int index) {
            return m_agentSelectList.get(index);
        }
    }

    /**
     * A single label instance is reused for every row, so each call resets all of its visual
     * properties.
     */
    private class AgentFilterCellRenderer extends JLabel implements ListCellRenderer 
    {
        private final Color  s_lg = new Color(235, 235, 245);
        private final Border s_border = BorderFactory.createEmptyBorder(5, 5, 5, 5); 
        
        public AgentFilterCellRenderer()
        { 
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
        {
            // For a value that is not a FilteredAgentInfo, the label is returned with whatever
            // state the previous row left on it.
            if(value instanceof FilteredAgentInfo) {
                FilteredAgentInfo info = (FilteredAgentInfo)value;
                this.setBorder(s_border); 
                this.setText(info.toString());
                this.setEnabled(list.isEnabled());
                this.setFont(list.getFont());
                this.setOpaque(true);
                this.setIcon(info.isSelected() ? AGENT_SELECTED : AGENT_UNSELECTED);
                if (!isSelected) {
                    // Unselected rows alternate colours: even indices, such as the "All" row at 0,
                    // are white, and odd indices get the pale blue-grey.
                    setBackground((index%2 == 0) ? Color.WHITE : s_lg);
                    setForeground(list.getForeground());
                } else {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                }
            }
            return this;
        }
    }
}
