package com.obvelor.util.swing.controls;

import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLayeredPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Container holding a regular component as its body, plus a "side drawer" tray that can be opened from one of the four
 * sides of the container to display some content over (or, when docked, beside) the body.
 * <p/>
 * <p>The tray can carry a title component, laid out in its title row before the tray control buttons. Its initial size
 * is determined upon opening; it can be resized interactively with a dragging bar, but never beyond its container nor
 * smaller than the content's minimum size. When the host container shrinks, the tray is shrunk to fit.</p>
 */
public final class TrayPanel extends JLayeredPane {
  // Change events that may be reported by this tray
  public static final String TRAY_VISIBLE_PROPERTY = "TrayVisibleProperty";
  public static final String TRAY_DOCKED_PROPERTY = "TrayDockedProperty";
  public static final String TRAY_PINNED_PROPERTY = "TrayPinnedProperty";

  // Special key used in the content component to pass back its tracking size
  public static final String TRACKING_SIZE_PROPERTY = "tray.tracking.size";

  // System property that turns animation on/off (off by default)
  private static final String ANIMATED_TRAY_PROPERTY = "lisa.ui.tray.animation";
  /**
   * Read once when the class loads, so changing the system property later does nothing.
   */
  private static final boolean DO_ANIMATION = StrUtil.safeBooleanValue(System.getProperty(ANIMATED_TRAY_PROPERTY), false);

  // Whether this tray animates (when animation is on at all)
  private boolean animate = true;

  // Neutral initializations for settings, content has to be specified explicitly
  public TrayPanel(Component content) {
    this(null, content);
  }

  public TrayPanel(Component titleComponent, Component content) {
    this(titleComponent, content, true);
  }

  /**
   * @param animate whether the tray slides open and closed (when animation is switched on at all,
   *        see lisa.ui.tray.animation)
   */
  public TrayPanel(Component titleComponent, Component content, boolean trackFocus, boolean animate) {
    this(titleComponent, content, trackFocus);
    this.animate = animate;
  }

  public TrayPanel(Component titleComponent, Component content, boolean trackFocus) {
    // Track focus changes to close the tray, provided of course that we actually have to
    if (trackFocus) {
      focusTracker = new FocusTracker();
    } else {
      // Without focus tracking a do-nothing tracker keeps the calls below free of null checks.
      focusTracker = new KeyboardFocusTracker() {
        public void setEngaged(boolean state) {
        }
      };
    }

    // The tray lies on a layer above the content
    add(tray = new Tray(), PALETTE_LAYER);

    // Put the content under the tray
    add(content, DEFAULT_LAYER);
    // The tray starts hidden until openTray shows it, so the body takes the whole panel.
    tray.setVisible(false);

    if (titleComponent != null) {
      setTitleComponent(titleComponent);
    }

    clearAnimationFields();

    // Whenever we shrink down our dimensions, we must ensure that we shrink down the tray too, else it may end up being left out of bounds
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent event) {
        // Only shrinking past our size matters; a growing panel leaves the tray size alone.
        if (isTrayOpen()) {
          Dimension ourSize = TrayPanel.this.getSize();
          Dimension traySize = tray.getSize();

          if ((traySize.width > ourSize.width) || (traySize.height > ourSize.height)) {
            tray.makeSureWeFit();

            revalidate();
            repaint();
          }
        }
      }
    });
  }

  // Reset the variables that drive the tray animation
  private void clearAnimationFields() {
    animating = false;
    animateAt = 0;
    animateTo = 0;
    hideTrayWhenDone = false;
    timeToSpan = 0L;
    startTime = 0L;
  }

  // Tray title component. For now we only have one
  public void setTitleComponent(Component titleComponent) {
    tray.setTitleComponent(titleComponent);
  }

  public void setTitleComponentsVisible(boolean state) {
    tray.setTitleComponentsVisible(state);
  }

  // Force the calculated initial size of the tray to be no bigger than this
  public void setMaxInitialTraySize(int max) {
    tray.setMaxInitialTraySize(max);
  }

  // Whether the user may dock and undock the tray
  public boolean isTrayUserDockable() {
    return tray.getDockButton().isVisible();
  }

  public void setTrayUserDockable(boolean dockable) {
    tray.getDockButton().setVisible(dockable);
  }

  // Indicates that there should be no overlap between the tray and the body
  public boolean isTrayDocked() {
    return docked;
  }

  public void setTrayDocked(boolean docked) {
    if (docked != this.docked) {
      this.docked = docked;

      tray.dockStateChanged();

      revalidate();
      repaint();

      firePropertyChange(TRAY_DOCKED_PROPERTY, !docked, docked);
    }
  }

  // Whether the user may pin and unpin the tray
  public boolean isTrayUserPinable() {
    return tray.getPinButton().isVisible();
  }

  public void setTrayUserPinable(boolean pinable) {
    tray.getPinButton().setVisible(pinable);
  }

  // Indicates if the tray is to remain opened while the body regains focus
  public boolean isTrayPinned() {
    return pinned;
  }

  public void setTrayPinned(boolean pinned) {
    if (pinned != this.pinned) {
      this.pinned = pinned;

      tray.pinnedStateChanged();

      firePropertyChange(TRAY_PINNED_PROPERTY, !pinned, pinned);
    }
  }

  // Let the user retract the tray
  public boolean isTrayUserRetractible() {
    return tray.getRetractButton().isVisible();
  }

  public void setTrayUserRetractible(boolean retractible) {
    tray.getRetractButton().setVisible(retractible);
  }

  // This gatekeeper is bound to be asked to OK tray closures
  public void setRetractionGate(TrayRetractionGate retractionGate) {
    this.retractionGate = retractionGate;
  }

  // Tells whether the tray is currently shown
  /** Undoes {@link #setBackground}: the panel takes its background from its parent again. */
  public void resetBackground() {
    setBackground(null);
  }

  public boolean isTrayOpen() {
    return tray.isVisible();
  }

  /**
   * Opens the tray from the right side.
   */
  public void openTray(Component content) {
    openTray(content, TrayOrientation.RIGHT);
  }

  /**
   * Opens the tray.
   *
   * @param content   Generic component to host. Replacing a different current content is subject to the retraction gate.
   * @param orientation One of TOP, LEFT, BOTTOM or RIGHT (or null for right), this is where the tray will be opened from.
   */
  public void openTray(Component content, TrayOrientation orientation) {
    openTray(content, orientation, false);
  }

  /**
   * Opens the tray; with force, the retraction gate is not asked to let the current content go.
   */
  public void openTray(Component content, TrayOrientation orientation, boolean force) {
    // Give up when the retraction gate refuses to let the current content go
    if (!force && tray.isImplicitClose(content) && retractionGate != null && !retractionGate.mayTrayRetract(this)) {
      return;
    }

    // Slide open the tray
    int from = tray.isVisible() ? (animating ? animateAt : tray.getTrackingSize()) : 0;

    if (orientation == null) {
      orientation = TrayOrientation.RIGHT;
    }

    tray.setOrientation(orientation);
    // The orientation is set before the content, because setContent may compute a size along the
    // new axis.
    tray.setContent(content);

    tray.setVisible(true);

    startAnimation(from, tray.getTrackingSize(), false);
  }

  /** Replaces the body (the component under the tray). */
  public void setContent(Component content) {
    remove(getComponent(1));
    add(content, DEFAULT_LAYER);
    revalidate();
    repaint();
  }

  // May return null
  public Component getTrayContent() {
    return tray.getContent();
  }

  // Replaces the content of the tray. Could also be used to empty it
  public void setTrayContent(Component content) {
    tray.setContent(content);
  }

  // Be more explicit here instead of setTrayContent(null)
  public void clearTrayContent() {
    tray.setContent(null);
  }

  // May happen programatically, but also through some simple user interactions
  public void closeTray() {
    // Does nothing while a closing animation is already running, whose target is 0.
    if (isTrayOpen() && (!animating || (animateTo != 0))) {
      boolean proceedWithClose = true;

      if (!animating || animateTo != 0) {
        if (retractionGate != null) {
          // Focus tracking pauses while the gate decides, so focus moving to a dialog it may open
          // does not start a second close.
          focusTracker.setEngaged(false);

          proceedWithClose = retractionGate.mayTrayRetract(this);

          if (!proceedWithClose) {
            // On refusal focus goes back into the tray, so tracking does not close it again at
            // once.
            tray.getRetractButton().requestFocus();
          }

          focusTracker.setEngaged(true);
        }
      }

      if (proceedWithClose) {
        // Animate the tray from the point it currently is to the point where it has to go
        startAnimation(animating ? animateAt : tray.getTrackingSize(), 0, true);
      }
    }
  }

  // If the specified values differ, may trigger animation (unless it is disabled). From and to are areas covered by the tray on host container
  private void startAnimation(int from, int to, boolean hideTrayWhenDone) {
    // Equal sizes, with no animation running, skip the animation and finishAnimation, so no visibility event is fired.
    if (from != to || animating) {
      if (DO_ANIMATION && animate) {
        boolean running = animating;
        animating = true;
        animateAt = from;
        animateTo = to;
        timeToSpan = 300L; // Milliseconds
        startTime = System.currentTimeMillis();
        this.hideTrayWhenDone = hideTrayWhenDone;

        if (!running) {
          triggerNextAnimationStep();
        }
      } else {
        finishAnimation(hideTrayWhenDone);
      }
    }

    revalidate();
    repaint();
  }

  // Set the new state for the tray based on final parameter
  private void finishAnimation(boolean hideTrayWhenDone) {
    if (hideTrayWhenDone) {
      tray.setVisible(false);

      focusTracker.setEngaged(false);
    } else if (!docked) {
      setProperFocus();
    }

    // Fires false→true after opening or true→false after hiding, taken from the tray's visibility.
    firePropertyChange(TRAY_VISIBLE_PROPERTY, !tray.isVisible(), tray.isVisible());
  }

  // Schedules a single step of animation on the event queue, so that other events get serviced in between
  private void triggerNextAnimationStep() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        doNextAnimationStep();
      }
    });
  }

  // Update state for current animation and reaffirm itself
  private void doNextAnimationStep() {
    long time = docked ? timeToSpan + 1 : System.currentTimeMillis() - startTime; // When docked, use up all remaining time at once
    timeToSpan -= time; // May go through zero and even beyond, if that's the case no more animation is to be done
    // Example: 300 ms left and a 50 ms step gives 250 ms left and 5 steps, so a 100 pixel distance
    // moves 20.
    int pieces = (int)(timeToSpan / ((time == 0) ? 1 : time));
    int diff = StrictMath.abs(animateTo - animateAt); // Is there any left?
    int factor = diff / ((pieces == 0) ? 1 : pieces); // How much is to be stepped
    int delta = animateAt < animateTo ? factor : -factor; // What direction are we moving at?
    // Done when the step would pass the target or the time is used up; the layout then uses the
    // full tracking size.
    boolean done = (diff < StrictMath.abs(delta)) || (timeToSpan < 0);

    if (done) {
      finishAnimation(hideTrayWhenDone);

      clearAnimationFields();
    } else {
      animateAt += delta;
      startTime = System.currentTimeMillis();

      triggerNextAnimationStep();
    }

    revalidate();
    repaint();
  }

  // Put the current focus on the first focusable component within the tray content
  private void setProperFocus() {
    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Component component = tray.getContent();

    if (component == null) {
      component = tray;
    }

    // For a container focus goes to its first focusable descendant.
    if (component instanceof Container) {
      kfm.downFocusCycle((Container)component);
    } else {
      component.requestFocusInWindow();
    }

    focusTracker.setEngaged(true);
  }

  // The preferred size is that of the body component
  public Dimension getPreferredSize() {
    // The body is at index 1, as the tray was added first; this assumes that order survives.
    return getComponent(1).getPreferredSize();
  }

  // Adjust dimensions and positions of the tray and underlying body, depending on whether the tray is docked or not
  public void doLayout() {
    if (tray.isVisible()) {
      if (docked) {
        doDockedLayout();
      } else {
        doUndockedLayout();
      }
    } else {
      getComponent(1).setBounds(0, 0, getWidth(), getHeight());
    }
  }

  private void doDockedLayout() {
    int trackingSize = tray.getTrackingSize();
    int w = getWidth();
    int h = getHeight();
    // e is the part of the tray still off-screen while it slides, and n is the part already
    // showing.
    int e = animating ? trackingSize - animateAt : trackingSize;
    int n = animating ? animateAt : trackingSize;

    switch (tray.getOrientation()) {
    case TOP:
      // Negative offsets push TOP and LEFT trays past the edge; BOTTOM and RIGHT work from the far
      // edge with n.
      tray.setBounds(0, animating ? -e : 0, w, trackingSize);
      getComponent(1).setBounds(0, n, w, h - n);
      break;
    case LEFT:
      tray.setBounds(animating ? -e : 0, 0, trackingSize, h);
      getComponent(1).setBounds(n, 0, w - n, h);
      break;
    case BOTTOM:
      tray.setBounds(0, h - n, w, trackingSize);
      getComponent(1).setBounds(0, 0, w, h - n);
      break;
    case RIGHT:
      tray.setBounds(w - n, 0, trackingSize, h);
      getComponent(1).setBounds(0, 0, w - n, h);
      break;
    }
  }

  private void doUndockedLayout() {
    int trackingSize = tray.getTrackingSize();
    int w = getWidth();
    int h = getHeight();
    int e = animating ? trackingSize - animateAt : trackingSize;
    int n = animating ? animateAt : trackingSize;

    // Undocked, the body always fills the whole panel and the tray is drawn over it.
    getComponent(1).setBounds(0, 0, getWidth(), getHeight());

    switch (tray.getOrientation()) {
    case TOP:
      tray.setBounds(0, animating ? -e : 0, w, trackingSize);
      break;
    case LEFT:
      tray.setBounds(animating ? -e : 0, 0, trackingSize, h);
      break;
    case BOTTOM:
      tray.setBounds(0, h - n, w, trackingSize);
      break;
    case RIGHT:
      tray.setBounds(w - n, 0, trackingSize, h);
      break;
    }
  }

  // Something that can be switched on and off to follow keyboard focus changes
  private interface KeyboardFocusTracker {
    void setEngaged(boolean state);
  }

  // Keyboard focus tracker installed upon construction of this class
  private final class FocusTracker implements PropertyChangeListener, KeyboardFocusTracker {
    public void setEngaged(boolean state) {
      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();

      if (state) {
        kfm.removePropertyChangeListener("focusOwner", this);
        kfm.addPropertyChangeListener("focusOwner", this);
      } else {
        kfm.removePropertyChangeListener("focusOwner", this);
      }
    }

    // Only close the tray if it is not pinned...
    public void propertyChange(PropertyChangeEvent event) {
      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      Component owner = kfm.getFocusOwner();

      // A null focus owner, as when the window loses focus, never closes the tray.
      if (!isTrayPinned() && (owner != null) && !belongsToTray(owner)) {
        closeTray();
      }
    }

    // Tells whether the new focus owner counts as part of the tray; if not, the tray is to be closed
    private boolean belongsToTray(Component component) {
      // Focus going to a root pane, often while windows switch, counts as staying in the tray.
      if ((tray == component) || (component instanceof JRootPane)) {
        return true;
      }

      Window trayWindow = SwingUtilities.getWindowAncestor(tray);
      Window compWindow = SwingUtilities.getWindowAncestor(component);

      if ((trayWindow == null) || (compWindow == null) || !trayWindow.equals(compWindow)) { // Components in other windows do not close the tray
        return true;
      }

      for (Container parent = getParent(component); parent != null; parent = getParent(parent)) {
        if (tray == parent) {
          return true;
        }
      }

      return false;
    }

    // Parent of a component, following popup menus back to their invoker
    private Container getParent(Component component) {
      if (component == null) {
        return null;
      } else if (component instanceof JPopupMenu) {
        // Popups live outside the tray's component tree, so their invoker is followed to see where
        // they came from.
        return getParent(((JPopupMenu)component).getInvoker());
      } else {
        return component.getParent();
      }
    }
  }

  // Data
  private Tray tray;
  private boolean docked = false;
  private boolean pinned = false;

  private TrayRetractionGate retractionGate = null;

  private KeyboardFocusTracker focusTracker;

  private boolean animating;
  private int animateAt;
  private int animateTo;
  private boolean hideTrayWhenDone;
  private long timeToSpan;
  private long startTime;
}
