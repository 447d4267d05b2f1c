package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Tray that pops out from one edge of its host container. The tray can be retracted, can be docked (not overlap the
 * underlying content), and can be pinned (stays open when the focus moves elsewhere). The tray can contain a title
 * component, but currently only one such component.
 */
final class Tray extends JPanel implements ActionListener {
  // Tray buttons icons
  private static final Icon DOCK_ICON = new ImageIcon(Tray.class.getResource("dock.gif"));
  private static final Icon UNDOCK_ICON = new ImageIcon(Tray.class.getResource("undock.gif"));
  private static final Icon PIN_ICON = new ImageIcon(Tray.class.getResource("pin.gif"));
  private static final Icon UNPIN_ICON = new ImageIcon(Tray.class.getResource("unpin.gif"));
  private static final Icon MOVE_UP_ICON = new ImageIcon(Tray.class.getResource("move-up.gif"));
  private static final Icon MOVE_DOWN_ICON = new ImageIcon(Tray.class.getResource("move-down.gif"));
  private static final Icon MOVE_LEFT_ICON = new ImageIcon(Tray.class.getResource("move-left.gif"));
  private static final Icon MOVE_RIGHT_ICON = new ImageIcon(Tray.class.getResource("move-right.gif"));

  // Create an instance of a Tray with its sizing bar and control buttons
  Tray() {
    // With no layout manager, doLayout places the sizing bar, title row and content, and nothing
    // else sizes them.
    super(null); // Do all layouting manually

    // The retract icon set here matches the default RIGHT orientation; setOrientation swaps it for
    // the other sides.
    sizingBar = new SizingBar(this);
    dockButton = createButton(DOCK_ICON, "Dock the tray");
    pinButton = createButton(PIN_ICON, "Pin the tray");
    retractButton = createButton(MOVE_RIGHT_ICON, "Retract the tray");

    // A zero tracking size makes the next setContent compute a size even while the tray is docked
    // and visible.
    trackingSize = 0;
    // No cap until setMaxInitialTraySize is called, so only the content and the parent bound the
    // first size.
    maxInitialTraySize = Integer.MAX_VALUE;

    dockButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    pinButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    retractButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    add(sizingBar);
    add(dockButton);
    add(pinButton);
    add(retractButton);

    // Take action on some button press
    dockButton.addActionListener(this);
    pinButton.addActionListener(this);
    retractButton.addActionListener(this);

    // Eat all events for mouse above the tray
    addMouseListener(new MouseAdapter() {
    });
  }

  /**
   * The buttons draw only their icon, with no fill or border, so they blend into the title row.
   */
  private JButton createButton(Icon icon, String toolTip) {
    JButton doubleButton = new JButton(icon);
    doubleButton.setOpaque(false);
    doubleButton.setContentAreaFilled(false);
    doubleButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    doubleButton.setBorderPainted(false);
    doubleButton.setToolTipText(toolTip);

    return doubleButton;
  }

  // Accessors for all this tray's components that might need to be affected by the outer world
  JButton getDockButton() {
    return dockButton;
  }

  JButton getPinButton() {
    return pinButton;
  }

  JButton getRetractButton() {
    return retractButton;
  }

  void setTitleComponentsVisible(boolean state) {
    dockButton.setVisible(state);
    pinButton.setVisible(state);
    retractButton.setVisible(state);

    if (titleComponent != null) {
      titleComponent.setVisible(state);
    }
  }

  // Tray title component. For now we only have one
  void setTitleComponent(Component titleComponent) {
    if (this.titleComponent != null) {
      remove(this.titleComponent);
    }

    this.titleComponent = titleComponent;

    if (titleComponent != null) {
      add(titleComponent);
      // A new title component follows the dock button's visibility, which
      // setTitleComponentsVisible keeps in step with the title row.
      titleComponent.setVisible(dockButton.isVisible());
    }
  }

  void setMaxInitialTraySize(int max) {
    maxInitialTraySize = max;
  }

  // Tells whether putting in the new content implicitly closes the current one
  boolean isImplicitClose(Component newContent) {
    // Returns false for an empty tray and for the same content, so reopening with the same
    // component never asks the retraction gate.
    return content != null && !content.equals(newContent); // Note that we clearly DO accept null as a legal content value everywhere
  }

  // The currently held content and tray orientation
  Component getContent() {
    return content;
  }

  void setContent(Component content) {
    // Assumes the tray has been added to a TrayPanel; any other parent throws ClassCastException.
    TrayPanel owner = (TrayPanel)getParent();
    // True when content changes between null and non-null, or to a component that is not equal to
    // the old one.
    boolean different = (this.content == null && content != null) || (this.content != null && !this.content.equals(content));

    if (this.content != null) {
      remove(this.content);
    }

    this.content = content;

    if (content != null) {
      add(content);
      content.setVisible(true);

      // A docked, visible tray that already has a size keeps it on a content switch, so the body
      // does not jump; otherwise a size is chosen.
      if (different && (!isVisible() || !owner.isTrayDocked() || (trackingSize == 0))) {
        // A size stored on the content earlier wins, so each content reopens at the size it last
        // had.
        Integer size = (content instanceof JComponent) ? (Integer)((JComponent)content).getClientProperty(TrayPanel.TRACKING_SIZE_PROPERTY) : null;

        if (size == null) {
          determineTrackingSize();
        } else {
          trackingSize = size.intValue();
        }
      }

      content.requestFocusInWindow();
    } else {  // Reset the tracking size when the content is cleared
      // With no content the tray shrinks to just the sizing bar's width.
      trackingSize = sizingBar.getPreferredSize().width;
    }
  }

  // Calculates an initial tracking size, based on the size of the content, but need not fill up the whole container
  private void determineTrackingSize() {
    Dimension min = content.getMinimumSize();
    Dimension pref = content.getPreferredSize();

    Dimension parentSize = getParent().getSize();
    // A parent not yet laid out reports zero; MAX_VALUE then means only the content and the cap
    // limit the size.
    int parentWidth = parentSize.width == 0 ? Integer.MAX_VALUE : parentSize.width;
    int parentHeight = parentSize.height == 0 ? Integer.MAX_VALUE : parentSize.height;

    // Runs before the minimum-size check, so the title row can only widen or heighten the
    // preferred size.
    updateWithTitlePrefs(pref);

    if (min != null) {
      if ((orientation == TrayOrientation.LEFT) || (orientation == TrayOrientation.RIGHT)) {
        pref.width = StrictMath.max(pref.width, min.width);
      } else {
        pref.height = StrictMath.max(pref.height, min.height);
      }
    }

    if ((orientation == TrayOrientation.LEFT) || (orientation == TrayOrientation.RIGHT)) {
      // The extra 7 pixels leave room for the sizing bar beside the content.
      trackingSize = StrictMath.min(pref.width + 7, parentWidth);
    } else {
      trackingSize = StrictMath.min(pref.height + 7, parentHeight);
    }

    trackingSize = StrictMath.min(trackingSize, maxInitialTraySize); // Cannot exceed the given maximum

    if (content instanceof JComponent) { // Remember the size on the content itself
      ((JComponent)content).putClientProperty(TrayPanel.TRACKING_SIZE_PROPERTY, new Integer(trackingSize));
    }
  }

  // Adds to dimension (which is content's preferred size) the space needed by the title components, space of the row where existing ones are located
  private void updateWithTitlePrefs(Dimension dimension) {
    Dimension pref = null;
    int w = 0;
    int h = 0;
    int buttonCount = 0;

    if (titleComponent != null) {
      pref = titleComponent.getPreferredSize();

      w = pref.width + 2;
      h = pref.height;
    }

    if (dockButton.isVisible()) {
      pref = dockButton.getPreferredSize();

      h = StrictMath.max(h, pref.height);

      buttonCount++;
    }

    if (pinButton.isVisible()) {
      pref = pinButton.getPreferredSize();

      h = StrictMath.max(h, pref.height);

      buttonCount++;
    }

    if (retractButton.isVisible()) {
      pref = retractButton.getPreferredSize();

      h = StrictMath.max(h, pref.height);

      buttonCount++;
    }

    // Example: title 100 wide plus three visible 16 pixel buttons gives 102 + 48 = 150.
    w += buttonCount * h;

    dimension.width = StrictMath.max(dimension.width, w);
    dimension.height += h;
  }

  // Handling tracking size for this tray
  int getTrackingSize() {
    return trackingSize;
  }

  void adjustTrackingSize(int delta) {
    // The range is from the bar width plus the content's minimum size up to the parent's full
    // extent.
    Dimension minSize = (content == null) ? null : content.getMinimumSize();
    int min = sizingBar.getPreferredSize().width;
    // For TOP and BOTTOM the bar's width is taken off the parent height; LEFT and RIGHT can span
    // the whole parent width.
    int max = (orientation == TrayOrientation.LEFT) || (orientation == TrayOrientation.RIGHT) ? getParent().getWidth() : getParent().getHeight() - min;

    if (minSize != null) {
      min += (orientation == TrayOrientation.LEFT) || (orientation == TrayOrientation.RIGHT) ? minSize.width : minSize.height;
    }

    trackingSize += delta;

    if (trackingSize < min) {
      trackingSize = min;
    }

    if (trackingSize > max) {
      trackingSize = max;
    }

    // Stores the result on the content so reopening or switching back brings back the size the
    // user dragged to.
    if (content instanceof JComponent) {
      ((JComponent)content).putClientProperty(TrayPanel.TRACKING_SIZE_PROPERTY, new Integer(trackingSize));
    }

    revalidate();
    getParent().repaint();
  }

  // Depending on tray's orientation, makes sure it does not exceed the host container's edges
  void makeSureWeFit() {
    Dimension parentSize = getParent().getSize();

    if (orientation == TrayOrientation.LEFT || orientation == TrayOrientation.RIGHT) {
      trackingSize = StrictMath.min(trackingSize, parentSize.width);
    } else {
      trackingSize = StrictMath.min(trackingSize, parentSize.height);
    }
  }

  // Tray orientation accessors
  TrayOrientation getOrientation() {
    return orientation;
  }

  void setOrientation(TrayOrientation orientation) {
    this.orientation = orientation;

    // Update the button icon for retraction
    switch (orientation) {
    case TOP:
      retractButton.setIcon(MOVE_UP_ICON);
      break;
    case LEFT:
      retractButton.setIcon(MOVE_LEFT_ICON);
      break;
    case BOTTOM:
      retractButton.setIcon(MOVE_DOWN_ICON);
      break;
    case RIGHT:
      retractButton.setIcon(MOVE_RIGHT_ICON);
      break;
    }

    // The sizing bar has to learn the new side so it can lay itself out and drag the right way.
    sizingBar.orientationChanged();
  }

  // Various state updaters
  void dockStateChanged() {
    // Assumes the parent is a TrayPanel, as the dock state lives there.
    boolean state = ((TrayPanel)getParent()).isTrayDocked();

    dockButton.setIcon(state ? UNDOCK_ICON : DOCK_ICON);
    dockButton.setToolTipText(state ? "Undock the tray" : "Dock the tray");
  }

  void pinnedStateChanged() {
    boolean state = ((TrayPanel)getParent()).isTrayPinned();

    pinButton.setIcon(state ? UNPIN_ICON : PIN_ICON);
    pinButton.setToolTipText(state ? "Unpin the tray" : "Pin the tray");
  }

  // Layouting of sub-components
  public void doLayout() {
    Rectangle rect = getBounds();

    rect.x = 0;
    rect.y = 0;

    placeSizingBar(rect);
    placeTitleComponents(rect);

    if (content != null) {
      content.setBounds(rect);
    }
  }

  private void placeSizingBar(Rectangle rect) {
    Dimension sbPref = sizingBar.getPreferredSize();
    int w = sbPref.width;
    int h = sbPref.height;

    switch (orientation) {
    case TOP:
      sizingBar.setBounds(0, rect.height - h, rect.width, h);

      rect.height -= h;

      break;
    case LEFT:
      sizingBar.setBounds(rect.width - w, 0, w, rect.height);

      rect.width -= w;

      break;
    case BOTTOM:
      sizingBar.setBounds(0, 0, rect.width, h);

      rect.y += h;
      rect.height -= h;

      break;
    case RIGHT:
      sizingBar.setBounds(0, 0, w, rect.height);

      rect.x += w;
      rect.width -= w;

      break;
    }
  }

  private void placeTitleComponents(Rectangle rect) {
    int tch = titleComponent == null || !titleComponent.isVisible() ? 0 : titleComponent.getPreferredSize().height;
    int rbh = retractButton.isVisible() ? retractButton.getPreferredSize().height : 0;
    int pbh = pinButton.isVisible() ? pinButton.getPreferredSize().height : 0;
    int dbh = dockButton.isVisible() ? dockButton.getPreferredSize().height : 0;
    // The row height is the tallest visible element, and each button is laid out as an h-by-h
    // square.
    int h = StrictMath.max(tch, StrictMath.max(rbh, StrictMath.max(pbh, dbh)));
    // Buttons go from the right edge leftward, retract first, so the title component fills what is
    // left.
    int x = rect.x + rect.width;

    if (retractButton.isVisible()) {
      x -= h;

      retractButton.setBounds(x, rect.y, h, h);
    }

    if (pinButton.isVisible()) {
      x -= h;

      pinButton.setBounds(x, rect.y, h, h);
    }

    if (dockButton.isVisible()) {
      x -= h;

      dockButton.setBounds(x, rect.y, h, h);
    }

    if (titleComponent != null) {
      // Leaves a 2 pixel gap before the leftmost button, as in updateWithTitlePrefs.
      titleComponent.setBounds(rect.x, rect.y, x - rect.x - 2, h);
    }

    rect.y += h;
    rect.height -= h;
  }

  // Take action on user's clicking the various buttons
  public void actionPerformed(ActionEvent event) {
    TrayPanel owner = ((TrayPanel)getParent());
    Object source = event.getSource();

    if (source == dockButton) {
      owner.setTrayDocked(!owner.isTrayDocked());
    } else if (source == pinButton) {
      owner.setTrayPinned(!owner.isTrayPinned());
    } else if (source == retractButton) {
      owner.closeTray();
    }
  }

  // Data
  private SizingBar sizingBar;
  private JButton dockButton;
  private JButton pinButton;
  private JButton retractButton;
  private Component titleComponent;
  private Component content;
  private TrayOrientation orientation = TrayOrientation.RIGHT;
  private int maxInitialTraySize;
  private int trackingSize;
}
