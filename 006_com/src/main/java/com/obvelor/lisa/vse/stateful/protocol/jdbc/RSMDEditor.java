/*
 * Lets the user edit the column metadata of a simulated JDBC result set as a Swing table. The
 * constructor copies each metadata column into a working list of Column objects. Model shows that
 * list as rows with 21 attribute columns. The buttons add, delete and reorder rows, and each of
 * them calls crossVerify afterwards so button enablement matches the new selection. Edits stay in
 * the Column objects until getDataObject copies the whole list back into the same RSMetaData
 * instance it was built from.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.RSMetaData;
import com.obvelor.lisa.vse.jdbc.driver.Row;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

final class RSMDEditor extends JPanel implements ListSelectionListener {
   /**
    * swapRows passes this as the event type of its second TableModelEvent; it lies outside the
    * INSERT, UPDATE and DELETE constants, so a listener can tell a row swap apart from ordinary
    * changes.
    */
   static final int COLUMNS_SWAPPED = Integer.MAX_VALUE;
   /**
    * A column's nullability is stored as an index into this array: getValueAt looks the label up
    * by that index, and setValueAt maps the combo choice back with indexOf. The order must
    * therefore match the nullability codes kept in the metadata, and any value read in must lie in
    * 0..2.
    */
   @NonNls private static final String[] NULLABILITY = {
     ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.3"),
     ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.4"), "Unknown", //TODO localize "Unknown"
   };
   /**
    * Serves as both the source of the rows and the target that getDataObject writes back into, so
    * this instance is changed in place.
    */
   private RSMetaData metaData;
   private Action addAction, deleteAction, upAction, downAction;
   private Model model;
   private Table table;

   RSMDEditor(RSMetaData metaData) {
      super(new ExpressionLayout());

      this.metaData = metaData;
      // The rows are copies, so table edits leave metaData untouched until getDataObject runs.
      model = new Model(createWorkingList());
      table = new Table(model);

      createActions();

      JScrollPane scroller = new JScrollPane(table);

      // The type cell is edited by picking a name from this combo; setValueAt turns the chosen
      // name back into a type code with Row.getTypeForName.
      DefaultCellEditor typeEditor = new DefaultCellEditor(new JComboBox(Row.SQL_TYPE_NAMES));
      DefaultCellEditor nullabilityEditor =
            new DefaultCellEditor(new JComboBox(NULLABILITY));

      // Columns are found by header title, so this key and the one below must name entries in
      // COLUMN_NAMES: here the type column (index 2), and below the nullability column (index 5).
      table.getColumn(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.5")).
             setCellEditor(typeEditor);
      table.getColumn(
            ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.7")).setCellEditor(
            nullabilityEditor);

      table.autoResize();

      // The button stack sits at the panel's bottom-left. The scroller starts 4 pixels to its
      // right and stretches to the right and bottom edges.
      add(createButtonPanel(), "name = 'buttons'; place: by = parent.by");
      add(scroller, "name = 'table'; x = buttons.rx + 4; place: rx = parent.rx; by = parent.by");
      // Nothing is selected yet, so this first call leaves delete, up and down disabled.
      crossVerify();

      // From here on, every change of selection re-runs crossVerify through valueChanged.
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
            // JTable returns the selected indices in ascending order, which removeRows depends on.
            model.removeRows(table.getSelectedRows());
            crossVerify();
         }
      };
      deleteAction.putValue(Action.ACTION_COMMAND_KEY, "delete");
      deleteAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.trash"));
      deleteAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.delTT"));

      upAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.11")) {
         public void actionPerformed(ActionEvent e) {
            // The action is only enabled when exactly one row is selected and it is not the first,
            // so row - 1 is valid. For example, with row 3 selected, rows 2 and 3 are swapped and
            // row 2 is selected again. The selection change fires valueChanged, which updates the
            // buttons for the new position.
            int row = table.getSelectedRow();
            model.swapRows(row - 1, row);
            crossVerify();
            table.setRowSelectionInterval(row - 1, row - 1);
            table.requestFocus();
         }
      };
      upAction.putValue(Action.ACTION_COMMAND_KEY, "moveup");
      upAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.move-up"));
      upAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.upTT"));

      downAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.13")) {
         public void actionPerformed(ActionEvent e) {
            // Enabled only when the single selected row is not the last, so row + 1 exists. For
            // example, with 5 rows and row 3 selected, rows 3 and 4 are swapped and row 4 becomes
            // selected.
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
    * Metadata columns are numbered from 1, but the list starts at 0, so list entry i holds
    * metadata column i + 1. A count of zero gives an empty table.
    */
   private List<Column> createWorkingList() {
      int count = metaData.getColumnCount();
      List<Column> list = new ArrayList<Column>(count);

      for (int loop = 1; loop <= count; loop++)
         list.add(new Column(metaData, loop));

      return(list);
   }

   private JPanel createButtonPanel() {
      // Reuses the outer panel's layout instance, so the button constraints below use the same
      // expression syntax.
      JPanel panel = new LisaGradientPanel(getLayout());
      JButton add = ButtonManager.makeIconButton(null, addAction);
      JButton delete = ButtonManager.makeIconButton(null, deleteAction);
      JButton up = ButtonManager.makeIconButton(null, upAction);
      JButton down = ButtonManager.makeIconButton(null, downAction);

      // Every button gets the width of the widest one. They stack top to bottom as add, up, down
      // and delete, with 2-pixel gaps.
      panel.add(add, "name = 'add'; w = max(w, del.w, up.w, down.w)");
      panel.add(up, "name = 'up'; y = add.by + 2; w = add.w");
      panel.add(down, "name = 'down'; y = up.by + 2; w = add.w");
      panel.add(delete, "name = 'del'; y = down.by + 2; w = add.w");
      return(panel);
   }

   /**
    * Returns the live model, so a caller sees each cell edit and can also receive the
    * COLUMNS_SWAPPED events.
    */
   TableModel getColumnModel() {
      return(model);
   }

   /**
    * Delete needs at least one selected row. Up and down need exactly one selected row that has a
    * neighbour in that direction.
    */
   private void crossVerify() {
      int[] selected = table.getSelectedRows();

      deleteAction.setEnabled(selected.length > 0);
      upAction.setEnabled(selected.length == 1 && selected[0] > 0);
      downAction.setEnabled(selected.length == 1 && selected[0] < model.getRowCount() - 1);
   }

   public void valueChanged(ListSelectionEvent e) {
      // Skips the stream of events sent while a drag selection is still changing; only the final
      // selection is checked.
      if (! e.getValueIsAdjusting())
         crossVerify();
   }

   String isEditorValid() {
      return(null);
   }

   /**
    * First writes the current rows into metaData, replacing its previous column set, and then
    * returns that same instance.
    */
   Object getDataObject() {
      model.update(metaData);
      return(metaData);
   }

   private static final String[] COLUMN_NAMES = {
     ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.3"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.0"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.5"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.15"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.16"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.7"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.1"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.2"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.3"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.4"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.5"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.17"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.6"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.7"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.8"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.9"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.10"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.RSMDEditor.str.11"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.18"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.19"),
	 ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.20")
   };
   private static final Class[] COLUMN_TYPES = {
     String.class,
     String.class,
     String.class,
     Integer.class,
     Integer.class,
     String.class,
     Integer.class,
     Boolean.class,
     Boolean.class,
     Boolean.class,
     Boolean.class,
     Boolean.class,
     Boolean.class,
     Boolean.class,
     Boolean.class,
     String.class,
     String.class,
     String.class,
     String.class,
     String.class,
     String.class
   };

   /**
    * Table model over the working list. Rows are metadata columns, and the fixed columns come from
    * COLUMN_NAMES and COLUMN_TYPES, whose 21 entries line up with the cases in getValueAt and
    * setValueAt.
    */
   private final class Model extends AbstractTableModel {
      private List<Column> columns;

      Model(List<Column> columns) {
         this.columns = columns;
      }

      void update(RSMetaData metaData) {
         // The count is set first so that indices 1..size exist before each row writes itself. For
         // example, three rows give a count of 3 and writes to indices 1, 2 and 3, in the current
         // table order.
         metaData.setColumnCount(columns.size());

         for (int loop = 0; loop < columns.size(); loop++)
            columns.get(loop).updateColumn(metaData, loop + 1);
      }

      void addRow() {
         // The new row's default name comes from its position. For example, with 4 rows the new
         // row is "COLUMN_5" at index 4. After a deletion this name can repeat an existing one.
         int index = columns.size();
         columns.add(new Column(index + 1));
         fireTableRowsInserted(index, index);
      }

      void removeRows(final int[] selected) {
         // Removes rows from the highest index down so the indices still to be removed keep
         // pointing at the right rows. For example, with {1, 3} selected, row 3 goes first and
         // then row 1. One deletion event is fired per row.
         for (int loop = selected.length - 1; loop >= 0; loop--) {
            columns.remove(selected[loop]);
            fireTableRowsDeleted(selected[loop], selected[loop]);
         }
      }

      void swapRows(final int first, final int second) {
         Column hold = columns.get(first);
         columns.set(first, columns.get(second));
         columns.set(second, hold);
         // The first event repaints the affected range. The second carries COLUMNS_SWAPPED for
         // listeners that need to know rows were exchanged.
         fireTableRowsUpdated(first, second);
         fireTableChanged(new TableModelEvent(this, first, second,
               TableModelEvent.ALL_COLUMNS, COLUMNS_SWAPPED));
      }

      public int getRowCount() {
         return(columns.size());
      }

      public int getColumnCount() {
         return(COLUMN_NAMES.length);
      }

      public String getColumnName(int column) {
         return(COLUMN_NAMES[column]);
      }

      public Class getColumnClass(int column) {
         return(COLUMN_TYPES[column]);
      }

      public Object getValueAt(int row, int column) {
         Column col = columns.get(row);

         // Any SQLException raised inside the switch is swallowed and the cell shows null. So does
         // a column index outside 0..20.
         try {
            switch (column) {
               case 0:
                  return(col.columnName);
               case 1:
                  return(col.columnLabel);
               case 2:
                  // The type code is shown by name so that it matches the entries in the type
                  // combo editor.
                  return(Row.getNameForType(col.columnType));
               case 3:
                  return(new Integer(col.precision));
               case 4:
                  return(new Integer(col.scale));
               case 5:
                  // Indexes NULLABILITY directly, so this only works for stored values 0..2.
                  return(NULLABILITY[col.nullability]);
               case 6:
                  return(new Integer(col.columnDisplaySize));
               case 7:
                  return(col.autoIncrement ? Boolean.TRUE : Boolean.FALSE);
               case 8:
                  return(col.caseSensitive ? Boolean.TRUE : Boolean.FALSE);
               case 9:
                  return(col.searchable ? Boolean.TRUE : Boolean.FALSE);
               case 10:
                  return(col.currency ? Boolean.TRUE : Boolean.FALSE);
               case 11:
                  return(col.signed ? Boolean.TRUE : Boolean.FALSE);
               case 12:
                  return(col.readOnly ? Boolean.TRUE : Boolean.FALSE);
               case 13:
                  return(col.writable ? Boolean.TRUE : Boolean.FALSE);
               case 14:
                  return(col.definitelyWritable ? Boolean.TRUE : Boolean.FALSE);
               case 15:
                  return(col.catalogName);
               case 16:
                  return(col.schemaName);
               case 17:
                  return(col.tableName);
               case 18:
                  return(col.columnTypeName);
               case 19:
                  return(col.columnClassName);
               case 20:
                  return(col.originalClassName);
            }
         } catch (SQLException fail) {}

         return(null);
      }

      public boolean isCellEditable(int row, int column) {
         return(true);
      }

      public void setValueAt(Object value, int row, int column) {
         Column col = columns.get(row);

         // A string that is blank after trimming counts as null. A non-blank string is kept
         // untrimmed: "  ID " is stored with its spaces.
         if (value instanceof String) {
            final String text = ((String)value).trim();
            value = (text.length() == 0) ? null : value;
         }

         try {
            switch (column) {
               case 0:
                  // Null, which includes a blank entry, is ignored here, so names, labels, type
                  // names and class names cannot be cleared. The catalog, schema and table names
                  // further down can be set to null.
                  if (value != null)
                     col.columnName = (String)value;

                  break;
               case 1:
                  if (value != null)
                     col.columnLabel = (String)value;

                  break;
               case 2:
                  col.columnType = Row.getTypeForName((String)value);
                  break;
               case 3:
                  if (value != null) {
                     final int precision = ((Number)value).intValue();

                     // A negative precision is ignored. Lowering the precision below the current
                     // scale pulls the scale down with it. For example, with precision 10 and
                     // scale 4, setting precision 2 also sets scale to 2.
                     if (precision >= 0) {
                        col.precision = precision;

                        if (col.scale > precision)
                           col.scale = precision;
                     }
                  }

                  break;
               case 4:
                  if (value != null) {
                     final int scale = ((Number)value).intValue();

                     // The scale is accepted only within 0..precision. For example, with precision
                     // 5, a scale of 7 is rejected and the old scale stays.
                     if (scale >= 0 && scale <= col.precision)
                        col.scale = scale;
                  }

                  break;
               case 5:
                  // Stores the position of the chosen label in NULLABILITY, or -1 if the label is
                  // not in the array.
                  col.nullability = indexOf((String)value, NULLABILITY);
                  break;
               case 6:
                  if (value != null)
                     col.columnDisplaySize = ((Number)value).intValue();

                  break;
               case 7:
                  // These columns are declared Boolean in COLUMN_TYPES, so the table's checkbox
                  // editor is expected to supply Boolean values here.
                  col.autoIncrement = ((Boolean)value).booleanValue();
                  break;
               case 8:
                  col.caseSensitive = ((Boolean)value).booleanValue();
                  break;
               case 9:
                  col.searchable = ((Boolean)value).booleanValue();
                  break;
               case 10:
                  col.currency = ((Boolean)value).booleanValue();
                  break;
               case 11:
                  col.signed = ((Boolean)value).booleanValue();
                  break;
               case 12:
                  col.readOnly = ((Boolean)value).booleanValue();
                  break;
               case 13:
                  col.writable = ((Boolean)value).booleanValue();
                  break;
               case 14:
                  col.definitelyWritable = ((Boolean)value).booleanValue();
                  break;
               case 15:
                  col.catalogName = (String)value;
                  break;
               case 16:
                  col.schemaName = (String)value;
                  break;
               case 17:
                  col.tableName = (String)value;
                  break;
               case 18:
                  if (value != null)
                     col.columnTypeName = (String)value;

                  break;
               case 19:
                  if (value != null)
                     col.columnClassName = (String)value;

                  break;
               case 20:
                  if (value != null)
                     col.originalClassName = (String)value;

                  break;
            }
         } catch (SQLException fail) {}

         // Fired even when the value was rejected, so the cell redraws whatever value is actually
         // stored.
         fireTableCellUpdated(row, column);
      }

      /**
       * A linear search with equals called on the array element. A null term therefore never
       * matches and gives -1.
       */
      private int indexOf(String term, String[] array) {
         for (int loop = 0; loop < array.length; loop++)
            if (array[loop].equals(term))
               return(loop);

         return(-1);
      }
   }

   /**
    * Holds one result-set column's attributes as plain fields. It is built either from defaults or
    * from a metadata column, and is written back through updateColumn.
    */
   private static final class Column {
      private String columnName;
      private String columnLabel;
      private String tableName;
      private String schemaName;
      private String catalogName;
      private int columnType;
      private String columnTypeName;
      private String columnClassName;
      private String originalClassName;
      private int precision;
      private int scale;
      private int columnDisplaySize;
      private int nullability;
      private boolean autoIncrement;
      private boolean caseSensitive;
      private boolean searchable;
      private boolean currency;
      private boolean signed;
      private boolean readOnly;
      private boolean writable;
      private boolean definitelyWritable;

      /**
       * Defaults for a newly added row: a VARCHAR column of precision 10 and scale 0, String as
       * its Java class, nullability code 0, read-only, case sensitive and searchable.
       */
      Column(int index) {
         columnName = "COLUMN_" + index + "";
         columnLabel = columnName;
         tableName = null;
         schemaName = null;
         catalogName = null;
         columnType = Types.VARCHAR;
         columnTypeName = "VARCHAR";
         columnClassName = String.class.getName();
         originalClassName = String.class.getName();
         precision = 10;
         scale = 0;
         columnDisplaySize = 10;
         nullability = 0;
         autoIncrement = false;
         caseSensitive = true;
         searchable = true;
         currency = false;
         signed = false;
         readOnly = true;
         writable = false;
         definitelyWritable = false;
      }

      /**
       * Reads every attribute of the 1-based metadata column index, mirroring the setters that
       * updateColumn calls.
       */
      Column(RSMetaData metaData, int index) {
         columnName = metaData.getColumnName(index);
         columnLabel = metaData.getColumnLabel(index);
         tableName = metaData.getTableName(index);
         schemaName = metaData.getSchemaName(index);
         catalogName = metaData.getCatalogName(index);
         columnType = metaData.getColumnType(index);
         columnTypeName = metaData.getColumnTypeName(index);
         columnClassName = metaData.getColumnClassName(index);
         originalClassName = metaData.getOriginalClassName(index);
         precision = metaData.getPrecision(index);
         scale = metaData.getScale(index);
         columnDisplaySize = metaData.getColumnDisplaySize(index);
         nullability = metaData.isNullable(index);
         autoIncrement = metaData.isAutoIncrement(index);
         caseSensitive = metaData.isCaseSensitive(index);
         searchable = metaData.isSearchable(index);
         currency = metaData.isCurrency(index);
         signed = metaData.isSigned(index);
         readOnly = metaData.isReadOnly(index);
         writable = metaData.isWritable(index);
         definitelyWritable = metaData.isDefinitelyWritable(index);
      }

      /**
       * Writes every field to the 1-based metadata column index. Model.update must first set a
       * column count large enough to include that index.
       */
      void updateColumn(RSMetaData metaData, int index) {
         metaData.setColumnName(index, columnName);
         metaData.setColumnLabel(index, columnLabel);
         metaData.setTableName(index, tableName);
         metaData.setSchemaName(index, schemaName);
         metaData.setCatalogName(index, catalogName);
         metaData.setColumnType(index, columnType);
         metaData.setColumnTypeName(index, columnTypeName);
         metaData.setColumnClassName(index, columnClassName);
         metaData.setOriginalClassName(index, originalClassName);
         metaData.setPrecision(index, precision);
         metaData.setScale(index, scale);
         metaData.setColumnDisplaySize(index, columnDisplaySize);
         metaData.setNullability(index, nullability);
         metaData.setAutoIncrement(index, autoIncrement);
         metaData.setCaseSensitive(index, caseSensitive);
         metaData.setSearchable(index, searchable);
         metaData.setCurrency(index, currency);
         metaData.setSigned(index, signed);
         metaData.setReadOnly(index, readOnly);
         metaData.setWritable(index, writable);
         metaData.setDefinitelyWritable(index, definitelyWritable);
      }
   }
}
