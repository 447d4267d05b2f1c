/*
 * Edits and shows a list of host and port-range endpoint specs in a Swing table: editable when no
 * TestExec is given, and read-only, showing resolved values plus a status column, when one is. The
 * panel owns a Model that copies the list on setInfo and returns its live list from getInfo, which
 * validate checks row by row and then pair by pair for overlapping ranges. Status changes may
 * arrive on any thread and are moved onto the event dispatch thread before the matching row's
 * status cell is refreshed. A RowHeader draws 1-based row numbers beside the table.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.BandedTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

final class EndpointPanel extends JPanel implements EndpointManager.StatusListener {
  private Model model;
  private JTable table;

  /**
   * Returns null when the list passes, else the first problem found. Every row is checked alone
   * before any pair is compared, so overlaps only sees rows whose ports parse. Row numbers in
   * messages are 1-based.
   */
  static final String validate(List<EndpointSpec> theInfo) {
    if (theInfo.size() == 0) return ModuleLegacy.resources.get("vse.jdbc.endpoints.missing.entries");
    for (int i = 0; i < theInfo.size(); i++) {
      String l_msg = theInfo.get(i).isEditorValid();
      if (l_msg != null) return ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.Model.str.0", i + 1, l_msg);
    }
    // Compares each pair i < j once, so the last row needs no outer pass. The later row is named
    // first: an overlap between rows 1 and 3 gives "On row 3, ... 1.".
    for (int i = 0; i < theInfo.size() - 1; i++) {
      EndpointSpec lo = theInfo.get(i);
      for (int j = i + 1; j < theInfo.size(); j++) {
        EndpointSpec hi = theInfo.get(j);
        if (lo.overlaps(hi)) return "On row " + (j + 1) + ", " + ModuleLegacy.resources.get("vse.jdbc.endpoints.overlapping.ranges") + " " + (i + 1) + ".";
      }
    }
    return null;
  }

  EndpointPanel(TestExec theTestExec) {
    super(new BorderLayout());

    model = new Model(theTestExec);

    JComponent center = null;
    // A null TestExec means edit mode: the Model is passed to BrandedTable as both the table model
    // and its row handler. Otherwise a disabled BandedTable in a scroll pane only displays the
    // values.
    if (theTestExec == null) {
      BrandedTable mPanel = new BrandedTable(model, model, true, null);
      mPanel.getButtonPanel().removeFind();
      table = mPanel.getTable();
      center = mPanel;
    } else {
      table = new BandedTable(model);
      center = new JScrollPane(table);
      // Must follow the assignment of table, which this method reads.
      setVisibleRowCount(3);
      table.setEnabled(false);
    }

    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("vse.jdbc.endpoints.title")), BorderLayout.NORTH);
    add(center, BorderLayout.CENTER);

    // Has to run after the table sits inside its scroll pane, because RowHeader installs itself as
    // that pane's row header. No reference is kept.
    new RowHeader(table, theTestExec == null);

    SwingMisc.autoResize(table);
  }

  /**
   * Only the height changes, and it becomes row height times the row count: a 16-pixel row with 3
   * rows gives a 48-pixel viewport. The width stays the table's preferred width.
   */
  void setVisibleRowCount(int theNumRows) {
    Dimension l_psv = table.getPreferredSize();
    l_psv.height = table.getRowHeight() * theNumRows;
    table.setPreferredScrollableViewportSize(l_psv);
  }

  /**
   * Returns the model's own list, not a copy.
   */
  List<EndpointSpec> getInfo() {
    return model.getInfo();
  }

  void setInfo(List<EndpointSpec> theInfo) {
    model.setInfo(theInfo);
    SwingMisc.autoResize(table);
  }

  /**
   * Can be called from any thread. Off the event dispatch thread it re-posts itself with
   * invokeLater, so the model and the table are only touched on that thread.
   */
  public void statusChanged(final EndpointSpec.Status theStatus) {
    if (SwingUtilities.isEventDispatchThread()) {
      model.statusChanged(theStatus);
      SwingMisc.autoResize(table);
    } else SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        statusChanged(theStatus);
      }
    });
  }

  String isEditorValid() {
    return validate(model.getInfo());
  }

  // ___________________________________________________________________________________________________

  private static final String[] COLUMN_NAMES = {
      ModuleLegacy.resources.get("vse.jdbc.endpoints.host"),
      ModuleLegacy.resources.get("vse.jdbc.endpoints.port"),
      ModuleLegacy.resources.get("vse.jdbc.endpoints.port.max"),
      ModuleLegacy.resources.get("vse.jdbc.endpoints.status")
  };

  private static final Class<?>[] COLUMN_TYPES = { String.class, String.class, String.class, String.class };

  private static final int HOST = 0;
  private static final int PORT = 1;
  private static final int PORT_MAX = 2;
  private static final int STATUS = 3;

  /**
   * The columns are HOST, PORT, PORT_MAX and STATUS. In edit mode the raw text is shown and STATUS
   * is left out. Otherwise values are resolved through the TestExec.
   */
  private final class Model extends AbstractTableModel implements BrandedTableHandler {
    private TestExec testExec;
    private List<EndpointSpec> info;

    Model(TestExec theTestExec) {
      testExec = theTestExec;
      info = new ArrayList<EndpointSpec>();
    }

    List<EndpointSpec> getInfo() { return info; }

    /**
     * Copies the given list, so the caller's list is never changed by edits. A null list gives an
     * empty table.
     */
    void setInfo(List<EndpointSpec> theInfo) {
      info = new ArrayList<EndpointSpec>();
      if (theInfo != null) info.addAll(theInfo);
      fireTableDataChanged();
    }

    /**
     * Refreshes only the status cell of the first row whose Status matches. Status does not
     * override equals, so this matches the same object.
     */
    void statusChanged(EndpointSpec.Status theStatus) {
      for (int i = 0; i < info.size(); i++) {
        if (info.get(i).getStatus().equals(theStatus)) {
          fireTableCellUpdated(i, STATUS);
          break;
        }
      }
    }

    /**
     * The new row is a default spec: no host and the port range 2999–2999.
     */
    public void addRow(JTable theTable) {
      int rc = info.size();
      info.add(new EndpointSpec());
      fireTableRowsInserted(rc, rc);
      SwingMisc.autoResize(theTable);
    }

    /**
     * With no selection, getSelectedRow returns -1 and nothing happens.
     */
    public void delRow(JTable theTable) {
      int row = theTable.getSelectedRow();
      if (row >= 0) {
        info.remove(row);
        fireTableRowsDeleted(row, row);
        SwingMisc.autoResize(theTable);
      }
    }

    public void moveRowUp(JTable theTable) {
      int row = theTable.getSelectedRow();
      if (row > 0) {
        int above = row - 1;
        // The first row cannot move up and moveRowDown ignores the last row, so both indices
        // stay in range.
        Collections.swap(info, above, row);
        fireTableRowsUpdated(above, row);
        theTable.setRowSelectionInterval(above, above);
      }
    }

    /**
     * Does nothing for the last row or when there is no selection. The selection follows the moved
     * row.
     */
    public void moveRowDown(JTable theTable) {
      int row = theTable.getSelectedRow();
      if (row >= 0 && row < info.size() - 1) {
        int below = row + 1;
        Collections.swap(info, row, below);
        fireTableRowsUpdated(row, below);
        theTable.setRowSelectionInterval(below, below);
      }
    }

    public void dblClick(final JTable theTable, final int theRow, final int theColumn) { }

    public int getRowCount() {
      return info.size();
    }

    public int getColumnCount() {
      // Four names minus one gives 3 columns in edit mode, which hides STATUS, the last column.
      return COLUMN_NAMES.length - (testExec == null ? 1 : 0);
    }

    public String getColumnName(int column) { return COLUMN_NAMES[column]; }

    public Class<?> getColumnClass(int column) { return COLUMN_TYPES[column]; }

    public Object getValueAt(int row, int col) {
      EndpointSpec spec = info.get(row);
      switch (col) {
        // With a TestExec, the port columns return int values from the resolve methods, not the
        // stored text.
        case HOST: return testExec == null ? spec.getHost() : spec.resolveHost(testExec);
        case PORT: return testExec == null ? spec.getBasePort() : spec.resolveBasePort(testExec);
        case PORT_MAX: return testExec == null ? spec.getMaxPort() : spec.resolveMaxPort(testExec);
        case STATUS: return spec.getStatus().toString();
      }
      return null;
    }

    /**
     * Cells can be edited only in edit mode, where STATUS is already hidden.
     */
    public boolean isCellEditable(int row, int column) { return testExec == null; }

    /**
     * The setters trim the text and fill in defaults, and setBasePort may raise the max port. The
     * whole row is therefore redrawn, not just the edited cell.
     */
    public void setValueAt(Object value, int row, int col) {
      EndpointSpec spec = info.get(row);
      String s = (String) value;
      switch (col) {
        case HOST: spec.setHost(s); break;
        case PORT: spec.setBasePort(s); break;
        case PORT_MAX: spec.setMaxPort(s); break;
      }
      fireTableRowsUpdated(row, row);
      SwingMisc.autoResize(table);
    }
  }

  // ___________________________________________________________________________________________________

  private static final class RowHeader extends JComponent {
    private JTable table;
    private TableCellRenderer renderer;

    /**
     * Assumes the table's grandparent is a JScrollPane.
     */
    RowHeader(JTable theTable, boolean isEditable) {
      table = theTable;

      JScrollPane scroller = (JScrollPane) table.getParent().getParent();
      scroller.setRowHeaderView(this);

      // Uses the first column's header renderer if it has one, else the table header's default, so
      // the row numbers match the header look.
      if (table.getColumnCount() > 0)
        renderer = table.getColumnModel().getColumn(0).getHeaderRenderer();
      if (renderer == null)
        renderer = table.getTableHeader().getDefaultRenderer();

      // Revalidates on every model change so that the header's preferred height follows the number
      // of rows.
      table.getModel().addTableModelListener(new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
          revalidate();
          repaint();
        }
      });

      // Row selection by click is added only in edit mode. The read-only table is disabled anyway.
      if (isEditable) {
        addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
            int rowCount = table.getRowCount();
            if (rowCount > 0 && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
              int y = e.getY();
              int row = 0;
              // Subtracts row heights until the click falls inside a row. With 16-pixel rows and y
              // = 20, the loop leaves y = 4 and row = 1, which selects the second row. A y of
              // exactly 16 stays on row 0.
              while (row < rowCount && y > table.getRowHeight(row)) {
                y -= table.getRowHeight(row);
                row++;
              }
              // A click below the last row leaves row equal to rowCount, so nothing is selected.
              if (row < rowCount) table.setRowSelectionInterval(row, row);
            }
          }
        });
      }
    }

    public Dimension getPreferredSize() {
      // The width is the renderer's preferred width for the text "1000". The height matches the
      // table's.
      Component component = renderer.getTableCellRendererComponent(table, "1000", false, false, 0, 0);
      int width = component.getPreferredSize().width;
      int height = table.getPreferredSize().height;
      return new Dimension(width, height);
    }

    protected void paintComponent(Graphics theG) {
      Rectangle clipBounds = theG.getClipBounds();
      int width = getWidth();
      // Painting stops at the clip bottom or the table's bottom, whichever is smaller.
      int clipTo = StrictMath.min(clipBounds.y + clipBounds.height, table.getHeight());
      int row = 0;
      int rowHeight;
      for (int y = 0; y < clipTo; y += rowHeight) {
        rowHeight = table.getRowHeight(row);
        // Rows that end above the clip are skipped, but y still advances by their height.
        if (y + rowHeight >= clipBounds.y) {
          String s = Integer.toString(row + 1);
          Component component = renderer.getTableCellRendererComponent(table, s, false, false, row, 0);
          if (component instanceof JLabel) ((JLabel) component).setHorizontalAlignment(SwingConstants.CENTER);
          // The renderer component is painted at the origin, so the graphics are shifted to the
          // row's top and shifted back afterwards.
          theG.translate(0, y);
          component.setBounds(0, 0, width, rowHeight);
          component.paint(theG);
          theG.translate(0, -y);
        }
        row++;
      }
    }
  }
}
