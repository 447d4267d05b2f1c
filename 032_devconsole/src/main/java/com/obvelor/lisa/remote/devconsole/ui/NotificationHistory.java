/*
 * Shows a capped, newest-first table of notifications. A toolbar of checkboxes decides which
 * notification types are kept, and a Clear button empties the table. Notifications enter through
 * addNotification, which filters them by type, prepends them to the shared list, trims that list
 * and fires a data change. The table model hands each row's whole Notification to every column,
 * and the renderer picks which field to draw for each column. After each add and on every panel
 * resize, resizeTable recomputes column widths from the rendered cells. Clicking the last column
 * opens a DetailsDialog with the long text, which also shows as an HTML tooltip on hover.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.MouseUtils;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class NotificationHistory extends JPanel {
   private static final Icon ERROR_ICON = AgentConsole.getIcon("error.png");
   private static final Icon EXCEPTION_ICON = AgentConsole.getIcon("exception.png");
   private static final Icon INFO_ICON = AgentConsole.getIcon("message.png");

   /**
    * Upper bound on stored rows; addNotification drops the oldest entry once the list grows past
    * it.
    */
   private static int MAX_NOTIFICATIONS = 100;

   private AgentConsole m_mainConsole;
   private AgentClient m_client;

   /**
    * Newest first: index 0 is the most recent notification, and the table model reads rows
    * straight from this list.
    */
   private final List<Notification> m_notifications = new ArrayList<Notification>();
   private final DateFormat m_df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

   private final JCheckBox m_consoleErrors = new JCheckBox("Console Errors ", true);
   private final JCheckBox m_consoleNotifications = new JCheckBox("Console Notifications ", true);
   private final JCheckBox m_agentErrors = new JCheckBox("Agent Errors ", true);
   private final JCheckBox m_agentNotifications = new JCheckBox("Agent Notifications ", true);
   private final JCheckBox m_serverErrors = new JCheckBox("Server Errors ", true);
   private final JButton m_clear = new JButton("Clear");

   private final JTable m_table = new JTable() {
      @Override
	public String getToolTipText(MouseEvent e) {
         // Every column of a row returns the same Notification, so column 0 is enough to get it.
         // Multi-line long text is joined with HTML line breaks so the tooltip keeps its lines.
         int row = rowAtPoint(e.getPoint());
         Notification n = (Notification)getValueAt(row, 0);
         return n.getLong() != null ? "<html>"+StringUtils.concat(n.getLong().split("\\r?\\n"), "<br/>")+"</html>" : n.toString();
      }
   };
    
   public NotificationHistory(AgentConsole mainConsole) {
      m_mainConsole = mainConsole;
      m_client = AgentClient.getInstance();
       
      JToolBar tb = new JToolBar();
      tb.setFloatable(false);
      tb.setOpaque(true);
      tb.setBorder(null);
        
      final JPanel butPanel = new JPanel(new BorderLayout());
      butPanel.setBorder(null);
      butPanel.add(m_clear, BorderLayout.CENTER);
        
      // On these Windows versions the Clear button skips its filled content area and paints
      // opaquely instead.
      if(VersionUtils.isWindows() && ((VersionUtils.getMinorVersion() == 6 && VersionUtils.getRevision() < 10) || VersionUtils.getMinorVersion() < 6)) {
         m_clear.setContentAreaFilled(false);
         m_clear.setOpaque(true);
      }
        
      tb.add(new JLabel(" Report:  "));
      tb.add(m_consoleErrors);
      tb.add(m_consoleNotifications);
      tb.add(m_agentErrors);
      tb.add(m_agentNotifications);
      tb.add(m_serverErrors);
      tb.add(Box.createHorizontalGlue());
      tb.add(butPanel);
             
      setLayout(new BorderLayout());
      JScrollPane jsp = new JScrollPane(m_table);
      jsp.getViewport().setBackground(Color.white);
      jsp.setBorder(null);
      add(tb, BorderLayout.SOUTH);
      add(jsp, BorderLayout.CENTER);     
     
      m_table.setBackground(Color.WHITE);
      m_table.setModel(new NotificationTableModel());      
      m_table.setDefaultRenderer(Object.class, new NotificationTableRenderer());
      // Columns 0 and 4 hold only an icon and a button, so their min, preferred and max widths are
      // pinned to 25. Column 3 has no max, so it can take up the remaining width.
      m_table.getColumnModel().getColumn(0).setPreferredWidth(25);
      m_table.getColumnModel().getColumn(0).setMinWidth(25);
      m_table.getColumnModel().getColumn(0).setMaxWidth(25);
      m_table.getColumnModel().getColumn(1).setPreferredWidth(130);
      m_table.getColumnModel().getColumn(1).setMinWidth(130);
      m_table.getColumnModel().getColumn(1).setMaxWidth(150);
      m_table.getColumnModel().getColumn(2).setPreferredWidth(100);
      m_table.getColumnModel().getColumn(2).setMinWidth(100);
      m_table.getColumnModel().getColumn(3).setPreferredWidth(800);
      m_table.getColumnModel().getColumn(3).setMinWidth(100);
      m_table.getColumnModel().getColumn(4).setPreferredWidth(25);
      m_table.getColumnModel().getColumn(4).setMinWidth(25);
      m_table.getColumnModel().getColumn(4).setMaxWidth(25);
      m_table.setRowHeight(22);
      m_table.setBorder(null);
     
      // The shared tooltip dismiss delay is captured once here, so the exit handler can restore it
      // after the table raised it.
      final int defaultDismissTimeout = ToolTipManager.sharedInstance().getDismissDelay();
      m_table.addMouseListener(new MouseAdapter() {
         @Override
		public void mouseEntered(MouseEvent me) {
            // Keeps tooltips up for 60 seconds while the pointer is over the table, so long
            // multi-line text can be read.
            ToolTipManager.sharedInstance().setDismissDelay(60000);
         }
         @Override
		public void mouseExited(MouseEvent me) {
            ToolTipManager.sharedInstance().setDismissDelay(defaultDismissTimeout);
         }
      });
     
      m_consoleErrors.setToolTipText("Report exceptions occurring in this Dev Console or the Broker");
      m_consoleNotifications.setToolTipText("Report notifications occurring in this Dev Console or the Broker");
      m_agentErrors.setToolTipText("Report exceptions occurring in agents connected to this Console's broker");
      m_agentNotifications.setToolTipText("Report notifications from agents connected to this Console's broker");
      m_serverErrors.setToolTipText("Report exceptions occurring in servers connected to this Console's broker");
     
      m_clear.addActionListener(new ActionListener() {
         @Override
		public void actionPerformed(ActionEvent e) {
            // Empties the shared list and then notifies the table, so the view drops every row at
            // once.
            m_notifications.clear();
            ((AbstractTableModel)m_table.getModel()).fireTableDataChanged();
         }
      });
     
      m_table.addMouseListener(new MouseAdapter() {
         @Override
		public void mouseClicked(MouseEvent e) {
            if(MouseUtils.isLeftClick(e)) {
               int row = m_table.rowAtPoint(e.getPoint());
               int column = m_table.columnAtPoint(e.getPoint());
               if(row > -1) {
                  // Column 4 draws the "..." button, but the renderer's button gets no real
                  // clicks, so a click there is handled here and opens the long text.
                  if(column == 4) {
                     Notification notification = (Notification)m_table.getValueAt(row, 0);
                     DetailsDialog dd = new DetailsDialog(notification.getLong());
                     dd.setVisible(true);
                  }
               }
            }
         }
      });
      
      // Column widths depend on the panel width, so they are recomputed on each resize.
      addComponentListener(new ComponentAdapter() {
         @Override
		public void componentResized(ComponentEvent e) {
            resizeTable();
         }
      });
     
      if(AgentConsole.isApplet()) {         
         setBackground(Color.white);
         tb.setBackground(Color.white);
         butPanel.setBackground(Color.white);
      }
   }

   /**
    * Returns false when the notification's type is unchecked in the toolbar: type 2 maps to
    * console errors, 5 to console notifications, 3 to agent errors, 4 to agent notifications and 1
    * to server errors. Any other type is always kept.
    */
   public boolean addNotification(Notification notification) {
      if(notification.getType() == 2 && !m_consoleErrors.isSelected()) {
         return false;
      }
      if(notification.getType() == 5 && !m_consoleNotifications.isSelected()) {
         return false;
      }
      if(notification.getType() == 3 && !m_agentErrors.isSelected()) {
         return false;
      }
      if(notification.getType() == 4 && !m_agentNotifications.isSelected()) {
         return false;
      }
      if(notification.getType() == 1 && !m_serverErrors.isSelected()) {
         return false;
      }
      
      // Inserting at 0 keeps newest on top. When the list reaches 101 entries, the last (oldest)
      // one is removed, so it never stays above MAX_NOTIFICATIONS.
      m_notifications.add(0, notification);
      if(m_notifications.size() > MAX_NOTIFICATIONS) {
         m_notifications.remove(m_notifications.size()-1);
      }
      ((AbstractTableModel)m_table.getModel()).fireTableDataChanged();
      // New rows may be wider than the current columns, so widths are recomputed after each add.
      resizeTable();
      return true;
   }

   /**
    * For each column, the width starts at the panel width minus 280 and grows to the widest
    * rendered cell plus intercell spacing, stopping at the column's max width. For example, a
    * 1000-pixel panel starts each column at 720. Column 0 hits its max of 25 on the first row and
    * breaks. Column 3 has no max, so it keeps at least 720.
    */
   private void resizeTable() {
      int globalMinWidth = getWidth() - 280;
      for(int column = 0; column < m_table.getColumnCount(); column++) {
         TableColumn tableColumn = m_table.getColumnModel().getColumn(column);
         int preferredWidth = globalMinWidth;
         int maxWidth = tableColumn.getMaxWidth();
         for(int row = 0; row < m_table.getRowCount(); row++) {
            TableCellRenderer cellRenderer = m_table.getCellRenderer(row, column);
            Component c = m_table.prepareRenderer(cellRenderer, row, column);
            int width = c.getPreferredSize().width + m_table.getIntercellSpacing().width;
            preferredWidth = Math.max(preferredWidth, width);
            // Once the max is reached no wider cell can matter, so the remaining rows are skipped.
            if(preferredWidth >= maxWidth) {
               preferredWidth = maxWidth;
               break;
            }
         }
         // TableColumn clamps this value between its min and max width, so a column with no rows
         // still ends up inside its limits.
         tableColumn.setPreferredWidth(preferredWidth);
      }
      m_table.revalidate();
      m_table.repaint();
   }
   
   /**
    * Reads directly from m_notifications, so the list and the fired change events together define
    * what the table shows.
    */
   private class NotificationTableModel extends AbstractTableModel {
 
      private String[] m_columnNames = new String[] {
         "", "Time", "Source", "Short Description", ""
      };

      public int getColumnCount() {
         return m_columnNames.length;
      }

      public int getRowCount() {
         return m_notifications.size();
      }

      @Override
	public String getColumnName(int col) {
         return m_columnNames[col];
      }

      /**
       * Returns the whole Notification for every column, or null for any row outside the list.
       */
      public Object getValueAt(int row, int col) {
         if(m_notifications.isEmpty() || row < 0 || row >= m_notifications.size()) {
            return null;
         } else {
            return m_notifications.get(row);
         }
      }
   }

   /**
    * Draws rows in alternating white and light-grey stripes, and picks the content from the
    * Notification according to the column.
    */
   private class NotificationTableRenderer extends DefaultTableCellRenderer {
      private final Color m_lg = new Color(230, 230, 240);
      @Override
	public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus, int row, int column) {
         super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         // Selected rows keep the selection colour that the superclass set.
         if(!isSelected) {
            setBackground((row % 2) == 0? Color.WHITE : m_lg);
         }
         Notification notification = (Notification)value;
         // One renderer instance serves every cell, so text, icon and tooltip are cleared first to
         // stop values from a previous cell leaking in.
         setText(null);
         setIcon(null);
         setToolTipText(null);
         if(column == 0) {
            // Types 3 and 2 show the error icon, type 1 the exception icon, and every other type
            // the info icon.
            if(notification.getType() == 3 || notification.getType() == 2) {
               setIcon(ERROR_ICON);
            } else if(notification.getType() == 1) {
               setIcon(EXCEPTION_ICON);
            } else {
               setIcon(INFO_ICON);
            }
         } else if(column == 1) {
            setText(m_df.format(new Date(notification.getTime())));
         } else if(column == 2) {
            // Falls back to the raw source value when the client knows no agent for it.
            IAgentInfo info = m_client.getRemoteAgentInfo(notification.getSource());
            setText((info != null) ? info.getName() : String.valueOf(notification.getSource()));
         } else if(column == 3) {
            setText(notification.getShort());
         }
         String lt = notification.getLong();
         if(lt != null) {
            setToolTipText("<html>"+StringUtils.concat(lt.split("\\r?\\n"), "<br/>")+"</html>");
         }
         // Column 4 gets a fresh "..." button tinted with the stripe colour just set. It is only
         // painted, and clicks are handled by the table's mouse listener.
         if(column == 4) {
            JButton b = new JButton("...");
            b.setContentAreaFilled(true);
            b.setBackground(getBackground());            
            return b;
         } else {
            return this;
         }
      }
   }
}
