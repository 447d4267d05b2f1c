/*
 * Modal picker that lists each non-console remote agent, sorted by name, below an "All" row, each
 * drawn with a checkbox icon, and returns the agents left checked. The constructor builds
 * m_agentSelectList, which AgentFilterModel exposes and AgentFilterCellRenderer draws. The mouse
 * listener toggles entries in place and keeps the "All" row in step with them. display blocks on
 * the modal dialog and, once OK or Cancel hides it, returns m_ret, which OK fills and Cancel
 * leaves empty.
 */
package com.obvelor.lisa.remote.client.dev;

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

public class MultiAgentDialog extends JDialog {
  private static final Icon AGENT_SELECTED = AgentConsole.getIcon("checkbox_enabled.png");
  private static final Icon AGENT_UNSELECTED = AgentConsole.getIcon("checkbox_disabled.png");
  /**
   * Index 0 is the "All" entry with a null info, and agents follow in name order; the model,
   * renderer and both listeners all read this one list.
   */
  private final List m_agentSelectList = new ArrayList();
  private final JList m_agentFilters = new JList();
  /**
   * Result handed back by display; only the OK button adds to it.
   */
  private final Set m_ret = new HashSet();
  
  public MultiAgentDialog(Frame parent) {
    super(parent, true);
    
    // The null-info entry renders as "All" and is kept first so the click handler can reach it
    // with get(0).
    m_agentSelectList.add(new FilteredAgentInfo(null));
    // Orders agents by name; agents whose names compare equal end up as a single entry, since a
    // TreeSet keeps only one of any equal elements.
    Set ts = new TreeSet(new Comparator() {
      public int compare(Object o1, Object o2) {
        IAgentInfo info1 = (IAgentInfo)o1;
        IAgentInfo info2 = (IAgentInfo)o2;
        return info1.getName().compareTo(info2.getName());
      }
    });
    ts.addAll(AgentClient.getInstance().getRemoteAgentInfos(null));
    
    Iterator i = ts.iterator();
    while (i.hasNext()) {
      IAgentInfo info = (IAgentInfo)i.next();
      // Console agents are left out of the choices.
      if (!info.isConsole()) {
        m_agentSelectList.add(new FilteredAgentInfo(info));
      }
    }
    
    m_agentFilters.setModel(new AgentFilterModel());
    m_agentFilters.setCellRenderer(new AgentFilterCellRenderer());
    m_agentFilters.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Only clicks in the left 20 pixels, the checkbox icon just past the 5-pixel border,
        // toggle an entry; the list's selected row is taken as the clicked one.
        if (e.getX() < 20) {
          int sel = m_agentFilters.getSelectedIndex();
          if (sel > -1 && sel < m_agentSelectList.size()) {
            FilteredAgentInfo info = (FilteredAgentInfo)m_agentFilters.getSelectedValue();
            info.setSelected(!info.isSelected());
            
            // Toggling "All" sets every entry, itself included, to its new state, and unchecking
            // any agent also unchecks "All". Checking an agent never re-checks "All", even when
            // every agent is checked again.
            if (info.getInfo() == null) {
              Iterator i = m_agentSelectList.iterator();
              while (i.hasNext()) {
                FilteredAgentInfo fi = (FilteredAgentInfo)i.next();
                fi.setSelected(info.isSelected());
              }
                
            } else if (!info.isSelected()) {
              FilteredAgentInfo fi = (FilteredAgentInfo)m_agentSelectList.get(0);
              fi.setSelected(false);
            }
            
            // Entries change in place and no model event is fired, so the list is repainted
            // directly.
            m_agentFilters.repaint();
            m_agentFilters.revalidate();
          }
        }
      }
    });
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(m_agentFilters), BorderLayout.CENTER);
    
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Iterator i = m_agentSelectList.iterator();
        while (i.hasNext()) {
          FilteredAgentInfo fai = (FilteredAgentInfo)i.next();
          // The "All" entry carries no agent, so only real agents go into the result.
          if (fai.isSelected() && fai.getInfo() != null) {
            m_ret.add(fai.getInfo());
          }
        }
        setVisible(false);
        dispose();
      }
    });    
    
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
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
  
  /**
   * setVisible blocks until OK or Cancel hides the modal dialog, so m_ret is complete when it is
   * returned. c must be showing and have a Frame as its root, for the cast and for
   * getLocationOnScreen.
   */
  public static Set display(Component c) {
    Frame frame = (Frame)SwingUtilities.getRoot(c);
    MultiAgentDialog mda = new MultiAgentDialog(frame);
    mda.setLocation(c.getLocationOnScreen());
    mda.setVisible(true);
    return mda.m_ret;
  }
  
  private class FilteredAgentInfo implements Comparable {
    public IAgentInfo m_info;
    public boolean m_selected;
    public FilteredAgentInfo(IAgentInfo info) {
      m_info = info;
      // Entries start checked, so pressing OK without any clicks returns every listed agent.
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
      return (m_info != null ? m_info.getName() : "All");
    }

    /**
     * The "All" entry orders before every agent; agents order by name.
     */
    public int compareTo(Object o) {
      if (m_info == null) {
        return -1;
        
      } else if (((FilteredAgentInfo)o).getInfo() == null) {
        return 1;
      }      
      
      FilteredAgentInfo fai = (FilteredAgentInfo)o;
      return getInfo().getName().compareTo(fai.getInfo().getName());
    }
  }
  
  private class AgentFilterModel extends AbstractListModel {
    public int getSize() {
      return m_agentSelectList.size();
    }

    public Object getElementAt(int index) {
      return m_agentSelectList.get(index);
    }
  }
  
  private class AgentFilterCellRenderer extends JLabel implements ListCellRenderer {
    private final Color s_lg = new Color(235, 235, 245);
    private final Border s_border = BorderFactory.createEmptyBorder(5,5,5,5);
    
    public AgentFilterCellRenderer() {
      super();
    }
    
    /**
     * One label is reconfigured on every call; a value that is not a FilteredAgentInfo gets the
     * label back unchanged from the previous call.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (value instanceof FilteredAgentInfo) {
        FilteredAgentInfo info = (FilteredAgentInfo)value;
        
        setBorder(s_border);
        setText(info.toString());
        
        setEnabled(list.isEnabled());
        setFont(list.getFont());
        setOpaque(true);
        
        setIcon(info.isSelected() ? AGENT_SELECTED : AGENT_UNSELECTED);

        if (!isSelected) {
          // Unselected rows alternate: even index white, odd index s_lg, so row 0 ("All") is white
          // and the first agent is tinted.
          setBackground(index % 2 == 0 ? Color.WHITE : s_lg);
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
