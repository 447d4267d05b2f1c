package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * Makes buttons and toggle buttons in one look, every setting given in one call; the base of the
 * workstation's button factories.
 */
public class ButtonManagerBase {

  /** The size of a button's icon. */
  public enum Size {
    SMALL(16);

    private final int iconSize;

    Size(int iconSize) {
      this.iconSize = iconSize;
    }

    /** the width and height of the icon, in pixels */
    public int getIconSize() {
      return iconSize;
    }
  }

  /** A toggle button whose action can be fired from outside (e.g. to redo what its selection does). */
  public static class ActionToggleButton extends JToggleButton {
    private static final long serialVersionUID = 1L;

    @Override
    public void fireActionPerformed(ActionEvent event) {
      super.fireActionPerformed(event);
    }
  }

  protected ButtonManagerBase() {
  }

  /**
   * A button.
   *
   * @param text text, or null for an icon only button
   * @param tip tool tip or null
   * @param icon icon or null
   * @param cmd action command or null
   * @param al listener or null
   * @param rolloverIcon icon under the mouse, or null
   * @param pressedIcon icon while pressed, or null
   * @param margin margin or null
   * @param background background or null
   * @param border border or null
   * @param borderPainted whether the border is painted
   */
  public static JButton getButton(String text, String tip, Icon icon, String cmd, ActionListener al, Icon rolloverIcon, Icon pressedIcon,
      Insets margin, Color background, Border border, boolean borderPainted) {
    JButton b = new JButton(text, icon);
    setup(b, tip, cmd, al, rolloverIcon, pressedIcon, margin, background, border, borderPainted);
    return b;
  }

  /**
   * A button whose content area is filled or not as asked (with the background).
   *
   * @param contentAreaFilled whether the content area is filled
   */
  public static JButton getFillableButton(String text, String tip, Icon icon, String cmd, ActionListener al, Icon rolloverIcon, Icon pressedIcon,
      Insets margin, Color background, Border border, boolean borderPainted, boolean contentAreaFilled) {
    JButton b = getButton(text, tip, icon, cmd, al, rolloverIcon, pressedIcon, margin, background, border, borderPainted);
    b.setContentAreaFilled(contentAreaFilled);
    return b;
  }

  /**
   * A toggle button.
   *
   * @param selectedIcon icon while selected, or null
   * @param icon icon while not selected, or null
   * @param rolloverIcon icon under the mouse while not selected, or null
   * @param rolloverSelectedIcon icon under the mouse while selected, or null
   */
  public static JToggleButton getToggleButton(String text, String tip, Icon selectedIcon, Icon icon, String cmd, ActionListener al,
      Icon rolloverIcon, Icon rolloverSelectedIcon, Insets margin, Color background, Border border, boolean borderPainted) {
    JToggleButton b = new JToggleButton(text, icon);
    setupToggle(b, selectedIcon, rolloverSelectedIcon);
    setup(b, tip, cmd, al, rolloverIcon, null, margin, background, border, borderPainted);
    return b;
  }

  /**
   * A toggle button whose action can be fired from outside.
   */
  public static ActionToggleButton getActionToggleButton(String text, String tip, Icon selectedIcon, Icon icon, String cmd, ActionListener al,
      Icon rolloverIcon, Icon rolloverSelectedIcon, Insets margin, Color background, Border border, boolean borderPainted) {
    ActionToggleButton b = new ActionToggleButton();
    b.setText(text);
    b.setIcon(icon);
    setupToggle(b, selectedIcon, rolloverSelectedIcon);
    setup(b, tip, cmd, al, rolloverIcon, null, margin, background, border, borderPainted);
    return b;
  }

  /**
   * A delete button with the given icon (scaled down to the size).
   */
  public static JButton createDeleteButton(ActionListener al, Size size, String text, String tip, Icon icon) {
    JButton b = getButton(text, tip, fit(icon, size), null, al, null, null, new Insets(0, 1, 0, 1), null, null, false);
    return setupL2WButton(b);
  }

  /**
   * The flat look of the light workstation's buttons: no border and no filled content area, a hand
   * cursor.
   */
  public static JButton setupL2WButton(JButton btn) {
    btn.setBorderPainted(false);
    btn.setContentAreaFilled(false);
    btn.setFocusPainted(false);
    btn.setOpaque(false);
    btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    return btn;
  }

  /** The icon, scaled down when it is bigger than the size. */
  protected static Icon fit(Icon icon, Size size) {
    if (!(icon instanceof ImageIcon) || size == null) {
      return icon;
    }
    int max = size.getIconSize();
    int w = icon.getIconWidth();
    int h = icon.getIconHeight();
    if (w <= max && h <= max) {
      return icon;
    }
    double f = Math.min((double) max / w, (double) max / h);
    Image img = ((ImageIcon) icon).getImage().getScaledInstance(Math.max(1, (int) (w * f)), Math.max(1, (int) (h * f)), Image.SCALE_SMOOTH);
    return new ImageIcon(img);
  }

  private static void setupToggle(JToggleButton b, Icon selectedIcon, Icon rolloverSelectedIcon) {
    if (selectedIcon != null) {
      b.setSelectedIcon(selectedIcon);
    }
    if (rolloverSelectedIcon != null) {
      b.setRolloverSelectedIcon(rolloverSelectedIcon);
    }
  }

  protected static void setup(AbstractButton b, String tip, String cmd, ActionListener al, Icon rolloverIcon, Icon pressedIcon, Insets margin,
      Color background, Border border, boolean borderPainted) {
    if (tip != null) {
      b.setToolTipText(tip);
    }
    if (cmd != null) {
      b.setActionCommand(cmd);
    }
    if (al != null) {
      b.addActionListener(al);
    }
    if (rolloverIcon != null) {
      b.setRolloverEnabled(true);
      b.setRolloverIcon(rolloverIcon);
    }
    if (pressedIcon != null) {
      b.setPressedIcon(pressedIcon);
    }
    if (margin != null) {
      b.setMargin(margin);
    }
    if (background != null) {
      b.setBackground(background);
    }
    if (border != null) {
      b.setBorder(border);
    }
    b.setBorderPainted(borderPainted);
    b.setFocusable(false);
  }
}
