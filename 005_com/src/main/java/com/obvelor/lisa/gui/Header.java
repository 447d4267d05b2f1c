package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * <p>Description: LISA section header class.</p>
 */
public final class Header extends LisaGradientPanel
{
  /** The first color in this section's header */
  @NonNls
  private static final Color COLOR_1 = UIManager.getColor("Panel.background").darker();
  /** The second color in this section's header */
  @NonNls
  private static final Color COLOR_2 = UIManager.getColor("Panel.background").brighter();
  
  /**
   * Construct the header panel.
   *
   * @param title a <code>String</code>
   */
  public Header(String title)
  {
    super(new BorderLayout(12,0));
    add(new JLabel(title), BorderLayout.WEST);
    setColor1(COLOR_1);
    setColor2(COLOR_2);
  }
  
  /** Set the label text
   * @param text
   */
  public void setText(String text)
  {
    JLabel label = (JLabel)getComponent(0);
    label.setText(text);
  }
  
  public void setTextVisibility(boolean state)
  {
    getComponent(0).setVisible(state);
  }
  
  /** Set a component to the right end of this header.
   * @param component
   */
  public void setRightEndComponent(Component component)
  {
    add(component, BorderLayout.EAST);
  }
}
