/*
 * Builds a tree of TransactionTreeNode from a conversation's starter transaction on a daemon
 * worker thread, lays it out, and hands the result back on the Swing event thread. The same
 * Runnable runs twice: first on the worker with building true, then through invokeLater with
 * building false, where it reports either the tree or the caught error through Callback. Layout is
 * static and runs in two passes over the tree. The horizontal pass places leaves left to right and
 * centres parents while recording the tallest node at each depth. The vertical pass then stacks
 * the depths using those heights.
 */
package com.obvelor.lisa.vse.stateful.graph;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.sieditor.TransactionTreeNode;
import com.obvelor.lisa.vse.stateful.sieditor.TransactionsPanel;

import java.awt.Rectangle;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

public final class ModelBuilder implements Runnable {
  private TransactionsPanel owner;
  private Callback          callback;
  private Conversation      conversation;
  /**
   * True only from start() until the worker finishes; run() uses it to tell the worker pass from
   * the event-thread pass.
   */
  private boolean           building;
  private TransactionTreeNode       root;
  /**
   * Failure caught on the worker thread, read later on the event thread to choose between
   * modelReady and exceptionOccurred.
   */
  private Throwable         th;
  
  /**
   * Compute the layout for the directed acyclic graph starting at the specified root node, and starting from the
   * bottom of the hierarchy up to the root.  This assumes that the bounds of every {@link TransactionTreeNode}
   * has already been set via {@link NodeRenderer#setExtents}
   * @param root the root {@link TransactionTreeNode} to layout
   */
  public static void layoutGraph(TransactionTreeNode root) {
    LinkedList<Integer> h = new LinkedList<Integer>();
    layoutGraph(root, h, 0, 0);
    finalizeVerticalPositions(root, h, 0, 0);
  }
  /**
   * Returns the width of the subtree at node, placing it at x = left, with 20 pixels between
   * sibling subtrees. Two leaf children of widths 40 and 60 with left 0: the first is placed at 0
   * and the width becomes 40; the second is placed at 60 and the width becomes 100. Their centres
   * are 20 and 90, so a 50-wide parent gets x = 55 - 25 = 30.
   */
  private static int layoutGraph(TransactionTreeNode node, LinkedList<Integer> h, int left, int hIdx) {
    int width;
    Rectangle r = node.getBounds();

    // hIdx becomes this node's 1-based depth. Depth-first order reaches some node at depth d
    // before any node at depth d+1, so h has exactly hIdx-1 entries only when this depth is new.
    hIdx++;
    if (h.size() == hIdx - 1)
      h.add(new Integer(r.height));
    else if (h.get(hIdx - 1).intValue() < r.height)
      h.set(hIdx - 1, new Integer(r.height));

    if (node.getChildCount() == 0) {
      width = r.width;
      r.x = left;
    } else {
      int xMin = 0, xMax = 0, x = 0;
      // Starting at -20 cancels the gap that is added before the first child, so the first child
      // lands exactly at left.
      width = -20;
      for (int i = 0; i < node.getChildCount(); i++) {
        TransactionTreeNode child = (TransactionTreeNode)node.getChildAt(i);
        width += layoutGraph(child, h, left + width + 20, hIdx) + 20;
        x = child.getBounds().x + (child.getBounds().width / 2);
        if (i == 0)
          xMin = x;
        xMax = x;
      }
      // When the children span less than the parent, every child subtree is shifted right by half
      // the difference so they sit centred under the parent, and the parent's width becomes the
      // subtree width.
      if (width < r.width) {
        int dx = (r.width - width) / 2;
        for (int i = 0; i < node.getChildCount(); i++)
          adjustX((TransactionTreeNode)node.getChildAt(i), dx);
        width = r.width;
        xMin += dx;
        xMax += dx;
      }
      // center the parent between the min and max x position of the children
      r.x = ((xMin + xMax) / 2) - (r.width / 2);
    }

    return width;
  }
  private static void adjustX(TransactionTreeNode node, int dx) {
    node.getBounds().x += dx;
    for (int i = 0; i < node.getChildCount(); i++)
      adjustX((TransactionTreeNode)node.getChildAt(i), dx);
  }
  /**
   * Each depth starts 32 pixels below the tallest node of the depth above. With depth heights [30,
   * 50], the root is at y 0, its children at 62, and grandchildren at 144.
   */
  private static void finalizeVerticalPositions(TransactionTreeNode node, LinkedList<Integer> maxHeights, int yStart, int hIdx) {
    int count = node.getChildCount();
    node.getBounds().y = yStart;
    if (count > 0) {
      yStart += maxHeights.get(hIdx++).intValue() + 32;
      for (int i = 0; i < count; i++)
        finalizeVerticalPositions((TransactionTreeNode)node.getChildAt(i), maxHeights, yStart, hIdx);
    }
  }

  public ModelBuilder(TransactionsPanel owner, Callback callback, Conversation conversation) {
    this.owner = owner;
    this.callback = callback;
    this.conversation = conversation;
    this.root = null;
  }

  /**
   * building is set before the thread starts so that run() takes the worker branch. The status
   * text is posted through invokeLater, so it reaches the callback on the event thread.
   */
  public void start() {
    Thread t = new Thread(this, "LISA-VSE-Tree-Model-Builder");
    setStatus(ModuleLegacy.resources.get("vse.trafficeditor.conversation.loading"));
    building = true;
    t.setDaemon(true);
    t.start();
  }
  @SuppressWarnings("ConstantConditions")
  public void run() {
    // Worker pass when true; event-thread pass, queued by the worker itself, when false.
    if (building) {
      try {
        TransactionNode first = conversation.getStarter();

        // With no starter transaction, root stays null and modelReady receives a null root.
        if (first != null) {
          root = new TransactionTreeNode(owner, null, first);
  
          setStatus(ModuleLegacy.resources.get("vse.trafficeditor.conversation.arranging"));
          layoutGraph(root);
        }
      } catch (Throwable t) {
        this.th = t;
      }
      building = false;
      // Re-queues this same object on the event thread, so the callback methods are never invoked
      // from the worker.
      SwingUtilities.invokeLater(this);
    } else {
      if (th == null) {
        callback.modelReady(conversation, root);
      } else {
        callback.setStatus(ModuleLegacy.resources.get("vse.trafficeditor.conversation.graph.error"));
        callback.exceptionOccurred(th);
      }
    }
  }
  private void setStatus(final String status) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { callback.setStatus(status); }
    });
  }

  public static interface Callback {
    void setStatus(String status);
    void modelReady(Conversation conv, TransactionTreeNode root);
    void exceptionOccurred(Throwable th);
  }
}
