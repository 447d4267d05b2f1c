package com.obvelor.util.swing.controls;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The glass pane of the main window: see-through and letting every mouse event pass to the window
 * below, except over the popups (components) shown on it. A mouse press anywhere outside them
 * closes them. It is registered as an AWT event listener for the mouse events of the application.
 */
public class TransparentGlassPane extends JComponent implements AWTEventListener {

  private static final long serialVersionUID = 1L;

  private final JFrame frame;

  public TransparentGlassPane(JFrame frame) {
    this.frame = frame;
    setOpaque(false);
    setLayout(null);
  }

  /** Removes all popups shown on the glass pane. */
  public void cancelAllPopups() {
    if (getComponentCount() > 0) {
      removeAll();
      revalidate();
      repaint();
    }
  }

  /** Only the popups take mouse events; everywhere else the events go to the window below. */
  @Override
  public boolean contains(int x, int y) {
    for (Component c : getComponents()) {
      if (c.isVisible() && c.getBounds().contains(x, y)) {
        return true;
      }
    }
    return false;
  }

  /** A mouse press in the frame outside the popups closes them. */
  public void eventDispatched(AWTEvent event) {
    if (event.getID() != MouseEvent.MOUSE_PRESSED || getComponentCount() == 0 || !(event instanceof MouseEvent)) {
      return;
    }
    MouseEvent me = (MouseEvent) event;
    Component source = me.getComponent();
    if (source == null || SwingUtilities.getWindowAncestor(source) != frame && source != frame) {
      return;
    }
    if (SwingUtilities.isDescendingFrom(source, this) && source != this) {
      return;
    }
    Point p = SwingUtilities.convertPoint(source, me.getPoint(), this);
    if (!contains(p.x, p.y)) {
      cancelAllPopups();
    }
  }
}
