/*
 * Moves one JToolBar between a docked place in a ToolbarDockLayout container and a floating
 * JDialog, driven by mouse drags on the toolbar. The constructor reinstalls the toolbar's UI so
 * that the mouse listeners the UI adds are replaced by a ToolBarDragListener. While a drag is in
 * progress, that listener shows a DraggingWindow as drop feedback. On release it either docks the
 * toolbar into the DockArea under the pointer or floats it in a dialog centred at the pointer.
 * Edge, row and index are kept in one ToolBarDockConstraints object that dockAt writes and the
 * getters read, so closing the float dialog docks the toolbar back where it last was. The float
 * dialog and the dragging window are created lazily, and only once the layout's container has a
 * window ancestor.
 */
package com.garvarix.asc.xmlbars.toolbar.layouts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;

import unnamed.StringLookup;

class ToolBarFloatManager {
	
	public static final String EMPTY = "";
	/**
	 * This class is responsible for drawing the temporary 'dragging' toolbar's window.
	 */
	private class DraggingWindow extends JWindow {
		/**
		 * Border and background pairs for the two feedback states; active means the pointer is
		 * over a DockArea that can take the drop and Ctrl is not held.
		 */
		private Border inactiveBorder = null;
		private Border activeBorder = null;
		private Color inactiveBackground = null;
		private Color activeBackground = null;
		/**
		 * Fills the whole window and carries the state's border and background, so the window
		 * itself is the visible feedback.
		 */
		private JPanel panel = null;
		private final ToolBarFloatManager owner;
		
		
		public void hideWindow() {
			setVisible(false);
		}
		private void moveCentered(Point location) {
			setLocation(location.x-getWidth()/2, location.y-getHeight()/2);
		}
		
		/**
		 * Measures the size of the toolbar's components laid out in the given
		 * orientation: horizontal or vertical.
		 */
		private Dimension measureSize(int alignment) {
			Component[] components = owner.toolBar.getComponents();
			int width = 0, height = 0;
			Dimension size = null;
			// Sums preferred sizes along the orientation and takes the largest size across it; for
			// example, components of 24x20 and 30x22 give 54x22 horizontally and 30x42 vertically.
			for (int i = 0; i < components.length; i++) {
				size = components[i].getPreferredSize();
				if (alignment == SwingConstants.HORIZONTAL) {
					width += size.width;
					height = Math.max(height, size.height);
				} else {
					width = Math.max(width, size.width);
					height += size.height;
				}
			}
			return new Dimension(width, height);
		}
		
		public DraggingWindow(Window owner) {
			// Owned by the docking container's window, which getDraggingWindow finds before
			// building this.
			super(owner);
			this.owner = ToolBarFloatManager.this;
			
			// Load and store the colors for the different states.
			Color color1 = UIManager.getColor(StringLookup.lookup(""));
			Color color2 = UIManager.getColor(StringLookup.lookup(""));
			// Falls back to fixed colors when the look and feel has no value for the looked-up
			// keys.
			if (color1 == null) {
				color1 = Color.darkGray;
			}
			if (color2 == null) {
				color2 = Color.yellow;
			}
			inactiveBorder = BorderFactory.createLineBorder(color1, 3);
			activeBorder = BorderFactory.createLineBorder(color2, 3);
			
			panel = new JPanel();
			panel.setOpaque(true);
			color1 = UIManager.getColor(StringLookup.lookup(""));
			color2 = UIManager.getColor(StringLookup.lookup(""));
			
			// Without a look-and-feel value, both states fall back to the panel's default
			// background, so only the borders tell them apart.
			if (color1 == null) {
				color1 = panel.getBackground();
			}
			if (color2 == null) {
				color2 = panel.getBackground();
			}
			inactiveBackground = color1;
			activeBackground = color2;
			
			getContentPane().setLayout(new BorderLayout());
			// The content pane uses BorderLayout, so the panel is stretched over the window.
			getContentPane().add(panel, StringLookup.lookup(""));
		}
		
		/**
		 * Gets the 'center' point of the window area.
		 * @return the 'center', which result from location+size division by two.
		 *
		 */
		private Point getCenter() {
			// getLocation returns a fresh Point, so adding the half sizes does not move the
			// window.
			Point point = getLocation();
			point.x += getWidth()/2;
			point.y += getHeight()/2;
			return point;
		}
		public void showAt(Point center, boolean active, int alignment) {
			// The first move uses the old size; the second call below recentres after the resize,
			// so the window's centre stays on the pointer.
			moveCentered(center);
			// When inactive, the window takes the horizontal shape regardless of the area,
			// matching floatAt, which always floats the toolbar horizontally.
			setSize(measureSize(active ? alignment : SwingConstants.HORIZONTAL));
			panel.setBorder(active ? activeBorder : inactiveBorder);
			panel.setBackground(active ? activeBackground : inactiveBackground);
			moveCentered(center);
			validate();
			// Repeated drag events only move and resize the window; it is shown once.
			if (!isVisible()) {
				setVisible(true);
			}
		}
	}
	
	/**
	 * Docks the toolbar back when the user closes its floating dialog.
	 */
	private class FloatFrameCloseListener extends WindowAdapter {
		private final ToolBarFloatManager owner;
		
		private FloatFrameCloseListener() {
			this.owner = ToolBarFloatManager.this;
		}
		
		public void windowClosing(WindowEvent evt) {
			// The dialog uses DO_NOTHING_ON_CLOSE, so this listener is what reacts to the close
			// button, re-docking at the stored edge, row and index.
			owner.dockAt(owner.getEdge(), owner.getRow(), owner.getIndex());
		}
	}
	/**
	 * Registered as both mouse and motion listener on the toolbar; mouseDragged sets
	 * owner.dragging, and mouseReleased acts only when that flag is set.
	 */
	private class ToolBarDragListener extends MouseInputAdapter {
		private final ToolBarFloatManager owner;
		
		private void clearDrag() {
			// With no window yet, there is nothing to hide, and the dragging flag is left
			// unchanged.
			if (owner.draggingWindow != null) {
				owner.draggingWindow.hideWindow();
				owner.dragging = false;
			}
		}

		/**
		 * Handles 'end of drag' by the user.
		 */
		public void mouseReleased(MouseEvent evt) {
			// A release with no drag feedback shown, such as a plain click, does nothing.
			if (!owner.dragging) { return; }
			// Only a left-button release ends the drag.
			if ((evt.getModifiers() & MouseEvent.BUTTON1_MASK) != MouseEvent.BUTTON1_MASK) return;
			clearDrag();
			Container panel = owner.dockLayout.getContainer();
			DockArea area = null;
			
			if (panel == null) { return; }
			
			Point point = evt.getPoint();
			// The event point is relative to the toolbar; DockArea hit tests need container
			// coordinates.
			point = SwingUtilities.convertPoint(owner.toolBar, point, panel); // to container relative
			// Holding Ctrl skips the docking areas, so the toolbar floats even when released over
			// one.
			if (!evt.isControlDown() && ((area = owner.layoutAt(point)) != null)) {
				owner.setIndex(area.indexAt(point));
				// The area's drop index becomes the row, and indexAt gives the position inside it.
				owner.setRow(area.dropIndexAt(point));
				owner.setEdge(area.getEdge());
			}
			
			// area stays null when Ctrl is held or no area is under the pointer.
			if (area != null) {// Dropped over a docking area?
				owner.dockAt(owner.getEdge(), owner.getRow(), owner.getIndex());
			} else {
				// The point is converted in place; floatAt then centres the dialog on the pointer.
				SwingUtilities.convertPointToScreen(point, panel); // back at 'absolute' mode
				owner.floatAt(point.x, point.y, true); // float with the window centered at the point
			}
		}

		/**
		 * Shows window for drop insertion feedback based on current mouse location.
		 */
		public void mouseDragged(MouseEvent evt) {
			// Stays null until the container is inside a window, in which case the drag is
			// ignored.
			owner.draggingWindow = owner.getDraggingWindow();
			boolean active = false;
			int alignment = SwingConstants.HORIZONTAL;
			DockArea area;
			if (owner.draggingWindow == null) { return; }
			if ((evt.getModifiers() & MouseEvent.BUTTON1_MASK) != MouseEvent.BUTTON1_MASK) {
				clearDrag(); // Left button released, stop dragging
				return;
			}
			
			Container panel = owner.dockLayout.getContainer();
			if (panel == null) { return; }

			Point point = evt.getPoint();
			point = SwingUtilities.convertPoint(owner.toolBar, point, panel); // to container
			// Where canDockAt refuses, the feedback is hidden and dragging cleared, so a following
			// release does nothing.
			if (!owner.canDockAt(point, owner.toolBar)) { // Docking permitted at current location?
				clearDrag();
				return;
			}
			if (!evt.isControlDown()) {
				if ((area = owner.layoutAt(point)) != null) {
					active = true;
					// An active drop takes the area's orientation, so the feedback window previews
					// the docked shape.
					alignment = area.getOrientation();
				}
			}
			// showAt expects screen coordinates because the JWindow is placed on the screen.
			SwingUtilities.convertPointToScreen(point, panel); // to absolute
			owner.draggingWindow.showAt(point, active, alignment); // at point, active, alignment
			owner.dragging = true; // show window feedback
		}

		private ToolBarDragListener() {
			this.owner = ToolBarFloatManager.this;
		}
	}
	
	/**
	 * Listens for property changes of the toolbar; the toolbar's UI is
	 * reinstalled and the internal listeners are managed manually to
	 * assure normal operation.
	 */
	private class UIChangeListener implements PropertyChangeListener {
		private final ToolBarFloatManager owner;
		
		/**
		 * Reinstalls the toolbar's UI with this manager's listeners.
		 * @param evt the property change event.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// The listener is registered for one property only, and each change strips the
			// listeners a newly installed UI adds.
			owner.reinstallUI();
		}

		private UIChangeListener() {
			this.owner = ToolBarFloatManager.this;
		}
	}

	/**
	 * Shared placement state; dockAt fills it and passes the same object to the container as the
	 * layout constraint.
	 */
	private ToolBarDockConstraints constraints = new ToolBarDockConstraints();
	private ToolbarDockLayout dockLayout = null;
	private JDialog floatDialog = null;
	private JToolBar toolBar = null;
	private DraggingWindow draggingWindow = null;
	private ToolBarDragListener dragListener = null;
	private UIChangeListener uiChangeListener = null;
	/**
	 * True only while drag feedback is shown; it gates mouseReleased.
	 */
	private boolean dragging = false;
	/**
	 * Set by floatAt and cleared by dockAt; setFloating changes it without moving the toolbar.
	 */
	private boolean floating = false;
	
	public void updateEdge() {
		dockToEdge(getEdge());
	}
	
	/**
	 * Returns (0,0) when no dialog can be built yet.
	 */
	public Point getFloatLocation() {
		JDialog dialog = getFloatDialog();
		if (dialog != null) {
			return dialog.getLocation();
		}
		return new Point(0, 0);
	}
	
	public void setRow(int val) {
		constraints.setRow(val);
	}
	
	private JDialog getFloatDialog() {
		Window frame;
		if (floatDialog == null) {
			// Returns null before the container is shown in a window, so callers must check for
			// null.
			frame = SwingUtilities.getWindowAncestor(dockLayout.getContainer());
			if (frame == null) {
				return null;
			}
			Frame owner = null;
			// An owner window that is not a Frame, such as a dialog, leaves the JDialog without an
			// owner.
			if (frame instanceof Frame) {
				owner = (Frame)frame;
			}
			
			floatDialog = new JDialog(owner);
			// Closing is routed through FloatFrameCloseListener, which docks the toolbar instead
			// of hiding it.
			floatDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			floatDialog.addWindowListener(new FloatFrameCloseListener());
			floatDialog.getContentPane().setLayout(new BorderLayout());
			floatDialog.setTitle(toolBar.getName());
			floatDialog.setResizable(false);
		}
		return floatDialog;
	}
	
	private boolean canDockAt(Point mouseLocation, JToolBar toolBar) {
		if (toolBar == null) return false;
		DockArea area;
		// A point outside every area is allowed, since a release there floats the toolbar.
		if ((area = dockLayout.areaContaining(mouseLocation)) == null) {
			return true;
		}
		
		// Only the area already holding this toolbar is asked; other areas accept it.
		if (area.containsToolBar(toolBar)) {
			return area.acceptsDrop(mouseLocation, toolBar);
		}
		return true;
	}
	
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			// The checked exception is rethrown as an Error, so callers need no throws clause.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	public void detachListeners() {
		toolBar.removeMouseListener(dragListener);
		toolBar.removeMouseMotionListener(dragListener);
		toolBar.removePropertyChangeListener(uiChangeListener);
	}
	
	public int getIndex() {
		return constraints.getIndex();
	}
	
	public int getEdge() {
		return constraints.getEdge();
	}
	
	/**
	 * Shows this toolbar in its floating dialog at the specified location.
	 * @param centered if true place the window at center (specified location).
	 */
	public void floatAt(int x, int y, boolean centered) {
		JDialog dialog = getFloatDialog();
		if (dialog == null) {
			return;
		}
		Container panel = dockLayout.getContainer();
		if (panel != null) {
			// Removes the toolbar from the docked container first, since a component has only one
			// parent.
			panel.remove(toolBar);
		}
		dialog.setVisible(false);
		// Removes any earlier copy from the dialog before adding again when refloating.
		dialog.getContentPane().remove(toolBar);
		toolBar.setOrientation(SwingConstants.HORIZONTAL);
		dialog.getContentPane().add(toolBar, StringLookup.lookup(""));
		dialog.pack();
		if (centered) {
			x = x-dialog.getWidth()/2;
			y = y-dialog.getHeight()/2;
		}
		dialog.setLocation(x, y);
		dialog.setTitle(toolBar.getName());
		dialog.setVisible(true);
		floating = true;
		// Revalidating the container closes the gap the toolbar left.
		if (panel != null) {
			panel.validate();
			panel.repaint();
		}
	}

	public void dockToEdge(int edge) {
		// Keeps the current row and index, changing only the edge.
		dockAt(edge, getRow(), getIndex());
	}
	
	private DockArea layoutAt(Point mouseLocation) {
		return dockLayout.areaAt(mouseLocation);
	}
	public ToolBarDockConstraints getConstraints() {
		return constraints;
	}

	public ToolBarFloatManager(JToolBar toolBar, ToolbarDockLayout dockLayout) {
		this.toolBar = toolBar;
		this.dockLayout = dockLayout;
		
		dragListener = new ToolBarDragListener();
		uiChangeListener = new UIChangeListener();
		
		// The listeners must exist before this, because reinstallUI registers them.
		reinstallUI();
	}
	
	public int getRow() {
		return constraints.getRow();
	}
	
	public void setIndex(int val) {
		constraints.setIndex(val);
	}
	
	/**
	 * Created once and reused for later drags; null while the container has no window.
	 */
	private DraggingWindow getDraggingWindow() {
		Window frame;
		if (draggingWindow == null) {
			frame = SwingUtilities.getWindowAncestor(dockLayout.getContainer());
			if (frame != null) {
				draggingWindow = new DraggingWindow(frame);
			}
		}
		return draggingWindow;
	}
	
	public void setEdge(int val) {
		constraints.setEdge(val);
	}
	
	/**
	 * Removes toolbar from the layout.
	 */
	public void detachToolBar() {
		Container panel = dockLayout.getContainer();
		
		// Removes the toolbar from both the container and the dialog without touching the
		// constraints or the floating flag.
		panel.remove(toolBar);
		JDialog dialog = getFloatDialog();
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.getContentPane().remove(toolBar);
		}
		
		panel.validate();
		panel.repaint();
	}
	/**
	 * Reinstalls toolbar's ui, removes the mouse listeners the ui adds
	 * and adds this manager's internal listeners instead.
	 */
	private void reinstallUI() {
		// Removed first so the add at the end does not register this listener twice on repeated
		// calls.
		toolBar.removePropertyChangeListener(StringLookup.lookup(""), uiChangeListener);
		ComponentUI ui = toolBar.getUI();
		ui.uninstallUI(toolBar);
		// Snapshot taken while the UI is uninstalled; the listener classes are loaded once and
		// cached in the static fields.
		List originalMouseListeners = Arrays.asList(toolBar.getListeners(mouseListenerClass == null ? mouseListenerClass = loadClass(StringLookup.lookup("")) : mouseListenerClass));
		List originalMouseMotionListeners = Arrays.asList(toolBar.getListeners(mouseMotionListenerClass == null ? mouseMotionListenerClass = loadClass(StringLookup.lookup("")) : mouseMotionListenerClass));
		ui.installUI(toolBar);

		MouseListener[] mouseListeners = (MouseListener[]) toolBar.getListeners(mouseListenerClass == null ? mouseListenerClass = loadClass(StringLookup.lookup("")) : mouseListenerClass);
		MouseMotionListener[] mouseMotionListeners = (MouseMotionListener[]) toolBar.getListeners(mouseMotionListenerClass == null ? mouseMotionListenerClass = loadClass(StringLookup.lookup("")) : mouseMotionListenerClass);
		
		for (int i = 0; i < mouseListeners.length; i++) {
			if (!originalMouseListeners.contains(mouseListeners[i])) {
				toolBar.removeMouseListener(mouseListeners[i]);
			}
		}

		for (int i = 0; i < mouseMotionListeners.length; i++) {
			if (!originalMouseMotionListeners.contains(mouseMotionListeners[i])) {
				toolBar.removeMouseMotionListener(mouseMotionListeners[i]);
			}
		}
		
		// Added after the cleanup, so the comparison above never removes these listeners.
		toolBar.addMouseListener(dragListener);
		toolBar.addMouseMotionListener(dragListener);
		toolBar.addPropertyChangeListener(StringLookup.lookup(""), uiChangeListener);
	}

	public void setConstraints(ToolBarDockConstraints newConstraints) {
		// Replaces the shared object; later dockAt calls write into the new one.
		this.constraints = newConstraints;
	}
	/**
	 * Sets the location of this toolbar's floating dialog.
	 */
	public void setFloatLocation(int x, int y) {
		// Only moves the dialog; it neither shows it nor changes the floating flag.
		JDialog dialog = getFloatDialog();
		if (dialog != null) {
			dialog.setLocation(x, y);
		}
	}
	
	public void setFloating(boolean val) {
		floating = val;
	}
	
	public boolean isFloating() {
		return floating;
	}

	public void refloat() {
		// Refloats at the dialog's current top-left corner, not centred; with no dialog, floatAt
		// returns without change.
		Point point = getFloatLocation();
		floatAtPosition(point.x, point.y);
	}

	public void floatAtPosition(int x, int y) {
		floatAt(x, y, false);
	}

	/**
	 * Moves this toolbar to the specified docking row.
	 *
	 */
	public void dockAt(int edge, int row, int index) {
		Container panel = dockLayout.getContainer();
		
		if (panel == null) {
			return;
		}
		
		panel.remove(toolBar);
		JDialog dialog = getFloatDialog();
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.getContentPane().remove(toolBar);
		}
		
		constraints.setEdge(edge);
		constraints.setRow(row);
		constraints.setIndex(index);
		panel.add(toolBar, constraints);
		
		floating = false;
		panel.validate();
		panel.repaint();
	}

	private static Class mouseListenerClass;
	private static Class mouseMotionListenerClass;
}
