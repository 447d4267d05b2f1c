/*
 * Shows a broker event, an event type definition or a data tree as a two-column tree table of
 * names and values, with a button bar below it, and lets the user edit array values in a dialog.
 * The constructor runs setUp, which builds the model on an empty event, wraps it in the tree table
 * and adds a mouse listener. Later, setEventObject loads new content into that same model. On each
 * press and release the listener first saves the clicked cell in lastRow and lastCol and selects
 * its row. The checks that follow read that selection and column, so this order matters. Array
 * values go to the dialog as a list of rows built by buildList4ArEditor, and come back through
 * getArrayFromArEditorList.
 */
package com.obvelor.lisa.esb.webmethods.broker;

import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerTypeDef;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.common.data.DataTree;
import com.obvelor.lisa.esb.webmethods.ArrayTypeEditorDialog;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.garvarix.asc.treetable.JTreeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrokerEventRendererPanel extends JPanel {
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.webmethods.broker.BrokerEventRendererPanel"); //$NON-NLS-1$
    private JTreeTable tree;
    private Component titlePanel;
    BrokerEventTableModel model;
    public String title = "";
    private BrokerEventRendererButtonBar bb;
    private boolean editable = true;

    /**
     * Row and column of the last mouse press or release that hit a cell. A click outside every
     * cell leaves the previous values, and editArrayValue reads lastCol.
     */
    private int lastRow;
    private int lastCol;

    public BrokerEventRendererPanel(String title, boolean editable) {
        super();
        try {
            this.editable = editable;
            this.title = title;
            setUp();

        } catch (Exception e) {
            // A failure in setUp is only logged, so the panel can be left partly built.
            log.error("Failed to render IData object view. ", e); //$NON-NLS-1$
        }
    }

    public void setTitle(String title) {
        // The old label is removed before the new one is added, so the north slot holds exactly
        // one title.
        remove(titlePanel);
        titlePanel = ClientUtils.makeTitleLabel(title);
        add(titlePanel, BorderLayout.NORTH);
    }

    public BETreeNode getRootTreeNode() {
        if (tree != null)
            return (BETreeNode) tree.getTree().getModel().getRoot();
        return null;
    }

    public void setEventObject(Object event) throws Exception {
        // A null event leaves the current content unchanged.
        if (event == null)
            return;
        // Once setUp has reached its model creation, model is non-null, so the event takes the
        // setEvent path and replaces the root of the model the tree already shows. Any event that
        // is not a type def or a BrokerEvent is cast to DataTree.
        if (model == null) {
            if (event instanceof BrokerTypeDef)
                model = new BrokerEventTableModel((BrokerTypeDef) event);
            else if (event instanceof BrokerEvent)
                model = new BrokerEventTableModel((BrokerEvent) event);
            else
                model = new BrokerEventTableModel((DataTree) event);
        } else
            model.setEvent(event);
    }

    private void setUp() throws Exception {
        setLayout(new BorderLayout());
        titlePanel = ClientUtils.makeTitleLabel(title);
        add(titlePanel, BorderLayout.NORTH);
        // The table starts with an empty event named "new" until setEventObject supplies real
        // content.
        model = new BrokerEventTableModel(new BrokerEvent(null, "new"));
        tree = new JTreeTable(model);
        JPanel holder = new JPanel(new BorderLayout(0, 0));
        setupTreeTable(tree);
        JScrollPane jsp = new JScrollPane(tree);
        holder.add(jsp, BorderLayout.CENTER);
        bb = new BrokerEventRendererButtonBar(this, title, editable);
        holder.add(bb, BorderLayout.SOUTH);
        add(holder, BorderLayout.CENTER);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // doPop runs before the edit checks because it selects the clicked row, and
                // killEditingForSomeRows and editArrayValue work on that selection.
                doPop(e, false);
                if (killEditingForSomeRows(e)) {
                    e.consume();
                    return;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                doPop(e, true);
                if (killEditingForSomeRows(e)) {
                    e.consume();
                    return;
                }
                // Only a double click, or a later click in the same burst, on an array value opens
                // the array editor.
                if (e.getClickCount() > 1) {
                    if (editArrayValue())
                        e.consume();
                }
            }

            private void doPop(MouseEvent e, boolean released) {
                Point point = e.getPoint();
                int row = tree.rowAtPoint(point);
                int col = tree.columnAtPoint(point);
                if (row == -1 || col == -1)
                    return;
                lastRow = row;
                lastCol = col;
                tree.getTree().setSelectionRow(row); 
            }
        });

        StripedTableCellRenderer.installInTable(tree);
        JTree jet = tree.getTree();
        jet.setCellRenderer(new BrokerEventTreeTableCellRenderer());
        tree.setDefaultRenderer(Object.class, new BrokerEventTreeTableValueColCellRenderer());
        jet.setShowsRootHandles(true);
        // expandAll runs last so it sees the rows of the model that was just installed.
        expandAll();
    }

    protected boolean killEditingForSomeRows(MouseEvent e) {
        Point point = e.getPoint();
        int col = tree.columnAtPoint(point);
        TreePath path = tree.getTree().getSelectionPath();
        if (path != null) {
            BETreeNode selected = (BETreeNode) path.getLastPathComponent();
            // Only struct and struct-array nodes are checked. For these, a click on an "item[n]"
            // row or in any column right of the name column closes the cell editor and reports
            // true, and the mouse handler then consumes the event.
            if (selected != null && (selected instanceof BEStructArrayTreeNode || selected instanceof BEStructTreeNode)) {
                String name = (String) selected.getValueAt(0);
                if ((name != null && name.equals("item[n]")) || col > 0) {
                    SwingMisc.endTableCellEditing(tree);
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean editArrayValue() {
        BETreeNode selected = null;
        Object value = null;
        boolean edited = false;
        try {
            TreePath path = getTree().getSelectionPath();
            BETreeNode parent = null;
            // A lastCol of 0 means the click was in the name column. Array editing applies only to
            // the value column.
            if (path == null || lastCol <= 0)
                return edited; // no col editing
            selected = (BETreeNode) path.getLastPathComponent();
            // must be a array type
            value = selected.getValueAt(BrokerEventTableModel.VALUE_COL);
            if (value == null)
                return edited;
            // Only a Java array value opens the dialog. Scalars fall back to normal cell editing.
            if (!value.getClass().isArray())
                return edited;
            // The open cell editor is closed before the modal dialog is shown.
            SwingMisc.endTableCellEditing(tree);
            // show the editing dialog
            List list = buildList4ArEditor(value);

            ArrayTypeEditorDialog dialog = new ArrayTypeEditorDialog(list, false);
            SwingMisc.showDialogBox(this, dialog, true);
            List out = dialog.getData();
            if (!dialog.isCanceled()) {
                // convert list back to array
                // calculate dim and type
                BEArrayValueTreeNode arrayNode = (BEArrayValueTreeNode) selected;

                // The dimension comes from the old value: a two-level Object[][] asks for 2 and
                // anything else for 1. If the selected node is not a BEArrayValueTreeNode, the
                // cast throws and the catch block restores the old value.
                Object data = getArrayFromArEditorList(out, value instanceof Object[][] ? 2 : 1, arrayNode.getType());
                // set the value
                selected.setValueAt(data, BrokerEventTableModel.VALUE_COL);
                edited = true;
                // For a struct node the refresh starts at the node itself. Otherwise it starts at
                // its parent, so the edited row and its siblings are redrawn.
                parent = getCurrentParent(selected, false);
                ((BrokerEventTableModel) getTree().getModel()).refresh(parent);

            } else
                selected.setValueAt(value, BrokerEventTableModel.VALUE_COL);
        } catch (Exception ex) {
            if (selected != null)
                selected.setValueAt(value, BrokerEventTableModel.VALUE_COL);
            LisaGuiPanel.errorMsg(tree, title, ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.1",  //$NON-NLS-1$
                    new String[] { ex.getMessage() }), ex);
        }
        return edited;
    }

    /**
     * Turns each top-level element into one row list. A nested Object[] spreads into the row's
     * cells. Example: {"a", {"b","c"}} becomes [[a], [b, c]]. Only one level is flattened. Arrays
     * that are not Object[], such as int[], and null both give an empty list.
     */
    public static List buildList4ArEditor(Object array) {
        ArrayList out = new ArrayList();
        ArrayList row = null;
        if (array == null)
            return out;
        if (array instanceof Object[]) {
            Object[] oa = (Object[]) array;
            for (Object element : oa) {
                row = new ArrayList();
                if (element instanceof Object[]) {
                    Object[] sub = (Object[]) element;
                    for (Object element2 : sub) {
                        row.add(element2);
                    }
                } else
                    row.add(element);
                out.add(row);
            }

        }
        return out;
    }

    /**
     * Reverse of buildList4ArEditor. The column count comes from the widest row: with 2 or
     * more columns, or dim above 1, the result is Object[rows][cols], otherwise Object[rows]. Cells
     * missing from a shorter row stay null, and null rows stay null. The type argument is not used.
     */
    public static Object getArrayFromArEditorList(List input, int dim, int type) {
        Object out = null;
        if (input == null || input.size() == 0) {
            if (dim > 1)
                out = new Object[0][dim];
            else
                out = new Object[0];
        } else {
            int rows = input.size();
            int cols = 0;
            // The widest row sets the column count. Null rows are skipped here and also when
            // filling.
            for (Object rl : input) {
                if (rl != null && ((List) rl).size() > cols)
                    cols = ((List) rl).size();
            }
            Iterator colIterator = input.iterator();
            List rowList = null;
            Object value = null;
            // Example: [[a], [b, c]] gives cols 2, so the result is Object[2][2] with cell [0][1]
            // left null. [[a], [b]] with dim 1 gives Object[]{a, b}.
            if (cols > 1 || dim > 1)
                out = new Object[rows][cols];
            else
                out = new Object[rows];

            for (int r = 0; r < rows; ++r) {
                rowList = (List) input.get(r);
                if (rowList != null) {
                    for (int c = 0; c < rowList.size(); ++c) {
                        value = rowList.get(c);
                        if (cols > 1 || dim > 1) {
                            ((Object[][]) out)[r][c] = value;
                        } else
                            ((Object[]) out)[r] = value;
                    }
                }
            }
        }
        return out;
    }

    private BETreeNode getCurrentParent(BETreeNode current, boolean forceNextParent) {
        BETreeNode node = null;
        if (current == null)
            return node;
        try {
            // With forceNextParent false a struct node counts as its own parent, and the root is
            // always its own parent. Every other node maps to its tree parent.
            if (current.isRoot() || (current instanceof BEStructTreeNode && !forceNextParent))
                node = current;
            else
                node = (BETreeNode) current.getParent();
        } catch (Exception ex) {
            // On failure the error is shown and null is returned, and refresh(null) in the model
            // does nothing.
            LisaGuiPanel.errorMsg(tree, title, ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.2",  //$NON-NLS-1$
                    new String[] { ex.getMessage() }), ex);
        }
        return node;
    }

    public JTree getTree() {
        return tree.getTree();
    }

    public void expandAll() {
        JTree t = tree.getTree();
        // getRowCount grows as rows expand, so the loop also reaches children that appear during
        // it and expands every level in one pass.
        for (int i = 0; i < t.getRowCount(); ++i) {
            t.expandRow(i);
        }
    }

    private void setupTreeTable(JTreeTable tree) {
        tree.getTree().setRootVisible(false);
        tree.setWideSelectionBackground(true);
        SwingMisc.setAsResizable(tree);
        tree.setDragEnabled(true);
        tree.setSelectionBackground(ClientUtils.DARK_BLUE);
        tree.setSelectionForeground(ClientUtils.WHITE);
    }

    /**
     * Return a dummy event filled with sample data
     * @return the dummy event, or null if it could not be built
     */
    @NonNls
    public static BrokerEvent getDummyTestIDataObject() {
        BrokerEvent out = null;
        try {
            // The event is assigned before its fields are set. If a later setter throws, the
            // partly filled event is returned, not null.
            out = new BrokerEvent(null, "any");
            out.setStringField("CustomerName", "Pat Example");
            out.setStringField("Address1", "1234 hook st");
            out.setStringField("Address2", "suite 200");
            out.setStringField("City", "Dallas");
            out.setStringField("State", "Texas");
            out.setStringField("Zip", "78777");
            out.setStringSeqField("Social Sec", 0, -1, -1, new String[]{"ssn1", "ssn2", "ssn3"});
            
            BrokerEvent env = new BrokerEvent(null, "any");
    		
    		env.setStringField("activation", "activation");
    		env.setStringField("appPassword", "appPassword");
    		env.setStringField("appUserName", "appUserName");
    		env.setStringField("businessContext", "businessContext");
    		env.setStringField("errorsTo", "errorsTo");
    		env.setStringField("errorRequestsTo" , "errorRequestsTo");
    		env.setStringField("locale", "locale");
    		env.setStringField("replyTo", "replyTo");
    		env.setStringField("signatureType", "signatureType");
    		env.setStringField("trackId", "trackId");
    		env.setStringField("transactionId", "transactionId");
    		env.setStringField("transformState", "transformState");
    		env.setStringField("connectionIntegrity", "connectionIntegrity");
    		env.setStringField("destId", "destId");
    		env.setStringField("logBroker", "logBroker");
    		env.setStringField("logHost", "logHost");
    		env.setStringField("pubDistinguishedName", "pubDistinguishedName");
    		env.setStringField("pubId", "pubId");
    		
            BrokerEvent rt = new BrokerEvent(null,"any");
            rt.setStringField("broker", "broker");
            BrokerEvent[] route = new BrokerEvent[1];
            route[0] = rt;
            // route is a one-element event sequence whose element has a single "broker" string
            // field.
            out.setEventSeqField("route", 0, -1, -1, route);
            
            // The _env fields are set before env is copied into out as a struct field.
            out.setStructFieldFromEvent("_env", env);
            
        } catch (Exception e) {
            log.error("Failed to create dummy data: ", e); //$NON-NLS-1$
        }
        return out;
    }
}
