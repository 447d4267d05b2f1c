/*
 * Holds the target only through a SoftReference and forwards each key event, with the target, to
 * the matching abstract method. Once the target has been collected, all three key events are
 * silently dropped.
 */
package com.obvelor.util.swing;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public abstract class SoftRefKeyListener implements KeyListener {
  private Reference ref;
  /**
   * Leaves ref null, so setTarget must be called before any key event arrives.
   */
  public SoftRefKeyListener() {}
  public SoftRefKeyListener(Object o) { setTarget(o); }
  public void setTarget(Object o) { ref = new SoftReference(o); }
  public void keyTyped(KeyEvent e) { Object o = ref.get(); if (o == null) return; keyTyped(o, e); }
  public void keyPressed(KeyEvent e) { Object o = ref.get(); if (o == null) return; keyPressed(o, e); }
  public void keyReleased(KeyEvent e) { Object o = ref.get(); if (o == null) return; keyReleased(o, e); }

  public abstract void keyTyped(Object oc, KeyEvent k);
  public abstract void keyPressed(Object oc, KeyEvent k);
  public abstract void keyReleased(Object oc, KeyEvent k);
}
