/*
 * Keeps a text editor, either a NetBeans editor panel or a text area, showing column col of the
 * selected table row, and when editable writes edited text back to the model as the selection
 * moves away. The constructors register the object on the table's selection model, and
 * valueChanged keeps the loaded row and text between events to tell whether the text was edited.
 */
package com.obvelor.util.swing;

import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableSourcePanelSync implements ListSelectionListener
{
  private JTable table;
  private NetBeansEditorPanel longFieldNB;  // or this
  private javax.swing.JTextArea longFieldTA; // not both!
  private int col;
  private boolean editable;
  /**
   * Text last loaded into the editor; compared with the editor to spot edits and with the model to
   * check the cell was not changed meanwhile.
   */
  private String lastMsg = "";
  private int lastIndex = -1;
  /**
   * Kept as a model row so the write-back reaches the same row even if the view is re-sorted.
   */
  private int lastModelIndex = -1;

  public TableSourcePanelSync(JTable table, int col, NetBeansEditorPanel longField)
  {
    this(table, col, longField, false);
  }

  public TableSourcePanelSync(JTable table, int col, NetBeansEditorPanel longField, boolean editable)
  {
    this.table = table;
    this.col = col;
    this.longFieldNB = longField;
    this.editable = editable;
    table.getSelectionModel().addListSelectionListener(this);
  }


  public TableSourcePanelSync(JTable table, int col, javax.swing.JTextArea longField)
  {
    this(table, col, longField, false);
  }

  public TableSourcePanelSync(JTable table, int col, javax.swing.JTextArea longField, boolean editable)
  {
    this.table = table;
    this.col = col;
    this.longFieldTA = longField;
    this.editable = editable;
    table.getSelectionModel().addListSelectionListener(this);
  }

  public void valueChanged(ListSelectionEvent lse)
  {
    int index = table.getSelectedRow();
    // Repeated events for the same row are ignored, so unsaved edits are not overwritten by a
    // reload.
    if (index == lastIndex) return;
    // Edits are written only when the selection leaves a row, including when it is cleared.
    if (editable && lastIndex != -1)  // write out value of previous one
    {
      String thisMsg = null;
      if (longFieldNB != null) thisMsg = longFieldNB.getText();
      else if (longFieldTA != null) thisMsg = longFieldTA.getText();

      if (thisMsg != null)
      {
        if (!thisMsg.equals(lastMsg))
        {
          // The saved model row is written only while it still exists and still holds the loaded
          // text.
          if (lastModelIndex < table.getModel().getRowCount()
              && lastMsg.equals(StrUtil.safeString(table.getModel().getValueAt(lastModelIndex, col))))
            table.getModel().setValueAt(thisMsg, lastModelIndex, col);
        }
      }
    }


    lastIndex = index;                 // set up for next time
    lastModelIndex = (index == -1) ? -1 : table.convertRowIndexToModel(index);
    if (index == -1) lastMsg = "";
    else lastMsg = StrUtil.safeString(table.getModel().getValueAt(lastModelIndex, col));

    if (longFieldNB != null)
    {
      longFieldNB.setText(lastMsg);
      // Caret moved to the start so long text is shown from its top.
      longFieldNB.setCaretPosition(0);
    }
    else if (longFieldTA != null)
    {
      longFieldTA.setText(lastMsg);
      longFieldTA.setCaretPosition(0);
    }
  }
}
