package com.obvelor.lisa.agent.steps;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remote.client.utils.ServiceBoundaryTransactionFrameFilter;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog for selecting a transaction frame.
 */
final class SelectTFDialog extends JDialog {
   private static final String TITLE = ModulePFCoreBridge.resources.get("agent.steps.SelectTFDialog.inst");
   /** Default model is service boundary. */
   private DefaultTreeModel serviceBoundaryModel;
   /** Full tree model. */
   private DefaultTreeModel fullTreeModel;
   /** The frame tree. */
   private JTree tree;
   /** Show all or just service-boundary checkbox. */
   private JCheckBox showFullTree;
   /** The selected frame on success. */
   private TransactionFrame selectedFrame;

   /**
    * Blocks until the modal dialog closes. Returns null on cancel or when the window is closed
    * without OK.
    */
   static TransactionFrame selectTF(final List<TransactionFrame> frames) {
      final SelectTFDialog dlg = new SelectTFDialog(frames);
      final int w = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().width;
      dlg.pack();
      final int dw = dlg.getWidth();
      // A packed dialog wider than three quarters of the usable screen is halved. For example, on
      // a 1600 px screen a 1300 px dialog exceeds 1200 px and becomes 650 px wide.
      if (dw > ((w * 3) / 4)) {
         dlg.setSize(dw / 2, dlg.getHeight());
      }
      dlg.setLocationRelativeTo(null);   // screen center
      dlg.setVisible(true);
      return dlg.selectedFrame;
   }

   /** Private constructor. */
   private SelectTFDialog(final List<TransactionFrame> frames) {
      super(LisaFrame.getInstance(), TITLE, true);
      // Both models are built up front, so toggling the checkbox only swaps models and the frames
      // are never filtered again.
      this.serviceBoundaryModel = createTreeModel(frames, true);
      this.fullTreeModel = createTreeModel(frames, false);
      this.tree = new JTree();
      this.showFullTree = new JCheckBox(ModulePFCoreBridge.resources.get("agent.steps.SelectTFDialog.show.full.tree"));
      this.selectedFrame = null;
      final JComponent cp = (JComponent) getContentPane();
      final OkCancelPanel okc = new OkCancelPanel();
      cp.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      cp.setLayout(new ExpressionLayout());
      // Layout chain: the tree ends 2 px above the checkbox, which sits 12 px above the OK/Cancel
      // panel, which sits at the bottom.
      cp.add(new JScrollPane(this.tree), "name = 'tree'; place: rx = parent.rx; by = sft.y - 2");
      cp.add(this.showFullTree, "name = 'sft'; size: y = tree.by + 2; place: y = okc.y - 12 - h");
      cp.add(okc, "name = 'okc'; size: y = sft.by + 12; place: y = parent.by - h; rx = parent.rx");
      this.tree.setVisibleRowCount(15);
      this.tree.setRootVisible(false);
      this.tree.setShowsRootHandles(true);
      this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      // The filtered service-boundary view is shown first, matching the unchecked checkbox.
      setTreeModel(this.serviceBoundaryModel);
      ITKODialog.assignEnterEscButtons(cp, okc.getOk(), okc.getCancel());
      pack();
      this.showFullTree.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            setTreeModel(showFullTree.isSelected() ? fullTreeModel : serviceBoundaryModel);
         }
      });
      okc.getOk().addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            final TreePath tp = tree.getSelectionPath();
            if (tp == null) {
               LisaGuiPanel.errorMsg(LisaFrame.getInstance(), TITLE, ModulePFCoreBridge.resources.get("agent.steps.SelectTFDialog.nothing.selected"));
            } else {
               // Every node below the hidden root is a Node, including SQL leaves, so the cast
               // holds for any single selection.
               final Node n = (Node) tp.getLastPathComponent();
               selectedFrame = n.getFrame();
               dispose();
            }
         }
      });
      okc.getCancel().addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            selectedFrame = null;
            dispose();
         }
      });
   }

   @NonNls
   private DefaultTreeModel createTreeModel(final List<TransactionFrame> frames, final boolean filtered) {
      final DefaultMutableTreeNode root = new DefaultMutableTreeNode("<root>");
      final ServiceBoundaryTransactionFrameFilter filter = filtered ? new ServiceBoundaryTransactionFrameFilter() : null;
      for (TransactionFrame tf : frames) {
         // The filter works on a copy, so the caller's frames stay unchanged for the unfiltered
         // model. The same filter instance is then used for the SQL frame lookup in wrap.
         if (filtered) { tf = filter.filterOnCopy(tf); }
         root.add(wrap(tf, filter));
      }
      return new DefaultTreeModel(root);
   }

   private Node wrap(final TransactionFrame tf, final ServiceBoundaryTransactionFrameFilter filter) {
      final Node n = new Node(tf);
      for (final TransactionFrame ctf : TransactionFrameUtils.getChildren(tf)) {
         n.add(wrap(ctf, filter));
      }
      // SQL frames are added as extra leaves only in the filtered view, after the regular
      // children.
      if (filter != null) {
         final List<TransactionFrame> sqlFrames = filter.getSQLFrames(tf.getFrameId());
         if (sqlFrames != null) {
            for (final TransactionFrame stf : sqlFrames) {
               final Node sqlNode = new Node(stf);
               n.add(sqlNode);
            }
         }
      }
      return n;
   }

   /** Sets the tree and all rows visible. */
   private void setTreeModel(final DefaultTreeModel model) {
      tree.setModel(model);
      // getRowCount grows as rows expand, so the loop reaches nested rows and the whole tree ends
      // up open.
      for (int i = 0; i < tree.getRowCount(); i++) {
         tree.expandRow(i);
      }
   }

   /** Wraps a frame as a node. */
   private static final class Node extends DefaultMutableTreeNode {
      Node(final TransactionFrame tf) {
         super(tf);
      }

      TransactionFrame getFrame() {
         return (TransactionFrame) getUserObject();
      }

      /** {@inheritDoc} */
      @Override
      public String toString() {
         // The tree label is the frame's display text rather than the default user-object string.
         return getFrame().getDisplay();
      }
   }
}
