/*
 * Shows recorded Marker entries in a Swing list drawn by TransactionCellRenderer; a left double
 * click on a cell turns its marker into a Transaction through the recording session's TestExec and
 * opens it in a ViewTransactionDialog. The model must be a ListListModel of markers, which the
 * setModel override enforces and getTransactionList relies on.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.sieditor.TransactionCellRenderer;
import com.obvelor.util.swing.ListListModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * JList used for displaying and viewing of protocol elements, currently transactions and messages.
 */
public final class TransactionList extends JList
{
  private TransportProtocol protocol;
  private DataProtocol refDPH;
  private boolean applyDPHs;
  
  public TransactionList (TransportProtocol protocol, DataProtocol refDPH, boolean applyDPHs)
  {
    // Starts with an empty, modifiable marker list that callers fill through getTransactionList.
    this (new ListListModel<Marker>(new LinkedList<Marker>()), protocol, refDPH, applyDPHs);
  }

  @SuppressWarnings("unchecked")
  public TransactionList (ListListModel<Marker> listModel, TransportProtocol protocol, DataProtocol refDPH, boolean applyDPHs)
  {
    super(listModel);
    this.protocol = protocol;
    this.refDPH = refDPH;
    this.applyDPHs = applyDPHs;
    setCellRenderer(new TransactionCellRenderer ());
    addMouseListener (new MouseAdapter ()
    {
      public void mouseClicked (MouseEvent e)
      {
        if ((SwingUtilities.isLeftMouseButton (e)) && (e.getClickCount () == 2)) {
          // locationToIndex gives -1 for an empty list but otherwise the nearest cell, even for a
          // click below the last row, so the bounds check keeps clicks on empty space from opening
          // the last entry.
          int index = locationToIndex (e.getPoint ());
          if ((index >= 0) && getCellBounds (index, index).contains (e.getPoint ())) {
            showTransaction (index);
          }
        }
      }
    });
  }
  
  // ========================================================================

  private void showTransaction(int index)
  {
    Marker marker = getTransactionList ().get (index);

    TestExec exec = protocol.getRecordingSession().getTestExec();

    // When data protocols are applied, the marker builds its transaction with the protocol and
    // reference handler; otherwise both are passed as null.
    Transaction view = applyDPHs ? marker.getTransaction (exec, protocol, refDPH)
                                 : marker.getTransaction (exec, null, null);

    Request request = view.getRequest ();
    if (applyDPHs && (refDPH != null))
    {
      // If the reference handler is one of the protocol's data protocols, only the request is
      // updated; otherwise each response of the view is updated instead.
      if (protocol.getDataProtocols(true).contains(refDPH)) {
        refDPH.updateRequest(exec, request);
      } else
      {
        for (Response response : view.getResponses()) {
          refDPH.updateResponse(exec, response);
        }
      }
    }
    ViewTransactionDialog.showTransaction(SwingUtilities.getWindowAncestor(this), view);
  }
  
  @SuppressWarnings("unchecked")
  public ListListModel<Marker> getTransactionList ()
  {
    // The cast holds because setModel refuses every other model type.
    return (ListListModel<Marker>) getModel ();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setModel (ListModel model)
  {
    // Any model that is not a ListListModel, null included, is rejected with a localized
    // UnsupportedOperationException.
    if (!(model instanceof ListListModel<?>)) { throw new UnsupportedOperationException (
      ModuleVSE.resources.get("autogen.vse.stateful.recorder.TransactionList.str.0", new String[0])); }
    super.setModel (model);
  }

}
