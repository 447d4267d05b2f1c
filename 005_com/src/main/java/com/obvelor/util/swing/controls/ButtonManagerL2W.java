package com.obvelor.util.swing.controls;

import com.ca.l2w.LAFUtil;
import com.ca.l2w.ModuleL2W;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * The buttons of the light workstation: coloured text buttons in the theme's colours and flat icon
 * buttons.
 */
public class ButtonManagerL2W extends ButtonManagerBase {

  private static final String DELETE_ICON = "delete.icon";

  protected ButtonManagerL2W() {
  }

  /** A delete button with the light workstation's delete icon. */
  public static JButton createDeleteButton(ActionListener al, Size size) {
    return createDeleteButton(al, size, null);
  }

  /** A delete button with the light workstation's delete icon and a tool tip. */
  public static JButton createDeleteButton(ActionListener al, Size size, String tip) {
    return createDeleteButton(al, size, null, tip, ModuleL2W.resources.getIcon(DELETE_ICON));
  }

  /** A big button in the theme's blue. */
  public static JButton makeBiggerBlueButton(String text, String tip, ActionListener al) {
    return makeColoredButton(text, tip, al, LAFUtil.getColor("BLUE_BUTTON_BACKGROUND"), LAFUtil.getColor("BLUE_BUTTON_FOREGROUND"), new Insets(8, 24, 8, 24));
  }

  /** A big grey button. */
  public static JButton makeBiggerGrayButton(String text, String tip, ActionListener al) {
    return makeColoredButton(text, tip, al, Color.GRAY, Color.WHITE, new Insets(8, 24, 8, 24));
  }

  /** A button in the theme's blue. */
  public static JButton makeSimpleBlueButton(String text, String tip, ActionListener al) {
    return makeColoredButton(text, tip, al, LAFUtil.getColor("BLUE_BUTTON_BACKGROUND"), LAFUtil.getColor("BLUE_BUTTON_FOREGROUND"), new Insets(4, 12, 4, 12));
  }

  /** A small grey button. */
  public static JButton makeSmallGrayButton(String text, String tip, ActionListener al) {
    return makeColoredButton(text, tip, al, Color.GRAY, Color.WHITE, new Insets(1, 6, 1, 6));
  }

  /** A flat text button in the theme's blue text colour. */
  public static JButton makePlainBlueButton(String text, String tip, ActionListener al) {
    JButton b = makePlainButton(text, tip, al);
    b.setForeground(LAFUtil.getColor("BLUE_BUTTON_BACKGROUND"));
    return b;
  }

  /** A flat text button. */
  public static JButton makePlainButton(String text, String tip, ActionListener al) {
    JButton b = getButton(text, tip, null, null, al, null, null, new Insets(0, 1, 0, 1), null, null, false);
    return setupL2WButton(b);
  }

  /** A flat text button with no tip or listener. */
  public static JButton makePlainTextButton(String text) {
    return makePlainButton(text, null, null);
  }

  private static JButton makeColoredButton(String text, String tip, ActionListener al, Color bg, Color fg, Insets margin) {
    JButton b = getButton(text, tip, null, null, al, null, null, margin, bg, BorderFactory.createEmptyBorder(margin.top, margin.left, margin.bottom, margin.right), false);
    b.setForeground(fg);
    b.setContentAreaFilled(false);
    b.setOpaque(true);
    return b;
  }
}
