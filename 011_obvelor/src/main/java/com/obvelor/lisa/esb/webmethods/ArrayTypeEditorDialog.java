/*
 * Shows a list of rows in an editable ListTable, with a title panel above and OK/Cancel buttons
 * below. Both constructors turn a null list into an empty one and then call setup, which builds
 * the buttons and the table. getData afterwards returns that same list reference. Column headers
 * come from the first row's length, and the column add/delete buttons can be shown or hidden.
 */
package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ListTable;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayTypeEditorDialog extends JDialog implements ActionListener {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.esb.webmethods.ArrayTypeEditorDialog");

    private String title = ModuleESB.resources.get("autogen.esb.webmethods.idata.ArrayTypeEditorDialog.str.0");
    private OkCancelPanel ok;

    // List table
    private ListTable lt = null;
    private JTable t = null;

    // Data list
    private List list;

    /**
     * Read by getDataViewPanel during setup; a later change must go through setAllowColEditor so
     * the buttons follow it.
     */
    private boolean allowColEditor = true;

    /**
     * Create the dialog for the given rows; column editing stays enabled.
     */
    public ArrayTypeEditorDialog(List l) {
        this.list = l;

        if (list == null) {
            // A null list becomes an empty one, so getColumnNames and ListTable always receive a
            // list and getData never returns null.
            list = new ArrayList();
        }

        setup();
    }

    /**
     * Create the dialog for the given rows with column editing switched on or off.
     */
    public ArrayTypeEditorDialog(List l, boolean allowColEditor) {
        this.list = l;
        this.allowColEditor = allowColEditor;

        if (list == null) {
            list = new ArrayList();
        }

        setup();
    }

    /**
     * would an OK have been the appropriate user action?
     */
    public boolean isCanceled() {
        // ok is created in setup, which every constructor runs, so it is never null here.
        return ok.isCanceled();
    }

    public List getData() {
        return list;
    }

    private void setup() {
        getContentPane().setLayout(new BorderLayout(0, 0));
        setTitle(title);
        setPreferredSize(new Dimension(400, 300));

        // The listener handed to the panel only disposes the dialog; the outcome is read later
        // through isCanceled.
        ok = new OkCancelPanel(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        ok.getOk().setActionCommand("ok");
        ok.getCancel().setActionCommand("cancel");
        ITKODialog.addEnterToButton(ok.getOk());
        ITKODialog.addEscToButton(ok.getCancel());

        getContentPane().add(ClientUtils.getTitlePanel(title), BorderLayout.NORTH);
        getContentPane().add(getDataViewPanel(), BorderLayout.CENTER);
        getContentPane().add(ok, BorderLayout.SOUTH);
    }

    /*
     * Define the table
     */
    private JPanel getDataViewPanel() {
        JPanel pnl = new JPanel(new BorderLayout());

        // ListTable receives the same list, with headers that getColumnNames computes from the
        // list's first row.
        lt = new ListTable(getColumnNames(), list);

        // This only turns the column buttons on; when the flag is false, whatever visibility
        // ListTable gives them is left unchanged.
        if (allowColEditor) {
            lt.getAddColButton().setVisible(true);
            lt.getDelColButton().setVisible(true);
        }

        lt.setAutoNameWithNumbers(true);

        t = lt.getTable();

        // add paste support
        KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK, false);
        t.registerKeyboardAction(this, ModuleESB.resources.get("autogen.esb.webmethods.idata.ArrayTypeEditorDialog.str.3"), paste, JComponent.WHEN_FOCUSED);

        // auto size/resize columns
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // disable drag and drop
        t.setDragEnabled(false);

        // rebuild document if columns are moved
        TableColumnModel columnModel = t.getColumnModel();
        // ColumnMovementListener is an inner class of the table model, so it is built from that
        // model instance and watches this table's column model for moves.
        columnModel.addColumnModelListener(lt.getTableModel().new ColumnMovementListener(t));
        t.getTableHeader().setReorderingAllowed(true);

        pnl.add(lt, BorderLayout.CENTER);

        return pnl;
    }

    /*
     * Get the columns
     */
    private List<String> getColumnNames() {
        // The column count comes from the first row only: an array or Collection of length 3
        // yields the headers "0", "1", "2". An empty list, a null first row, a row of any other
        // type or a zero-length row all yield the single header "0".
        ArrayList<String> out = new ArrayList<>();

        int colSize = 0;

        if (list != null && list.size() > 0) {
            Object val = list.get(0);

            if (val != null) {
                if (val.getClass().isArray()) {
                    colSize = Array.getLength(val);
                } else if (val instanceof Collection) {
                    colSize = ((Collection) val).size();
                }
            }
        }

        if (colSize > 0) {
            for (int i = 0; i < colSize; i++) {
                out.add(i + "");
            }
        } else {
            // colSize is 0 on this branch, so the fallback is always one column named "0".
            out.add(colSize + "");
        }

        return out;
    }

    /*
     * Get the flag
     */
    public boolean isAllowColEditor() {
        return allowColEditor;
    }

    /*
     * Toggle editor
     */
    public void setAllowColEditor(boolean allowColEditor) {
        // Unlike setup, this also hides the buttons when the flag is false; lt exists because
        // setup already ran in the constructor.
        this.allowColEditor = allowColEditor;
        lt.getAddColButton().setVisible(allowColEditor);
        lt.getDelColButton().setVisible(allowColEditor);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }
}
