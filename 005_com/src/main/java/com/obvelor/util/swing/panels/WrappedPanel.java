package com.obvelor.util.swing.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A panel that lays its components out in a row like a {@link FlowLayout} and wraps them onto
 * further rows when they do not fit its width; its preferred height grows with the rows.
 */
public class WrappedPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /**
   * @param align FlowLayout.LEFT, CENTER or RIGHT (or LEADING, TRAILING)
   * @param hgap gap between components
   * @param vgap gap between rows
   */
  public WrappedPanel(int align, int hgap, int vgap) {
    super(new WrapLayout(align, hgap, vgap));
  }

  /** A FlowLayout whose preferred size is that of the wrapped rows at the container's width. */
  private static class WrapLayout extends FlowLayout {
    private static final long serialVersionUID = 1L;

    WrapLayout(int align, int hgap, int vgap) {
      super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
      return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
      Dimension d = layoutSize(target, false);
      d.width -= getHgap() + 1;
      return d;
    }

    private Dimension layoutSize(Container target, boolean preferred) {
      synchronized (target.getTreeLock()) {
        int targetWidth = target.getSize().width;
        Container c = target;
        while (c.getSize().width == 0 && c.getParent() != null) {
          c = c.getParent();
        }
        targetWidth = c.getSize().width;
        if (targetWidth == 0) {
          targetWidth = Integer.MAX_VALUE;
        }
        int hgap = getHgap();
        int vgap = getVgap();
        Insets insets = target.getInsets();
        int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

        Dimension dim = new Dimension(0, 0);
        int rowWidth = 0;
        int rowHeight = 0;
        for (int i = 0; i < target.getComponentCount(); i++) {
          Component m = target.getComponent(i);
          if (!m.isVisible()) {
            continue;
          }
          Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
          if (rowWidth + d.width > maxWidth) {
            addRow(dim, rowWidth, rowHeight);
            rowWidth = 0;
            rowHeight = 0;
          }
          if (rowWidth != 0) {
            rowWidth += hgap;
          }
          rowWidth += d.width;
          rowHeight = Math.max(rowHeight, d.height);
        }
        addRow(dim, rowWidth, rowHeight);
        dim.width += insets.left + insets.right + hgap * 2;
        dim.height += insets.top + insets.bottom + vgap * 2;

        Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
        if (scrollPane != null && target.isValid()) {
          dim.width -= (hgap + 1);
        }
        return dim;
      }
    }

    private void addRow(Dimension dim, int rowWidth, int rowHeight) {
      dim.width = Math.max(dim.width, rowWidth);
      if (dim.height > 0) {
        dim.height += getVgap();
      }
      dim.height += rowHeight;
    }
  }
}
