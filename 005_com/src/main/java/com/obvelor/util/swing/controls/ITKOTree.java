/*
 * Extends JQuickTree so its quick-search popup opens on the menu shortcut key plus F, with mask
 * and strict matching turned off. Each KeyListener added is wrapped, so the popup's visibility is
 * sampled before the listener runs. wasRecentlyShowing reports whether that sample saw the popup
 * within the last half second.
 */
package com.obvelor.util.swing.controls;

import com.garvarix.asc.quick.JQuickTree;
import com.garvarix.asc.quick.QuickSearch;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.KeyStroke;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class ITKOTree extends JQuickTree {
  
  /**
   * This key stroke is used to trigger the Quicksearch textfield
   */
  private static final KeyStroke  CTRL_F = KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
      .getMenuShortcutKeyMask());
  
  public ITKOTree() {
    super();
    // Every constructor applies the quick-search settings.
    commonInit();
  }

  public ITKOTree(Vector vector) {
    super(vector);
    commonInit();
  }

  public ITKOTree(Object[] objects) {
    super(objects);
    commonInit();
  }

  public ITKOTree(Hashtable hashtable) {
    super(hashtable);
    commonInit();
  }
  public ITKOTree(TreeModel treeModel) {
    super(treeModel);
    commonInit();
  }
  public ITKOTree(TreeNode treeNode, boolean b) {
    super(treeNode, b);
    commonInit();
  }
  public ITKOTree(TreeNode treeNode) {
    super(treeNode);
    commonInit();
  }

  private void commonInit() {
    commonInit(getQuickSearch());
  }
  
  /**
   * Public and static, so any QuickSearch instance, not only this tree's, can be given the same
   * settings.
   */
  public static void commonInit(QuickSearch quickSearch) {
    quickSearch.setEnabled(true);
    quickSearch.setKeyStroke(CTRL_F);
    quickSearch.setMaskSearch(false);
    quickSearch.setStrict(false);
  }

  private long lastTimeShowing = 0;

  private void processShowing() {
    QuickSearch qs = getQuickSearch();
    if (qs.isShowing()) {
      lastTimeShowing = System.currentTimeMillis();
    }
  }

  public boolean wasRecentlyShowing() {
    long now = System.currentTimeMillis();
    // Example: with lastTimeShowing at 10000 ms, a call at 10499 returns true and one at 10500
    // returns false.
    return lastTimeShowing + 500 > now;
  }

  /**
   * Add a KeyListener but audit for showing state.
   */
  public synchronized void addKeyListener(final KeyListener real) {
    // With assertions enabled a null listener throws AssertionError; otherwise it is ignored.
    assert real != null;
    if (real != null) {
      KeyListener ks = new KeyListener() {
        public void keyTyped(KeyEvent keyEvent) {
          processShowing();
          real.keyTyped(keyEvent);
        }
        public void keyPressed(KeyEvent keyEvent) {
          processShowing();
          // Only NullPointerException from keyPressed is swallowed; other exceptions, and any
          // thrown from keyTyped or keyReleased, still propagate.
          try {
            real.keyPressed(keyEvent);
          } catch (NullPointerException npe) {
            // failures in the wrapped listener are ignored
          }
        }
        public void keyReleased(KeyEvent keyEvent) {
          processShowing();
          real.keyReleased(keyEvent);
        }
      };
      // The component registers the wrapper object, not real itself.
      super.addKeyListener(ks);
    }

  }

}
