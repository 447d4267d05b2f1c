/*
 * Holds the target only through a SoftReference and forwards each of the five mouse events, with
 * the target, to the matching abstract method. Registering it therefore does not keep the target
 * alive, and once the target has been collected every event is silently dropped.
 */
package com.obvelor.util.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public abstract class SoftRefMouseListener implements MouseListener {
  private Reference ref;
  /**
   * Leaves ref null, so setTarget must be called before any mouse event arrives.
   */
  public SoftRefMouseListener() {}
  public SoftRefMouseListener(Object o) { setTarget(o); }
  /**
   * Replaces any earlier target, so later events go to the new object.
   */
  public void setTarget(Object o) { ref = new SoftReference(o); }
  public void mouseClicked(MouseEvent e) { Object o = ref.get(); if (o == null) return; mouseClicked(o, e); }
  public void mousePressed(MouseEvent e) { Object o = ref.get(); if (o == null) return; mousePressed(o, e); }
  public void mouseReleased(MouseEvent e) { Object o = ref.get(); if (o == null) return; mouseReleased(o, e); }
  public void mouseEntered(MouseEvent e) { Object o = ref.get(); if (o == null) return; mouseEntered(o, e); }
  public void mouseExited(MouseEvent e) { Object o = ref.get(); if (o == null) return; mouseExited(o, e); }

  public abstract void mouseClicked(Object oc, MouseEvent k);
  public abstract void mousePressed(Object oc, MouseEvent k);
  public abstract void mouseReleased(Object oc, MouseEvent k);
  public abstract void mouseEntered(Object oc, MouseEvent k);
  public abstract void mouseExited(Object oc, MouseEvent k);
}
