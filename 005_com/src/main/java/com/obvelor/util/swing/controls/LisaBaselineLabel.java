package com.obvelor.util.swing.controls;

import java.awt.Component;

/**
 * A value label of a label / value grid: it lines up on its text's baseline with the label beside
 * it, and shows its whole text as a tool tip (for values cut short).
 */
public class LisaBaselineLabel extends LisaLabel {

  private static final long serialVersionUID = 1L;

  public LisaBaselineLabel(String text) {
    super(text);
    setToolTipText(text);
  }

  @Override
  public Component.BaselineResizeBehavior getBaselineResizeBehavior() {
    return Component.BaselineResizeBehavior.CONSTANT_ASCENT;
  }
}
