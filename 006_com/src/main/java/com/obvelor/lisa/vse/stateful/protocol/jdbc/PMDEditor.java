/*
 * Provides a Swing panel for editing JDBC parameter metadata as a table. The constructor copies
 * each parameter of the given ParameterMetaData into a working list of Parameter rows held by the
 * inner Model. Cell edits, add, delete and move up/down change only that list; getDataObject
 * writes it back into the same metadata object, setting the count first and then each row by
 * 1-based index. crossVerify enables or disables the buttons after every action and every settled
 * selection change.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.ParameterMetaData;
import com.obvelor.lisa.vse.jdbc.driver.Row;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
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

final class PMDEditor extends JPanel implements ListSelectionListener
{
    /**
     * Indexed by Parameter.parameterMode, 0 to 3; metadata mode 4 is held as 3 (see Parameter).
     */
    @NonNls static final String[] MODES         = {ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.Unknown"), 
    												ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.0"), 
    												ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.1"), 
    												ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.2")};
    /**
     * Indexed by Parameter.nullability, 0 to 2.
     */
    @NonNls static final String[] NULLABILITY   = {ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.3"), 
    												ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.4"), "Unknown"};
    /**
     * Used as the column of an extra TableModelEvent fired on swaps. It is no real column index,
     * so listeners can tell a reorder apart from an ordinary cell update.
     */
    static final int    PARAMETERS_SWAPPED = Integer.MAX_VALUE;

    private ParameterMetaData metaData;
    private Action            addAction, deleteAction, upAction, downAction;
    private Model             model;
    private Table             table;

    PMDEditor(ParameterMetaData metaData)
    {
        super(new ExpressionLayout());
        this.metaData = metaData;

        // The table must exist before crossVerify and the actions use it; both read the model and
        // table fields.
        table = new Table(model = new Model(createWorkingList()));
        createActions();

        JScrollPane scroller = new JScrollPane(table);
        // The combo editors hand back display strings; setValueAt maps them to codes with
        // Row.getTypeForName and indexOf.
        DefaultCellEditor typeEditor = new DefaultCellEditor(new JComboBox(Row.SQL_TYPE_NAMES));
        DefaultCellEditor modeEditor = new DefaultCellEditor(new JComboBox(MODES));
        DefaultCellEditor nullabilityEditor = new DefaultCellEditor(new JComboBox(NULLABILITY));

        // Columns are found by header text, so these keys must be the same resource strings used
        // at positions 1, 2 and 5 of COLUMN_NAMES.
        table.getColumn(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.5")).setCellEditor(typeEditor);
        table.getColumn(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.6")).setCellEditor(modeEditor);
        table.getColumn(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.7")).setCellEditor(nullabilityEditor);
        table.autoResize();

        add(createButtonPanel(), "name = 'buttons'; place: by = parent.by");
        add(scroller, "name = 'table'; x = buttons.rx + 4; place: rx = parent.rx; by = parent.by");

        // With no selection yet, this disables delete, up and down; add is never disabled. The
        // listener is attached only after this first check.
        crossVerify();
        table.getSelectionModel().addListSelectionListener(this);
    }

    private void createActions()
    {
        addAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.8")) {
                public void actionPerformed(ActionEvent event)
                {
                    model.addRow();
                    crossVerify();
                }
            };
        addAction.putValue(Action.ACTION_COMMAND_KEY, "add");
        addAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.plus-light"));
        addAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.add"));

        deleteAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.9")) {
                public void actionPerformed(ActionEvent event)
                {
                    // Any selected rows are removed, then the buttons are rechecked because the
                    // selection has changed.
                    model.removeRows(table.getSelectedRows());
                    crossVerify();
                }
            };
        deleteAction.putValue(Action.ACTION_COMMAND_KEY, "delete");
        deleteAction.putValue(Action.SMALL_ICON, ModuleLegacy.resources.getIcon("icon.trash"));
        deleteAction.putValue(Action.SHORT_DESCRIPTION, ModuleLegacy.resources.get("brandedtable.delTT"));

        upAction = new AbstractAction(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.11")) {
                public void actionPerformed(ActionEvent event)
                {
                    // Only enabled for a single selected row above row 0. Moving row 2 up swaps
                    // rows 1 and 2 and then selects row 1, so the selection follows the moved
                    // parameter.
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
                public void actionPerformed(ActionEvent event)
                {
                    // Mirror of move-up. Moving row 1 down swaps rows 1 and 2 and reselects row 2.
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

    private List<Parameter> createWorkingList()
    {
        // Metadata is 1-based and the list is 0-based: metadata index 1 becomes list entry 0.
        int count = metaData.getParameterCount();
        List<Parameter> list = new ArrayList<Parameter>(count);
        for (int loop=1;loop<=count;++loop) {
            list.add(new Parameter(metaData, loop));
        }
        return list;
    }

    private JPanel createButtonPanel()
    {
        // The button panel is built on the object returned by this panel's getLayout(), the
        // ExpressionLayout set in the constructor.
        JPanel panel = new LisaGradientPanel(getLayout());

        JButton add = ButtonManager.makeIconButton(null, addAction);
        JButton delete = ButtonManager.makeIconButton(null, deleteAction);
        JButton up = ButtonManager.makeIconButton(null, upAction);
        JButton down = ButtonManager.makeIconButton(null, downAction);

        // The add button takes the widest of the four button widths; the others copy it. This
        // stacks four equal-width buttons, each 2 pixels below the one before.
        panel.add(add, "name = 'add'; w = max(w, del.w, up.w, down.w)");
        panel.add(up, "name = 'up'; y = add.by + 2; w = add.w");
        panel.add(down, "name = 'down'; y = up.by + 2; w = add.w");
        panel.add(delete, "name = 'del'; y = down.by + 2; w = add.w");

        return panel;
    }

    TableModel getParameterModel()
    {
        return model;
    }

    private void crossVerify()
    {
        int[] selected = table.getSelectedRows();
        deleteAction.setEnabled(selected.length > 0);
        // With 3 rows, selecting row 0 enables down only and selecting row 2 enables up only.
        // Selecting several rows disables both.
        upAction.setEnabled(selected.length == 1 && selected[0] > 0);
        downAction.setEnabled(selected.length == 1 && selected[0] < model.getRowCount() - 1);
    }

    // implements javax.swing.event.ListSelectionListener
    public void valueChanged(ListSelectionEvent event)
    {
        // Skips the intermediate events sent while a selection is still being dragged.
        if (!event.getValueIsAdjusting()) {
            crossVerify();
        }
    }

    String isEditorValid()
    {
        // This editor never reports an error.
        return null;
    }

    Object getDataObject()
    {
        // The object passed to the constructor is changed in place and returned; edits reach it
        // only through this call.
        model.update(metaData);
        return metaData;
    }

    /**
     * The order here must match the case numbers in getValueAt and setValueAt and the entries of
     * COLUMN_TYPES.
     */
    private static final String[] COLUMN_NAMES = {
    	ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.3"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.5"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.6"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.15"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.16"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.7"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.17"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.18"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.19"), 
    	ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.PMDEditor.str.20")};
    /**
     * Integer columns get JTable's numeric editor and the Boolean column gets a checkbox.
     */
    private static final Class[] COLUMN_TYPES  = {String.class, String.class, String.class,
                                                  Integer.class, Integer.class, String.class, Boolean.class,
                                                  String.class, String.class, String.class};
    private final class Model extends AbstractTableModel
    {
        private List<Parameter> parameters;

        Model(List<Parameter> parameters)
        {
            this.parameters = parameters;
        }

        void update(ParameterMetaData metaData)
        {
            // The count is set first so that slots 1 to size exist before each row is written.
            metaData.setParameterCount(parameters.size());
            for (int loop=0;loop<parameters.size();++loop) {
                parameters.get(loop).updateParameter(metaData, loop + 1);
            }
        }

        void addRow()
        {
            int index = parameters.size();
            parameters.add(new Parameter());
            // A new row gets the defaults of Parameter() and is appended at the end.
            fireTableRowsInserted(index, index);
        }

        void removeRows(int[] selected)
        {
            // Indexes are removed from last to first so earlier indexes stay valid. This relies on
            // the array being ascending, as JTable.getSelectedRows gives it.
            for (int loop=selected.length-1;loop>=0;--loop) {
                parameters.remove(selected[loop]);
                fireTableRowsDeleted(selected[loop], selected[loop]);
            }
        }

        void swapRows(int first, int second)
        {
            Parameter hold = parameters.get(first);
            parameters.set(first, parameters.get(second));
            parameters.set(second, hold);
            // The update event redraws both rows; the second event, carrying PARAMETERS_SWAPPED,
            // marks the change as a reorder.
            fireTableRowsUpdated(first, second);
            fireTableChanged(new TableModelEvent(this, first, second, -1, PARAMETERS_SWAPPED));
        }

        // implements javax.swing.table.TableModel
        public int getRowCount()
        {
            return parameters.size();
        }

        // implements javax.swing.table.TableModel
        public int getColumnCount()
        {
            return COLUMN_NAMES.length;
        }

        // implements javax.swing.table.TableModel
        public String getColumnName(int column)
        {
            return COLUMN_NAMES[column];
        }

        // implements javax.swing.table.TableModel
        public Class getColumnClass(int column)
        {
            return COLUMN_TYPES[column];
        }

        // implements javax.swing.table.TableModel
        public Object getValueAt(int row, int column)
        {
            Parameter parm = parameters.get(row);
            try {
                switch (column) {
                    case 0: return parm.parameterName;
                    case 1: return Row.getNameForType(parm.parameterType);
                    case 2: return MODES[parm.parameterMode];
                    case 3: return new Integer(parm.precision);
                    case 4: return new Integer(parm.scale);
                    case 5: return NULLABILITY[parm.nullability];
                    case 6: return (parm.signed)? Boolean.TRUE : Boolean.FALSE;
                    case 7: return parm.parameterTypeName;
                    case 8: return parm.parameterClassName;
                    case 9: return parm.originalClassName;
                    default: break;
                }
            }
            catch (SQLException ignore) { }
            return null;
        }

        // implements javax.swing.table.TableModel
        public boolean isCellEditable(int row, int column)
        {
            return true;
        }

        // implements javax.swing.table.TableModel
        public void setValueAt(Object value, int row, int column)
        {
            Parameter parm = parameters.get(row);
            if (value instanceof String) {
                String s = ((String)value).trim();
                // Blank or whitespace-only strings become null. Column 0 then clears the name,
                // while columns 7 to 9 keep their old value.
                value = (s.length() == 0)? null : value;
            }
            try {
                switch (column) {
                    case 0: parm.parameterName = (String)value; break;
                    case 1: parm.parameterType = Row.getTypeForName((String)value); break;
                    case 2: parm.parameterMode = indexOf((String)value, MODES); break;
                    case 3:
                        if (value != null) {
                            int precision = ((Number)value).intValue();
                            if (precision >= 0) {
                                parm.precision = precision;
                                // Negative values are ignored. Lowering precision clips scale:
                                // with precision 10 and scale 5, setting precision to 3 makes
                                // scale 3.
                                if (parm.scale > precision) {
                                    parm.scale = precision;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (value != null) {
                            int scale = ((Number)value).intValue();
                            // Scale is accepted only in 0 to precision. With precision 10, a scale
                            // of 12 is ignored and the old value stays.
                            if (scale >= 0 && scale <= parm.precision) {
                                parm.scale = scale;
                            }
                        }
                        break;
                    case 5: parm.nullability = indexOf((String)value, NULLABILITY); break;
                    case 6: parm.signed = ((Boolean)value).booleanValue(); break;
                    case 7: if (value != null) parm.parameterTypeName = (String)value; break;
                    case 8: if (value != null) parm.parameterClassName = (String)value; break;
                    case 9: if (value != null) parm.originalClassName = (String)value; break;
                    default: break;
                }
            }
            catch (SQLException ignore) { }
            // Fired even when a value was rejected, so the cell redraws with the value that was
            // kept.
            fireTableRowsUpdated(row, row);
        }

        /**
         * Returns -1 when the term is not in the array, including when it is null.
         */
        private int indexOf(String term, String[] array)
        {
            for (int loop=0;loop<array.length;++loop) {
                if (array[loop].equals(term))
                    return loop;
            }
            return -1;
        }
    }

    /**
     * Holds one parameter's editable values in the form the table shows them, apart from the mode
     * remapping.
     */
    private static final class Parameter
    {
        private String parameterName;
        private int parameterType;
        private int parameterMode;
        private String parameterTypeName;
        private String parameterClassName;
        private String originalClassName;
        private int precision;
        private int scale;
        private int nullability;
        private boolean signed;

        /**
         * Defaults for an added row: VARCHAR input parameter, String class, precision 10, scale 0
         * and nullability 0.
         */
        Parameter()
        {
            parameterName = null;
            parameterType = java.sql.Types.VARCHAR;
            parameterMode = 1;      // input mode
            parameterTypeName = "VARCHAR";
            parameterClassName = String.class.getName();
            originalClassName = String.class.getName();
            precision = 10;
            scale = 0;
            nullability = 0;        // no nulls
            signed = false;
        }

        Parameter(ParameterMetaData md, int index)
        {
            parameterName = md.getParameterName(index);
            parameterType = md.getParameterType(index);
            parameterMode = md.getParameterMode(index);
            parameterTypeName = md.getParameterTypeName(index);
            parameterClassName = md.getParameterClassName(index);
            originalClassName = md.getOriginalClassName(index);
            precision = md.getPrecision(index);
            scale = md.getScale(index);
            // The value returned by isNullable is used directly as an index into NULLABILITY.
            nullability = md.isNullable(index);
            signed = md.isSigned(index);
            // output mode (4) is shown as the last entry of MODES
            if (parameterMode == 4) {
                parameterMode--;
            }
        }

        /**
         * Counterpart of the copying constructor. It writes each field into slot index (1-based),
         * so a parameter read in with mode 4 is saved back as 4.
         */
        void updateParameter(ParameterMetaData metaData, int index)
        {
            int mode = parameterMode;
            // last entry of MODES maps back to output mode (4)
            if (mode == 3) { mode++; }
            metaData.setParameterName(index, parameterName);
            metaData.setParameterType(index, parameterType);
            metaData.setParameterMode(index, mode);
            metaData.setParameterTypeName(index, parameterTypeName);
            metaData.setParameterClassName(index, parameterClassName);
            metaData.setOriginalClassName(index, originalClassName);
            metaData.setPrecision(index, precision);
            metaData.setScale(index, scale);
            metaData.setNullability(index, nullability);
            metaData.setSigned(index, signed);
        }
    }
}
