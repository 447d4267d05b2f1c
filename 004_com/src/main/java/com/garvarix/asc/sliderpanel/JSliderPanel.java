/*
 * Provides a Swing panel that slides in from the left, right, top or bottom edge of a parent
 * component. It either floats on the popup layer of the nearest JLayeredPane above the parent, or
 * is docked into a parent that implements JSliderPanelContainer. showSliderPanel and
 * hideSliderPanel size the panel against the parent and then either switch visibility at once or
 * paint a snapshot image and start a JSliderPanelAnimator thread that repaints a growing or
 * shrinking slice of it. The flags sliderShowing, sliderHiding and animating are shared between
 * the event thread and that thread, and they block a new show or hide while one is running.
 * SliderListeners are told when each transition and animation starts and ends, and a focus
 * listener can hide the panel when focus moves elsewhere.
 */
package com.garvarix.asc.sliderpanel;

import com.garvarix.asc.gradient.QuickGradientPaint;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import unnamed.StringLookup;

public class JSliderPanel extends JPanel {

	/**
	 * Image of the fully laid-out panel, painted once before an animated show or hide; paint()
	 * draws slices of it while paintMode is MODE_ANIMATE, and the animator sets it back to null
	 * when done.
	 */
	private BufferedImage snapshot;
	private final int borderGap;
	/**
	 * Either MENU_BAR_POSITION_TOP or MENU_BAR_POSITION_BOTTOM; resizeByDrag reserves 16 px for
	 * the menu bar on the side it names.
	 */
	private int menuBarPosition;
	private final int captionGap;
	/**
	 * Set true in initialize; every mouse handler returns at once when it is false.
	 */
	private boolean active;
	private boolean showDockButton;
	private JButton closeButton;
	private String sliderCaption;
	private String stateName;
	/**
	 * A pinned panel is not hidden by onAwtEvent when focus goes elsewhere.
	 */
	private boolean pinned;
	private SliderPanelBorder sliderBorder;
	private JPanel buttonPanel;
	private JComponent sliderContent;
	public static final int MODE_DEFAULT = 1;
	/**
	 * True from the start of a hide until it completes; while it or sliderShowing is set, new show
	 * and hide calls return without effect.
	 */
	private boolean sliderHiding;
	// MODE_DEFAULT paints normally, MODE_ANIMATE paints the cached snapshot
	private int paintMode;
	/**
	 * Maps a key built from width and height to a WeakReference of a snapshot image, so images of
	 * the same size are reused until collected.
	 */
	private Hashtable imageCache;
	/**
	 * Nearest JLayeredPane ancestor of the parent; a floating panel is added to its POPUP_LAYER.
	 */
	private JLayeredPane layeredPane;
	/**
	 * Set by updateCursor when the pointer is over the resize edge; onMousePressed starts a drag
	 * only while it is true.
	 */
	private boolean onResizeEdge;
	private static final String blankTitle = "";
	private boolean dragging;
	private boolean showPinButton;
	private boolean menuBarVisible;
	/**
	 * True when the panel lives inside the JSliderPanelContainer parent instead of on the layered
	 * pane.
	 */
	private boolean docked;
	private static final String blankValue = "";
	private JPanel menuBarPanel;
	/**
	 * One of LEFT_PANEL, RIGHT_PANEL, TOP_PANEL or BOTTOM_PANEL, checked in the constructor.
	 */
	private int orientation;
	private static final String blankName = "";
	private static final String blankTip = "";
	public static final int LEFT_PANEL = 1;
	private JButton pinButton;
	private boolean sliderShowing;
	private static final String blankLabel = "";
	private JLabel captionLabel;
	private HierarchyListener hierarchyListener;
	private AWTEventListener awtListener;
	public static final int RIGHT_PANEL = 2;
	private ComponentListener componentListener;
	/**
	 * Registered SliderListeners; every fire method walks it from last to first.
	 */
	private Vector sliderListeners;
	/**
	 * Pixels added to or removed from animationPosition per frame.
	 */
	private int animationSteps;
	private int defaultHideMode;
	private JComponent parentComponent;
	/**
	 * Icons are loaded at class initialization through the class loader's resources; a failure in
	 * loadClass aborts initialization of the whole class.
	 */
	private static final ImageIcon pinnedIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	private static final Color hoverStartColor = Color.blue;
	private static final Color hoverEndColor = new Color(163, 211, 252);
	private int defaultShowMode;
	private static final ImageIcon closeHoverIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	/**
	 * How many pixels of the snapshot are currently revealed along the sliding axis.
	 */
	private int animationPosition;
	public static final int MENU_BAR_POSITION_BOTTOM = 2;
	private JButton dockButton;
	private boolean showCloseButton;
	private static final ImageIcon dockedIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	private static final ImageIcon unpinnedHoverIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	private static final ImageIcon pinnedHoverIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	private static final Color idleEndColor = Color.lightGray;
	private static final ImageIcon undockedIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	/**
	 * Starts at -1, meaning not yet computed; computeSize then takes the content's preferred
	 * width.
	 */
	private int sliderWidth;
	public static final int MODE_ANIMATE = 2;
	/**
	 * Milliseconds the animator sleeps between frames; stopAnimator waits this long plus 10 ms.
	 */
	private int animationDelay;
	/**
	 * When true, a focus gain outside the panel hides it, unless it is pinned.
	 */
	private boolean hideWhenLostFocus;
	/**
	 * Cleared at the start of an animated show, so the first focus-gained event after it only sets
	 * the flag again and skips the repaint.
	 */
	private boolean focusEventSeen;
	private int sliderHeight;
	public static final int MENU_BAR_POSITION_TOP = 1;
	public static final int TOP_PANEL = 3;
	private static final ImageIcon undockedHoverIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	/**
	 * Volatile because the animator thread reads it on every loop pass; stopAnimator clears it to
	 * end that loop early.
	 */
	private volatile boolean animating;
	private static final ImageIcon unpinnedIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	private static final Color idleStartColor = Color.gray;
	private static final ImageIcon dockedHoverIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	private final int buttonSize = 16;
	public static final int BOTTOM_PANEL = 4;
	/**
	 * Maps an orientation constant to the resize cursor used over the drag edge; any other value
	 * gets the default cursor.
	 */
	private Cursor getEdgeCursor(int edge) {
		switch (edge) {
			case LEFT_PANEL:
				return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			case RIGHT_PANEL:
				return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			case TOP_PANEL:
				return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			case BOTTOM_PANEL:
				return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			default:
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		}
	}

	/**
	 * Runs one show or hide animation on its own thread, repainting the panel while it moves
	 * animationPosition one step per frame.
	 */
	private class JSliderPanelAnimator implements Runnable {
		/**
		 * Counts animationPosition up from 0 in animationSteps increments. The loop ends early if
		 * stopAnimator clears animating or paintMode leaves MODE_ANIMATE.
		 */
		private void showHorizontal() throws InterruptedException {
			JSliderPanel.this.animationPosition = 0;
			while (JSliderPanel.this.animating && JSliderPanel.this.paintMode == JSliderPanel.MODE_ANIMATE && JSliderPanel.this.animationPosition <= JSliderPanel.this.sliderWidth) {
				JSliderPanel.this.repaint();
				Thread.sleep(JSliderPanel.this.animationDelay);
				JSliderPanel.this.animationPosition += JSliderPanel.this.animationSteps;
			}
			// Example: width 200, steps 30 gives frames at 0, 30 … 180; the loop exits at 210, and
			// since 180 < 200 the last frame fell short of the full width, so one more repaint
			// runs.
			if (JSliderPanel.this.animating && JSliderPanel.this.animationPosition - JSliderPanel.this.animationSteps < JSliderPanel.this.sliderWidth) {
				JSliderPanel.this.repaint();
			}
			// Clearing animating and snapshot makes paint() fall back to normal painting of the
			// live components.
			JSliderPanel.this.animating = false;
			JSliderPanel.this.snapshot = null;
			JSliderPanel.this.mouseInside = true;
			JSliderPanel.this.repaint();
			// Fires sliderShown on the animator thread, not on the event thread.
			JSliderPanel.this.setSliderShowing(false);
		}
		/**
		 * Counts animationPosition down from the full width to 0, shrinking the revealed slice
		 * each frame.
		 */
		private void hideHorizontal() throws InterruptedException, InvocationTargetException {
			JSliderPanel.this.animationPosition = JSliderPanel.this.sliderWidth;
			while (JSliderPanel.this.animating && JSliderPanel.this.paintMode == JSliderPanel.MODE_ANIMATE && JSliderPanel.this.animationPosition >= 0) {
				JSliderPanel.this.repaint();
				Thread.sleep(JSliderPanel.this.animationDelay);
				JSliderPanel.this.animationPosition -= JSliderPanel.this.animationSteps;
			}
			// Uses the superclass setVisible, because the overridden setVisible would call
			// hideSliderPanel again.
			JSliderPanel.super.setVisible(false);
			JSliderPanel.this.mouseInside = false;
			JSliderPanel.this.snapshot = null;
			JSliderPanel.this.animating = false;
			// The panel is removed from the layered pane on the event thread; invokeAndWait blocks
			// this thread until that removal is done, so sliderHidden is only fired afterwards.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JSliderPanel.this.layeredPane.remove(JSliderPanel.this);
				}
			});
			// Removes the parent and focus listeners and fires sliderHidden, again on the animator
			// thread.
			JSliderPanel.this.setSliderHiding(false);
		}
		/**
		 * Same as hideHorizontal but counts down from the full height.
		 */
		private void hideVertical() throws InterruptedException, InvocationTargetException {
			JSliderPanel.this.animationPosition = JSliderPanel.this.sliderHeight;
			while (JSliderPanel.this.animating && JSliderPanel.this.paintMode == JSliderPanel.MODE_ANIMATE && JSliderPanel.this.animationPosition >= 0) {
				JSliderPanel.this.repaint();
				Thread.sleep(JSliderPanel.this.animationDelay);
				JSliderPanel.this.animationPosition -= JSliderPanel.this.animationSteps;
			}
			JSliderPanel.super.setVisible(false);
			JSliderPanel.this.mouseInside = false;
			JSliderPanel.this.snapshot = null;
			JSliderPanel.this.animating = false;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JSliderPanel.this.layeredPane.remove(JSliderPanel.this);
				}
			});
			JSliderPanel.this.setSliderHiding(false);
		}
		/**
		 * Sleeps 50 ms first and ignores an interrupt there, then runs the show branch if
		 * sliderShowing is set, or the hide branch if sliderHiding is set.
		 */
		public void run() {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignoredException) {
			}
			try {
				JSliderPanel.this.fireAnimationStarted();
				Thread currentThread = Thread.currentThread();
				// Raises this thread's priority to keep frame timing steady while it sleeps
				// between repaints.
				currentThread.setPriority(Thread.MAX_PRIORITY);
				// The panel is non-opaque during the slide, so the area not yet covered by the
				// slice shows what lies beneath.
				JSliderPanel.this.setOpaque(false);
				if (JSliderPanel.this.sliderShowing) {
					switch (JSliderPanel.this.orientation) {
						case LEFT_PANEL:
							showHorizontal();
							break;
						case RIGHT_PANEL:
							showHorizontal();
							break;
						case TOP_PANEL:
							showVertical();
							break;
						case BOTTOM_PANEL:
							showVertical();
							break;
					}
				}
				if (JSliderPanel.this.sliderHiding) {
					switch (JSliderPanel.this.orientation) {
						case LEFT_PANEL:
							hideHorizontal();
							break;
						case RIGHT_PANEL:
							hideHorizontal();
							break;
						case TOP_PANEL:
							hideVertical();
							break;
						case BOTTOM_PANEL:
							hideVertical();
							break;
					}
				}
				JSliderPanel.this.setOpaque(true);
				JSliderPanel.this.fireAnimationStopped();
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
		/**
		 * Same as showHorizontal but reveals up to the full height, including the final repaint
		 * when the last step fell short.
		 */
		private void showVertical() throws InterruptedException {
			JSliderPanel.this.animationPosition = 0;
			while (JSliderPanel.this.animating && JSliderPanel.this.paintMode == JSliderPanel.MODE_ANIMATE && JSliderPanel.this.animationPosition <= JSliderPanel.this.sliderHeight) {
				JSliderPanel.this.repaint();
				Thread.sleep(JSliderPanel.this.animationDelay);
				JSliderPanel.this.animationPosition += JSliderPanel.this.animationSteps;
			}
			if (JSliderPanel.this.animating && JSliderPanel.this.animationPosition - JSliderPanel.this.animationSteps < JSliderPanel.this.sliderHeight) {
				JSliderPanel.this.repaint();
			}
			JSliderPanel.this.animating = false;
			JSliderPanel.this.snapshot = null;
			JSliderPanel.this.mouseInside = true;
			JSliderPanel.this.repaint();
			JSliderPanel.this.setSliderShowing(false);
		}
	}
	public int getDefaultHideMode() {
		return this.defaultHideMode;
	}
	private static final ImageIcon closeIcon = new ImageIcon(loadClass(blankName).getClassLoader().getResource(StringLookup.lookup(blankName)));
	/**
	 * Updates both the stored caption and the label, which paints the text itself in its own
	 * paintComponent.
	 */
	public void setSliderCaption(String sliderCaption) {
		this.sliderCaption = sliderCaption;
		this.captionLabel.setText(sliderCaption);
	}
	/**
	 * Routes the standard setVisible through the default show and hide modes and swallows every
	 * exception, so callers never see a missing layered pane or a bad mode. Internal code changes
	 * the real visibility flag through super.setVisible.
	 */
	public void setVisible(boolean isVisible) {
		try {
			if (isVisible) {
				showSliderPanel();
			} else {
				hideSliderPanel();
			}
		} catch (Exception ignoredException) {
		}
	}
	private void refreshBounds() {
		applyBounds(this.sliderWidth, this.sliderHeight);
	}
	/**
	 * Looks the layered pane up again only if none is cached, and throws IllegalArgumentException
	 * if no ancestor of the parent is a JLayeredPane.
	 */
	private void ensureLayeredPane() {
		if (this.layeredPane == null) {
			this.layeredPane = findLayeredPane();
		}
		if (this.layeredPane == null) {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
	}
	public void setHideSliderWhenLostFocus(boolean hideWhenLostFocus) {
		this.hideWhenLostFocus = hideWhenLostFocus;
	}
	/**
	 * requestFocus also stops any running animation; the new pin icon appears on the next paint
	 * through updateButtons.
	 */
	private void togglePin() {
		this.pinned = !this.pinned;
		requestFocus();
	}
	/**
	 * Registers a global focus listener on the Toolkit, plus hierarchy and component listeners on
	 * the parent. Each listener object is created once and kept in a field, so removeListeners can
	 * detach the same instances and a later show re-adds them. setSliderShowing(true) calls this
	 * on every show.
	 */
	private void addListeners() {
		if (this.awtListener != null) {
			Toolkit.getDefaultToolkit().addAWTEventListener(this.awtListener, AWTEvent.FOCUS_EVENT_MASK);
		} else {
			this.awtListener = new AWTEventListener() {
				public void eventDispatched(AWTEvent event) {
					onAwtEvent(event);
				}
			};
			Toolkit.getDefaultToolkit().addAWTEventListener(this.awtListener, AWTEvent.FOCUS_EVENT_MASK);
		}
		if (this.parentComponent == null) {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
		if (this.hierarchyListener != null) {
			this.parentComponent.addHierarchyListener(this.hierarchyListener);
		} else {
			this.hierarchyListener = new HierarchyListener() {
				public void hierarchyChanged(HierarchyEvent event) {
					onHierarchyChanged(event);
				}
			};
			this.parentComponent.addHierarchyListener(this.hierarchyListener);
		}
		if (this.componentListener != null) {
			this.parentComponent.addComponentListener(this.componentListener);
		} else {
			this.componentListener = new ComponentAdapter() {
				public void componentResized(ComponentEvent event) {
					onComponentResized(event);
				}
				public void componentHidden(ComponentEvent event) {
					onComponentHidden(event);
				}
				public void componentMoved(ComponentEvent event) {
					onComponentMoved(event);
				}
				public void componentShown(ComponentEvent event) {
					onComponentShown(event);
				}
			};
			this.parentComponent.addComponentListener(this.componentListener);
		}
	}
	public int getDefaultShowMode() {
		return this.defaultShowMode;
	}
	/**
	 * After a parent resize, stops any animation; if the panel is visible, it clamps the size to
	 * the parent's new dimensions and moves the panel to match.
	 */
	private void onComponentResized(ComponentEvent event) {
		stopAnimator();
		if (!isVisible()) {
			return;
		}
		clampSize();
		refreshBounds();
		relayout();
	}
	/**
	 * Only clears the visibility flag when the parent is hidden; it neither removes the panel from
	 * the layered pane nor notifies listeners.
	 */
	private void onComponentHidden(ComponentEvent event) {
		stopAnimator();
		super.setVisible(false);
	}
	/**
	 * All child-changing Container methods throw, so content can only be set through
	 * addSliderContent; internal code uses super.add and super.remove.
	 */
	public Component add(Component comp) {
		throw new UnsupportedOperationException(StringLookup.lookup(blankValue));
	}
	public int getSliderOrientation() {
		return this.orientation;
	}
	/**
	 * The parent may have moved to another window, so the layered pane is resolved again; it can
	 * become null here.
	 */
	private void onHierarchyChanged(HierarchyEvent event) {
		this.layeredPane = findLayeredPane();
	}
	public Container getParentComponent() {
		return this.parentComponent;
	}
	/**
	 * removeFromPanel first drops this component if it is already a child, so it is not added
	 * twice before being placed with its layout constraint.
	 */
	public void addSliderContent(JComponent component) {
		this.sliderContent = component;
		if (this.sliderContent != null) {
			removeFromPanel(this.sliderContent);
			super.add(this.sliderContent, StringLookup.lookup(blankValue));
			relayout();
		} else {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
	}
	/**
	 * Listeners are detached when a hide finishes, before the flag clears; true fires
	 * sliderWillBecomeInvisible and false fires sliderHidden.
	 */
	private void setSliderHiding(boolean sliderHiding) {
		if (!sliderHiding) {
			removeListeners();
		}
		this.sliderHiding = sliderHiding;
		if (sliderHiding) {
			fireWillBecomeInvisible();
		} else {
			fireHidden();
		}
	}
	/**
	 * Walking the list from the end means a listener that removes itself in its callback does not
	 * cause the rest to be skipped.
	 */
	private void fireWillBecomeInvisible() {
		for (int i = this.sliderListeners.size() - 1; i >= 0; --i) {
			((SliderListener) this.sliderListeners.get(i)).sliderWillBecomeInvisible(this.orientation);
		}
	}
	private void onComponentMoved(ComponentEvent event) {
	}
	/**
	 * Only stores the flag while hidden, and it takes effect at the next show; while visible,
	 * toggleDock(false) moves the panel at once.
	 */
	public void setDock(boolean docked) {
		this.docked = docked;
		if (isVisible()) {
			toggleDock(false);
		}
	}
	public void remove(Component component) {
		throw new UnsupportedOperationException(StringLookup.lookup(blankValue));
	}
	public JSliderPanel(int orientation, JComponent parentComponent) {
		this.borderGap = 16;
		this.captionGap = 16;
		this.imageCache = new Hashtable();
		if (parentComponent == null) {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
		if (orientation != LEFT_PANEL && orientation != RIGHT_PANEL && orientation != TOP_PANEL && orientation != BOTTOM_PANEL) {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue) + orientation + StringLookup.lookup(blankValue));
		}
		this.orientation = orientation;
		this.parentComponent = parentComponent;
		initialize();
	}
	public void addSliderListener(SliderListener sL) {
		if (sL == null) {
			return;
		}
		this.sliderListeners.add(sL);
	}
	/**
	 * Example: a floating panel whose dock button is clicked flips docked to true, so
	 * updateDockMode(false, true) runs its branch that moves the panel from the layered pane into
	 * the container. Every failure is printed and nothing reaches the caller.
	 */
	private void toggleDock(boolean fromButton) {
		if (fromButton) {
			this.docked = !this.docked;
		}
		requestFocus();
		try {
			if (this.parentComponent == null) {
				throw new IllegalArgumentException(StringLookup.lookup(blankValue));
			}
			if (!(this.parentComponent instanceof JSliderPanelContainer)) {
				throw new IllegalArgumentException(StringLookup.lookup(blankValue));
			}
			try {
				updateDockMode(!this.docked, this.docked);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				throw new Exception(StringLookup.lookup(blankValue));
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
	// Tracks whether focus moved into this panel and hides it when focus is gained elsewhere
	private void onAwtEvent(AWTEvent event) {
		// mouseInside here records whether the component that gained focus is this panel or lies
		// inside it, found by walking up getParent.
		if (event.getID() == FocusEvent.FOCUS_GAINED) {
			this.mouseInside = false;
			event.getSource();
			if (event.getSource() instanceof Component) {
				Component component = (Component) event.getSource();
				Component parent = component;
				while (component != null) {
					if (parent.equals(this)) {
						this.mouseInside = true;
						break;
					}
					component = parent.getParent();
					parent = component;
				}
			}
			// The first focus-gained event after an animated show only sets the flag again; later
			// ones repaint so the caption and buttons switch between hover and idle looks.
			if (this.focusEventSeen) {
				repaint();
			} else {
				this.focusEventSeen = true;
			}
			if (this.hideWhenLostFocus) {
				// Hides only when no transition is running, the panel is not pinned and focus is
				// outside. Passing the current paintMode means a panel shown with animation also
				// hides with animation, because paintMode stays MODE_ANIMATE after an animated
				// show.
				if (!this.sliderShowing && !this.sliderHiding && !this.pinned && !this.mouseInside) {
					try {
						hideSliderPanel(this.paintMode);
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}
			}
		}
	}
	public Component add(Component comp, int index) {
		throw new UnsupportedOperationException(StringLookup.lookup(blankValue));
	}
	private void fireShown() {
		for (int i = this.sliderListeners.size() - 1; i >= 0; --i) {
			((SliderListener) this.sliderListeners.get(i)).sliderShown(this.orientation);
		}
	}
	/**
	 * Tests a point in panel coordinates against the edge facing the parent's interior. Example
	 * for LEFT_PANEL with width 200 and a right border 5 wide: x from 195 to 205 counts, with y
	 * strictly between 0 and the height. RIGHT_PANEL and BOTTOM_PANEL test near 0 instead.
	 */
	private boolean isOnEdge(Point point, int orientation) {
		int pointX = point.x;
		int pointY = point.y;
		switch (orientation) {
			case LEFT_PANEL:
				int borderRightWidth = this.sliderBorder.getRightBorderWidth();
				if (Math.abs(pointX - this.sliderWidth) > borderRightWidth || pointY <= 0 || pointY >= this.sliderHeight) {
					return false;
				}
				return true;
			case RIGHT_PANEL:
				int borderLeftWidth = this.sliderBorder.getLeftBorderWidth();
				if (Math.abs(pointX) > borderLeftWidth || pointY <= 0 || pointY >= this.sliderHeight) {
					return false;
				}
				return true;
			case TOP_PANEL:
				int borderBottomWidth = this.sliderBorder.getBottomBorderWidth();
				if (Math.abs(pointY - this.sliderHeight) > borderBottomWidth || pointX <= 0 || pointX >= this.sliderWidth) {
					return false;
				}
				return true;
			case BOTTOM_PANEL:
				int borderTopWidth = this.sliderBorder.getTopBorderWidth();
				if (Math.abs(pointY) > borderTopWidth || pointX <= 0 || pointX >= this.sliderWidth) {
					return false;
				}
				return true;
			default:
				return false;
		}
	}
	private void storeDimensions(int width, int height) {
		this.sliderWidth = width;
		this.sliderHeight = height;
	}
	/**
	 * Accepts only MODE_DEFAULT or MODE_ANIMATE; any other value throws.
	 */
	public void setDefaultShowMode(int defaultShowMode) {
		if (defaultShowMode == MODE_DEFAULT) {
			this.defaultShowMode = MODE_DEFAULT;
		} else if (defaultShowMode == MODE_ANIMATE) {
			this.defaultShowMode = MODE_ANIMATE;
		} else {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
	}
	/**
	 * Side panels always take the parent's height and top or bottom panels its width. The other
	 * dimension is capped at the parent's size. If the parent is narrower than the border, it
	 * becomes border width + 1 so a grab edge remains; for example, border 4 and parent width 3
	 * give width 5.
	 */
	private void clampSize() {
		switch (this.orientation) {
			case LEFT_PANEL:
				if (this.parentComponent.getWidth() < this.sliderBorder.getRightBorderWidth()) {
					storeDimensions(this.sliderBorder.getRightBorderWidth() + 1, this.parentComponent.getHeight());
				} else if (this.sliderWidth > this.parentComponent.getWidth()) {
					storeDimensions(this.parentComponent.getWidth(), this.parentComponent.getHeight());
				} else {
					storeDimensions(this.sliderWidth, this.parentComponent.getHeight());
				}
				return;
			case RIGHT_PANEL:
				if (this.parentComponent.getWidth() < this.sliderBorder.getLeftBorderWidth()) {
					storeDimensions(this.sliderBorder.getLeftBorderWidth() + 1, this.parentComponent.getHeight());
				} else if (this.sliderWidth > this.parentComponent.getWidth()) {
					storeDimensions(this.parentComponent.getWidth(), this.parentComponent.getHeight());
				} else {
					storeDimensions(this.sliderWidth, this.parentComponent.getHeight());
				}
				return;
			case TOP_PANEL:
				if (this.parentComponent.getHeight() < this.sliderBorder.getBottomBorderWidth()) {
					storeDimensions(this.parentComponent.getWidth(), this.sliderBorder.getBottomBorderWidth() + 1);
				} else if (this.sliderHeight > this.parentComponent.getHeight()) {
					storeDimensions(this.parentComponent.getWidth(), this.parentComponent.getHeight());
				} else {
					storeDimensions(this.parentComponent.getWidth(), this.sliderHeight);
				}
				return;
			case BOTTOM_PANEL:
				if (this.parentComponent.getHeight() < this.sliderBorder.getTopBorderWidth()) {
					storeDimensions(this.parentComponent.getWidth(), this.sliderBorder.getTopBorderWidth() + 1);
				} else if (this.sliderHeight > this.parentComponent.getHeight()) {
					storeDimensions(this.parentComponent.getWidth(), this.parentComponent.getHeight());
				} else {
					storeDimensions(this.parentComponent.getWidth(), this.sliderHeight);
				}
				return;
		}
	}
	public int getMenuBarPosition() {
		return this.menuBarPosition;
	}
	public boolean isBlockEvents() {
		return this.blockEvents;
	}
	public void removeAll() {
		throw new UnsupportedOperationException(StringLookup.lookup(blankValue));
	}
	public int getSliderWidth() {
		return this.sliderWidth;
	}
	/**
	 * Starts at the parent's parent, so the parent itself is never returned even if it is a
	 * JLayeredPane.
	 */
	private JLayeredPane findLayeredPane() {
		Container comp = this.parentComponent;
		while (comp != null) {
			Container parent = comp.getParent();
			if (parent instanceof JLayeredPane) {
				return (JLayeredPane) parent;
			}
			comp = parent;
		}
		return null;
	}
	/**
	 * Clears animating, which the animator loops test, then waits one frame delay plus 10 ms for
	 * the thread to stop. Returns true if nothing was animating or the thread has ended, and false
	 * if it is still alive, no thread exists, or the wait was interrupted. On the event thread
	 * this blocks it for that wait.
	 */
	private boolean stopAnimator() {
		this.stateName = StringLookup.lookup(blankValue);
		try {
			if (!this.animating) {
				this.stateName = StringLookup.lookup(blankValue);
				return true;
			}
			this.animating = false;
			if (this.animatorThread != null) {
				if (this.animatorThread.isAlive()) {
					Thread.sleep(this.animationDelay + 10);
				}
				if (this.animatorThread.isAlive()) {
					this.stateName = StringLookup.lookup(blankValue);
					return false;
				}
				this.stateName = StringLookup.lookup(blankValue);
				return true;
			}
			this.stateName = StringLookup.lookup(blankValue);
			return false;
		} catch (InterruptedException ignored) {
			this.stateName = StringLookup.lookup(blankValue);
			return false;
		}
	}
	public void removeSliderContent() {
		if (this.sliderContent != null) {
			removeFromPanel(this.sliderContent);
			this.sliderContent = null;
		}
	}
	/**
	 * Any focus request, including those made by the buttons and caption, cuts a running slide
	 * short before passing focus on.
	 */
	public void requestFocus() {
		if (this.animating) {
			stopAnimator();
		}
		super.requestFocus();
	}
	/**
	 * Clamps and lays out the panel first. A docked panel is removed from its container at once. A
	 * floating one is removed at once in MODE_DEFAULT; in MODE_ANIMATE a thread is started, and
	 * that thread clears sliderHiding when it finishes. Any other mode throws.
	 */
	public void hideSliderPanel(int paintMode) throws Exception {
		clampSize();
		refreshBounds();
		relayout();
		if (this.docked) {
			if (this.sliderShowing || this.sliderHiding) {
				return;
			}
			setSliderHiding(true);
			super.setVisible(false);
			((JSliderPanelContainer) this.parentComponent).removeSliderPanel(this);
			setSliderHiding(false);
			this.parentComponent.repaint();
		} else {
			// Runs before the re-entry check, so a floating panel with no layered-pane ancestor
			// throws even while a transition is running.
			ensureLayeredPane();
			if (this.sliderShowing || this.sliderHiding) {
				return;
			}
			setSliderHiding(true);
			if (paintMode == MODE_DEFAULT) {
				this.paintMode = MODE_DEFAULT;
				super.setVisible(false);
				this.layeredPane.remove(this);
				setSliderHiding(false);
			} else if (paintMode == MODE_ANIMATE) {
				// paintMode is switched to MODE_DEFAULT just for this paint call so the normal
				// component painting goes into the image; then MODE_ANIMATE makes later paints
				// draw slices of it.
				this.snapshot = getSnapshotImage(this.sliderWidth, this.sliderHeight);
				this.mouseInside = false;
				this.paintMode = MODE_DEFAULT;
				paint(this.snapshot.getGraphics());
				this.paintMode = MODE_ANIMATE;
				this.animating = true;
				JSliderPanelAnimator animator = new JSliderPanelAnimator();
				this.animatorThread = new Thread(animator);
				this.animatorThread.start();
			} else {
				throw new IllegalArgumentException(StringLookup.lookup(blankValue));
			}
		}
	}
	private void removeListeners() {
		if (this.parentComponent != null) {
			if (this.componentListener != null) {
				this.parentComponent.removeComponentListener(this.componentListener);
			}
			if (this.hierarchyListener != null) {
				this.parentComponent.removeHierarchyListener(this.hierarchyListener);
			}
		}
		if (this.awtListener != null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this.awtListener);
		}
	}
	public boolean isMenuBarVisible() {
		return this.menuBarVisible;
	}
	/**
	 * For the first show, where the size is still -1, takes the content's preferred size along the
	 * sliding axis; the other axis follows the parent. Both are then capped, for example a
	 * preferred width of 300 in a parent 250 wide gives 250. A null sliderContent throws here, and
	 * showSliderPanel catches and prints that.
	 */
	private void computeSize() {
		switch (this.orientation) {
			case LEFT_PANEL:
				if (this.sliderWidth == -1) {
					this.sliderWidth = this.sliderContent.getPreferredSize().width;
				}
				this.sliderHeight = this.parentComponent.getHeight();
				break;
			case RIGHT_PANEL:
				if (this.sliderWidth == -1) {
					this.sliderWidth = this.sliderContent.getPreferredSize().width;
				}
				this.sliderHeight = this.parentComponent.getHeight();
				break;
			case TOP_PANEL:
				this.sliderWidth = this.parentComponent.getWidth();
				if (this.sliderHeight == -1) {
					this.sliderHeight = this.sliderContent.getPreferredSize().height;
				}
				break;
			case BOTTOM_PANEL:
				this.sliderWidth = this.parentComponent.getWidth();
				if (this.sliderHeight == -1) {
					this.sliderHeight = this.sliderContent.getPreferredSize().height;
				}
				break;
		}
		if (this.sliderWidth > this.parentComponent.getWidth()) {
			this.sliderWidth = this.parentComponent.getWidth();
		}
		if (this.sliderHeight > this.parentComponent.getHeight()) {
			this.sliderHeight = this.parentComponent.getHeight();
		}
	}
	private void fireAnimationStopped() {
		for (int i = this.sliderListeners.size() - 1; i >= 0; --i) {
			((SliderListener) this.sliderListeners.get(i)).sliderAnimationStoped(this.orientation);
		}
	}
	/**
	 * A drag starts only if the last mouseMoved left the pointer over the resize edge.
	 */
	private void onMousePressed(MouseEvent mouseEvent) {
		if (!this.active || !this.onResizeEdge) {
			return;
		}
		this.dragging = true;
	}
	private void addGridComponent(Container container, Component c, int x, int y, int w, int h, int gridW, int gridH, double weightx, double weighty, int top, int left, int right, int bottom) {
		GridBagConstraints gbC = new GridBagConstraints();
		gbC.gridx = x;
		gbC.gridy = y;
		gbC.gridwidth = w;
		gbC.gridheight = h;
		gbC.fill = gridW;
		gbC.anchor = gridH;
		gbC.weightx = weightx;
		gbC.weighty = weighty;
		gbC.insets = new Insets(top, left, bottom, right);
		GridBagLayout gbLayout = (GridBagLayout) container.getLayout();
		gbLayout.setConstraints(c, gbC);
		container.add(c);
	}
	/**
	 * Ignored while a transition runs. When floating, the cursor is also set on the layered pane,
	 * not only on this panel.
	 */
	private void updateCursor(MouseEvent mouseEvent) {
		if (!this.active || this.sliderHiding || this.sliderShowing) {
			return;
		}
		if (isOnEdge(mouseEvent.getPoint(), this.orientation)) {
			this.onResizeEdge = true;
			setCursor(getEdgeCursor(this.orientation));
			if (!this.docked) {
				this.layeredPane.setCursor(getEdgeCursor(this.orientation));
			}
		} else {
			this.onResizeEdge = false;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if (!this.docked) {
				this.layeredPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	public boolean isSliderShowing() {
		return this.sliderShowing;
	}
	public int getSliderHeight() {
		return this.sliderHeight;
	}
	public void hideSliderPanel() throws Exception {
		hideSliderPanel(this.defaultHideMode);
	}
	/**
	 * The normal path also refreshes the button icons and visibility on every paint. The animated
	 * path draws only the revealed slice; if MODE_ANIMATE is set but no animation runs and a
	 * snapshot exists, nothing is drawn.
	 */
	public void paint(Graphics g) {
		if (this.paintMode == MODE_DEFAULT || this.snapshot == null) {
			updateButtons();
			super.paint(g);
		} else if (this.paintMode == MODE_ANIMATE && this.animating) {
			// draw the visible part of the snapshot for the current animation step
			switch (this.orientation) {
				case LEFT_PANEL:
					// Example for LEFT_PANEL with width 200 and position 60: source columns 140 to
					// 200 of the snapshot are drawn at 0 to 60, so the panel's inner edge appears
					// to slide out from the parent's left edge.
					g.drawImage(this.snapshot, 0, 0, this.animationPosition, this.parentComponent.getHeight(), this.sliderWidth - this.animationPosition, 0, this.sliderWidth, this.parentComponent.getHeight(), this);
					break;
				case RIGHT_PANEL:
					// RIGHT_PANEL draws the snapshot's leftmost columns at the right end, so its
					// inner edge slides in from the right; the top and bottom cases do the same
					// vertically.
					g.drawImage(this.snapshot, this.sliderWidth - this.animationPosition, 0, this.sliderWidth, this.parentComponent.getHeight(), 0, 0, this.animationPosition, this.parentComponent.getHeight(), this);
					break;
				case TOP_PANEL:
					g.drawImage(this.snapshot, 0, 0, this.parentComponent.getWidth(), this.animationPosition, 0, this.sliderHeight - this.animationPosition, this.parentComponent.getWidth(), this.sliderHeight, this);
					break;
				case BOTTOM_PANEL:
					g.drawImage(this.snapshot, 0, this.sliderHeight - this.animationPosition, this.parentComponent.getWidth(), this.sliderHeight, 0, 0, this.parentComponent.getWidth(), this.animationPosition, this);
					break;
			}
		}
	}
	private void fireWillBecomeVisible() {
		for (int i = this.sliderListeners.size() - 1; i >= 0; --i) {
			((SliderListener) this.sliderListeners.get(i)).sliderWillBecomeVisible(this.orientation);
		}
	}
	/**
	 * Goes through applyBounds, which throws IllegalComponentStateException if the parent is not
	 * showing.
	 */
	public void setSliderWidth(int width) {
		this.sliderWidth = width;
		clampSize();
		refreshBounds();
		relayout();
	}
	/**
	 * Resizes from a drag of the inner edge, with mouse coordinates relative to the panel, and
	 * lays out again afterwards.
	 */
	private void resizeByDrag(MouseEvent mouseEvent) {
		if (!this.active || this.sliderHiding || this.sliderShowing || !this.dragging) {
			return;
		}
		switch (this.orientation) {
			case LEFT_PANEL:
				if (mouseEvent.getX() > this.sliderBorder.getRightBorderWidth() && mouseEvent.getX() < this.parentComponent.getWidth() - this.sliderBorder.getRightBorderWidth()) {
					// Example: right border 4 and mouse x 150 give a new width of 154; at or left
					// of the border the width snaps to the border width.
					applyBounds(mouseEvent.getX() + this.sliderBorder.getRightBorderWidth(), this.parentComponent.getHeight());
				} else if (mouseEvent.getX() <= this.sliderBorder.getRightBorderWidth()) {
					applyBounds(this.sliderBorder.getRightBorderWidth(), this.parentComponent.getHeight());
				} else if (mouseEvent.getX() >= this.parentComponent.getWidth()) {
					applyBounds(this.parentComponent.getWidth(), this.parentComponent.getHeight());
				}
				break;
			case RIGHT_PANEL:
				if (this.sliderWidth - mouseEvent.getX() > this.sliderBorder.getLeftBorderWidth() && this.sliderWidth - mouseEvent.getX() + this.sliderBorder.getLeftBorderWidth() < this.parentComponent.getWidth()) {
					// The distance from the panel's right end is width minus x; for example width
					// 200, x 50 and a 4 px border give 150 + 2 = 152.
					applyBounds(this.sliderWidth - mouseEvent.getX() + this.sliderBorder.getLeftBorderWidth() / 2, this.parentComponent.getHeight());
				} else if (this.sliderWidth - mouseEvent.getX() <= this.sliderBorder.getLeftBorderWidth()) {
					applyBounds(this.sliderBorder.getLeftBorderWidth(), this.parentComponent.getHeight());
				} else if (this.sliderWidth - mouseEvent.getX() >= this.parentComponent.getWidth()) {
					applyBounds(this.parentComponent.getWidth(), this.parentComponent.getHeight());
				}
				break;
			case TOP_PANEL:
				int PAGE_HEIGHT = 16;
				int menuOffset = 0;
				// When the menu bar is on top, the drag cannot move the edge into the 16 px menu
				// row; dragging into it snaps the height to the border width.
				if (this.menuBarPosition == MENU_BAR_POSITION_TOP) {
					menuOffset = PAGE_HEIGHT;
				}
				if (mouseEvent.getY() > this.sliderBorder.getBottomBorderWidth() + menuOffset && mouseEvent.getY() < this.parentComponent.getHeight() - this.sliderBorder.getBottomBorderWidth()) {
					applyBounds(this.parentComponent.getWidth(), mouseEvent.getY() + this.sliderBorder.getBottomBorderWidth() / 2);
				} else if (mouseEvent.getY() <= this.sliderBorder.getBottomBorderWidth() + menuOffset) {
					applyBounds(this.parentComponent.getWidth(), this.sliderBorder.getBottomBorderWidth());
				} else if (mouseEvent.getY() >= this.parentComponent.getHeight() - this.sliderBorder.getBottomBorderWidth()) {
					applyBounds(this.parentComponent.getWidth(), this.parentComponent.getHeight());
				}
				break;
			case BOTTOM_PANEL:
				int PAGE_HEIGHT2 = 16;
				int menuOffset2 = 0;
				// Same as the top case, but measured from the panel's bottom and with the menu bar
				// reserve applied when it sits at the bottom.
				if (this.menuBarPosition == MENU_BAR_POSITION_BOTTOM) {
					menuOffset2 = PAGE_HEIGHT2;
				}
				if (this.sliderHeight - mouseEvent.getY() > this.sliderBorder.getTopBorderWidth() + menuOffset2 && this.sliderHeight - mouseEvent.getY() + this.sliderBorder.getTopBorderWidth() < this.parentComponent.getHeight()) {
					applyBounds(this.parentComponent.getWidth(), this.sliderHeight - mouseEvent.getY() + this.sliderBorder.getTopBorderWidth() / 2);
				} else if (this.sliderHeight - mouseEvent.getY() <= this.sliderBorder.getTopBorderWidth() + menuOffset2) {
					applyBounds(this.parentComponent.getWidth(), this.sliderBorder.getTopBorderWidth());
				} else if (this.sliderHeight - mouseEvent.getY() + this.sliderBorder.getTopBorderWidth() >= this.parentComponent.getHeight()) {
					applyBounds(this.parentComponent.getWidth(), this.parentComponent.getHeight());
				}
				break;
		}
		relayout();
	}
	/**
	 * Preparation errors, such as a missing layered pane or missing content, are printed and the
	 * method returns without changing state or firing listeners. A docked panel also needs a
	 * layered-pane ancestor because ensureLayeredPane always runs.
	 */
	public void showSliderPanel(int showMode) throws Exception {
		try {
			ensureLayeredPane();
			computeSize();
			clampSize();
			relayout();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return;
		}
		if (this.docked) {
			if (this.sliderShowing || this.sliderHiding) {
				return;
			}
			setSliderShowing(true);
			((JSliderPanelContainer) this.parentComponent).addSliderPanel(this);
			super.setVisible(true);
			requestFocus();
			setSliderShowing(false);
		} else {
			if (this.sliderShowing || this.sliderHiding) {
				return;
			}
			setSliderShowing(true);
			if (showMode == MODE_DEFAULT) {
				this.paintMode = MODE_DEFAULT;
				if (this.orientation == LEFT_PANEL || this.orientation == RIGHT_PANEL) {
					// Index 0 puts the panel in front of other components in the popup layer.
					this.layeredPane.add(this, JLayeredPane.POPUP_LAYER, 0);
				}
				if (this.orientation == TOP_PANEL || this.orientation == BOTTOM_PANEL) {
					this.layeredPane.add(this, JLayeredPane.POPUP_LAYER, 0);
				}
				refreshBounds();
				relayout();
				super.setVisible(true);
				requestFocus();
				setSliderShowing(false);
			} else if (showMode == MODE_ANIMATE) {
				if (this.orientation == LEFT_PANEL || this.orientation == RIGHT_PANEL) {
					this.layeredPane.add(this, JLayeredPane.POPUP_LAYER, 0);
				}
				if (this.orientation == TOP_PANEL || this.orientation == BOTTOM_PANEL) {
					this.layeredPane.add(this, JLayeredPane.POPUP_LAYER, 0);
				}
				// The panel is added and sized before the snapshot is taken, so the image holds
				// its final layout even though it is still invisible.
				refreshBounds();
				relayout();
				// Called while animating is still false, so this call does not stop anything; the
				// same holds for the one after super.setVisible.
				requestFocus();
				this.snapshot = getSnapshotImage(this.sliderWidth, this.sliderHeight);
				this.paintMode = MODE_DEFAULT;
				paint(this.snapshot.getGraphics());
				this.paintMode = MODE_ANIMATE;
				// Made visible only after paintMode is MODE_ANIMATE, so the first paints draw
				// slices instead of the full panel.
				super.setVisible(true);
				this.focusEventSeen = false;
				requestFocus();
				this.animating = true;
				JSliderPanelAnimator animator = new JSliderPanelAnimator();
				this.animatorThread = new Thread(animator);
				this.animatorThread.start();
			} else {
				throw new IllegalArgumentException(StringLookup.lookup(blankValue));
			}
		}
	}
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError; as an Error it passes straight out
	 * of the static icon initializers that call this.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * Converts the parent's screen location into layered-pane coordinates; getLocationOnScreen
	 * needs a showing parent, hence the check. Example for RIGHT_PANEL: parent at x 10 in the
	 * layered pane, 500 wide, slider 150 gives x = 10 + 500 - 150 = 360.
	 */
	private void applyBounds(int sliderWidth, int sliderHeight) {
		ensureLayeredPane();
		if (!this.parentComponent.isShowing()) {
			throw new IllegalComponentStateException(StringLookup.lookup(blankValue));
		}
		// Resizing during a transition stops the animation first, so it does not keep drawing a
		// snapshot of the old size.
		if (this.sliderShowing || this.sliderHiding) {
			stopAnimator();
		}
		this.sliderWidth = sliderWidth;
		this.sliderHeight = sliderHeight;
		switch (this.orientation) {
			case LEFT_PANEL:
				setBounds(this.parentComponent.getLocationOnScreen().x - this.layeredPane.getLocationOnScreen().x, this.parentComponent.getLocationOnScreen().y - this.layeredPane.getLocationOnScreen().y, this.sliderWidth, this.sliderHeight);
				break;
			case RIGHT_PANEL:
				setBounds(this.parentComponent.getLocationOnScreen().x - this.layeredPane.getLocationOnScreen().x + this.parentComponent.getWidth() - this.sliderWidth, this.parentComponent.getLocationOnScreen().y - this.layeredPane.getLocationOnScreen().y, this.sliderWidth, this.sliderHeight);
				break;
			case TOP_PANEL:
				setBounds(this.parentComponent.getLocationOnScreen().x - this.layeredPane.getLocationOnScreen().x, this.parentComponent.getLocationOnScreen().y - this.layeredPane.getLocationOnScreen().y, this.sliderWidth, this.sliderHeight);
				break;
			case BOTTOM_PANEL:
				setBounds(this.parentComponent.getLocationOnScreen().x - this.layeredPane.getLocationOnScreen().x, this.parentComponent.getLocationOnScreen().y - this.layeredPane.getLocationOnScreen().y + this.parentComponent.getHeight() - this.sliderHeight, this.sliderWidth, this.sliderHeight);
				break;
		}
	}
	private void fireAnimationStarted() {
		for (int i = this.sliderListeners.size() - 1; i >= 0; --i) {
			((SliderListener) this.sliderListeners.get(i)).sliderAnimationStarted(this.orientation);
		}
	}
	public void setDefaultHideMode(int defaultHideMode) {
		if (defaultHideMode == MODE_DEFAULT) {
			this.defaultHideMode = MODE_DEFAULT;
		} else if (defaultHideMode == MODE_ANIMATE) {
			this.defaultHideMode = MODE_ANIMATE;
		} else {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
		this.defaultHideMode = defaultHideMode;
	}
	public void setPin(boolean isPinned) {
		this.pinned = isPinned;
		if (isVisible()) {
			repaint();
		}
	}
	public void setMenuBarVisible(boolean menuBarVisible) {
		this.menuBarVisible = menuBarVisible;
		this.menuBarPanel.setVisible(menuBarVisible);
	}
	/**
	 * Removes the menu bar and adds it back with the constraint for the new position; values other
	 * than the two constants are stored too.
	 */
	public void setMenuBarPosition(int menuPos) {
		this.menuBarPosition = menuPos;
		removeFromPanel(this.menuBarPanel);
		if (menuPos == MENU_BAR_POSITION_TOP) {
			super.add(this.menuBarPanel, StringLookup.lookup(blankValue));
		} else if (menuPos == MENU_BAR_POSITION_BOTTOM) {
			super.add(this.menuBarPanel, StringLookup.lookup(blankValue));
		} else {
			super.add(this.menuBarPanel, StringLookup.lookup(blankValue));
		}
	}
	/**
	 * A docked panel is laid out by its container, so the parent is validated; a floating one lays
	 * itself out.
	 */
	private void relayout() {
		if (this.docked) {
			this.parentComponent.validate();
			this.parentComponent.doLayout();
		} else {
			validate();
			doLayout();
		}
	}
	/**
	 * toggleDock passes the old docked state inverted as the first argument and the new state as
	 * the second, so equal arguments mean no change. The panel moves only while visible; a hidden
	 * panel picks up the flag at its next show. Requires a cached layered pane even when docking.
	 */
	private void updateDockMode(boolean docked, boolean panel) throws Exception {
		if (this.parentComponent == null) {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
		if (this.layeredPane == null) {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
		if (!(this.parentComponent instanceof JSliderPanelContainer)) {
			throw new IllegalArgumentException(StringLookup.lookup(blankValue));
		}
		if (docked && panel || !docked && !panel) {
			return;
		}
		if (!docked && panel) {
			if (this.animating) {
				stopAnimator();
			}
			if (isVisible()) {
				this.layeredPane.remove(this);
				((JSliderPanelContainer) this.parentComponent).addSliderPanel(this);
			}
		}
		if (docked && !panel) {
			if (this.animating) {
				stopAnimator();
			}
			if (isVisible()) {
				((JSliderPanelContainer) this.parentComponent).removeSliderPanel(this);
				// computeSize runs again because the container may have laid the panel out at
				// another size; side panels go to popup-layer index 1 here.
				computeSize();
				if (this.orientation == LEFT_PANEL || this.orientation == RIGHT_PANEL) {
					this.layeredPane.add(this, JLayeredPane.POPUP_LAYER, 1);
				}
				if (this.orientation == TOP_PANEL || this.orientation == BOTTOM_PANEL) {
					this.layeredPane.add(this, JLayeredPane.POPUP_LAYER, 0);
				}
				refreshBounds();
				validate();
				doLayout();
				requestFocus();
			}
		}
	}
	public Component add(String name, Component comp) {
		throw new UnsupportedOperationException(StringLookup.lookup(blankValue));
	}
	/**
	 * Only null or a SliderPanelBorder is accepted. Hit testing and clamping use the sliderBorder
	 * field set in initialize, not the border installed here.
	 */
	public void setBorder(Border border) {
		if (border == null) {
			super.setBorder(border);
		} else if (border instanceof SliderPanelBorder) {
			super.setBorder(border);
		} else {
			throw new UnsupportedOperationException(StringLookup.lookup(blankValue) + border.getClass().toString());
		}
	}
	public String getSliderCaption() {
		return this.sliderCaption;
	}
	/**
	 * Listeners are attached before the flag is set and before sliderWillBecomeVisible fires;
	 * false fires sliderShown.
	 */
	private void setSliderShowing(boolean showState) {
		if (showState) {
			addListeners();
		}
		this.sliderShowing = showState;
		if (showState) {
			fireWillBecomeVisible();
		} else {
			fireShown();
		}
	}
	/**
	 * When true, the global input listener in initialize consumes key and mouse events while an
	 * animation runs.
	 */
	private boolean blockEvents;
	/**
	 * Thread running the current JSliderPanelAnimator; stopAnimator checks isAlive on it.
	 */
	private Thread animatorThread;
	public void add(Component comp, Object constraints) {
		throw new UnsupportedOperationException(StringLookup.lookup(blankValue));
	}
	public void add(Component comp, Object constraints, int index) {
		throw new UnsupportedOperationException(StringLookup.lookup(blankValue));
	}
	/**
	 * True while focus is inside the panel, as set by onAwtEvent, and after an animated show; it
	 * selects hover icons and the blue caption gradient.
	 */
	private boolean mouseInside;

	/**
	 * Walks the children backwards so removing by index does not shift entries not yet checked; it
	 * removes every occurrence.
	 */
	private void removeFromPanel(Component c) {
		Component[] components = super.getComponents();
		for (int j = components.length; --j >= 0;) {
			if (components[j] == c) {
				super.remove(j);
			}
		}
	}
	public void removeSliderListener(SliderListener sL) {
		if (sL == null) {
			return;
		}
		this.sliderListeners.remove(sL);
	}
	public void setSliderHeight(int height) {
		this.sliderHeight = height;
		clampSize();
		refreshBounds();
		relayout();
	}
	private void onComponentShown(ComponentEvent event) {
		stopAnimator();
	}
	public boolean isHideSliderWhenLostFocus() {
		return this.hideWhenLostFocus;
	}
	public void setBlockEvents(boolean blockEvents) {
		this.blockEvents = blockEvents;
	}
	private void fireHidden() {
		for (int i = this.sliderListeners.size() - 1; i >= 0; --i) {
			((SliderListener) this.sliderListeners.get(i)).sliderHidden(this.orientation);
		}
	}
	private void onDockButton() {
		toggleDock(true);
	}
	/**
	 * requestFocus stops any running animation first, then the panel hides in its current paint
	 * mode.
	 */
	private void onCloseButton() {
		requestFocus();
		try {
			hideSliderPanel(this.paintMode);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
	public boolean isSliderHiding() {
		return this.sliderHiding;
	}
	public void remove(int index) {
		throw new UnsupportedOperationException(StringLookup.lookup(blankValue));
	}
	/**
	 * Images are held only weakly, so the garbage collector may drop them; a cleared entry is
	 * removed and a new ARGB image of the requested size is cached.
	 */
	private BufferedImage getSnapshotImage(int w, int h) {
		WeakReference imageReference = (WeakReference) this.imageCache.get(StringLookup.lookup(blankValue) + w + StringLookup.lookup(blankValue) + h);
		if (imageReference != null && imageReference.get() == null) {
			this.imageCache.remove(StringLookup.lookup(blankValue) + w + StringLookup.lookup(blankValue) + h);
		}
		if (imageReference != null && imageReference.get() != null) {
			return (BufferedImage) imageReference.get();
		} else {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			if (image != null) {
				this.imageCache.put(StringLookup.lookup(blankValue) + w + StringLookup.lookup(blankValue) + h, new WeakReference(image));
			}
			return image;
		}
	}
	public boolean isPin() {
		return this.pinned;
	}
	/**
	 * Enables the dock button only when the parent is a JSliderPanelContainer, applies the show
	 * flags, and picks hover or idle icons from mouseInside.
	 */
	private void updateButtons() {
		this.dockButton.setEnabled(this.parentComponent instanceof JSliderPanelContainer);
		this.dockButton.setVisible(this.showDockButton);
		this.pinButton.setVisible(this.showPinButton);
		this.closeButton.setVisible(this.showCloseButton);
		if (this.mouseInside) {
			if (this.docked) {
				this.dockButton.setIcon(dockedHoverIcon);
				this.dockButton.setToolTipText(StringLookup.lookup(blankValue));
			} else {
				this.dockButton.setIcon(undockedHoverIcon);
				this.dockButton.setToolTipText(StringLookup.lookup(blankValue));
			}
			if (this.pinned) {
				this.pinButton.setIcon(pinnedHoverIcon);
				this.pinButton.setToolTipText(StringLookup.lookup(blankValue));
			} else {
				this.pinButton.setIcon(unpinnedHoverIcon);
				this.pinButton.setToolTipText(StringLookup.lookup(blankValue));
			}
			this.closeButton.setIcon(closeHoverIcon);
			this.closeButton.setToolTipText(StringLookup.lookup(blankValue));
		} else {
			if (this.docked) {
				this.dockButton.setIcon(dockedIcon);
				this.dockButton.setToolTipText(StringLookup.lookup(blankValue));
			} else {
				this.dockButton.setIcon(undockedIcon);
				this.dockButton.setToolTipText(StringLookup.lookup(blankValue));
			}
			if (this.pinned) {
				this.pinButton.setIcon(pinnedIcon);
				this.pinButton.setToolTipText(StringLookup.lookup(blankValue));
			} else {
				this.pinButton.setIcon(unpinnedIcon);
				this.pinButton.setToolTipText(StringLookup.lookup(blankValue));
			}
			this.closeButton.setIcon(closeIcon);
			this.closeButton.setToolTipText(StringLookup.lookup(blankValue));
		}
	}
	/**
	 * Sets the defaults and builds the menu bar. With 10 ms delay and 30 px steps, a 300 px panel
	 * slides in 11 frames of at least 10 ms each. The panel starts hidden with size -1 until the
	 * first show.
	 */
	private void initialize() {
		this.docked = false;
		this.pinned = false;
		this.active = true;
		this.menuBarVisible = true;
		this.showDockButton = true;
		this.showPinButton = true;
		this.showCloseButton = true;
		this.hideWhenLostFocus = true;
		this.animationDelay = 10;
		this.animationSteps = 30;
		this.defaultShowMode = MODE_DEFAULT;
		this.defaultHideMode = MODE_DEFAULT;
		this.menuBarPosition = MENU_BAR_POSITION_TOP;
		this.paintMode = MODE_DEFAULT;
		this.focusEventSeen = true;
		this.blockEvents = true;
		this.sliderListeners = new Vector();
		setLayout(new BorderLayout());
		setOpaque(true);
		this.sliderBorder = new SliderPanelBorder(this.orientation);
		setBorder(this.sliderBorder);
		this.menuBarPanel = new JPanel(new BorderLayout());
		// Paints a gradient background and bold 12 pt text, clipped by layoutCompoundLabel to the
		// bounds minus 10 px and drawn at x 8, centred vertically with the font's ascent and
		// descent.
		this.captionLabel = new JLabel() {
			protected void paintComponent(Graphics g) {
				if (mouseInside) {
					QuickGradientPaint backPaint = new QuickGradientPaint(hoverStartColor, hoverEndColor, false);
					Graphics2D g2D = (Graphics2D) g;
					g2D.setPaint(backPaint);
					g.fillRect(0, 0, getSize().width, getSize().height);
					g.setColor(Color.black);
				} else {
					QuickGradientPaint backPaint = new QuickGradientPaint(idleStartColor, idleEndColor, false);
					Graphics2D g2D = (Graphics2D) g;
					g2D.setPaint(backPaint);
					g.fillRect(0, 0, getSize().width, getSize().height);
					g.setColor(Color.white);
				}
				Font origFont = g.getFont();
				g.setFont(getFont().deriveFont(Font.BOLD, 12f));
				Rectangle viewRect = getBounds();
				Rectangle textRect = getBounds();
				Rectangle iconRect = getBounds();
				viewRect.width -= 10;
				String clippedText = SwingUtilities.layoutCompoundLabel(this, g.getFontMetrics(), getText(), null, getVerticalAlignment(), getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), viewRect, iconRect, textRect, getIconTextGap());
				Font f = getFont();
				Graphics2D g2D = (Graphics2D) g;
				LineMetrics lm = f.getLineMetrics(getText(), g2D.getFontRenderContext());
				g.drawString(clippedText, 8, (int) ((getHeight() + lm.getAscent() - lm.getDescent()) / 2));
				g.setFont(origFont);
			}
		};
		this.captionLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Resolves to the panel's requestFocus, so pressing the caption moves focus into
				// the panel and stops any animation.
				requestFocus();
				super.mousePressed(e);
			}
		});
		this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		this.dockButton = new JButton();
		this.dockButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JSliderPanel.this.onDockButton();
			}
		});
		this.pinButton = new JButton();
		this.pinButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				togglePin();
			}
		});
		this.closeButton = new JButton();
		this.closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JSliderPanel.this.onCloseButton();
			}
		});
		this.dockButton.setPreferredSize(new Dimension(16, 16));
		this.dockButton.setFocusPainted(false);
		this.dockButton.setBorderPainted(false);
		this.pinButton.setPreferredSize(new Dimension(16, 16));
		this.pinButton.setFocusPainted(false);
		this.pinButton.setBorderPainted(false);
		this.closeButton.setPreferredSize(new Dimension(16, 16));
		this.closeButton.setFocusPainted(false);
		this.closeButton.setBorderPainted(false);
		this.buttonPanel.add(this.dockButton);
		this.buttonPanel.add(this.pinButton);
		this.buttonPanel.add(this.closeButton);
		this.menuBarPanel.add(this.captionLabel, StringLookup.lookup(blankValue));
		this.menuBarPanel.add(this.buttonPanel, StringLookup.lookup(blankValue));
		// The 16 px height matches the menu row that resizeByDrag keeps clear.
		this.menuBarPanel.setPreferredSize(new Dimension(getPreferredSize().width, 16));
		updateButtons();
		if (this.menuBarPosition == MENU_BAR_POSITION_TOP) {
			super.add(this.menuBarPanel, StringLookup.lookup(blankValue));
		} else if (this.menuBarPosition == MENU_BAR_POSITION_BOTTOM) {
			super.add(this.menuBarPanel, StringLookup.lookup(blankValue));
		} else {
			super.add(this.menuBarPanel, StringLookup.lookup(blankValue));
		}
		// Uses the superclass setVisible so construction does not run the hide logic of the
		// override.
		super.setVisible(false);
		this.onResizeEdge = false;
		this.dragging = false;
		this.sliderWidth = -1;
		this.sliderHeight = -1;
		// Can be null if the parent is not yet inside a layered pane; ensureLayeredPane tries
		// again later.
		this.layeredPane = findLayeredPane();
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent mouseEvent) {
				resizeByDrag(mouseEvent);
			}
			public void mouseMoved(MouseEvent mouseEvent) {
				updateCursor(mouseEvent);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent mouseEvent) {
				onMouseEntered(mouseEvent);
			}
			public void mouseExited(MouseEvent mouseEvent) {
				onMouseExited(mouseEvent);
			}
			public void mousePressed(MouseEvent mouseEvent) {
				onMousePressed(mouseEvent);
			}
			public void mouseReleased(MouseEvent mouseEvent) {
				onMouseReleased(mouseEvent);
			}
		});
		// swallows key and mouse input while an animation runs, if blocking is enabled
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (blockEvents && animating && (event instanceof InputEvent)) {
					((InputEvent) event).consume();
				}
			}
		}, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		relayout();
	}
	/**
	 * Ends any drag; the cursor is reset only if the pointer is no longer over the resize edge.
	 */
	private void onMouseReleased(MouseEvent mouseEvent) {
		if (!this.active) {
			return;
		}
		this.dragging = false;
		if (!isOnEdge(mouseEvent.getPoint(), this.orientation)) {
			this.onResizeEdge = false;
			setCursor(Cursor.getDefaultCursor());
			if (!this.docked) {
				this.layeredPane.setCursor(Cursor.getDefaultCursor());
			}
		}
	}
	/**
	 * During a drag the resize cursor is kept even when the pointer leaves the panel.
	 */
	private void onMouseExited(MouseEvent mouseEvent) {
		if (!this.active || this.dragging) {
			return;
		}
		if (!this.docked) {
			setCursor(Cursor.getDefaultCursor());
			this.layeredPane.setCursor(Cursor.getDefaultCursor());
		} else {
			setCursor(Cursor.getDefaultCursor());
		}
	}
	private void onMouseEntered(MouseEvent mouseEvent) {
	}
	public void showSliderPanel() throws Exception {
		showSliderPanel(this.defaultShowMode);
	}
	public boolean isDock() {
		return this.docked;
	}
}
