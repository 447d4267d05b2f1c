/*
 * Edits the rows of a DataSet in a Swing table, one text cell per column, where each cell is a
 * CellValue that holds a type alias and a string value. The inner Model reads and writes the
 * DataSet's own row list, so editing, adding, deleting and moving rows change the DataSet
 * directly, while column count and headers come from dataSet.getColumns(). A cell edit reaches
 * setValueAt, which runs isValueValid and calls updateValue only when no error comes back;
 * otherwise it shows an error dialog. Cells typed "byte-array" show a fixed label and are edited
 * through BinaryCellEditor, which opens a payload dialog on the decoded bytes.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorDialog;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.ResultSetColumn;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.BandedTable;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

final class JDBCRSEditor extends JPanel implements ActionListener {
  @NonNls
  private static final String EDIT_MD_CMD = "EditMD";
  // Java class names mapped to the aliases XStream uses for them
  private static final Map<String, String> XSTREAM_TYPE_MAP = new LinkedHashMap<String, String>();
  static {
    XSTREAM_TYPE_MAP.put(Boolean.class.getName(),    boolean.class.getName());
    XSTREAM_TYPE_MAP.put(Byte.class.getName(),       byte.class.getName());
    XSTREAM_TYPE_MAP.put(Short.class.getName(),      short.class.getName());
    XSTREAM_TYPE_MAP.put(Integer.class.getName(),    int.class.getName());
    XSTREAM_TYPE_MAP.put(Long.class.getName(),       long.class.getName());
    XSTREAM_TYPE_MAP.put(Float.class.getName(),      float.class.getName());
    XSTREAM_TYPE_MAP.put(Double.class.getName(),     double.class.getName());
    XSTREAM_TYPE_MAP.put(Character.class.getName(),  char.class.getName());
    XSTREAM_TYPE_MAP.put(String.class.getName(),     "string");
    XSTREAM_TYPE_MAP.put(Date.class.getName(),       "sql-date");
    XSTREAM_TYPE_MAP.put(Time.class.getName(),       "sql-time");
    XSTREAM_TYPE_MAP.put(Timestamp.class.getName(),  "sql-timestamp");
    XSTREAM_TYPE_MAP.put(byte[].class.getName(),     "byte-array");
  }
  /**
   * Returns the alias for a mapped class name and any other name unchanged, so
   * "java.math.BigDecimal" stays as given.
   */
  static String fixType(String type) {
    if (XSTREAM_TYPE_MAP.containsKey(type)) {
      type = XSTREAM_TYPE_MAP.get(type);
    }
    return type;
  }

  private DataSet dataSet;
  private Model model;
  private BandedTable table;
  
  JDBCRSEditor(DataSet dataSet) {
    super(new GridLayout(1, 1));
    
    this.dataSet = dataSet;
    model = new Model();
    // The view column is converted to a model index so that dragged columns still find their own
    // CellValue; binary cells get a new BinaryCellEditor on each edit.
    table = new BandedTable(model) {
      public TableCellEditor getCellEditor(int row, int col) {
        CellValue value = model.getCellValue(row, convertColumnIndexToModel(col));
        return "byte-array".equals(value.getType())? new BinaryCellEditor(): super.getCellEditor(row, col);
      }

      // The tooltip shows the cell's type alias; off any cell it is null, and Swing then shows no
      // tooltip.
      public String getToolTipText(MouseEvent event) {
        Point point = event.getPoint();
        int row = rowAtPoint(point);
        int col = columnAtPoint(point);
        String text;
        if (row >= 0 && col >= 0) {
          CellValue value = model.getCellValue(row, convertColumnIndexToModel(col));
          text = value.getType();
        }
        else {
          text = null;
        }
        return text;
      }
    };
    // With auto-resize off, columns keep their own widths instead of being squeezed to the panel
    // width.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    // The model is passed twice because it is both the table model and the BrandedTableHandler for
    // the row buttons.
    BrandedTable bt = new BrandedTable(model, model, false, null);
    JButton editMetaData = ButtonManager.makeIconButton(ModulePFCoreBridge.resources.get("agent.editor.JDBCRSEditor.edit.md.tip"), ModulePFCoreBridge.resources.getIcon("agent.editor.JDBCRSEditor.edit.md.icon"), EDIT_MD_CMD, this);

    bt.setTable(table);
    bt.render(true);
    // The find button is dropped and the metadata button added; its command EDIT_MD_CMD is handled
    // in actionPerformed.
    bt.getButtonPanel().removeFind();
    bt.getButtonPanel().add(editMetaData);

    add(bt);
    
    SwingMisc.autoResize(table);
  }

  public void actionPerformed(ActionEvent event) {
    String cmd = event.getActionCommand();
    if (EDIT_MD_CMD.equals(cmd)) {
      CMDEditorDialog.showDialog(dataSet, model);
    }
  }

  /**
   * Checks the value already stored in the cell; isEditorValid uses this to recheck every cell.
   */
  private String isValueValid(int row, int column) {
    CellValue cellValue = model.getCellValue(row, column);
    return isValueValid(row, column, cellValue.getValue());
  }
  /**
   * Empty text passes when the column allows nulls (anything but columnNoNulls) or is a string
   * column. Non-empty text for which TestExec.hasState is true skips the type check. Any other
   * text must parse as the cell's type. The result is null when valid and a message naming row,
   * column and type when not.
   */
  private String isValueValid(int row, int column, String newText) {
    ResultSetColumn rsc = dataSet.getColumns()[column];

    String msg;
    if (StrUtil.isEmpty(newText)) {
      if (rsc.getNullable() != ResultSetMetaData.columnNoNulls || rsc.isString()) {
        msg = null;
      }
      else {
        msg = ModulePFCoreBridge.resources.get("agent.editor.JDBCRSEditor.not.nullable", new Object[] {
            Integer.valueOf(row), Integer.valueOf(column)
        });
      }
    }
    else {
      if (!TestExec.hasState(newText)) {
        CellValue cellValue = model.getCellValue(row, column);
        String type = cellValue.getType();
        // A null cell is checked against its column class mapped through fixType, which is the
        // type updateValue will give it, so the check matches the type the cell will have after
        // the edit.
        if (cellValue.getValue() == null) {
          type = fixType(rsc.getClassName());
        }
        if (XStreamHelper.isValueValid(type, newText)) {
          msg = null;
        }
        else {
          msg = ModulePFCoreBridge.resources.get("agent.editor.JDBCRSEditor.not.valid", new Object[] {
              Integer.valueOf(row), Integer.valueOf(column), type
          });
        }
      }
      else {
        msg = null;
      }
    }

    return msg;
  }

  /**
   * Only runs after isValueValid has returned null, from setValueAt.
   */
  private void updateValue(int row, int column, String newText) {
    ResultSetColumn rsc = dataSet.getColumns()[column];
    CellValue cellValue = model.getCellValue(row, column);
    if (cellValue.getValue() == null) {
      cellValue.setType(fixType(rsc.getClassName()));
    }
    if (StrUtil.isEmpty(newText)) {
      // A NOT NULL string column stores "" for empty text, and every other column stores null. For
      // example, a nullable VARCHAR cell cleared by the user becomes null.
      newText = (rsc.isString() && rsc.getNullable() == ResultSetMetaData.columnNoNulls)? "": null;
    }
    cellValue.setValue(newText);
  }

  /**
   * Scans row by row and returns the first error found; an empty DataSet gives null.
   */
  String isEditorValid() {
    for (int row = 0; row < model.getRowCount(); row++) {
      for (int column = 0; column < model.getColumnCount(); column++) {
        String msg = isValueValid(row, column);
        if (msg != null) {
          return msg;
        }
      }
    }

    return null;
  }

  /**
   * Every table operation goes through dataSet.getRows(), so the table and the DataSet never hold
   * separate copies of the rows.
   */
  final class Model extends AbstractTableModel implements BrandedTableHandler {
    /**
     * Without columns nothing is added. The first row gets placeholders typed from the column
     * classes; later rows copy the types of the last row. The new row is then selected.
     */
    public void addRow(JTable table) {
      if (getColumnCount() == 0) {
        return;
      }

      List<Object[]> rows = getRows();
      int newRow = rows.size();
      Object[] data = new Object[getColumnCount()];
      if (newRow == 0) {
        inventRow(data);
      }
      else {
        copyRow(rows.get(newRow-1), data);
      }
      rows.add(data);

      fireTableRowsInserted(newRow, newRow);
      table.setRowSelectionInterval(newRow, newRow);
      SwingMisc.autoResize(table);
    }
    
    private void inventRow(Object[] record) {
      ResultSetColumn[] cmd = dataSet.getColumns();
      for (int i = 0; i < cmd.length; i++) {
        String type = fixType(cmd[i].getClassName());
        String value = "<value-"+(i+1)+">";
        record[i] = new CellValue(type, value);
      }
    }
    /**
     * A null value stays null, so a null cell in the last row gives a null cell in the new row;
     * any other value becomes a placeholder such as "<value-3>" for the third column.
     */
    private void copyRow(Object[] from, Object[] to) {
      for (int i = 0; i < from.length; i++) {
        CellValue cv = (CellValue)from[i];
        String type = cv.getType();
        String value = cv.getValue();
        if (value != null) {
          value = "<value-"+(i+1)+">";
        }
        to[i] = new CellValue(type, value);
      }
    }

    public void delRow(JTable table) {
      int[] rows = table.getSelectedRows();
      
      if (rows != null && rows.length > 0) {
        List<Object[]> l = getRows();
        // getSelectedRows is ascending, so removing from the end keeps the indices still to be
        // removed valid.
        for (int i = rows.length-1; i >= 0; i--) {
          l.remove(rows[i]);
          fireTableRowsDeleted(rows[i], rows[i]);
        }
        
        SwingMisc.autoResize(table);
      }
    }

    public void moveRowUp(JTable table) {
      moveRow(table, -1);
    }

    public void moveRowDown(JTable table) {
      moveRow(table, +1);
    }

    private void moveRow(JTable table, int delta) {
      int row1 = table.getSelectedRow();
      int row2 = row1 + delta;
      // Moving the first row up or the last row down would leave the list, so nothing happens then.
      if (row1 >= 0 && row2 >= 0 && row2 < getRowCount()) {
        // The swapped rows are adjacent, so one update event from r1 to r2 covers both; the
        // selection then follows the moved row to row2.
        int r1 = Math.min(row1, row2);
        int r2 = Math.max(row1, row2);
        Collections.swap(dataSet.getRows(), r1, r2);
        fireTableRowsUpdated(r1, r2);
        table.setRowSelectionInterval(row2, row2);
      }
    }

    public void dblClick(JTable table, int row, int col) {
    }
    
    public int getRowCount() {
      return dataSet.getRows().size();
    }
    public int getColumnCount() {
      ResultSetColumn[] rsm = dataSet.getColumns();
      // With null columns the count is 0, which turns addRow into a no-op.
      return (rsm == null)? 0: rsm.length;
    }
    public Class<?> getColumnClass(int col) {
      // Every column reports String, so JTable uses its plain text editor for any cell that is not
      // binary.
      return String.class;
    }
    public String getColumnName(int col) {
      ResultSetColumn rsm = dataSet.getColumns()[col];
      return rsm.getDisplayText();
    }

    List<Object[]> getRows() {
      return dataSet.getRows();
    }
    CellValue getCellValue(int row, int col) {
      Object[] data = getRows().get(row);
      return (CellValue)data[col];
    }
    public Object getValueAt(int row, int col) {
      CellValue value = getCellValue(row, col);
      String str;
      // Binary cells show a localized label instead of their encoded content.
      if ("byte-array".equals(value.getType())) {
        str = ModulePFCoreBridge.resources.get("agent.editor.JDBCRSEditor.binary");
      }
      else {
        str = value.getValue();
      }
      return str;
    }
    public boolean isCellEditable(int row, int col) {
      CellValue value = getCellValue(row, col);
      // Binary cells are editable only when their stored value decodes as a byte array, since
      // BinaryCellEditor has to decode it before opening the dialog.
      return !"byte-array".equals(value.getType()) || XStreamHelper.isValueValid(value.getType(), value.getValue());
    }
    public void setValueAt(Object value, int row, int col) {
      // The cast holds because both the text editor and BinaryCellEditor return strings.
      String newText = (String)value;
      String error = JDBCRSEditor.this.isValueValid(row, col, newText);
      if (error == null) {
        JDBCRSEditor.this.updateValue(row, col, newText);
        fireTableCellUpdated(row, col);
        SwingMisc.autoResize(table);
      }
      else {
        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModulePFCoreBridge.resources.get("agent.editor.JDBCRSEditor.title"), error);
      }
    }
  }

  @SuppressWarnings("synthetic-access")
  private final class BinaryCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private String data;
    private JButton trigger;
    
    BinaryCellEditor() {
      super();
      
      trigger = new JButton(ModulePFCoreBridge.resources.get("agent.editor.JDBCRSEditor.binary"));
      trigger.setBorderPainted(false);
      trigger.addActionListener(this);
      trigger.setBorder(null);
      trigger.setIconTextGap(0);
      trigger.setHorizontalAlignment(SwingConstants.LEFT);
    }
    
    public Object getCellEditorValue() {
      return data;
    }
    
    /**
     * Takes the cell's encoded value when editing starts and returns the button as the editor, so
     * the button's click opens the dialog.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int col) {
      data = model.getCellValue(row, table.convertColumnIndexToModel(col)).getValue();
      return trigger;
    }
    public void actionPerformed(ActionEvent event) {
      byte[] bytes = XStreamHelper.toByteArray(data);
      bytes = (byte[])PayloadEditorDialog.showDialog(bytes);
      // A cancelled dialog cancels the edit and leaves the cell unchanged; otherwise the bytes are
      // re-encoded, and stopping the edit makes JTable pass data to setValueAt.
      if (bytes == null) {
        fireEditingCanceled();
      }
      else {
        data = XStreamHelper.toXMLValue(bytes);
        fireEditingStopped();
      }
    }
  }
}
