/*
 * A modal dialog for editing the prefix-to-namespace-URI map of a GXPPAction as a two-column
 * table. Model copies the action's map into two parallel lists when it is built, and the table and
 * its add, delete and move buttons edit those lists in place. Typing a resource name into the text
 * field opens that XML document and appends its prefix map as new rows. OK runs the model's check
 * that every row has a URI. Only when that check passes is the map written back to the action and
 * the dialog closed. Cancel closes the dialog without touching the action.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;

final class GXPPMapDialog extends JDialog implements DocumentListener, ActionListener {

  /**
   * Receives the edited map only when OK passes validation; cancelling leaves it unchanged.
   */
  private GXPPAction action;
  private Model model;
  private BrandedTable table;
  private BrowseForStreamButton loadFromXMLDoc;
  private JTextField xmlDocName;
  private JButton ok;
  private JButton cancel;

  GXPPMapDialog(final Frame owner, final GXPPAction action) {
    super(owner, ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.0",new String[0]), true);
    init(action);
  }

  GXPPMapDialog(final Dialog owner, final GXPPAction action) {
    super(owner, ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.0",new String[0]), true);
    init(action);
  }


  /**
   * Shared by both constructors. The model serves as both the table data and the handler for the
   * table's row buttons, so button clicks mutate the same lists the table shows. Listeners are
   * attached only after layout and sizing are done.
   */
  private void init(final GXPPAction action) {
    this.action = action;
    this.model = new Model(action);
    this.table = new BrandedTable(this.model, this.model, true, null);
    this.xmlDocName = new JTextField();
    this.loadFromXMLDoc = new BrowseForStreamButton(true, this.xmlDocName);
    this.ok = new JButton(ModuleLegacy.resources.get("common.ok.b",new String[0]));
    this.cancel = new JButton(ModuleLegacy.resources.get("common.cancel.b",new String[0]));
    this.table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    this.table.getButtonPanel().removeFind();
    this.loadFromXMLDoc.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
    final JComponent content = (JComponent)getContentPane();
    // Height cap of seventeen rows. For example, 16-pixel rows give 272 pixels, applied only when
    // pack() produced a taller dialog.
    final int maxHeight = this.table.getTable().getRowHeight() * 17;

    content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    content.setLayout(new ExpressionLayout());
    // Layout expressions refer to other components by name: the table stretches to the right edge
    // and ends 4 pixels above the OK button.
    content.add(this.table, "name = 'table'; place: rx = parent.rx; by = ok.y - 4");
    content.add(new JLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.1",new String[0])), "name = 'lfxl'; h = max(h, lfxd.h); size: y = table.by + 4; place: y = parent.by - h");
    content.add(this.loadFromXMLDoc.getComponent(), "name = 'lfxd'; x = lfxl.rx + 4; size: y = table.by + 4; place: y = parent.by - h");
    content.add(this.ok, "name = 'ok'; size: x = lfxd.rx + 4; y = table.by + 4; place: x = cancel.x - w - 4; y = parent.by - h");
    content.add(this.cancel, "name = 'cancel'; size: x = ok.rx + 4; y = table.by + 4; place: x = parent.rx - w; y = parent.by - h");

    ITKODialog.assignEnterEscButtons(content, this.ok, this.cancel);
    SwingMisc.autoResize(this.table.getTable());
    pack();

    if (getHeight() > maxHeight)
      setSize(getWidth(), maxHeight);

    this.xmlDocName.getDocument().addDocumentListener(this);
    this.ok.addActionListener(this);
    this.cancel.addActionListener(this);
  }


  public void changedUpdate(final DocumentEvent event) {
  }

  /**
   * Every inserted or removed character re-runs the load, so typing a name attempts a load for
   * each intermediate text.
   */
  public void insertUpdate(final DocumentEvent event) {
    tryLoadingFromXMLDoc();
  }

  public void removeUpdate(final DocumentEvent event) {
    tryLoadingFromXMLDoc();
  }

  /**
   * Empty text does nothing. Otherwise the document's prefix map is appended after the existing
   * rows rather than replacing them, and names already present are not checked here.
   */
  private void tryLoadingFromXMLDoc() {
    final String resourceName = this.xmlDocName.getText();

    if (StrUtil.isEmpty(resourceName)) return;

    try {
      final Document document = XMLUtils.openXMLDoc(resourceName, false);

      this.model.addEntries(XMLUtils.getPrefixToNamespaceUriMap(document));
    }
    catch (final Throwable th) {
      LisaGuiPanel.errorMsg(this, ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.0",new String[0]), ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.2",new String[]{resourceName}), th);
    }
  }

  public void actionPerformed(final ActionEvent event) {
    final Object source = event.getSource();

    if (source == this.ok) {
      // A null message means every row is valid. A non-null one keeps the dialog open so the user
      // can correct the row.
      final String message = this.model.isEditorValid();

      if (message == null) {
        this.model.updateAction(this.action);
        dispose();
      }
      else {
        LisaGuiPanel.errorMsg(this, ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.0",new String[0]), message);
      }
    }
    else if (source == this.cancel) {
      dispose();
    }
  }


  /**
   * Resolved once when the class loads; indices NAME and URI must follow this column order, as
   * must COLUMN_TYPES.
   */
  private static final String[] COLUMN_NAMES = new String[] {
    ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.3",new String[0]),
    ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.4",new String[0])
  };
  private static final Class<?>[] COLUMN_TYPES = new Class<?>[] {String.class, String.class};
  private static final int NAME = 0;
  private static final int URI = 1;

  /**
   * Keeps names and URIs in two lists where the same index is one row. Every mutation changes both
   * lists together so their lengths stay equal.
   */
  final class Model extends AbstractTableModel implements BrandedTableHandler {

    private List<String> names = new ArrayList<String>();
    private List<String> uris = new ArrayList<String>();


    Model(final GXPPAction action) {
      addEntries(action.getNSMap());
    }


    /**
     * Appends entries in the map's iteration order and fires a single insert event only when
     * something was added. For example, with 3 existing rows and a 2-entry map, rows 3 to 4 are
     * reported.
     */
    void addEntries(final Map<String, String> map) {
      final int firstRow = this.names.size();

      for (final Map.Entry<String, String> entry : map.entrySet()) {
        this.names.add(entry.getKey());
        this.uris.add(entry.getValue());
      }

      if (firstRow < this.names.size())
        fireTableRowsInserted(firstRow, this.names.size() - 1);
    }

    /**
     * Rebuilds the map in row order. If two rows share a name, the later row's URI wins but the
     * entry keeps the first row's position in the LinkedHashMap.
     */
    void updateAction(final GXPPAction action) {
      final Map<String, String> map = new LinkedHashMap<String, String>();

      for (int loop = 0; loop < this.names.size(); loop++) {
        map.put(this.names.get(loop), this.uris.get(loop));
      }

      action.setNSMapFrom(map);
    }

    /**
     * Reports the first row whose URI is empty, numbered from 1 for display (index 0 becomes "1").
     * Names are not checked.
     */
    String isEditorValid() {
      for (int row = 0; row < this.names.size(); row++) {
        if (StrUtil.isEmpty(this.uris.get(row))) {
          return ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.Model.str.0",new Object[]{Integer.valueOf(row + 1)});
        }
      }

      return null;
    }


    /**
     * The new row has an empty name and URI, so OK is rejected until its URI is filled in.
     */
    public void addRow(final JTable table) {
      final int row = this.names.size();

      this.names.add("");
      this.uris.add("");
      fireTableRowsInserted(row, row);
    }

    /**
     * Does nothing when no row is selected (getSelectedRow gives -1).
     */
    public void delRow(final JTable table) {
      final int row = table.getSelectedRow();

      if (row >= 0) {
        this.names.remove(row);
        this.uris.remove(row);
        fireTableRowsDeleted(row, row);
        SwingMisc.autoResize(table);
      }
    }

    /**
     * Swaps the selected row with the one above in both lists and repaints both. The table's
     * selection is not moved by the model.
     */
    public void moveRowUp(final JTable table) {
      final int row = table.getSelectedRow();

      if (row >= 0) {
        final int row2 = row - 1;

        Collections.swap(this.names, row2, row);
        Collections.swap(this.uris, row2, row);
        fireTableRowsUpdated(row2, row);
      }
    }

    public void moveRowDown(final JTable table) {
      final int row = table.getSelectedRow();

      if (row >= 0) {
        final int row2 = row + 1;

        Collections.swap(this.names, row, row2);
        Collections.swap(this.uris, row, row2);
        fireTableRowsUpdated(row, row2);
      }
    }

    /**
     * No action on double-click; cells are edited in place because every cell is editable.
     */
    public void dblClick(final JTable table, final int row, final int column) {
    }


    public int getRowCount() {
      return this.names.size();
    }

    public int getColumnCount() {
      return COLUMN_NAMES.length;
    }

    public String getColumnName(final int column) {
      return COLUMN_NAMES[column];
    }

    public Class<?> getColumnClass(final int column) {
      return COLUMN_TYPES[column];
    }

    public Object getValueAt(final int row, final int column) {
      switch (column) {
        case NAME: return this.names.get(row);
        case URI: return this.uris.get(row);
        // Columns other than NAME and URI have no value.
        default: return null;
      }
    }

    public boolean isCellEditable(final int row, final int column) {
      return true;
    }

    /**
     * Input is trimmed and null becomes "". A name is accepted only if no row already holds that
     * exact text, including this row itself and an empty new row holding "". For example, with
     * names ["a","b"], setting row 1 to " a " is silently ignored. An empty URI is ignored too, so
     * clearing a URI cell keeps its previous value.
     */
    public void setValueAt(final Object value, final int row, final int column) {
      boolean changed = false;
      final String text = (value == null) ? "" : ((String)value).trim();

      switch (column) {
        case NAME:
          final int index = this.names.indexOf(text);
          if (index < 0) {
            this.names.set(row, text);
            changed = true;
          }
          break;

        case URI:
          if (!StrUtil.isEmpty(text)) {
            this.uris.set(row, text);
            changed = true;
          }
          break;
      }

      // Only an accepted change fires an update and re-fits the outer dialog's table columns.
      if (changed) {
        fireTableCellUpdated(row, column);
        SwingMisc.autoResize(GXPPMapDialog.this.table.getTable());
      }
    }

  }

}
