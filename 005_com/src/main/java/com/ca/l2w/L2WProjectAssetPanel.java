/*
 * Abstract project asset panel whose helpers give a component a 24-point title font, bold or
 * regular, and return it for chaining; the JButton overloads also put text before the icon,
 * vertically centred.
 */
package com.ca.l2w;

import com.obvelor.lisa.gui.ProjectAssetPanel;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public abstract class L2WProjectAssetPanel  extends ProjectAssetPanel {
  protected JComponent setupFont(JComponent comp) {
    comp.setFont(FontUtil.deriveTitleBold(24));
    return comp;
  }

  protected JComponent setupFontRegular(JComponent comp) {
    comp.setFont(FontUtil.deriveTitleRegular(24));
    return comp;
  }

  /**
   * Java picks this overload for any argument whose static type is JButton.
   */
  protected JButton setupFont(JButton comp) {
    comp.setFont(FontUtil.deriveTitleBold(24));
    comp.setHorizontalTextPosition(SwingConstants.LEADING);
    comp.setVerticalTextPosition(SwingConstants.CENTER);
    return comp;
  }

  protected JButton setupFontRegular(JButton comp) {
    comp.setFont(FontUtil.deriveTitleRegular(24));
    comp.setHorizontalTextPosition(SwingConstants.LEADING);
    comp.setVerticalTextPosition(SwingConstants.CENTER);
    return comp;
  }
}
