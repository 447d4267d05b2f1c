/*
 * Modal dialog listing recorded requests that none of the analyser's rules would take in. The
 * constructor lays out an info icon, a message, a one-column read-only table and an OK button with
 * ExpressionLayout constraints, where each constraint refers to other components by the name it
 * gives them. The table model gathers its rows once, while it is built, by running
 * URIEditorUtils.getUnMatchedTraffic over the wizard's stateless transaction iterator inside a
 * processing dialog. After that its rows do not change, and OK just disposes the dialog.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest.editor;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrlAnalyser;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This dialog shows all of the traffic from the recorder which would not be included for this resource. 
 */
class UnmatchedTrafficDialog extends JDialog {

   private static final long serialVersionUID = 1L;
   /**
    * Source of the recorded traffic and of the window that owns the processing dialog.
    */
   private RecordingWizard mWizard;
   private TextMessage mInfo;   
   private BrandedTable mTrafficTable;
   private TableModel mTableModel;
   /**
    * Holds the rules that the traffic is checked against.
    */
   private RestUrlAnalyser mAnalyser;
   private JButton mOKButton;
   private Icon mInfoIcon;
   private JLabel mInfoIconLabel;

   /**
    * Instantiated with the data required for the dialog - the recording wizard (where we can access the recorded traffic)
    * and the analyser, which contains the rules.
    */
   public UnmatchedTrafficDialog(Frame parent, RecordingWizard wizard, RestUrlAnalyser analyser) {
      // The true argument makes the dialog modal.
      super(parent, ModuleVSE.resources.get("HTTPRestDPH.editor.UnmatchedTrafficDialog.Title"), true);

      mAnalyser = analyser;
      mWizard = wizard;
      
      setSize(400, 220);
      setMinimumSize(new Dimension(460, 300));
      setLayout(new ExpressionLayout());
      ((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder( 6, 6, 6, 6 ));
      // Centred on the owning frame.
      setLocationRelativeTo(parent);

      mInfoIcon = UIManager.getIcon("OptionPane.informationIcon");
      mInfoIconLabel = new JLabel(mInfoIcon);
      // Constraint pins the icon to the top-left corner of the content area.
      add(mInfoIconLabel, "name='infoIcon' x = parent.x; y = parent.y; ");

      mInfo = new TextMessage(ModuleVSE.resources.get("HTTPRestDPH.editor.UnmatchedTrafficDialog.Info"), -1, 5, true, false);
      mInfo.applyColors(null, ClientUtils.getSystemWindowBgColor());
      // The message starts 8 pixels right of the icon and stops 4 pixels short of the right edge.
      add(mInfo.getComponent(), "name='info' x = infoIcon.rx + 8; y = parent.y; rx = parent.w - 4;");

      // Building the model here means the traffic scan runs during construction, before the dialog
      // is shown.
      mTableModel = new UnMatchedTrafficTableModel(mAnalyser, mWizard);
      mTrafficTable = new BrandedTable(null, mTableModel, true, ModuleVSE.resources.get("HTTPRestDPH.editor.UnmatchedTrafficDialog.UnmatchedRequests"));
      // The context menu is turned off because this table is only for viewing.
      mTrafficTable.disablePopupMenu();
      
      // The table starts 4 pixels below whichever of the message or icon ends lower, and stops 4
      // pixels above the OK button.
      add(mTrafficTable, "name='TrafficTable' x = parent.x; y = max ( info.by + 4, infoIcon.by + 4); by = OKButton.y - 4; place: rx = parent.rx; ");

      mOKButton = new JButton(ModuleVSE.resources.get("HTTPRestDPH.editor.UnmatchedTrafficDialog.OKButton"));
      // The button sits in the bottom-right corner, its own width and height in from the edges.
      add(mOKButton, "name='OKButton' x=parent.rx - w; y = parent.by-h;");
      mOKButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Closing releases the dialog; the dialog keeps no result.
            dispose();
         }});
      
      // Pressing Enter activates OK.
      getRootPane().setDefaultButton(mOKButton);

      //Prevent focus being put on big icon
      mInfoIconLabel.setFocusable(false);
      //Keep the info message from taking focus as well.
      mInfo.getComponent().setFocusable(false);
   }

   /**
    * TableModel for the unmatched traffic table
    */
   class UnMatchedTrafficTableModel implements TableModel {

      private RestUrlAnalyser mAnalyser;
      private RecordingWizard mWizard;
      /**
       * Unmatched traffic lines, one per row.
       */
      private List<String> mData;

      public UnMatchedTrafficTableModel(RestUrlAnalyser analyser, RecordingWizard wizard) {
         mAnalyser = analyser;
         mWizard = wizard;

         // The list exists before the scan so the callback can fill it in place.
         mData = new ArrayList<String>(); 
         getUnMatchedTraffic();
      }

      private void getUnMatchedTraffic() {
         // Taken before the processing dialog starts and held final so the callback can use it.
         final TrafficMerger.TransactionIterator it = mWizard.getLineJudge().getStatelessIterator();
         
         String sPleaseWait = ModuleVSE.resources.get("HTTPRestDPH.editor.PleaseWait");
         String sProcessingTraffic = ModuleVSE.resources.get("HTTPRestDPH.editor.ProcessingTraffic");
         
         // The wizard's root pane parent owns the wait dialog.
         ProcessingDialog processingDialog = ProcessingDialog.makeProcessingDialog(mWizard.getRootPane().getParent(), sPleaseWait, sProcessingTraffic, false);
         // If no processing dialog can be made, no scan runs and the table stays empty.
         if (processingDialog != null) {
            try {
               processingDialog.doTask(new ProcessingCallback() {
                  @Override
                  public void doCallback(Object object) throws Throwable {
                     // Appends every line the analyser does not match into mData.
                     URIEditorUtils.getUnMatchedTraffic(mAnalyser, it, mData);
                  }}, null);
            } catch (Throwable e) {
               // A failed scan is only printed; the table shows whatever lines were added before
               // the failure.
               e.printStackTrace();
            }   
         }
      }

      @Override
      public void addTableModelListener(TableModelListener l) {
      }

      @Override
      public Class<?> getColumnClass(int columnIndex) {
         // Every column reports String.
         return String.class;
      }

      @Override
      public int getColumnCount() {
         return 1;
      }

      @Override
      public String getColumnName(int columnIndex) {
         return ModuleVSE.resources.get("HTTPRestDPH.editor.UnmatchedTrafficDialog.ColumnTitle");
      }

      @Override
      public int getRowCount() {
         return mData.size();
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
         // The column index is ignored since there is only one column.
         return mData.get(rowIndex);
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
         // Every cell is read-only.
         return false;
      }

      @Override
      public void removeTableModelListener(TableModelListener listener) {
      }

      @Override
      public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
         
      }
      
   }
}
