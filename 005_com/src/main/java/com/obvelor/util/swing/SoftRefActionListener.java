/*
 * Holds the target only through a SoftReference, so the listener does not keep it alive; once the
 * target is collected, events are dropped.
 */
package com.obvelor.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public abstract class SoftRefActionListener implements ActionListener {
  private Reference ref;
  /**
   * Leaves ref null, so setTarget must be called before any event arrives.
   */
  public SoftRefActionListener() {}
  public SoftRefActionListener(Object o) { setTarget(o); }
  public void setTarget(Object o) { ref = new SoftReference(o); }
  public void actionPerformed(ActionEvent e) { Object o = ref.get(); if (o == null) return; actionPerformed(o, e); }

  public abstract void actionPerformed(Object o, ActionEvent e);
}
