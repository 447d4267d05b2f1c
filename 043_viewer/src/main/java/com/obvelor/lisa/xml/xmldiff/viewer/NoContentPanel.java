package com.obvelor.lisa.xml.xmldiff.viewer;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A panel that is empty except for a line of text.
 */
class NoContentPanel extends JPanel {
  /** The information message */
  private JLabel label = new JLabel();

  /**
   * Creates a new 'no content' panel.
   *
   * @param msg The message.
   */
  public NoContentPanel(String msg) {
    // Runs the no-argument constructor first so the label is already set up and added before the
    // message is set.
    this();
    label.setText(msg);
  }

  /**
   * Creates a new 'no content' panel.
   */
  public NoContentPanel() {
    super();
    // Uses the look-and-feel text area background, so the empty panel matches the diff text views
    // around it.
    setBackground(UIManager.getColor("TextArea.background"));
    setLayout(new BorderLayout());
    label.setHorizontalAlignment(SwingConstants.CENTER);
    add(label, BorderLayout.CENTER);
    // A disabled label is drawn in the look-and-feel's greyed text, marking the message as
    // information rather than content.
    label.setEnabled(false);
    setBorder(BorderFactory.createLineBorder(Color.GRAY));
  }

  public void setLabel(String txt) {
    label.setText(txt);
  }
}
