/*
 * Presents a list of rows in an editable ListTable inside a dialog, with a title strip on top, the
 * table in the center and OK/Cancel buttons below. The constructor stores the given list, using a
 * new empty one when it is null, and then builds the layout. The number of columns comes from the
 * length of the first row. getData returns the same list reference that was handed to the table,
 * and isCanceled reports through the button panel which button closed the dialog.
 */
package com.obvelor.lisa.esb.webmethods.idata;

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

/**
 * Dialog to allow editing data sets in an ARRAY
 */
public class ArrayTypeEditorDialog extends JDialog implements ActionListener {
   protected static Log cat = LogFactory.getLog("com.obvelor.lisa.esb.webmethods.idata.ArrayTypeEditorDialog");
   private String title = ModuleESB.resources.get("autogen.esb.webmethods.idata.ArrayTypeEditorDialog.str.0");
   private OkCancelPanel ok;
   private ListTable lt = null;
   private JTable t = null;
   private List list;

   /**
    * A null argument is replaced by an empty list, so getColumnNames and the ListTable always
    * receive a non-null list.
    */
   public ArrayTypeEditorDialog(List _list) {
      this.list = _list;
      if (this.list == null) {
         this.list = new ArrayList();
      }

      this.setup();
   }

   public boolean isCanceled() {
      return this.ok.isCanceled();
   }

   public List getData() {
      return this.list;
   }

   private void setup() {
      this.getContentPane().setLayout(new BorderLayout(0, 0));
      this.setTitle(this.title);
      this.setPreferredSize(new Dimension(400, 300));
      // One listener serves both buttons and only disposes the dialog; the caller learns the
      // outcome afterwards from isCanceled.
      this.ok = new OkCancelPanel(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            ArrayTypeEditorDialog.this.dispose();
         }
      });
      this.ok.getOk().setActionCommand("ok");
      this.ok.getCancel().setActionCommand("cancel");
      // Enter activates OK and Escape activates Cancel from anywhere in the dialog.
      ITKODialog.addEnterToButton(this.ok.getOk());
      ITKODialog.addEscToButton(this.ok.getCancel());
      this.getContentPane().add(ClientUtils.getTitlePanel(this.title), "North");
      this.getContentPane().add(this.getDataViewPanel(), "Center");
      this.getContentPane().add(this.ok, "South");
   }

   private JPanel getDataViewPanel() {
      JPanel pnl = new JPanel(new BorderLayout());
      this.lt = new ListTable(this.getColumnNames(), this.list);
      this.lt.getAddColButton().setVisible(true);
      this.lt.getDelColButton().setVisible(true);
      this.lt.setAutoNameWithNumbers(true);
      this.t = this.lt.getTable();
      // Ctrl+V, while the table has focus, is routed to this dialog's actionPerformed with a
      // command string taken from the resources.
      KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK, false);
      this.t.registerKeyboardAction(this, ModuleESB.resources.get("autogen.esb.webmethods.idata.ArrayTypeEditorDialog.str.3"), paste, JComponent.WHEN_FOCUSED);
      // With auto-resize off, each column keeps its own width instead of being squeezed to fit the
      // dialog width.
      this.t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      this.t.setDragEnabled(false);
      TableColumnModel columnModel = this.t.getColumnModel();
      ListTable.ListTableModel tableModel = this.lt.getTableModel();
      // The column listener is an inner instance of this table's model. Header reordering is
      // enabled next, so that column drags actually reach it.
      columnModel.addColumnModelListener(tableModel.new ColumnMovementListener(this.t));
      this.t.getTableHeader().setReorderingAllowed(true);
      pnl.add(this.lt, "Center");
      return pnl;
   }

   /**
    * Columns are named by index from the first row's length. For example, a first row of String[3]
    * gives "0", "1", "2", and a first row that is a two-element List gives "0", "1".
    */
   private List<String> getColumnNames() {
      ArrayList out = new ArrayList();
      int colSize = 0;
      if (this.list != null && this.list.size() > 0) {
         Object val = this.list.get(0);
         if (val != null) {
            if (val.getClass().isArray()) {
               colSize = Array.getLength(val);
            } else if (val instanceof Collection) {
               colSize = ((Collection)val).size();
            }
         }
      }

      if (colSize > 0) {
         for(int i = 0; i < colSize; ++i) {
            out.add(i + "");
         }
      } else {
         // No rows, a null first row, or a first row of length zero or of any other type, still
         // yields one column named "0".
         out.add(colSize + "");
      }

      return out;
   }

   public void actionPerformed(ActionEvent e) {
   }
}
