/*
 * A panel that shows one gray, bordered label centred in whatever space it is given. It starts
 * with a loading text, and setMessage replaces that text. With no layout manager, its own size and
 * layout methods do the work, so the label must stay its only child.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is a message panel to show the user a message.
 */
final class Message extends JPanel {

  Message() {
    // The null layout manager means doLayout below places the label by hand.
    super(null);

    JLabel label = new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.conversation.loading"));
    label.setForeground(Color.gray);
    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
        BorderFactory.createEmptyBorder(12, 24, 12, 24)));
    add(label);

  }

  void setMessage(String message) {
    ((JLabel) getComponent(0)).setText(message);
  }

  @Override
  public Dimension getPreferredSize() {
    Insets insets = getInsets();

    Component component = getComponent(0);
    Dimension size = component.getPreferredSize();
    // The preferred size is the label's preferred size plus this panel's insets.
    int width = size.width + insets.left + insets.right;
    int height = size.height + insets.top + insets.bottom;

    return new Dimension(width, height);
  }

  @Override
  public void doLayout() {
    Component component = getComponent(0);

    Dimension size = component.getPreferredSize();
    // Centres the label, and when the panel is smaller than the label the offsets go negative.
    int x = (getWidth() - size.width) / 2;
    int y = (getHeight() - size.height) / 2;
    component.setBounds(x, y, size.width, size.height);
  }

}
