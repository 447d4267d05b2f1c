package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A bar of {@link GutterButton}s along one side of a {@link TrayPanel}: a button opens its content
 * in the tray from that side (and closes it again). On the left and right sides the buttons are
 * stacked and their labels run upwards or downwards.
 */
public class Gutter extends JPanel {

  private static final long serialVersionUID = 1L;

  private final TrayPanel trayPanel;
  private final TrayOrientation orientation;

  public Gutter(TrayPanel trayPanel, TrayOrientation orientation) {
    this.trayPanel = trayPanel;
    this.orientation = orientation;
    boolean vertical = orientation == TrayOrientation.LEFT || orientation == TrayOrientation.RIGHT;
    setLayout(new BoxLayout(this, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));

    // the buttons show which content is open
    trayPanel.addPropertyChangeListener(TrayPanel.TRAY_VISIBLE_PROPERTY, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        updateButtons();
      }
    });
  }

  public TrayPanel getTrayPanel() {
    return trayPanel;
  }

  public TrayOrientation getOrientation() {
    return orientation;
  }

  @Override
  protected void addImpl(Component comp, Object constraints, int index) {
    if (comp instanceof GutterButton) {
      ((GutterButton) comp).setGutter(this);
    }
    super.addImpl(comp, constraints, index);
  }

  @Override
  public void remove(int index) {
    Component comp = getComponent(index);
    if (comp instanceof GutterButton) {
      GutterButton b = (GutterButton) comp;
      if (isOpen(b)) {
        trayPanel.closeTray();
      }
      b.setGutter(null);
    }
    super.remove(index);
  }

  /** Opens the button's content in the tray. */
  void open(GutterButton button) {
    Component content = button.getTrayComponent();
    if (content == null) {
      updateButtons();
      return;
    }
    trayPanel.setTitleComponent(button.getTitleComponent());
    trayPanel.openTray(content, orientation);
    updateButtons();
  }

  /** Closes the tray if it shows the button's content. */
  void close(GutterButton button) {
    if (isOpen(button)) {
      trayPanel.closeTray();
    }
    updateButtons();
  }

  /** Whether the tray shows the button's content. */
  boolean isOpen(GutterButton button) {
    Component content = button.getTrayComponent();
    return content != null && trayPanel.isTrayOpen() && trayPanel.getTrayContent() == content;
  }

  private void updateButtons() {
    for (Component c : getComponents()) {
      if (c instanceof GutterButton) {
        GutterButton b = (GutterButton) c;
        b.setSelected(isOpen(b));
      }
    }
  }
}
