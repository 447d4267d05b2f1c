/*
 * Swing panel that edits a JDBC result set's cursor name, type, concurrency, fetch direction,
 * fetch size and row data. Rows are copied from the ResultSet into a working list of Object arrays
 * owned by the inner table model, and edits stay in that list until getDataObject writes the
 * settings back and rebuilds the ResultSet's rows from it. The model listens to a separate
 * column-definition TableModel, whose rows are this table's columns, and reshapes every row array
 * when fields are inserted, deleted, renamed or swapped. The add, delete, up and down actions
 * change the working list, and after each change crossVerify recomputes which actions are enabled
 * from the current table selection.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.ResultSet;
import com.obvelor.lisa.vse.jdbc.driver.Row;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The panel must be built with the ResultSet to edit and the field-definition model that supplies
 * its columns; isEditorValid is checked before getDataObject writes the result back.
 */
final class RSEditor extends JPanel implements ListSelectionListener {

  /**
   * TYPES and TYPE_CODES are parallel arrays: the label at index i stands for the code at index i,
   * and toString and toCode rely on both arrays keeping the same order and length. The same
   * pairing holds for CONCURS/CONCUR_CODES and FETCH_DIRS/FETCH_DIR_CODES.
   */
  private static final String[] TYPES = { ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSEditor.str.0"), ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSEditor.str.1"), ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSEditor.str.2") };
  private static final int[] TYPE_CODES = { ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.TYPE_SCROLL_SENSITIVE };
  private static final String[] CONCURS = { ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSEditor.str.3"), ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSEditor.str.4") };
  private static final int[] CONCUR_CODES = { ResultSet.CONCUR_READ_ONLY, ResultSet.CONCUR_UPDATABLE };
  /**
   * The third label is a fixed string rather than a resource lookup; it pairs with FETCH_UNKNOWN.
   */
  @NonNls
  private static final String[] FETCH_DIRS = { ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSEditor.str.5"), ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSEditor.str.6"), "Unknown" };
  private static final int[] FETCH_DIR_CODES = { ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE, ResultSet.FETCH_UNKNOWN };

  /**
   * Edited in place: getDataObject writes the settings into this same instance and returns it.
   */
  private ResultSet resultSet;
  private JTextField cursorName;
  private JComboBox type, concurrency, fetchDirection;
  private SpinnerNumberModel fetchSizeModel;
  private JSpinner fetchSize;
  private Action addAction, deleteAction, upAction, downAction;
  private Model model;
  private Table table;

  RSEditor(ResultSet rs, TableModel columnModel) {
    super(new ExpressionLayout());
    resultSet = rs;
    cursorName = new JTextField(rs.getCursorName(), 16);
    type = new JComboBox(TYPES);
    concurrency = new JComboBox(CONCURS);
    fetchDirection = new JComboBox(FETCH_DIRS);
    // Minimum 0, no maximum, step 1. The ResultSet's fetch size must be at least 0, because
    // SpinnerNumberModel rejects a starting value below its minimum.
    fetchSizeModel = new SpinnerNumberModel(new Integer(rs.getFetchSize()), new Integer(0), null, new Integer(1));
    fetchSize = new JSpinner(fetchSizeModel);
    // The model gets a copy of the rows, so table edits do not reach the ResultSet until
    // getDataObject.
    table = new Table(model = new Model(columnModel, createWorkingList()));
    createActions();
    // A code missing from the table makes toString return null. In getDataObject a null selection
    // then maps back to -1 through toCode.
    type.setSelectedItem(toString(rs.getType(), TYPE_CODES, TYPES));
    concurrency.setSelectedItem(toString(rs.getConcurrency(), CONCUR_CODES, CONCURS));
    fetchDirection.setSelectedItem(toString(rs.getFetchDirection(), FETCH_DIR_CODES, FETCH_DIRS));
    JScrollPane scroller = new JScrollPane(table);
    table.autoResize();
    // The labels and fields form two columns of label/field pairs. The max(...) width and height
    // expressions make the labels share one width and each row share one height.
    add(new JLabel(ModuleLegacy.resources.get("vse.jdbc.rs.editor.cursorName"), JLabel.RIGHT), "name = 'cnl'; w = max(w, tl.w, c.w); h = max(h, cn.h, fdl.h, fd.h)");
    add(cursorName, "name = 'cn'; x = cnl.rx + 4; w = max(w, t.w, c.w); h = cnl.h");
    add(new JLabel(ModuleLegacy.resources.get("vse.jdbc.rs.editor.type"), JLabel.RIGHT), "name = 'tl'; y = cnl.by + 4; w = cnl.w; h = max(h, t.h, fsl.h, fs.h)");
    add(type, "name = 't'; x = tl.rx + 4; y = tl.y; w = cn.w; h = tl.h");
    add(new JLabel(ModuleLegacy.resources.get("vse.jdbc.rs.editor.concurrency"), JLabel.RIGHT), "name = 'cl'; y = tl.by + 4; w = cnl.w; h = max(h, c.h)");
    add(concurrency, "name = 'c'; x = cl.rx + 4; y = cl.y; w = cn.w; h = cl.h");
    add(new JLabel(ModuleLegacy.resources.get("vse.jdbc.rs.editor.fetchDir"), JLabel.RIGHT), "name = 'fdl'; x = cn.rx + 8; y = cnl.y; w = max(w, fsl.w); h = max(h, fd.h)");
    add(fetchDirection, "name = 'fd'; x = fdl.rx + 4; y = fdl.y; w = max(w, fs.w); h = fdl.h");
    add(new JLabel(ModuleLegacy.resources.get("vse.jdbc.rs.editor.fetchSize"), JLabel.RIGHT), "name = 'fsl'; x = t.rx + 8; y = tl.y; w = fdl.w; h = max(h, fs.h)");
    add(fetchSize, "name = 'fs'; x = fsl.rx + 4; y = fsl.y; w = fd.w; h = fsl.h");
    add(createButtonPanel(), "name = 'buttons'; y = cl.by + 4; place: by = parent.by");
    add(scroller, "name = 'table'; x = buttons.rx + 4; y = cl.by + 4; place: rx = parent.rx; by = parent.by");
    // With nothing selected yet, this disables delete, up and down. The selection listener is
    // added afterwards, so only later selection changes re-run the check.
    crossVerify();
    table.getSelectionModel().addListSelectionListener(this);
  }

  private void createActions() {
    addAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.8")) {

      public void actionPerformed(ActionEvent e) {
        model.addRow();
        crossVerify();
      }
    };
    addAction.putValue(Action.ACTION_COMMAND_KEY, "add");
    addAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.plus-light"));
    addAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.add"));
    deleteAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.9")) {

      public void actionPerformed(ActionEvent e) {
        // removeRows deletes from the last index backwards, which relies on getSelectedRows
        // returning indexes in ascending order.
        model.removeRows(table.getSelectedRows());
        crossVerify();
      }
    };
    deleteAction.putValue(Action.ACTION_COMMAND_KEY, "delete");
    deleteAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.trash"));
    deleteAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.delTT"));
    upAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.11")) {

      public void actionPerformed(ActionEvent e) {
        // The action is enabled only when exactly one row is selected and it is not the first, so
        // row - 1 is at least 0.
        int row = table.getSelectedRow();
        model.swapRows(row - 1, row);
        crossVerify();
        // Reselecting keeps the moved row highlighted. For example, with row 3 selected, rows 2
        // and 3 are swapped and row 2 becomes selected, which re-runs crossVerify through
        // valueChanged.
        table.setRowSelectionInterval(row - 1, row - 1);
        table.requestFocus();
      }
    };
    upAction.putValue(Action.ACTION_COMMAND_KEY, "moveup");
    upAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.move-up"));
    upAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.upTT"));
    downAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.13")) {

      public void actionPerformed(ActionEvent e) {
        // The action is enabled only when the single selected row is not the last, so row + 1 is
        // always within the list.
        int row = table.getSelectedRow();
        model.swapRows(row, row + 1);
        crossVerify();
        table.setRowSelectionInterval(row + 1, row + 1);
        table.requestFocus();
      }
    };
    downAction.putValue(Action.ACTION_COMMAND_KEY, "movedown");
    downAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.move-down"));
    downAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.downTT"));
  }

  /**
   * Each Row's values are copied into its own array, so cell edits never write into the
   * ResultSet's rows.
   */
  private List<Object[]> createWorkingList() {
    List<Row> rows = resultSet.getRows();
    List<Object[]> list = new ArrayList<Object[]>(rows.size());
    for (Row row : rows) {
      list.add(row.getValuesCopy());
    }
    return list;
  }

  private JPanel createButtonPanel() {
    // The button panel shares this editor's layout manager object.
    JPanel panel = new LisaGradientPanel(getLayout());
    JButton add = ButtonManager.makeIconButton(null, addAction);
    JButton del = ButtonManager.makeIconButton(null, deleteAction);
    JButton up = ButtonManager.makeIconButton(null, upAction);
    JButton down = ButtonManager.makeIconButton(null, downAction);
    panel.add(add, "name = 'add'; w = max(w, del.w, up.w, down.w)");
    panel.add(up, "name = 'up'; y = add.by + 2; w = add.w");
    panel.add(down, "name = 'down'; y = up.by + 2; w = add.w");
    panel.add(del, "name = 'del'; y = down.by + 2; w = add.w");
    return panel;
  }

  private void crossVerify() {
    int[] indexes = table.getSelectedRows();
    // Example: with 5 rows and only index 4 selected, delete and up are enabled and down is
    // disabled. With two rows selected, only delete is enabled.
    deleteAction.setEnabled(indexes.length > 0);
    upAction.setEnabled(indexes.length == 1 && indexes[0] > 0);
    downAction.setEnabled(indexes.length == 1 && indexes[0] < model.getRowCount() - 1);
  }

  public void valueChanged(ListSelectionEvent e) {
    // Intermediate events fired during a drag-selection are skipped; the check runs once the
    // selection settles.
    if (!e.getValueIsAdjusting()) {
      crossVerify();
    }
  }

  /**
   * Returns null when the editor is valid, otherwise the message to show. Only the cursor name is
   * checked.
   */
  String isEditorValid() {
    if (StrUtil.isEmpty(cursorName.getText())) {
      return ModuleLegacy.resources.get("vse.jdbc.rs.editor.missingCursorName");
    }
    return null;
  }

  Object getDataObject() {
    resultSet.setCursorName(cursorName.getText().trim());
    resultSet.setType(toCode((String) type.getSelectedItem(), TYPES, TYPE_CODES));
    resultSet.setConcurrency(toCode((String) concurrency.getSelectedItem(), CONCURS, CONCUR_CODES));
    // If setFetchDirection throws, setFetchSize is skipped. The rows are still written below
    // either way.
    try {
      resultSet.setFetchDirection(toCode((String) fetchDirection.getSelectedItem(), FETCH_DIRS, FETCH_DIR_CODES));
      resultSet.setFetchSize(fetchSizeModel.getNumber().intValue());
    }
    catch (SQLException ex) {
      // rejected fetch settings are ignored
    }
    // Replaces the ResultSet's rows with new Row objects built from the working arrays, in table
    // order.
    model.update(resultSet);
    return resultSet;
  }

  /**
   * Linear search over the parallel arrays. Returns null when the code is not listed.
   */
  private String toString(int code, int[] codes, String[] terms) {
    for (int loop = 0; loop < codes.length; loop++) {
      if (codes[loop] == code) {
        return terms[loop];
      }
    }
    return null;
  }

  /**
   * Returns -1 when the label is not listed or term is null, since equals(null) is false.
   */
  private int toCode(String term, String[] terms, int[] codes) {
    for (int loop = 0; loop < terms.length; loop++) {
      if (terms[loop].equals(term)) {
        return codes[loop];
      }
    }
    return -1;
  }

  /**
   * Data rows are the editor's own rows, while the columns are the rows of columnModel. Column i
   * takes its name from the value in column 1 of row i in that model.
   */
  private final class Model extends AbstractTableModel implements TableModelListener {

    private TableModel columnModel;
    private List<Object[]> rows;

    Model(TableModel columnModel, List<Object[]> rows) {
      this.columnModel = columnModel;
      this.rows = rows;
      columnModel.addTableModelListener(this);
    }

    void update(ResultSet rs) {
      LinkedList<Row> list = new LinkedList<Row>();
      for (Object[] values : rows) {
        list.add(new Row(values));
      }
      rs.setRows(list);
    }

    void addRow() {
      // The new row has one null slot per current column and is appended at the end.
      Object[] row = new Object[getColumnCount()];
      int index = rows.size();
      rows.add(row);
      fireTableRowsInserted(index, index);
    }

    void removeRows(int[] indexes) {
      // Removing from the highest index down keeps the lower indexes valid. Example: removing [1,
      // 3] deletes index 3 first and then index 1. Each removal fires its own delete event.
      for (int loop = indexes.length - 1; loop >= 0; loop--) {
        rows.remove(indexes[loop]);
        fireTableRowsDeleted(indexes[loop], indexes[loop]);
      }
    }

    void swapRows(int one, int two) {
      Object[] hold = rows.get(one);
      rows.set(one, rows.get(two));
      rows.set(two, hold);
      // Callers pass adjacent indexes with one < two, so the update range covers exactly the two
      // swapped rows.
      fireTableRowsUpdated(one, two);
    }

    public int getRowCount() {
      return rows.size();
    }

    public int getColumnCount() {
      return columnModel.getRowCount();
    }

    public String getColumnName(int column) {
      return columnModel.getValueAt(column, 1).toString();
    }

    public Class getColumnClass(int columnIndex) {
      // Every column reports String, so the table uses its string renderer and editor for all
      // cells.
      return String.class;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      return rows.get(rowIndex)[columnIndex];
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return true;
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      // Blank or whitespace-only strings are stored as null. Other strings are stored untrimmed: "
      // " becomes null, but " a " is kept as " a ".
      if (value instanceof String) {
        String s = ((String)value).trim();
        value = s.length() == 0 ? null : value;
      }
      rows.get(rowIndex)[columnIndex] = value;
      fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void tableChanged(TableModelEvent e) {
      // Each branch that changes the columns fires a structure change so the JTable rebuilds its
      // columns from getColumnCount and getColumnName.
      switch (e.getType()) {
        case TableModelEvent.INSERT:
          // The count spans the inserted field rows. For example, fields inserted at rows 2..3
          // give index 2 and count 2.
          makeAHole(e.getFirstRow(), e.getLastRow() - e.getFirstRow() + 1);
          fireTableStructureChanged();
          break;

        case TableModelEvent.UPDATE:
          // Only edits to a field's name (column 1) affect this table. Other field attributes
          // leave the data untouched.
          if (e.getColumn() == 1) { // field name
            fireTableStructureChanged();
          }
          break;

        case TableModelEvent.DELETE:
          removeColumns(e.getFirstRow(), e.getLastRow() - e.getFirstRow() + 1);
          fireTableStructureChanged();
          break;

        // custom event type used for swapping two fields
        case Integer.MAX_VALUE:
          // For this event type, the first and last row carry the two field indexes to swap, not a
          // range.
          swapColumns(e.getFirstRow(), e.getLastRow());
          fireTableStructureChanged();
          break;

        default:
          break;
      }
    }

    /**
     * Each row is replaced by a longer array with count null slots at index. Example: [a, b, c]
     * with index 1 and count 2 becomes [a, null, null, b, c].
     */
    private void makeAHole(int index, int count) {
      for (int loop = 0; loop < rows.size(); loop++) {
        Object[] source = rows.get(loop);
        Object[] target = new Object[source.length + count];
        System.arraycopy(source, 0, target, 0, index);
        System.arraycopy(source, index, target, index + count, source.length - index);
        rows.set(loop, target);
      }
    }

    /**
     * Each row is replaced by a shorter array without the slots index..index+count-1. Example: [a,
     * b, c, d] with index 1 and count 2 becomes [a, d].
     */
    private void removeColumns(int index, int count) {
      for (int loop = 0; loop < rows.size(); loop++) {
        Object[] source = rows.get(loop);
        Object[] target = new Object[source.length - count];
        System.arraycopy(source, 0, target, 0, index);
        System.arraycopy(source, index + count, target, index, source.length - index - count);
        rows.set(loop, target);
      }
    }

    /**
     * Swaps in place within each existing array; no new arrays are created.
     */
    private void swapColumns(int one, int two) {
      for (Object[] row : rows) {
        Object hold = row[one];
        row[one] = row[two];
        row[two] = hold;
      }
    }
  }
}
