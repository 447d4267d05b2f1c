package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * A button of a {@link Gutter}: a click opens its component in the gutter's tray, a second click
 * closes it. In a left or right gutter its label runs upwards (left) or downwards (right).
 */
public class GutterButton extends JToggleButton {

  private static final long serialVersionUID = 1L;

  private JComponent component;
  private final Component titleComponent;
  private boolean scrollDisabled = false;
  private JScrollPane scroller;
  private Gutter gutter;

  // 0: horizontal, -90: label upwards, 90: label downwards
  private int rotation = 0;
  private final JToggleButton painter = new JToggleButton();

  /**
   * @param text the label
   * @param icon the icon (or null)
   * @param component what the button opens in the tray (or null, set later)
   * @param titleComponent shown in the tray's title row while the component is open (or null)
   */
  public GutterButton(String text, Icon icon, JComponent component, Component titleComponent) {
    super(text, icon);
    this.component = component;
    this.titleComponent = titleComponent;
    setFocusable(false);
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        toggle();
      }
    });
  }

  /** the component the button opens */
  public JComponent getComponent() {
    return component;
  }

  /** Opens another component (closing the old one if it is open). */
  public void setComponent(JComponent component) {
    if (component == this.component) {
      return;
    }
    boolean wasOpen = isOpen();
    if (wasOpen) {
      close();
    }
    this.component = component;
    this.scroller = null;
  }

  public Component getTitleComponent() {
    return titleComponent;
  }

  /** Whether the component goes into the tray as it is (otherwise in a scroll pane). */
  public void setScrollDisabled(boolean scrollDisabled) {
    if (scrollDisabled != this.scrollDisabled) {
      this.scrollDisabled = scrollDisabled;
      this.scroller = null;
    }
  }

  /** what the tray shows for this button */
  Component getTrayComponent() {
    if (component == null) {
      return null;
    }
    if (scrollDisabled) {
      return component;
    }
    if (scroller == null) {
      scroller = new JScrollPane(component);
      scroller.setBorder(null);
    }
    return scroller;
  }

  void setGutter(Gutter gutter) {
    this.gutter = gutter;
    int r = 0;
    if (gutter != null) {
      if (gutter.getOrientation() == TrayOrientation.LEFT) {
        r = -90;
      } else if (gutter.getOrientation() == TrayOrientation.RIGHT) {
        r = 90;
      }
    }
    if (r != rotation) {
      rotation = r;
      revalidate();
      repaint();
    }
  }

  /** Opens the component in the gutter's tray. */
  public void open() {
    if (gutter != null && isEnabled()) {
      gutter.open(this);
    }
  }

  /** Closes the tray if it shows the component. */
  public void close() {
    if (gutter != null) {
      gutter.close(this);
    }
  }

  /** Opens or closes the component. */
  public void toggle() {
    if (isOpen()) {
      close();
    } else {
      open();
    }
    if (gutter == null) {
      setSelected(false);
    }
  }

  /** whether the tray shows the component */
  public boolean isOpen() {
    return gutter != null && gutter.isOpen(this);
  }

  private void syncPainter() {
    painter.setModel(getModel());
    painter.setText(getText());
    painter.setIcon(getIcon());
    painter.setFont(getFont());
    painter.setForeground(getForeground());
    painter.setBackground(getBackground());
    painter.setMargin(getMargin());
    painter.setBorder(getBorder());
    painter.setBorderPainted(isBorderPainted());
    painter.setContentAreaFilled(isContentAreaFilled());
    painter.setFocusPainted(false);
    painter.setEnabled(isEnabled());
    painter.setOpaque(isOpaque());
  }

  @Override
  public Dimension getPreferredSize() {
    if (rotation == 0 || isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    syncPainter();
    Dimension d = painter.getPreferredSize();
    return new Dimension(d.height, d.width);
  }

  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (rotation == 0) {
      super.paintComponent(g);
      return;
    }
    int w = getWidth();
    int h = getHeight();
    if (w <= 0 || h <= 0) {
      return;
    }
    syncPainter();
    painter.setSize(h, w);
    BufferedImage img = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);
    Graphics ig = img.getGraphics();
    painter.paint(ig);
    ig.dispose();
    Graphics2D g2 = (Graphics2D) g.create();
    if (rotation < 0) {
      g2.translate(0, h);
    } else {
      g2.translate(w, 0);
    }
    g2.rotate(Math.toRadians(rotation));
    g2.drawImage(img, 0, 0, null);
    g2.dispose();
  }

  @Override
  protected void paintBorder(Graphics g) {
    if (rotation == 0) {
      super.paintBorder(g);
    }
  }
}
