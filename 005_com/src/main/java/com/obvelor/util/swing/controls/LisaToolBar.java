package com.obvelor.util.swing.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The tool bar of the main window: the buttons on the left, and an area on the right
 * ({@link #addRight(Component)}). {@link #getToolBar()} is the component to put in the window.
 */
public class LisaToolBar extends JToolBar {

  private static final long serialVersionUID = 1L;

  private final JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
  private final JPanel whole = new JPanel(new BorderLayout());

  public LisaToolBar() {
    right.setOpaque(false);
    whole.add(this, BorderLayout.CENTER);
    whole.add(right, BorderLayout.EAST);
  }

  /** Adds a component to the right end of the tool bar. */
  public void addRight(Component c) {
    right.add(c);
    right.revalidate();
  }

  /** the tool bar with its right area, to put in the window */
  public JComponent getToolBar() {
    return whole;
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    whole.setVisible(visible);
  }
}
