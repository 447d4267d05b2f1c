package com.obvelor.lisa.mobile.ui.table;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.util.module.internal.helpers.ITKOUtilsHelper;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that paints alternating row backgrounds for unselected cells.
 */
public class LisaTableCellRenderer extends DefaultTableCellRenderer
{
  private static final ITKOUtilsHelper ITKO_UTILS_HELPER = ModuleUtils
      .getModuleHelper(ITKOUtilsHelper.class);
  private static final long serialVersionUID = -1628996798174668008L;

  /**
   * Captured from the first unselected rendered cell and kept for the renderer's lifetime, so later
   * background changes made here are not picked up as the base color.
   */
  private Color colorForEven = null;
  private Color colorForOdd = null;

  @Override
  public Component getTableCellRendererComponent(final JTable table, final Object value,
        final boolean isSelected, final boolean hasFocus, final int row, final int column)
  {
    final Component component = super.getTableCellRendererComponent(table, value,
        isSelected, hasFocus, row, column);
    if (this.colorForEven == null && !isSelected)
      this.colorForEven = component.getBackground();
    if (this.colorForOdd == null && !isSelected)
      this.colorForOdd = LisaTableCellRenderer.ITKO_UTILS_HELPER.getStripedListRendererOddColor(component.getBackground());
    if (!isSelected)
    {
      // Selected cells keep the selection background set by the superclass; row 0 uses the even
      // color.
      component.setBackground((row) % 2 == 0 ? this.colorForEven : this.colorForOdd);
    }
    return component;
  }

}
