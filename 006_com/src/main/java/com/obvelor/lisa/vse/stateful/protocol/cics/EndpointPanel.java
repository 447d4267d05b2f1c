package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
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

//This class displays the host/port of the LISA CICS Communication Handlers,
//and allows users to add/delete/reorder entries.
//
final class EndpointPanel extends JPanel implements EndpointManager.StatusListener, ActionListener {
  // Checks the specified endpoint information list and returns an
  // appropriate error message if the contents are invalid.  Returns
  // null if the contents are valid.
  //
  static final String validate(List<EndpointSpec> info) {
    // An empty list is invalid because there would be nothing to connect to.
    if (info.size() == 0) {
      return Strings.get("vse.cics.endpoints.missing.entries");
    }
    for (int row = 0; row < info.size(); row++) {
      String message = info.get(row).isEditorValid();
      if (message != null) {
        // Rows are reported counting from 1, matching the row header labels; only the first
        // invalid row is reported.
        return "On row " + (row + 1) + ", " + message;
      }
    }
    return null;
  } // validate

  // Callbacks for Connect/Disconnect button responses.
  //
  interface ConnectActionHandler {

    /**
     * Handles the Connect or Disconnect action for this panel.  If
     * supplied a value of TRUE, a connect is desired.  Otherwise, a
     * disconnect is in order.  Returns a value dependent on whether
     * the supplied action was performed successfully - TRUE is
     * returned if so, and FALSE if the action couldn't be performed.
     */
    public boolean handleConnectAction(boolean connect);
  } // ConnectActionHandler

  // Action handler for the connect/disconnect buttons.
  private ConnectActionHandler connectActionHandler;

  // The model for this panel.
  private Model model;

  // The table maintaining the list of endpoint information.
  private JTable table;

  // The branded table associated with the list of endpoint information.
  private BrandedTable bt;

  // The connection button.
  private JButton connect;

  // The disconnection button.
  private JButton disconnect;

  // Creates a new CICS endpoint panel with the specified connect action
  // handler and test exec.
  //
  EndpointPanel(ConnectActionHandler connectActionHandler, TestExec testExec) {
    super(new ExpressionLayout());
    this.connectActionHandler = connectActionHandler;
    model = new Model(testExec);
    bt = new BrandedTable(model, model, true, null);
    table = bt.getTable();
    connect = new JButton(Strings.get("vse.cics.endpoints.connect"));
    disconnect = new JButton(Strings.get("vse.cics.endpoints.disconnect"));
    // Remove the find button from the button panel.
    bt.getButtonPanel().removeFind();
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    disconnect.setEnabled(false);
    add(ClientUtils.getTitlePanel(Strings.get("vse.cics.endpoints.title")), "name = 'title'; place: rx = parent.rx");
    add(bt, "name = 'table'; y = title.by + 1; place: rx = connect.x - 4; by = parent.by");
    add(connect, "name = 'connect'; y = title.by + 1; w = max(w, disconnect.w); size: x = table.rx + 4; place: x = parent.rx - w");
    add(disconnect, "name = 'disconnect'; x = connect.x; y = connect.by + 4; w = connect.w");
    // The viewport height is set from five rows of the current row height.
    setVisibleRowCount(5);
    // Linked to the table.
    new RowHeader(table);
    connect.addActionListener(this);
    disconnect.addActionListener(this);
    SwingMisc.autoResize(table);
  } // EndpointPanel

  // Sets the number of visible rows.
  //
  void setVisibleRowCount(int rows) {
    Dimension pref = table.getPreferredSize();
    // Every row is assumed to have the table's default row height.
    pref.height = table.getRowHeight() * rows;
    table.setPreferredScrollableViewportSize(pref);
  } // setVisibleRowCount

  // Returns the list of endpointInfo objects configured from the table.
  //
  List<EndpointSpec> getInfo() {
    return model.getInfo();
  } // getInfo

  // Sets the list of endpointInfo objects, updating the view afterwards.
  //
  void setInfo(List<EndpointSpec> info) {
    model.setInfo(info);
    // While the table is editable, it always shows at least one row so the user has somewhere to
    // type.
    if (model.editable && model.getRowCount() == 0) {
      model.addRow(table);
    }
    SwingMisc.autoResize(table);
  } // setInfo

  // EndpointManager.StatusListener method, responsible for processing endpoint status
  // changes.
  //
  public void statusChanged(final EndpointSpec.Status status) {
    if (SwingUtilities.isEventDispatchThread()) {
      model.statusChanged(status);
      SwingMisc.autoResize(table);
    } else {
      // Status changes arrive from connector and endpoint threads, so table updates are moved onto
      // the Swing event thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          statusChanged(status);
        }
      });
    }
  } // statusChanged

  // If the endpoint information in the table is completely valid for a LISA
  // CICS Endpoint Broker, this method returns null.  Otherwise, it returns a
  // possible explanation for this lack of validity.
  //
  String isEditorValid() {
    return validate(model.getInfo());
  } // isEditorValid

  // Returns the test exec object used for possible macro resolution.
  //
  TestExec getTestExec() {
    return model.testExec;
  } // getTestExec

  // Processes the connect/disconnect button actions.
  //
  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    if (source == connect) {
      handleConnectAction(true);
    } else if (source == disconnect) {
      handleConnectAction(false);
    }
  } // actionPerformed

  // Delegated to the connect action handler.
  //
  private void handleConnectAction(boolean doConnect) {
    if (connectActionHandler.handleConnectAction(doConnect)) {
      // Go ahead and enable/disable buttons that must be in sync
      // with a connectivity change.
      bt.getButtonPanel().setEnabled(!doConnect);
      // Editing is locked while connected, so the specs in use cannot change under the running
      // connections.
      model.setEditable(!doConnect);
      connect.setEnabled(!doConnect);
      disconnect.setEnabled(doConnect);
    }
  } // handleConnectAction

  ////////////////////////////////////////////////////////////
  // Private Model object
  //////////////////////////

  // Labels and types for the model columns.
  private static final String[] columnNames =
                                           {Strings.get("vse.cics.endpoints.host"), Strings.get("vse.cics.endpoints.port"),
                                            Strings.get("vse.cics.endpoints.status")};
  private static final Class<?>[] columnTypes = {String.class, String.class, String.class};

  // Offsets.
  private static final int HOST = 0, PORT = 1, STATUS = 2;

  // Model to support the contents of the endpoint table.
  //
  private final class Model extends AbstractTableModel implements BrandedTableHandler {

    // The contents of this model.
    private List<EndpointSpec> info = new ArrayList<EndpointSpec>();

    // The test exec object for resolution purposes.
    private TestExec testExec;

    // Whether or not this panel is going to be editable.
    private boolean editable;

    // Creates an empty model for the set of available endpoint
    // broker host/ports.
    //
    Model(TestExec testExec) {
      this.testExec = testExec;
      editable = true;
    } // Model constructor

    // Returns the list of endpointInfo objects configured from the table.
    //
    List<EndpointSpec> getInfo() {
      return info;
    } // getInfo

    // Sets the list of endpointInfo objects, updating the view afterwards.
    //
    void setInfo(List<EndpointSpec> info) {
      // The caller's list is copied so that row edits here do not change it, and a null list gives
      // an empty table.
      this.info = new ArrayList<EndpointSpec>();
      if (info != null) {
        this.info.addAll(info);
      }
      fireTableDataChanged();
    } // setInfo

    // Sets editability to the supplied state.  The model assumes that its
    // editability parameter has already been argued and that the request is
    // indeed a change in state.
    //
    void setEditable(boolean state) {
      editable = state;
      // A structure event is needed because the column count depends on editability.
      fireTableStructureChanged();
    } // setEditable

    // Updates the status of the endpoint specification that has
    // a status container matching the supplied one.
    //
    void statusChanged(EndpointSpec.Status status) {
      for (int row = 0; row < info.size(); row++) {
        // Statuses are matched by equals on the shared status object rather than by row index,
        // since rows may have been reordered.
        if (info.get(row).getStatus().equals(status)) {
          fireTableCellUpdated(row, STATUS);
          break;
        }
      }
    } // statusChanged

    // BrandedTableHandler button support methods.
    //////////////////////////

    // Adds an empty row at the end of the table, and ensures that it is completely
    // visible.
    //
    public void addRow(JTable table) {
      if (editable) {
        int row = info.size();
        info.add(new EndpointSpec());
        fireTableRowsInserted(row, row);
        SwingMisc.autoResize(table);
      }
    } // addRow

    // Removes the currently selected row from the table.
    //
    public void delRow(JTable table) {
      int row = table.getSelectedRow();
      if (editable && row >= 0) {
        info.remove(row);
        fireTableRowsDeleted(row, row);
        SwingMisc.autoResize(table);
      }
    } // delRow

    // Moves the specified row up if possible.
    //
    public void moveRowUp(JTable table) {
      int row = table.getSelectedRow();
      if (editable && row > 0) {
        int row2 = row - 1;
        // Swap the selected row with the one above it; row 0 cannot move up.
        Collections.swap(info, row2, row);
        fireTableRowsUpdated(row2, row);
        table.setRowSelectionInterval(row2, row2);
      }
    } // moveRowUp

    // Moves the specified row down if possible.
    //
    public void moveRowDown(JTable table) {
      int row = table.getSelectedRow();
      // The last row cannot move down, and with no selection the row is -1.
      if (editable && row >= 0 && row < info.size() - 1) {
        int row2 = row + 1;
        Collections.swap(info, row, row2);
        fireTableRowsUpdated(row, row2);
        table.setRowSelectionInterval(row2, row2);
      }
    } // moveRowDown

    // Not supported by the model.
    //
    public void dblClick(JTable table, int row, int col) {
    } // dblClick

    // Implementation of the AbstractTableModel methods.
    //////////////////////////

    public int getRowCount() {
      return info.size();
    } // getRowCount

    public int getColumnCount() {
      // The status column is hidden while editing; it is the last entry, so dropping the count by
      // one removes only it.
      return columnNames.length - (editable ? 1 : 0);
    } // getColumnCount

    public String getColumnName(int col) {
      return columnNames[col];
    } // getColumnName

    public Class<?> getColumnClass(int i) {
      return columnTypes[i];
    } // getColumnClass

    public Object getValueAt(int row, int col) {
      EndpointSpec spec = info.get(row);
      switch (col) {
        case HOST:
          // Once connected, raw text is replaced by the resolved host and port, showing the values
          // actually used.
          return editable ? spec.getHost() : spec.resolveHost(testExec);
        case PORT:
          return editable ? spec.getPort() : Integer.valueOf(spec.resolvePort(testExec));
        case STATUS:
          return spec.getStatus().toString();
        default:
          return null;
      }
    } // getValueAt

    public boolean isCellEditable(int row, int col) {
      return editable;
    } // isCellEditable

    public void setValueAt(Object value, int row, int col) {
      if (editable) {
        EndpointSpec spec = info.get(row);
        // Only the host and port columns are editable and both are String, so the cast is expected
        // to hold.
        String text = (String)value;
        switch (col) {
          case HOST:
            spec.setHost(text);
            break;
          case PORT:
            spec.setPort(text);
            break;
          default:
            break;
        }
        fireTableRowsUpdated(row, row);
        SwingMisc.autoResize(table);
      }
    } // setValueAt
  } // Model

  ////////////////////////////////////////////////////////////
  // Private RowHeader object
  //////////////////////////

  // Row header for the associated table.
  //
  private final static class RowHeader extends JComponent {

    // The table this row header is associated with.
    private JTable table;

    // The internal renderer used for rendering row labels.
    private TableCellRenderer renderer;

    // Creates a new row header for the specified table.
    //
    RowHeader(JTable table) {
      this.table = table;
      ((JScrollPane)table.getParent().getParent()).setRowHeaderView(this);
      if (table.getColumnCount() > 0) {
        renderer = table.getColumnModel().getColumn(0).getHeaderRenderer();
      }
      if (renderer == null) {
        renderer = table.getTableHeader().getDefaultRenderer();
      }
      table.getModel().addTableModelListener(new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
          revalidate();
          repaint();
        }
      });
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          int rows = RowHeader.this.table.getRowCount();
          if (rows > 0 && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
            int y = e.getY();
            int row = 0;
            // Walk down the rows subtracting each height until the click's y falls within a row; a
            // click below the last row selects nothing.
            while (row < rows && y > RowHeader.this.table.getRowHeight(row)) {
              y -= RowHeader.this.table.getRowHeight(row);
              row++;
            }
            if (row < rows) {
              RowHeader.this.table.setRowSelectionInterval(row, row);
            }
          }
        }
      });
    } // RowHeader constructor

    public Dimension getPreferredSize() {
      // The width is measured with "1000" so labels up to four digits fit.
      Component stamp = renderer.getTableCellRendererComponent(table, "1000", false, false, 0, 0);
      int width = stamp.getPreferredSize().width;
      int height = table.getPreferredSize().height;
      return new Dimension(width, height);
    } // getPreferredSize

    protected void paintComponent(Graphics g) {
      Rectangle clip = g.getClipBounds();
      int w = getWidth();
      int h = clip.y + clip.height;
      // Rows below the table's own height are not painted, even when the viewport is taller.
      h = StrictMath.min(h, table.getHeight());
      Component stamp;
      for (int y = 0, r = 0, rh; y < h; y += rh, r++) {
        rh = table.getRowHeight(r);
        // Rows ending above the clip area are skipped but still advance y and the row number.
        if (y + rh < clip.y) {
          continue;
        }
        String text = Integer.toString(r + 1);
        stamp = renderer.getTableCellRendererComponent(table, text, false, false, r, 0);
        if (stamp instanceof JLabel) {
          ((JLabel)stamp).setHorizontalAlignment(SwingConstants.CENTER);
        }
        // The stamp is painted at its own origin, so the graphics are shifted to the row's top and
        // then shifted back.
        g.translate(0, y);
        stamp.setBounds(0, 0, w, rh);
        stamp.paint(g);
        g.translate(0, -y);
      }
    } // paintComponent
  } // RowHeader
} // EndpointPanel
