/*
 * Builds the Swing editor for a payload-parsing protocol handler: an optional source selector (a
 * data type plus a name) above a table. Each table row is an action that sets a target data item
 * from a query, and a link cell in the row opens that action's namespace map dialog. The
 * constructor that takes a handler builds the controls and then calls refresh, which loads the
 * handler's source into the selector and a copy of its action list into the inner Model. Cell
 * edits call setters on each row's action and target, while add, delete, move and paste change
 * only the Model's list. The handler's source and list are written back only by save, normally
 * after isEditorValid returns null.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.Hyperlink;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

final class GXPPDPHEditor extends JPanel implements Scrollable
{
    /**
     * Source types offered in the source combo box; crossVerify and isEditorValid also treat
     * OPERATION as nameless although it is not listed here.
     */
    final static Object[] SOURCES = new Object[] {
        GXPPAction.DataType.REQUEST_BODY,
        GXPPAction.DataType.ARGUMENT,
        GXPPAction.DataType.ATTRIBUTE,
        GXPPAction.DataType.META_DATA
    };
    
    /**
     * Display label for a pseudo type in the target-type combo; it stands for a META_DATA item
     * with the fixed name checked by isSessionKey, and cells hold it as this String rather than as
     * a DataType.
     */
    private final static String LISA_SESSION_KEY
        = ModuleLegacy.resources.get("vse.gxpp.editor.session.key");
    
    /**
     * True only when the type is META_DATA and the name matches exactly; a META_DATA item with any
     * other name is shown as ordinary metadata.
     */
    private final static boolean isSessionKey(GXPPAction.DataItem data)
    {
        return (data.getType() == GXPPAction.DataType.META_DATA)
            && "lisa.vse.session.key".equals(data.getName());
    }
    
    /**
     * Handler being edited; refresh and save both read it, so it must be set before either is
     * called.
     */
    private XMLPayloadParserDataProtocolHandler protocol;
    
    /**
     * Source selector controls; both are null when the editor is built without a source, and each
     * use is guarded by the withSource flag or a null check on sourceType.
     */
    private JComboBox sourceType;
    private JTextField sourceName;
    private Model model;
    private BrandedTable table;
    /**
     * The same Hyperlink instance is returned for every cell of the namespace column, so all rows
     * show the same link text.
     */
    private Hyperlink renderer;
    private JButton copy;
    private JButton paste;
    /**
     * One handler, built around this editor, is installed on the copy button, the paste button and
     * the table.
     */
    private GXPPActionTransferHandler transferHandler;
    
    GXPPDPHEditor(XMLPayloadParserDataProtocolHandler src, boolean withSource)
    {
        // Delegating first builds all the controls, so they exist by the time protocol is assigned
        // and refresh fills them.
        this(withSource);
        
        protocol = src;
        refresh();
    }
    
    GXPPDPHEditor(boolean withSource)
    {
        // This combo holds every DataType plus the session-key label added below, so a target-type
        // cell can hold either a DataType or that String.
        JComboBox dataTypes = new JComboBox(GXPPAction.DataType.values());
        DefaultCellEditor dataTypeEditor = new DefaultCellEditor(dataTypes);
        
        renderer = new Hyperlink(
            ModuleLegacy.resources.get("vse.gxpp.editor.ns"));
        dataTypes.addItem(LISA_SESSION_KEY);
        renderer.setAlwaysUnderlined(true);
        sourceType = withSource ? new JComboBox(SOURCES) : null;
        sourceName = withSource ? new JTextField(8) : null;
        model = new Model();
        // Model is passed both as the table's data model and as its BrandedTableHandler, so the
        // row operations land in Model.
        table = new BrandedTable(model, model, true, null);
        transferHandler = new GXPPActionTransferHandler(this);
        copy = createBBButton(
            GXPPActionTransferHandler.getCopyAction(),
            "vse.gxpp.editor.copy.icon",
            "vse.gxpp.editor.copy.tip");
        paste = createBBButton(
            GXPPActionTransferHandler.getPasteAction(),
            "vse.gxpp.editor.paste.icon",
            "vse.gxpp.editor.paste.tip");
        
        // Only with a source: each selection change re-applies the name rule, so the name field
        // follows the chosen type.
        if (sourceType != null)
            sourceType.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    crossVerify();
                }
            });
        copy.setTransferHandler(transferHandler);
        paste.setTransferHandler(transferHandler);
        table.getTable().setTransferHandler(transferHandler);
        // Columns keep their own widths instead of being squeezed into the view; refresh and Model
        // edits size them with SwingMisc.autoResize.
        table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Registered by column class, so it applies to TARGET_TYPE, the only column whose
        // COLUMN_TYPES entry is DataType.
        table.getTable().setDefaultEditor(
            GXPPAction.DataType.class, dataTypeEditor);
        table.getTable().getColumnModel().getColumn(NAMESPACE).setCellRenderer(
            new TableCellRenderer()
            {
                public Component getTableCellRendererComponent(
                    JTable tbl, Object val, boolean isSel, boolean hasFocus,
                    int row, int col)
                {
                    return renderer;
                }
            });
        table.getTable().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A single left click is enough. View row and column indexes are used directly as
                // Model indexes, which holds only while the table shows rows in list order and
                // columns are not moved.
                if (SwingUtilities.isLeftMouseButton(e)
                    && (e.getClickCount() == 1))
                {
                    int col = table.getTable().columnAtPoint(e.getPoint());
                    if (col == NAMESPACE)
                    {
                        int row = table.getTable().rowAtPoint(e.getPoint());
                        // rowAtPoint gives -1 below the last row, so a click on empty space opens
                        // nothing.
                        if (row >= 0)
                        {
                            editNamespaceMap(model.actions.get(row));
                        }
                    }
                }
            }
        });
        // Shows the hand cursor over the namespace column, matching the column the click handler
        // reacts to.
        table.getTable().addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent evt)
            {
                int col = table.getTable().columnAtPoint(evt.getPoint());
                table.getTable().setCursor(Cursor.getPredefinedCursor(
                    col == NAMESPACE ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
        // Paste availability is re-checked only when the table gains focus, since the clipboard
        // may have changed while focus was elsewhere; it starts disabled below.
        table.getTable().addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                tryEnablingPaste();
            }
        });
        
        table.getButtonPanel().removeFind();
        table.getButtonPanel().addButton(copy);
        table.getButtonPanel().addButton(paste);
        paste.setEnabled(false);
        
        setLayout(new ExpressionLayout());
        
        if (withSource)
        {
            // The first label's height is the largest of the four row components' heights, and the
            // others copy it through h = rf.h so the row lines up; the table then starts 2 below
            // that row.
            add(
                new JLabel(ModuleVSE.resources.get(
                    "autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.4")),
                "name = 'rf'; h = max(h, st.h, n.h, sn.h)");
            add(sourceType, "name = 'st'; x = rf.rx + 4; h = rf.h");
            add(
                new JLabel(ModuleVSE.resources.get(
                    "autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.5")),
                "name = 'n'; x = st.rx + 4; h = rf.h");
            add(sourceName, "name = 'sn'; x = n.rx + 4; h = rf.h;"
                + " place: rx = parent.rx");
            add(table, "name = 'table'; y = rf.by + 2;"
                + " place: rx = parent.rx; by = parent.by");
            // Applies the name rule once for the initial selection, since the listener only reacts
            // to later changes.
            crossVerify();
        }
        else
        {
            add(table, "name = 'table';"
                + " place: rx = parent.rx; by = parent.by");
        }
    }
    
    private JButton createBBButton(
        Action action, 
        String iconKey, 
        String targetKey)
    {
        // The tooltip text comes from targetKey and the icon from iconKey, while the action
        // supplies the behaviour.
        return ButtonManager.makeIconButton(
            ModuleLegacy.resources.get(targetKey),
            ModuleLegacy.resources.getIcon(iconKey),
            action);
    }
    
    // The source name only applies to sources other than operation and request body.
    private void crossVerify()
    {
        // Called only when sourceType exists. Example: with ARGUMENT selected the field is enabled
        // and keeps its text; switching to REQUEST_BODY empties and disables it, so a stale name
        // cannot be saved.
        GXPPAction.DataType src = ((GXPPAction.DataType)sourceType.getSelectedItem());
        boolean needName = (src != GXPPAction.DataType.OPERATION)
            && (src != GXPPAction.DataType.REQUEST_BODY);
        
        if (!needName) sourceName.setText(null);
        sourceName.setEnabled(needName);
    }
    
    private void tryEnablingPaste()
    {
        // The transfer handler decides from the current clipboard contents whether anything can be
        // pasted here.
        paste.setEnabled(transferHandler.clipboardIsInteresting(this));
    }
    
    List<GXPPAction> getSelectedActions()
    {
        // Selected view rows map straight to positions in the Model list, and the result holds the
        // same action objects the Model holds.
        int[] sels = table.getTable().getSelectedRows();
        List<GXPPAction> res = new ArrayList<>(sels.length);
        
        for (int i : sels)
        {
            res.add(model.actions.get(i));
        }
        
        return res;
    }
    
    void pasteActions(List<GXPPAction> actions)
    {
        // Pasted actions are appended after the existing rows.
        model.addActions(actions);
    }
    
    void refresh()
    {
        // The source controls exist only when the editor was built with a source; the table is
        // reloaded either way.
        if (sourceType != null)
        {
            GXPPAction.DataItem src = protocol.getSource();
            
            sourceType.setSelectedItem(src.getType());
            sourceName.setText(src.getName());
            crossVerify();
        }
        
        // setActions copies the list, so rows that are added, removed or reordered stay out of the
        // handler's list until save.
        model.setActions(protocol.getActionList());
        SwingMisc.autoResize(table.getTable());
    }
    
    private void editNamespaceMap(GXPPAction act)
    {
        // The dialog is owned by the window that holds this panel; any owner that is not a Dialog
        // is cast to Frame.
        Window w = SwingUtilities.getWindowAncestor(this);
        GXPPMapDialog dlg = (w instanceof Dialog)
            ? new GXPPMapDialog((Dialog)w, act)
            : new GXPPMapDialog((Frame)w, act);
        
        dlg.setLocationRelativeTo(w);
        dlg.setVisible(true);
    }

    public String isEditorValid()
    {
        // Returns null when everything is valid, otherwise the first message found; the source
        // name is checked before any row.
        if (sourceType != null)
        {
            GXPPAction.DataType src = ((GXPPAction.DataType)sourceType.getSelectedItem());
            boolean needName = (src != GXPPAction.DataType.OPERATION)
                && (src != GXPPAction.DataType.REQUEST_BODY);
        
            if (needName && StrUtil.isEmpty(sourceName.getText()))
            {
                return ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.6");
            }
        }

        return model.isEditorValid();
    }
    
    public void save()
    {
        if (sourceType != null)
        {
            GXPPAction.DataType src = ((GXPPAction.DataType)sourceType.getSelectedItem());
            // For nameless sources crossVerify has already cleared the field, so the stored name
            // is an empty string; other names lose their surrounding spaces.
            String nm = sourceName.getText().trim();
            GXPPAction.DataItem srci = protocol.getSource();
            
            srci.setType(src);
            srci.setName(nm);
        }
        
        // Clearing and refilling keeps the handler's own list object while replacing its contents
        // with the Model's rows in table order.
        protocol.getActionList().clear();
        protocol.getActionList().addAll(model.actions);
    }

    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 0;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 0;
    }

    /**
     * Stretches to the viewport width only while the parent is wider than the table's button
     * panel; below that width its own width is used and the viewport can scroll sideways.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        return (getParent().getSize().width
            > table.getButtonPanel().getPreferredSize().width);
    }

    public boolean getScrollableTracksViewportHeight()
    {
        // Height always follows the viewport, so this panel never scrolls vertically.
        return true;
    }
    
    /**
     * Indexed by the column constants below; the blank headers belong to the columns that show
     * fixed text from getValueAt.
     */
    private final static String[] COLUMN_NAMES = new String[] {
        " ",
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.7"),
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.8"),
        " ",
        ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.9"),
        " ",
    };
    
    private final static Class[] COLUMN_TYPES = new Class[] {
        String.class,
        GXPPAction.DataType.class,
        String.class,
        String.class,
        String.class,
        String.class
    };
    
    /**
     * Column positions shared by the renderer, the mouse handlers and Model; they must match the
     * order of COLUMN_NAMES and COLUMN_TYPES.
     */
    private final static int SET = 0;
    private final static int TARGET_TYPE = 1;
    private final static int TARGET_NAME = 2;
    private final static int CONJUNCTION = 3;
    private final static int QUERY = 4;
    private final static int NAMESPACE = 5;
    
    final class Model extends AbstractTableModel implements BrandedTableHandler
    {
        /**
         * Working list of rows, replaced by setActions and read by save, getSelectedActions and
         * the namespace click handler.
         */
        private List<GXPPAction> actions;
        
        Model()
        {
            actions = new ArrayList<>();
        }
        
        List<GXPPAction> getActions()
        {
            return actions;
        }
        
        void addActions(List<GXPPAction> list)
        {
            // Fires an insert only when the list grew. Example: with 3 rows and 2 pasted actions,
            // rows 3 to 4 are reported; an empty list fires nothing.
            int sz = actions.size();
            
            actions.addAll(list);
            
            if (sz < actions.size())
            {
                fireTableRowsInserted(sz, actions.size() - 1);
            }
        }
        
        void setActions(List<GXPPAction> list)
        {
            // A fresh list keeps later row changes out of the caller's list, and a null list gives
            // an empty table.
            actions = new ArrayList<>();
            
            if (list != null) actions.addAll(list);
            
            fireTableDataChanged();
        }

        String isEditorValid()
        {
            // Rows are checked in order, and the first failing row is reported with a 1-based
            // number. Example: if the third action returns a message, i is 2 and the text carries
            // 3 along with that message.
            for (int i = 0; i < actions.size(); i++)
            {
                String eVal = actions.get(i).isEditorValid();
                
                if (eVal != null)
                    return ModuleVSE.resources.get(
                        "autogen.vse.stateful.common.datahandler.GXPPDPHEditor.Model.str.0",
                        new Object[] {
                            i + 1,
                            eVal
                        });
            }
            
            return null;
        }
        
        public void addRow(JTable tbl)
        {
            // The new action is appended, so the inserted range is the single index equal to the
            // old size.
            int sz = actions.size();
            actions.add(new GXPPAction());
            fireTableRowsInserted(sz, sz);
            SwingMisc.autoResize(tbl);
        }

        public void delRow(JTable tbl)
        {
            // Only the first selected row is removed, even when several are selected; with no
            // selection nothing happens.
            int row = tbl.getSelectedRow();
            if (row >= 0)
            {
                actions.remove(row);
                fireTableRowsDeleted(row, row);
                SwingMisc.autoResize(tbl);
            }
        }

        public void moveRowUp(JTable tbl)
        {
            int row = tbl.getSelectedRow();
            if (row > 0)
            {
                // The first row has nothing above it, so it is left in place.
                row--;
                
                // Example: with row 2 selected, row becomes 1, rows 1 and 2 swap, and both are
                // reported as updated.
                Collections.swap(actions, row, row + 1);
                
                fireTableRowsUpdated(row, row + 1);
            }
        }

        public void moveRowDown(JTable tbl)
        {
            int row = tbl.getSelectedRow();
            // Example: in a 4-row table, row 3 fails the bound; with row 1 selected, rows 1 and 2
            // swap.
            if ((row >= 0) && (row < actions.size() - 1))
            {
                // The last row has nothing below it, so it is left in place.
                Collections.swap(actions, row, row + 1);
                fireTableRowsUpdated(row, row + 1);
            }
        }

        /**
         * Double clicks do nothing here; the namespace column reacts to single clicks instead.
         */
        public void dblClick(JTable tbl, int row, int col)
        {
        }

        public int getRowCount()
        {
            return actions.size();
        }

        public int getColumnCount()
        {
            return COLUMN_NAMES.length;
        }
        
        public String getColumnName(int column)
        {
            return COLUMN_NAMES[column];
        }
        
        public Class<?> getColumnClass(int column)
        {
            return COLUMN_TYPES[column];
        }

        public Object getValueAt(int row, int col)
        {
            GXPPAction action = actions.get(row);
            GXPPAction.DataItem data = action.getTarget();
            
            switch (col)
            {
            // SET, CONJUNCTION and NAMESPACE show the same fixed resource text on every row; only
            // the type, name and query vary.
            case SET:
                return ModuleVSE.resources.get(
                    "autogen.vse.stateful.common.datahandler.GXPPDPHEditor.Model.str.1");
            case TARGET_TYPE:
                // A session-key target shows the label String instead of META_DATA and hides its
                // fixed name.
                return isSessionKey(data)
                    ? LISA_SESSION_KEY
                    : data.getType();
            case TARGET_NAME:
                return isSessionKey(data) ? null : data.getName();
            case CONJUNCTION:
                return ModuleVSE.resources.get(
                    "autogen.vse.stateful.common.datahandler.GXPPDPHEditor.Model.str.2");
            case QUERY:
                return action.getQuery();
            case NAMESPACE:
                return ModuleVSE.resources.get(
                    "autogen.vse.stateful.common.datahandler.GXPPDPHEditor.Model.str.3");
            }
            
            return null;
        }
        
        public boolean isCellEditable(int row, int col)
        {
            GXPPAction action = actions.get(row);
            GXPPAction.DataItem data = action.getTarget();
            
            switch (col)
            {
            case TARGET_TYPE:
                return true;
            case TARGET_NAME:
                // The name is editable only when the target type needs one and the target is not
                // the session key, whose name is fixed.
                return (data.needsName()) && !isSessionKey(data);
            case QUERY:
                return true;
            case NAMESPACE:
            case CONJUNCTION:
            case SET:
                return false;
            }
            
            return false;
        }
        
        public void setValueAt(Object val, int row, int col)
        {
            GXPPAction action = actions.get(row);
            GXPPAction.DataItem data = action.getTarget();
            
            switch (col)
            {
            case TARGET_TYPE:
                // Choosing the session-key label stores META_DATA with the fixed name, which is
                // how isSessionKey recognises it on the next read.
                if (LISA_SESSION_KEY.equals(val))
                {
                    data.setType(GXPPAction.DataType.META_DATA);
                    data.setName("lisa.vse.session.key");
                }
                else
                {
                    boolean wasSession = isSessionKey(data);
                    
                    data.setType((GXPPAction.DataType)val);
                    
                    // The name is cleared when the new type takes none, or when leaving the
                    // session key so its fixed name does not carry over. Example: a session-key
                    // row switched to ARGUMENT ends with type ARGUMENT and no name.
                    if (!data.needsName() || wasSession)
                        data.setName(null);
                }
                break;
            case TARGET_NAME:
                data.setName((String)val);
                break;
            case QUERY:
                action.setQuery((String)val);
                break;
            }
            
            // Every set refreshes the row, even for a column not handled above, and resizes the
            // columns because a longer value may need a wider column.
            fireTableRowsUpdated(row, row);
            SwingMisc.autoResize(table.getTable());
        }
    }
}
