/*
 * Provides a Swing table for editing an ordered list of RequestDataAction rows, one row per
 * action. Each row reads as a sentence: action, source type, named or matching, source name, a
 * joining word, target type, target name, another joining word and an operation filter. The Model
 * reads each cell from the action and writes edits back through its setters, leaving cells blank
 * and locked when the current action or item type does not use them. The type combo boxes also
 * offer a session-key choice, stored as a META_DATA item with the fixed name lisa.vse.session.key.
 * The Model keeps the list it is given rather than a copy, so edits change the caller's list
 * directly.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The editor for the request data manager.
 */
final class RequestDataManagerEditor extends JPanel {

    /**
     * This resource text is offered as an extra choice in the type combo; it is never a DataType
     * value itself.
     */
    private static final String LISA_SESSION_KEY = ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataManagerEditor.SessionKey");
    /**
     * MATCHING and NAMED are the two choices in the compare column; only MATCHING turns regex on.
     */
    @NonNls private static final String MATCHING = "matching";
    private static final String NAMED = ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerEditor.str.0");
    /**
     * These joining words appear only in the read-only conjunction columns.
     */
    @NonNls private static final String CONJUNCTION1_DEFAULT = ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataManagerEditor.to");
    @NonNls private static final String CONJUNCTION2_DEFAULT = ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataManagerEditor.for");

    private Model model;
    private BrandedTable table;

    RequestDataManagerEditor() {
        JComboBox actionCombo = new JComboBox(RequestDataAction.Action.values());
        DefaultCellEditor actionEditor = new DefaultCellEditor(actionCombo);

        // This editor is attached to its column by index, because that column's class is String
        // and a default editor for String would affect every text column.
        JComboBox regexCombo = new JComboBox(new Object[] { NAMED, MATCHING });
        DefaultCellEditor regexEditor = new DefaultCellEditor(regexCombo);

        JComboBox dataTypeCombo = new JComboBox(RequestDataAction.DataType.values());
        DefaultCellEditor dataTypeEditor = new DefaultCellEditor(dataTypeCombo);
        // The session-key string is appended after the enum values, so the combo mixes DataType
        // and String items, and setValueAt tests for the string before casting.
        dataTypeCombo.addItem(LISA_SESSION_KEY);

        model = new Model();
        // The model serves both as the table's data model and as its BrandedTableHandler for
        // adding, deleting and moving rows.
        table = new BrandedTable(model, model, true, null);
        // Automatic resizing is off because column widths are recomputed by SwingMisc.autoResize
        // after each change.
        table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTable().setDefaultEditor(RequestDataAction.Action.class, actionEditor);
        table.getTable().getColumnModel().getColumn(COMPARE_TYPE).setCellEditor(regexEditor);
        table.getTable().setDefaultEditor(RequestDataAction.DataType.class, dataTypeEditor);
        table.getButtonPanel().removeFind();

        // A 1x1 GridLayout makes the table fill the whole panel.
        removeAll();
        setLayout(new GridLayout(1, 1));
        add(table);
    }

    RequestDataManagerEditor(List<RequestDataAction> actions) {
        this();
        setActions(actions);
    }

    JTable getTable() {
        return table.getTable();
    }

    void setActions(List<RequestDataAction> actions) {
        model.setActions(actions);
        // Columns are resized after new data is loaded, because cell contents set their widths.
        SwingMisc.autoResize(table.getTable());
    }

    public String isEditorValid() {
        return model.isEditorValid();
    }

    /**
     * Order must match COLUMN_TYPES and the index constants below; the compare and conjunction
     * columns have blank headers.
     */
    private static final String[] COLUMN_NAMES = {
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerEditor.str.1"),
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerEditor.str.2"),
        " ",
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerEditor.str.3"),
        " ",
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.7"),
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.8"),
        " ",
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerEditor.str.4")
    };

    /**
     * The DataType class on columns 1 and 5 selects dataTypeEditor, and the Action class on column
     * 0 selects actionEditor.
     */
    private static final Class<?>[] COLUMN_TYPES = {
        RequestDataAction.Action.class,
        RequestDataAction.DataType.class, String.class, String.class, String.class,
        RequestDataAction.DataType.class, String.class, String.class, String.class
    };

    static final int ACTION = 0;
    static final int SOURCE_TYPE = 1;
    static final int COMPARE_TYPE = 2;
    static final int SOURCE_NAME = 3;
    static final int CONJUNCTION_1 = 4;
    static final int TARGET_TYPE = 5;
    static final int TARGET_NAME = 6;
    static final int CONJUNCTION_2 = 7;
    static final int MATCH_OPERATION = 8;

    final class Model extends AbstractTableModel implements BrandedTableHandler {
        private List<RequestDataAction> actions = new ArrayList<RequestDataAction>();

        List<RequestDataAction> getActions() {
            return actions;
        }

        void setActions(List<RequestDataAction> actions) {
            // A null list is replaced by an empty one; otherwise the same list object is kept and
            // every row is redrawn.
            this.actions = (actions == null ? new ArrayList<RequestDataAction>() : actions);
            fireTableDataChanged();
        }

        String isEditorValid() {
            // Only the first invalid row is reported, numbered from 1, so a problem in the third
            // action reports row 3.
            for (int i = 0; i < actions.size(); i++) {
                String message = actions.get(i).isEditorValid();
                if (message != null) {
                    return ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.Model.str.0", new Object[] { Integer.valueOf(i + 1), message });
                }
            }
            return null;
        }

        public void addRow(JTable table) {
            // The new row is appended at the end with RequestDataAction's defaults.
            int row = actions.size();
            actions.add(new RequestDataAction());
            fireTableRowsInserted(row, row);
            SwingMisc.autoResize(table);
        }

        public void delRow(JTable table) {
            int row = table.getSelectedRow();
            // With no selection, getSelectedRow returns -1 and nothing happens.
            if (row >= 0) {
                actions.remove(row);
                fireTableRowsDeleted(row, row);
                SwingMisc.autoResize(table);
            }
        }

        public void moveRowUp(JTable table) {
            int row = table.getSelectedRow();
            // Row 0 cannot move up; the row is swapped with the one above and both rows are
            // repainted.
            if (row > 0) {
                int row2 = row - 1;
                Collections.swap(actions, row2, row);
                fireTableRowsUpdated(row2, row);
            }
        }

        public void moveRowDown(JTable table) {
            int row = table.getSelectedRow();
            // The last row cannot move down.
            if (row >= 0 && row < actions.size() - 1) {
                int row2 = row + 1;
                Collections.swap(actions, row, row2);
                fireTableRowsUpdated(row, row2);
            }
        }

        public void dblClick(JTable table, int row, int col) {
            // Do nothing.
        }

        public int getRowCount() {
            return actions.size();
        }

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        public String getColumnName(int col) {
            return COLUMN_NAMES[col];
        }

        public Class<?> getColumnClass(int col) {
            return COLUMN_TYPES[col];
        }

        public Object getValueAt(int row, int col) {
            if (actions == null || actions.size() <= row) {
                return null;
            }
            RequestDataAction entry = actions.get(row);
            RequestDataAction.Action action = entry.getAction();
            RequestDataAction.DataItem source = entry.getSource();
            RequestDataAction.DataItem target = entry.getTarget();
            switch (col) {
                case ACTION:
                    return action;
                case SOURCE_TYPE:
                    // A session-key item shows the session-key choice instead of META_DATA.
                    return (isSessionKey(source) ? LISA_SESSION_KEY : source.getType());
                case COMPARE_TYPE:
                    // The compare cell is blank for OPERATION and REQUEST_BODY sources, which have
                    // no name to match.
                    return (source.needsName() ? (entry.isUseRegex() ? MATCHING : NAMED) : null);
                case SOURCE_NAME:
                    // The fixed session-key name is hidden.
                    return (isSessionKey(source) ? null : source.getName());
                case CONJUNCTION_1:
                    // The target and its joining word are shown only for MOVE and COPY.
                    return ((action == RequestDataAction.Action.MOVE || action == RequestDataAction.Action.COPY) ? CONJUNCTION1_DEFAULT : "");
                case TARGET_TYPE:
                    return ((action == RequestDataAction.Action.MOVE || action == RequestDataAction.Action.COPY) ? (isSessionKey(target) ? LISA_SESSION_KEY : target.getType())
                                                                                                                 : null);
                case TARGET_NAME:
                    return ((action == RequestDataAction.Action.MOVE || action == RequestDataAction.Action.COPY) ? (isSessionKey(target) ? null : target.getName())
                                                                                                                 : null);
                case CONJUNCTION_2:
                    // The second joining word appears only when an operation filter is set.
                    return (StrUtil.isEmpty(entry.getMatchOperation()) ? "" : CONJUNCTION2_DEFAULT);
                case MATCH_OPERATION:
                    return entry.getMatchOperation();
                default:
                    return null;
            }
        }

        public boolean isCellEditable(int row, int col) {
            // Unlike getValueAt, this has no bounds guard, so the row index must be valid.
            RequestDataAction entry = actions.get(row);
            RequestDataAction.Action action = entry.getAction();
            RequestDataAction.DataItem source = entry.getSource();
            RequestDataAction.DataItem target = entry.getTarget();
            switch (col) {
                case ACTION:
                    return true;

                case SOURCE_TYPE:
                    return true;
                case COMPARE_TYPE:
                    // The compare cell is editable only where setUseRegex would accept true, and
                    // never for the fixed session key.
                    return ((action == RequestDataAction.Action.KEEP || action == RequestDataAction.Action.DELETE) && source.needsName() && !isSessionKey(source));
                case SOURCE_NAME:
                    return (source.needsName() && !isSessionKey(source));

                case CONJUNCTION_1:
                    return false;

                case TARGET_TYPE:
                    return (action == RequestDataAction.Action.MOVE || action == RequestDataAction.Action.COPY);
                case TARGET_NAME:
                    return ((action == RequestDataAction.Action.MOVE || action == RequestDataAction.Action.COPY) && target.needsName() && !isSessionKey(target));

                case CONJUNCTION_2:
                    return false;
                case MATCH_OPERATION:
                    return true;

                default:
                    return false;
            }
        }

        public void setValueAt(Object value, int row, int col) {
            RequestDataAction entry = actions.get(row);
            entry.getAction();
            RequestDataAction.DataItem source = entry.getSource();
            RequestDataAction.DataItem target = entry.getTarget();
            switch (col) {
            case ACTION:
                entry.setAction((RequestDataAction.Action)value);
                break;

            case SOURCE_TYPE:
                // Choosing the session key sets META_DATA with the fixed name; every other value
                // is cast to DataType.
                if (LISA_SESSION_KEY.equals(value)) {
                    source.setType(RequestDataAction.DataType.META_DATA);
                    source.setName("lisa.vse.session.key");
                }
                else {
                    boolean wasSessionKey = isSessionKey(source);
                    source.setType((RequestDataAction.DataType)value);
                    // The name is cleared when the new type has a fixed field or when leaving the
                    // session key, so session key to ARGUMENT gives an ARGUMENT item with no name.
                    if (!source.needsName() || wasSessionKey) {
                        source.setName(null);
                    }
                }
                // After a type change, regex is cleared when the compare cell is no longer
                // editable, for example when a DELETE source becomes OPERATION.
                if (!isCellEditable(row, COMPARE_TYPE)) {
                    entry.setUseRegex(false);
                }
                break;
            case COMPARE_TYPE:
                // Any value other than MATCHING turns regex off.
                entry.setUseRegex(MATCHING.equals(value));
                break;
            case SOURCE_NAME:
                source.setName((String)value);
                break;

            case TARGET_TYPE:
                if (LISA_SESSION_KEY.equals(value)) {
                    target.setType(RequestDataAction.DataType.META_DATA);
                    target.setName("lisa.vse.session.key");
                }
                else {
                    boolean wasSessionKey = isSessionKey(target);
                    target.setType((RequestDataAction.DataType)value);
                    // The target keeps its name only when the new type uses a name and the old
                    // item was not the session key; otherwise the name is cleared.
                    if (target.needsName() && !wasSessionKey) {
                        break;
                    }
                    target.setName(null);
                }
                break;

            case TARGET_NAME:
                target.setName((String)value);
                break;

            case MATCH_OPERATION:
                entry.setMatchOperation((String)value);
                break;
            }
            // The whole row is repainted because one edit can change other cells, such as an
            // action change hiding the target columns.
            fireTableRowsUpdated(row, row);
            SwingMisc.autoResize(table.getTable());
        }

        private boolean isSessionKey(RequestDataAction.DataItem item) {
            // Recognition is by type and name alone, so a META_DATA item given that name by hand
            // is also shown as the session key.
            return (item.getType() == RequestDataAction.DataType.META_DATA && "lisa.vse.session.key".equals(item.getName()));
        }
    }
}
