package com.obvelor.util.swing.controls;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Two components side by side (or one above the other) with a movable divider; the orientation says
 * on which side of the first component the second one sits, and can be changed.
 */
public class SplitTrayPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private final Component first;
  private final Component second;
  private final JSplitPane split = new JSplitPane();
  private TrayOrientation orientation;
  private double resizeWeight = 0.5;

  /**
   * @param first the first component
   * @param second the second component
   * @param orientation the side of the first component where the second one sits
   */
  public SplitTrayPanel(Component first, Component second, TrayOrientation orientation) {
    super(new BorderLayout());
    this.first = first;
    this.second = second;
    split.setBorder(null);
    split.setContinuousLayout(true);
    add(split, BorderLayout.CENTER);
    setOrientation(orientation);
  }

  public TrayOrientation getOrientation() {
    return orientation;
  }

  /** Moves the second component to the given side of the first one. */
  public void setOrientation(TrayOrientation orientation) {
    this.orientation = orientation == null ? TrayOrientation.RIGHT : orientation;
    split.setLeftComponent(null);
    split.setRightComponent(null);
    boolean vertical = this.orientation == TrayOrientation.TOP || this.orientation == TrayOrientation.BOTTOM;
    split.setOrientation(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    if (isSecondFirst()) {
      split.setLeftComponent(second);
      split.setRightComponent(first);
    } else {
      split.setLeftComponent(first);
      split.setRightComponent(second);
    }
    setResizeWeight(resizeWeight);
    revalidate();
    repaint();
  }

  // whether the second component is on the left or top of the split
  private boolean isSecondFirst() {
    return orientation == TrayOrientation.LEFT || orientation == TrayOrientation.TOP;
  }

  /**
   * Puts the divider so that the first component takes this part of the space (0.0 to 1.0).
   */
  public void setDividerLocation(double firstProportion) {
    split.setDividerLocation(isSecondFirst() ? 1.0 - firstProportion : firstProportion);
  }

  /**
   * How much of the extra space goes to the first component when the panel grows (0.0 to 1.0).
   */
  public void setResizeWeight(double firstWeight) {
    this.resizeWeight = firstWeight;
    split.setResizeWeight(isSecondFirst() ? 1.0 - firstWeight : firstWeight);
  }
}
