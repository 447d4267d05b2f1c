/*
 * Supplies the Swing pieces that the transaction, ticket and operations consoles use to show their
 * lists. Table models hand each row's TransactionFrame or Ticket data to JTable. The matching
 * renderers turn those values into icons, formatted dates, agent names, histograms and complexity
 * bars, and the row sorters give each column its ordering. InspectListener opens a read-only
 * internal frame on a console's desktop with prettified text, and can write that text to a
 * temporary file and open it in a browser. The shared icons and stripe color are static, so they
 * are created once when the class initializes.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.ComplexityBar;
import com.obvelor.lisa.remote.devconsole.ui.Histogram;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.BrowserUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Various UI helper classes
 */
public class DBConsoleHelpers {
  
  // transaction icons  
  public static final Icon ASCENDING_ICON = AgentConsole.getIcon("ascending.png");
  public static final Icon DESCENDING_ICON = AgentConsole.getIcon("descending.png");
  public static final Icon NOPIN_ICON = AgentConsole.getIcon("checkbox_disabled.png");
  public static final Icon PIN_ICON = AgentConsole.getIcon("pin.png");
  
  // ticket icons
  public static final Icon TICKET_NEW = AgentConsole.getIcon("ticket_new.gif");
  public static final Icon TICKET_IDED = AgentConsole.getIcon("ticket_identified.gif");
  public static final Icon TICKET_CLOSED = AgentConsole.getIcon("ticket_closed.gif");
  
  public static final Icon TICKET_SEV_LOW = AgentConsole.getIcon("sev_low.png");
  public static final Icon TICKET_SEV_MED = AgentConsole.getIcon("sev_med.png");
  public static final Icon TICKET_SEV_HI = AgentConsole.getIcon("sev_high.png");
  public static final Icon TICKET_SEV_CRIT = AgentConsole.getIcon("sev_critical.png");
  
  public static final Icon BROWSER = AgentConsole.getIcon("ff.png");
  public static final Icon INSPECT_ICON = AgentConsole.getIcon("search.png");
  
  /**
   * Light stripe color that TicketTableRenderer gives to unselected odd rows in place of white.
   */
  private static final Color s_lg = new Color(230, 230, 240);
  
  /**
   * Transaction table model
   */
  public static class TransactionsTableModel extends AbstractTableModel {
    private DBConsole m_dbConsole;
    private String[] columnNames = {"Pin", "Call", "Time", "Location", "Clock", "CPU", "Complexity"};
    /**
     * The constructor replaces this list with the caller's own list reference, so rows follow
     * whatever that list holds.
     */
    private List m_transactions = new ArrayList();

    public TransactionsTableModel(DBConsole dbConsole, List transactions) {
      m_dbConsole = dbConsole;
      m_transactions = transactions;
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return m_transactions.size();
    }

    public String getColumnName(int col) {
      return columnNames[col];
    }

    /**
     * Every column of a row returns the same TransactionFrame, and TransactionTableRenderer picks
     * what to draw from the column index. Null is returned for an empty list, for a row outside
     * 0..size-1, or for a frame whose agent GUID is 0; such cells fall through the renderer as
     * blank default labels.
     */
    public Object getValueAt(int row, int col) {
      if (m_transactions.isEmpty())
        return null;
      
      if (row < 0 || row >= m_transactions.size())
        return null;

      TransactionFrame frame = (TransactionFrame)m_transactions.get(row);
      if (frame.getAgentGuid() == 0)
        return null;

      return frame;  
    }

    /**
     * Probes row 0, so the class is TransactionFrame when the first frame is usable, and Object
     * when the table is empty or that frame yields null.
     */
    public Class getColumnClass(int c) {
      Object o = getValueAt(0, c);
      return o != null ? o.getClass() : Object.class;
    }
  }
  
  /**
   * Transaction Table Header renderer
   */
  public static class TransactionTableHeaderRenderer extends DefaultTableCellRenderer {
    private Font m_bold;
    
    public TransactionTableHeaderRenderer() {
      // Bold 10-point version of the console's font, built once per renderer and applied only when
      // running as an applet.
      m_bold = new Font(AgentConsole.getInstance().getFont().getName(), Font.BOLD, 10);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (AgentConsole.isApplet()) {
        this.setFont(m_bold);
      }
      return this;
    }
  }

  /**
   * Transaction Table Renderer
   */
  public static class TransactionTableRenderer extends DefaultTableCellRenderer {
    private final DateFormat s_df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
    
    private static final Color s_altColor = new Color(245, 245, 245);
    
    /**
     * Default label foreground, used for complete frames; s_incompleteColor greys out frames that
     * are incomplete, truncated or duplicate.
     */
    private static final Color s_completeColor = new JLabel().getForeground();
    private static final Color s_incompleteColor = new Color(150, 140, 130);
    
    /**
     * Draws one cell from the whole TransactionFrame the model returns for that cell. Text and
     * icon are cleared first because this same label is reused for every cell. Columns 4 to 6
     * return a new component for each cell instead of the label.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      
      if (value instanceof TransactionFrame) {
        setText("");
        setIcon(null);

        // Stripes unselected rows: even rows (0, 2, ...) get s_altColor and odd rows get the table
        // background. The histogram and complexity columns below repeat the same rule.
        setBackground(isSelected ? table.getSelectionBackground() : (row % 2) == 1 ? table.getBackground() : s_altColor);

        TransactionFrame frame = (TransactionFrame)value;
        if (column == 0) {
          setToolTipText(frame.isPinned() ? "Unpin this transaction" : "Pin this transaction");
          setIcon(frame.isPinned() ? PIN_ICON : NOPIN_ICON);
        } else if (column == 1) {
          setIcon(TransactionResources.getCategoryIcon(frame.getCategory()));
          setText(frame.getDisplay());
          setToolTipText(frame.toString());
          // Selected rows get white text; otherwise frames that are incomplete, truncated or
          // duplicate get the grey color.
          setForeground(!isSelected ? ((frame.isIncomplete() || frame.isTruncated() || frame.isDuplicate()) ? s_incompleteColor : s_completeColor) : Color.WHITE );
        } else if (column == 2) {
          setText(s_df.format(new Date(frame.getTime())));
        } else if (column == 3) {
          // Looks up the agent's persisted name on every paint; on SQLException the numeric agent
          // GUID is shown instead.
          try {
            setText(AgentClient.getInstance().getPersistedAgentInfo(frame.getAgentGuid()).getName());
          } catch (SQLException e) {
            setText(String.valueOf(frame.getAgentGuid()));
          }
        } else if (column == 4) {
          // The Clock column passes false to Histogram, while the CPU column below passes true.
          return new Histogram(frame, isSelected ? table.getSelectionBackground() : (row % 2) == 1 ? table.getBackground() : s_altColor, false);
        } else if (column == 5) {
          return new Histogram(frame, isSelected ? table.getSelectionBackground() : (row % 2) == 1 ? table.getBackground() : s_altColor, true);
        } else if (column == 6 && (frame.isGlobalRoot() || frame.isClient())) {
          int width = table.getColumnModel().getColumn(column).getWidth();
          Color bg = isSelected ? table.getSelectionBackground() : (row % 2) == 1 ? table.getBackground() : s_altColor;
          return new ComplexityBar(frame, width, bg);
        }
      }
      
      return this;
    }
  }

  /**
   * Transaction Row Sorter
   */
  public static class TransactionRowSorter extends TableRowSorter {
    public TransactionRowSorter(TableModel m) {
      super(m);
    }
    
    /**
     * Column 3 values are turned into strings before sorting, so the comparator below receives
     * Strings for that column rather than frames.
     */
    protected boolean useToString(int column) {
      return (column==3)?true:false;
    }

    /**
     * Builds one comparator per column. Several swap their arguments so that an ascending sort
     * puts pinned rows, newest rows or reverse-ordered locations first.
     */
    public Comparator getComparator(final int col) {
      return new Comparator() {
        public int compare(Object o1, Object o2) {
          switch(col) {
            case 0: {
               TransactionFrame f1 = (TransactionFrame)o1;
               TransactionFrame f2 = (TransactionFrame)o2;
               // Arguments are swapped so pinned frames sort first: with f1 pinned and f2 not,
               // false.compareTo(true) gives -1.
               return Boolean.valueOf(f2.isPinned()).compareTo(Boolean.valueOf(f1.isPinned()));
            }
            case 1: {
              TransactionFrame f1 = (TransactionFrame)o1;
              TransactionFrame f2 = (TransactionFrame)o2;
              return f1.getOperation().compareToIgnoreCase(f2.getOperation());
            }
            case 2: {
              TransactionFrame f1 = (TransactionFrame)o1;
              TransactionFrame f2 = (TransactionFrame)o2;
              // Swapped arguments put the newest first: times 2000 and 1000 compare as -1, so the
              // frame at 2000 leads.
              return Long.compare(f2.getTime(), f1.getTime());
            }
            case 3: {
              String s1 = (String)o1; 
              String s2 = (String)o2; 
              // Reverse case-insensitive order on the location strings.
              return s2.compareToIgnoreCase(s1);
            }
            case 4: {
              TransactionFrame f1 = (TransactionFrame)o1;
              TransactionFrame f2 = (TransactionFrame)o2;
              // Equal durations compare as 0.
              return Long.compare(f1.getClockDuration(), f2.getClockDuration());
            }
            case 5: {
              TransactionFrame f1 = (TransactionFrame)o1;
              TransactionFrame f2 = (TransactionFrame)o2;
              return Long.compare(f1.getCpuDuration(), f2.getCpuDuration());
            }
            case 6: {
              TransactionFrame f1 = (TransactionFrame)o1;
              TransactionFrame f2 = (TransactionFrame)o2;
              // Follows the natural ordering of the value that getComplexity2 returns.
              return f1.getComplexity2().compareTo(f2.getComplexity2());
            }
          }
         
          // Any column outside 0..6 treats all rows as equal.
          return 0;
        }
      };
    }
  }
  
  /**
   * Ticket table model
   */
  public static class TicketsTableModel extends AbstractTableModel {
    private TicketConsole m_dbConsole;
    private String[] columnNames = {"Defect", "Title", "Date", "Reporter", "Severity", "Context"};
    private List m_tickets = new ArrayList();

    public TicketsTableModel(TicketConsole dbConsole, List tickets) {
      m_dbConsole = dbConsole;
      m_tickets = tickets;
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return m_tickets.size();
    }

    public String getColumnName(int col) {
      return columnNames[col];
    }

    /**
     * Maps each column to one piece of ticket data. Severity is boxed as an Integer so the
     * renderer can choose its icon. The Context column returns the owning TicketConsole, which the
     * renderer draws as an inspect icon.
     */
    public Object getValueAt(int row, int col) {
      if (m_tickets.isEmpty())
        return null;
      
      Ticket ticket = (Ticket)m_tickets.get(row);
      
      switch (col) {
        case 0: return ticket;
        case 1: return ticket.getTitle();
        case 2: return ticket.getCaptureTime();
        case 3: return ticket.getReporterEmail();
        case 4: return new Integer(ticket.getSeverity());
        case 5: return m_dbConsole;
      }

      return null;
    }

    public Class getColumnClass(int c) {
      // Probes row 0, so an empty table reports Object for every column.
      Object o = getValueAt(0, c);
      return o != null ? o.getClass() : Object.class;
    }
  }
  
  /**
   * Ticket Table Renderer
   */
  public static class TicketTableRenderer extends DefaultTableCellRenderer {
    private final DateFormat s_df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");

    /**
     * Decorates ticket cells by value type and column: column 0 shows the defect id with a status
     * icon, and column 4 shows a severity icon. Dates and the context console are handled after
     * those branches.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      
      // Unselected rows alternate between white on even rows and s_lg on odd rows.
      if (!isSelected) {
        setBackground(row % 2 == 0 ? Color.WHITE : s_lg);
      }
      
      if (value instanceof Ticket && column == 0) {
        Ticket ticket = (Ticket)value;
        setText(ticket.getDefectId());
        
        // status: 1 = new, 2 = identified, 3 = closed
        if (ticket.getStatus() == 1) {
          // Statuses other than 1, 2 or 3 set no icon or tooltip here.
          setIcon(TICKET_NEW);
          setToolTipText("New");
        } else if (ticket.getStatus() == 2) {
          setIcon(TICKET_IDED);
          setToolTipText("Indentified");
        } else if (ticket.getStatus() == 3) {
          setIcon(TICKET_CLOSED);
          setToolTipText("Closed");
        }
        
      } else if (value instanceof Integer && column == 4) {
        // Severities 0 to 3 map to low, medium, high and critical. The text is cleared so that
        // only the icon shows.
        int sev = ((Integer)value).intValue();
        setText(null);
        if (sev == 0) {
          setIcon(TICKET_SEV_LOW);
          setToolTipText("Low");
        } else if (sev == 1) {
          setIcon(TICKET_SEV_MED);
          setToolTipText("Medium");
        } else if (sev == 2) {
          setIcon(TICKET_SEV_HI);
          setToolTipText("High");
        } else if (sev == 3) {
          setIcon(TICKET_SEV_CRIT);
          setToolTipText("Critical");
        }
      } else {
        // Clearing here stops an icon or tooltip left over from an earlier cell from showing on
        // this reused label.
        setIcon(null);
        setToolTipText(null);
      }

      // Date values such as the capture time are formatted after the branches above, so this text
      // is what the cell shows.
      if (value instanceof Date) {
        setText(s_df.format((Date)value));
      }
      
      // The console value from the Context column is shown as an inspect icon with no text.
      if (value instanceof TicketConsole) {
        setIcon(INSPECT_ICON);
        setText("");
        setToolTipText("View in Transactions in Session");
      }

      return this;
    }
  }

  /**
   * Ticket Row Sorter
   */
  public static class TicketRowSorter extends TableRowSorter {
    public TicketRowSorter(TableModel m) {
      super(m);
    }
    
    /**
     * Only the Date column gets its own comparator, which sorts ascending by capture time; every
     * other column uses TableRowSorter's default.
     */
    public Comparator getComparator(int col) {
      switch(col) {
        case 2: {
          return new Comparator() {
            public int compare(Object o1, Object o2) {
               Date d1 = (Date)o1;
               Date d2 = (Date)o2;
               return d1.compareTo(d2);
            }
          };
        }
      }

      return super.getComparator(col);
    }
  }
  
  /**
   * Shows a text in an inspector frame, optionally viewable in a browser
   */
  public static class InspectListener implements ActionListener {
    private DBConsole m_dbConsole;
    private String m_title;
    private String m_text;
    private String m_state;
    
    public InspectListener(DBConsole dbConsole, String title, String text) {
      this(dbConsole, title, text, null);
    }
    
    public InspectListener(DBConsole dbConsole, String title, String text, String state) {
      m_dbConsole = dbConsole;
      m_title = title;
      m_text = text;
      m_state = state;
    }
    
    /**
     * Builds a closable, resizable, maximizable internal frame that cannot be iconified. It shows
     * the prettified text read-only with HTML highlighting, is added to the console's desktop and
     * takes the console's size.
     */
    public void actionPerformed(ActionEvent e) {
      JInternalFrame xmlFrame = new JInternalFrame(m_title, true, true, true, false);
      xmlFrame.setFrameIcon(DBConsoleHelpers.INSPECT_ICON);
      xmlFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
      xmlFrame.getContentPane().setLayout(new BorderLayout());
      
      final RSyntaxTextArea ed = new RSyntaxTextArea();
      ed.setSyntaxEditingStyle("text/html");
      ed.setEditable(false);

      JPanel rootPane = new JPanel(new BorderLayout());
      RTextScrollPane scrollPane = new RTextScrollPane(ed);
      ed.setText(XMLUtils.prettify(m_text));
      
      rootPane.add(scrollPane, BorderLayout.CENTER);
      
      JToolBar tb = new JToolBar();
      tb.setFloatable(false);

      tb.add(Box.createHorizontalGlue());
      
      // The browser button is enabled only when a state was given and XMLUtils.getUrl returns a
      // URL; that URL is passed to fixResponseLinks for the written copy.
      final String url = m_state != null ? XMLUtils.getUrl(m_state) : null;
      JButton view = new JButton("View in Browser", BROWSER);
      view.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            // write to tmp
            File resp;
            String compare = m_text.trim().toLowerCase();
            // Text that starts with <html or <!doctype html, after trimming and ignoring case, is
            // written as .html; anything else is written as .xml.
            String suffix = (compare.startsWith("<html") || compare.startsWith("<!doctype html")) ? ".html" : ".xml";

            resp = File.createTempFile("lisa", suffix);
            // The temp file is removed when the JVM exits.
            resp.deleteOnExit();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resp));
            String html = XMLUtils.fixResponseLinks(m_text, url);
            // The text is encoded with the platform's default charset.
            bos.write(html.getBytes());
            bos.flush();
            bos.close();
            BrowserUtils.launch(resp.getAbsolutePath());
            
          } catch (IOException e1) {
            // A write failure is passed to the main console's exception handler instead of
            // escaping the button handler.
            m_dbConsole.getMainConsole().onConsoleException(e1);
          }
        }
      });
      
      view.setEnabled(url != null);
      tb.add(view);
      rootPane.add(tb, BorderLayout.PAGE_END);
      
      xmlFrame.setContentPane(rootPane);
      m_dbConsole.getDesktopPane().add(xmlFrame);
      xmlFrame.setSize(m_dbConsole.getSize());
      xmlFrame.setVisible(true);
    }
  }

  /**
   * Icon cell renderer for request types
   */
  public static class IconCellRenderer extends JLabel implements ListCellRenderer {
    public IconCellRenderer() { 
      super(); 
      setOpaque(true);
    }
    
    /**
     * The list value must be an Integer category code; the label shows that category's name and
     * icon from TransactionResources.
     */
    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
      setBorder(BorderFactory.createEmptyBorder(3,5,3,0));
      setText(value.toString());
      setBackground(Color.white);
      
      int selection = ((Integer)value).intValue();
      setText(TransactionResources.getCategoryName(selection));
      setIcon(TransactionResources.getCategoryIcon(selection));
      
      // Positive codes have the number added, so code 3 shows the name followed by " [3]"; 0 and
      // negative codes show the name alone.
      if (selection > 0) {
        setText(getText() + " [" + selection + "]");
      }
      
      return this;
    }
  }
  
  /**
   * Operations table model
   */
  public static class OperationsTableModel extends AbstractTableModel {
    private OperationsConsole m_dbConsole;
    private String[] columnNames = {"Defect", "Title", "Date", "Reporter", "Severity", "Context"};
    private List m_tickets = new ArrayList();

    public OperationsTableModel(OperationsConsole dbConsole, List tickets) {
      m_dbConsole = dbConsole;
      m_tickets = tickets;
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return m_tickets.size();
    }

    public String getColumnName(int col) {
      return columnNames[col];
    }

    /**
     * Same column mapping as TicketsTableModel, except that the Context column returns the owning
     * OperationsConsole.
     */
    public Object getValueAt(int row, int col) {
      if (m_tickets.isEmpty())
        return null;
      
      Ticket ticket = (Ticket)m_tickets.get(row);
      
      switch (col) {
        case 0: return ticket;
        case 1: return ticket.getTitle();
        case 2: return ticket.getCaptureTime();
        case 3: return ticket.getReporterEmail();
        case 4: return new Integer(ticket.getSeverity());
        case 5: return m_dbConsole;
      }

      return null;
    }

    public Class getColumnClass(int c) {
      Object o = getValueAt(0, c);
      return o != null ? o.getClass() : Object.class;
    }
  }
  
}
