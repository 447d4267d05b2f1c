package com.obvelor.util.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Holds shared default colours as mutable statics; setters affect every later styling call, not
 * components already styled.
 */
public class Style
{
  /**
   * Read from the UI defaults once when the class loads, so a look and feel installed afterwards
   * is not reflected.
   */
  static private Color background = UIManager.getColor("backgroundColor");
  static private Color foreground = Color.black;
  static private Color titleForeground = Color.black;

  static public void styleIt(Component c)
  {
    c.setBackground(background);
    c.setForeground(foreground);
  }

  static public void styleIt(TextMessage tm)
  {
    tm.applyColors(foreground, background);
  }

  /**
   * Style a panel with the correct background color and, optionally, a border.
   * @param border - Whether to add an outer box border.
   */
  static public void stylePanel(JPanel p, boolean border)
  {
    // An empty title asks for a plain outer box, while null asks for no border at all.
    stylePanel(p, border ? "" : null);
  }

  /**
   * Style a panel with the correct background color and a border.
   * @param tip - The Group Box title.
   */
  static public void stylePanel(JPanel p, String tip)
  {
    p.setBackground(getBackground());
    if (tip != null) {
      // An empty title gives a plain outer box; any other text becomes a titled group box.
      if (tip.length() == 0) {
        p.setBorder(Borders.createOuterBox());
      }
      else {
        p.setBorder(Borders.createGroupBox(tip));
      }
    }
  }

  /**
   * Return the default background color
   */
  public static Color getBackground()
  {
    return background;
  }

  /**
   * sets the default background color
   */
  public static void setBackground(Color c)
  {
    background = c;
  }

  /**
   * Return the default foreground color
   */
  public static Color getForeground()
  {
    return foreground;
  }

  /**
   * sets the default foreground color
   */
  public static void setForeground(Color c)
  {
    foreground = c;
  }

  /**
   * Return the default title foreground color
   */
  public static Color getTitleForeground()
  {
    return titleForeground;
  }

  /**
   * sets the default title foreground color
   */
  public static void setTitleForeground(Color c)
  {
    titleForeground = c;
  }
}
