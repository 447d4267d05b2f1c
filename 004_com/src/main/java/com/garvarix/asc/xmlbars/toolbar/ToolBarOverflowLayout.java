package com.garvarix.asc.xmlbars.toolbar;

import com.garvarix.asc.util.PopupMenuHelper;
import com.garvarix.asc.xmlbars.menubar.JAscCheckBoxMenuItem;
import com.garvarix.asc.xmlbars.menubar.JAscRadioButtonMenuItem;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SizeRequirements;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.StringLookup;

/**
 * Toolbar overflow layout: places as many components you can on a single row/column
 * then puts the remaining components into an overflow menu.
 */
class ToolBarOverflowLayout implements LayoutManager2, Serializable {
    /** Specifies that components should be laid out left to right. */
    public static final int X_AXIS = 0;

    /** Specifies that components should be laid out top to bottom. */
    public static final int Y_AXIS = 1;

    /**
     * Specifies that components should be laid out along the line direction
     * of the container's {@code ComponentOrientation}.
     */
    public static final int AUTO_X_AXIS = 2;

    /**
     * Specifies that components should be laid out across the line direction
     * of the container's {@code ComponentOrientation}.
     */
    public static final int AUTO_Y_AXIS = 3;

    /** The container that this layout manager is responsible for. */
    private Container container = null;

    /** The requirements for each component along the X axis. */
    private transient SizeRequirements[] xChildRequirements;

    /** The requirements for each component along the Y axis. */
    private transient SizeRequirements[] yChildRequirements;

    /** The aggregate requirements for all the components along the X axis. */
    private transient SizeRequirements xTotalRequirements;

    /** The aggregate requirements for all the components along the Y axis. */
    private transient SizeRequirements yTotalRequirements;

    /** The axis being laid out. */
    private int orientation;

    /** The components currently moved into the overflow menu. */
    private Vector overflowComponents;

    /** Icon of the overflow button. */
    private ImageIcon overflowIcon = new ImageIcon(getClass().getClassLoader()
            .getResource(StringLookup.lookup("")));

    // JButton that shows the overflow menu.
    private JButton overflowButton;

    /** Overflow menu - holds all components that couldn't fit onto the toolbar. */
    private JPopupMenu overflowMenu;

    // Stream for debugging output, may be null
    private transient PrintStream debugOutput = null;

    /**
     * Creates a layout manager for the {@code JAscToolBar} with the
     * specified component and orientation and output stream for debugging.
     *
     * @param container the component to be laid out
     * @param orientation the axis to lay out components along.
     *        Can be one of:
     *          <ul>
     *              <li>{@code X_AXIS},
     *              <li>{@code Y_AXIS},
     *              <li>{@code AUTO_X_AXIS},
     *              <li>{@code AUTO_Y_AXIS}.
     *          </ul>
     * @param outputStream output stream used to print out debugging information
     * @throws AWTError if the value of {@code orientation} is not one of
     *  {@code X_AXIS, Y_AXIS, AUTO_X_AXIS or AUTO_Y_AXIS}
     */
    ToolBarOverflowLayout(final Container container, final int orientation,
        final PrintStream outputStream)
    {
        this(container, orientation);
        debugOutput = outputStream;
    }

    /**
     * Returns the preferred dimensions for this layout, given the components
     * in the specified target container, including its insets.
     * @param target the container that needs to be laid out
     * @return the preferred dimensions
     * @see #minimumLayoutSize
     */
    public Dimension preferredLayoutSize(final Container target) {
        Dimension size;

        synchronized (this) {
            checkContainer(target);
            computeRequirements();
            size = new Dimension(xTotalRequirements.preferred, yTotalRequirements.preferred);
        }

        // Take the insets into consideration
        Insets insets = target.getInsets();
        size.width = (int)Math.min((long)size.width + (long)insets.left + (long)insets.right,
                Integer.MAX_VALUE);
        size.height = (int)Math.min((long)size.height + (long)insets.top + (long)insets.bottom,
                Integer.MAX_VALUE);

        return size;
    }

    /**
     * Removes all the overflow components from the overflow menu and
     * and adds them back onto the {@code JAscToolBar}.
     */
    void restoreComponents() {
        synchronized (this) {
            checkContainer(container);
            container.remove(overflowButton);
            for (int i = overflowComponents.size() - 1; i >= 0; i--) {
                JComponent component = (JComponent)overflowComponents.get(i);
                component = (JComponent)(container.add(component));
                overflowComponents.remove(i);
            }
        } // synchronized
    }

    /**
     * Returns the alignment along the y axis.  This is specified as
     * a float, which describes the alignment along the Y axis, <br>
     * .  The value should be a number between 0 and 1. A value of 0
     * indicates alignment at the origin, 1 indicates alignment a full
     * unit away from the baseline, and .5 indicates alignment half
     * way away.  This value is computed by checking the alignment of
     * the Y axis of all of the components it contains.
     * <br>
     * The returned value can be pictured as:
     * <pre>
     *               ____________&nbsp;&nbsp;
     *              |            |
     * origin *-->  |            |&nbsp;&nbsp;
     *              |            |
     *              |            |&nbsp;&nbsp;
     *               ____________&nbsp;&nbsp;
     *        &lt;-------------><br>
     *         Y<br>
     *            &lt;------------------&gt;<br>
     *                 Y<br>
     *                      &lt;---------&gt;<br>
     *                            Y</pre>
     *
     * @param target the container that will be laid out
     * @return a float specifying the alignment along the Y axis, from
     *  0 to 1, where 0 is the origin
     * @see #getLayoutAlignmentX
     */
    public synchronized float getLayoutAlignmentY(final Container target) {
        checkContainer(target);
        computeRequirements();
        return yTotalRequirements.alignment;
    }

    /**
     * Does nothing since this layout manager does not store per child component information.
     * @param component the component to add
     * @param constraints the component constraints
     */
    public void addLayoutComponent(final Component component,
        final Object constraints)
    {
        // does nothing
    }

    /**
     * Does nothing since this layout manager does not store per component information.
     * @param name the name of the component
     * @param component the component to add
     */
    public void addLayoutComponent(final String name,
        final Component component)
    {
        // does nothing
    }

    /**
     * Does nothing since this layout manager does not store per component information.
     * @param component the component to remove
     */
    public void removeLayoutComponent(final Component component) {
        // does nothing
    }

    public synchronized void invalidateLayout(final Container target) {
        checkContainer(target);
        xChildRequirements = null;
        yChildRequirements = null;
        xTotalRequirements = null;
        yTotalRequirements = null;
    }

    /**
     * Returns the alignment along the x axis.  This is specified
     * as a float which describes the alignment along the X axis.
     * The value should be a value between 0 and 1. A value of 0
     * indicates alignment at the origin, 1 indicates alignment a
     * full unit away from the origin, and .5 indicates alignment
     * half way away.  This value is computed by checking the
     * alignment of the X axis of all of the components it contains.
     * <br>
     * The returned value can be pictured as:
     * <pre>
     *               ____________&nbsp;&nbsp;
     *              |            |
     * origin *-->  |            |&nbsp;&nbsp;
     *              |            |
     *              |            |&nbsp;&nbsp;
     *               ____________&nbsp;&nbsp;
     *        &lt;------><br>
     *         X<br>
     *            &lt;----------&gt;<br>
     *                 X<br>
     *                     &lt;------------&gt;<br>
     *                             X</pre>
     *
     * @param target the container that will be laid out
     * @return a float specifying the alignment along the X axis, from
     *  0 to 1, where 0 is the origin
     * @see #getLayoutAlignmentY
     */
    public synchronized float getLayoutAlignmentX(final Container target) {
        checkContainer(target);
        computeRequirements();
        return xTotalRequirements.alignment;
    }

    /**
     * Updates the separators when the corresponding toolbar gets its
     * orientation changed.
     */
    void updateSeparators() {
        ComponentOrientation co = container.getComponentOrientation();
        int rsp = resolveOrientation(orientation, co);

        for (int i = 0; i < container.getComponentCount(); i++) {
            JComponent c = (JComponent)container.getComponent(i);

            if (c instanceof JToolBar.Separator) {
                container.remove(c);

                JToolBar.Separator sp = new JToolBar.Separator();
                sp.setOrientation((rsp == X_AXIS) ? JToolBar.Separator.VERTICAL : JToolBar.Separator.HORIZONTAL);

                c = (JComponent)((JAscToolBar)container).add(sp, i);
                SwingUtilities.updateComponentTreeUI(c);
            }
        } //for
    } //updateSeparator()

    /**
     * Resolves constant orientation.  Given either an orientation
     * ({@code X_AXIS or Y_AXIS}) or a ComponentOrientation
     * ({@code AUTO_X_AXIS or AUTO_Y_AXIS}), return either
     * {@code X_AXIS or Y_AXIS}.
     * @param orientation the orientation, either
     * ({@code X_AXIS, Y_AXIS,
     * AUTO_X_AXIS, or AUTO_Y_AXIS})
     * @param co determine the ComponentOrientation
     * @return Orientation of {@code X_AXIS or Y_AXIS}
     */
    private int resolveOrientation(final int orientation, final ComponentOrientation co) {
        int resolvedorientation;

        if (orientation == AUTO_X_AXIS) {
            resolvedorientation = (co.isHorizontal()) ? X_AXIS : Y_AXIS;
        } else if (orientation == AUTO_Y_AXIS) {
            resolvedorientation = (co.isHorizontal()) ? Y_AXIS : X_AXIS;
        } else {
            resolvedorientation = orientation;
        }

        return resolvedorientation;
    } //resolveOrientation()

    /**
     * Computes X and Y requirements for the managed container.
     */
    void computeRequirements() {
        // Move all overflow components back to the toolbar before recalculating the layout.
        restoreComponents();

        if (xChildRequirements == null || yChildRequirements == null) {
            int len = container.getComponentCount();
            xChildRequirements = new SizeRequirements[len];
            yChildRequirements = new SizeRequirements[len];

            for (int i = 0; i < len; i++) {
                Component comp = container.getComponent(i);

                if (!comp.isVisible()) {
                    xChildRequirements[i] = new SizeRequirements(0, 0, 0, comp.getAlignmentX());
                    yChildRequirements[i] = new SizeRequirements(0, 0, 0, comp.getAlignmentY());
                } else {
                    Dimension min = comp.getMinimumSize();
                    Dimension pref = comp.getPreferredSize();
                    Dimension max = comp.getMaximumSize();
                    xChildRequirements[i] =
                        new SizeRequirements(min.width, pref.width, max.width, comp.getAlignmentX());
                    yChildRequirements[i] =
                        new SizeRequirements(min.height, pref.height, max.height,
                            comp.getAlignmentY());
                }
            } //for

            int axis = resolveOrientation(orientation, container.getComponentOrientation());

            if (axis == X_AXIS) {
                xTotalRequirements = SizeRequirements.getTiledSizeRequirements(xChildRequirements);
                yTotalRequirements = SizeRequirements.getAlignedSizeRequirements(yChildRequirements);
            } else {
                xTotalRequirements = SizeRequirements.getAlignedSizeRequirements(xChildRequirements);
                yTotalRequirements = SizeRequirements.getTiledSizeRequirements(yChildRequirements);
            }
        }
    } //computeRequirements()

    /**
     * @param target the container to be laid out
     * @throws AWTError if the specified container {@code target}
     *  is not the container managed by this layout manager
     */
    void checkContainer(final Container target) {
        if (this.container != target) {
            throw new AWTError(StringLookup.lookup(""));
        }
    }

    /**
     * Creates a layout manager for the {@code JAscToolBar} with
     * the specified container and orientation.
     *
     * @param target the component to be laid out
     * @param orientation the axis to lay out components along.
     *    Can be one of:
     *      <ul>
     *         <li>{@code X_AXIS},
     *         <li>{@code Y_AXIS},
     *         <li>{@code AUTO_X_AXIS},
     *         <li>{@code AUTO_Y_AXIS}.
     *      </ul>
     * @throws AWTError if the value of {@code orientation}
     *  is not one of {@code X_AXIS, Y_AXIS, AUTO_X_AXIS or AUTO_Y_AXIS}
     */
    public ToolBarOverflowLayout(final Container target, final int orientation) {
        if ((orientation != X_AXIS) && (orientation != Y_AXIS) && (orientation != AUTO_X_AXIS)
            && (orientation != AUTO_Y_AXIS))
        {
            throw new AWTError(StringLookup.lookup(""));
        }

        this.orientation = orientation;

        container = target;
        overflowComponents = new Vector();
        overflowMenu = new JPopupMenu();

        overflowButton = new JToolBarButton(overflowIcon) {
            protected void paintComponent(final Graphics g) {
                g.setColor(UIManager.getColor(StringLookup.lookup("")));
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }
        };
        overflowButton.setVerticalAlignment(SwingConstants.TOP);
        overflowButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                PopupMenuHelper.showPopupMenu(getOverflowMenu(ToolBarOverflowLayout.this),
                        getOverflowButton(ToolBarOverflowLayout.this));
            }
        });
    } //ToolBarOverflowLayout()

    static JPopupMenu getOverflowMenu(final ToolBarOverflowLayout lm) {
        return lm.overflowMenu;
    }

    static JButton getOverflowButton(final ToolBarOverflowLayout lm) {
        return lm.overflowButton;
    }

    /**
     * Returns the maximum dimensions this layout can use for the target container
     * given the components it contains. Unbounded maximums are represented by Integer.MAX_VALUE.
     * @param target the component to be laid out
     * @return the maximum dimensions
     * @see #preferredLayoutSize
     */
    public Dimension maximumLayoutSize(final Container target) {
        Dimension size;

        synchronized (this) {
            checkContainer(target);
            computeRequirements();
            size = new Dimension(xTotalRequirements.maximum, yTotalRequirements.maximum);
        }

        // Take the insets into consideration
        Insets insets = target.getInsets();
        size.width = (int)Math.min((long)size.width + (long)insets.left + (long)insets.right,
                Integer.MAX_VALUE);
        size.height = (int)Math.min((long)size.height + (long)insets.top + (long)insets.bottom,
                Integer.MAX_VALUE);

        return size;
    } //maximumLayoutSize()

    /**
     * Lays out the container. Components that do not fit are moved into
     * the overflow menu, which is opened by the overflow button.
     * @param target the component being laid out
     * @see Container
     */
    public void layoutContainer(final Container target) {
        checkContainer(target);
        restoreComponents();

        int nChildren = target.getComponentCount();

        int[] xOffsets = new int[nChildren];
        int[] xSpans = new int[nChildren];
        int[] yOffsets = new int[nChildren];
        int[] ySpans = new int[nChildren];
        int maxOverflowButtonX = 0;
        int maxOverflowButtonY = 0;
        int overflowPositionIndex = -1;

        // Space available inside the insets
        Dimension alloc = target.getSize();
        Insets in = target.getInsets();
        alloc.width -= in.left + in.right;
        alloc.height -= in.top + in.bottom;

        ComponentOrientation co = target.getComponentOrientation();
        int axis = resolveOrientation(orientation, co);
        boolean ltr = (axis != orientation) ? co.isLeftToRight() : true;

        synchronized (this) {
            computeRequirements();

            if (axis == X_AXIS) {
                try {
                    SizeRequirements.calculateTiledPositions(alloc.width, xTotalRequirements,
                        xChildRequirements, xOffsets, xSpans, ltr);
                } catch (NoSuchMethodError error) {
                    SizeRequirements.calculateTiledPositions(alloc.width, xTotalRequirements,
                            xChildRequirements, xOffsets, xSpans);
                }
                SizeRequirements.calculateAlignedPositions(alloc.height, yTotalRequirements,
                        yChildRequirements, yOffsets, ySpans);
            } else {
                try {
                    SizeRequirements.calculateAlignedPositions(alloc.width, xTotalRequirements,
                        xChildRequirements, xOffsets, xSpans, ltr);
                } catch (NoSuchMethodError error) {
                    SizeRequirements.calculateAlignedPositions(alloc.width, xTotalRequirements,
                            xChildRequirements, xOffsets, xSpans);
                }
                SizeRequirements.calculateTiledPositions(alloc.height, yTotalRequirements,
                        yChildRequirements, yOffsets, ySpans);
            }
        } //synchronized

        for (int i = 0; i < nChildren; i++) {
            Component c = target.getComponent(i);

            // Retain these for the overflow functionality
            c.setBounds((int)Math.min((long)in.left + (long)xOffsets[i], Integer.MAX_VALUE),
                    (int)Math.min((long)in.top + (long)yOffsets[i], Integer.MAX_VALUE),
                    xSpans[i], ySpans[i]);

            if (xSpans[i] > maxOverflowButtonX) {
                maxOverflowButtonX = xSpans[i];
            }

            if (ySpans[i] > maxOverflowButtonY) {
                maxOverflowButtonY = ySpans[i];
            }
        } //for

        // A docked toolbar reserves room for the overflow button.
        JAscToolBar toolBar = (JAscToolBar)target;
        boolean isFloating = true;

        try {
            isFloating = toolBar.isToolBarFloating();
        } catch (Exception e) {
            // treat the toolbar as floating
        }

        int toolBarInset = 0;

        Dimension overflowButtonSize;

        // Collect the trailing components that do not fit
        if (axis == X_AXIS) {
            overflowButtonSize = new Dimension((int)(maxOverflowButtonY / 1.5), maxOverflowButtonY);
            overflowButton.setVerticalAlignment(SwingConstants.TOP);
            overflowButton.setHorizontalAlignment(SwingConstants.CENTER);

            int neededWidth = xTotalRequirements.preferred;

            if (!isFloating) {
                toolBarInset = overflowButtonSize.width;
            }

            for (int i = nChildren - 1; i >= 0; i--) {
                Component c = target.getComponent(i);

                if ((neededWidth > (alloc.getWidth() - toolBarInset))
                        && (neededWidth != alloc.getWidth()))
                {
                    overflowComponents.add(c);
                    overflowPositionIndex = i;
                    neededWidth -= xChildRequirements[i].preferred;
                }
            }
        } else {
            overflowButtonSize = new Dimension(maxOverflowButtonX, (int)(maxOverflowButtonX / 1.5));
            overflowButton.setVerticalAlignment(SwingConstants.CENTER);
            overflowButton.setHorizontalAlignment(SwingConstants.RIGHT);

            int neededHeight = yTotalRequirements.preferred;

            if (!isFloating) {
                toolBarInset = overflowButtonSize.height;
            }

            for (int i = nChildren - 1; i >= 0; i--) {
                Component c = target.getComponent(i);

                if ((neededHeight > (alloc.getHeight() - toolBarInset))
                        && (neededHeight != alloc.getHeight()))
                {
                    overflowComponents.add(c);
                    overflowPositionIndex = i;
                    neededHeight -= yChildRequirements[i].preferred;
                }
            }
        }

        // The array of overflow components is shared with other methods,
        // hence it is accessed synchronized.
        synchronized (this) {
            // Now we will remove these components from the actual toolbar
            for (int i = 0; i < overflowComponents.size(); i++) {
                JComponent component = (JComponent)overflowComponents.get(i);
                target.remove(component);
                SwingUtilities.updateComponentTreeUI(component);
            }
        }

        // Add the overflow button only if it will be required
        if ((overflowPositionIndex != -1) && (overflowComponents.size() > 0)) {
            target.add(overflowButton);
            overflowButton.setBounds((int)Math.min((long)in.left + (long)xOffsets[overflowPositionIndex], Integer.MAX_VALUE),
                (int)Math.min((long)in.top + (long)yOffsets[overflowPositionIndex], Integer.MAX_VALUE),
                overflowButtonSize.width, overflowButtonSize.height);

            // If the first overflowed component is a separator, align the button
            // across the axis with the first component that is not a separator
            if (overflowComponents.get(overflowComponents.size() - 1) instanceof JToolBar.Separator) {
                int firstNotSeparatorIndex = -1;

                for (int i = 0; i < target.getComponentCount(); i++) {
                    if (!(target.getComponent(i) instanceof JToolBar.Separator)) {
                        firstNotSeparatorIndex = i;
                        break;
                    }
                }

                if (firstNotSeparatorIndex != -1) {
                    if (axis == X_AXIS) {
                        overflowButton.setBounds((int)Math.min((long)in.left
                            + (long)xOffsets[overflowPositionIndex], Integer.MAX_VALUE),
                            (int)Math.min((long)in.top + (long)yOffsets[firstNotSeparatorIndex],
                                Integer.MAX_VALUE), overflowButtonSize.width,
                            overflowButtonSize.height);
                    } else {
                        overflowButton.setBounds((int)Math.min((long)in.left
                            + (long)xOffsets[firstNotSeparatorIndex], Integer.MAX_VALUE),
                            (int)Math.min((long)in.top + (long)yOffsets[overflowPositionIndex],
                                Integer.MAX_VALUE), overflowButtonSize.width,
                            overflowButtonSize.height);
                    }
                }
            }

            // Refresh the overflow button's look and feel.
            SwingUtilities.updateComponentTreeUI(overflowButton);

            overflowMenu = new JPopupMenu();

            Hashtable groups = new Hashtable();

            // Build a menu item for each overflow component
            for (int i = overflowComponents.size() - 1; i >= 0; i--) {
                Component c = (Component)overflowComponents.get(i);

                if (c instanceof JToolBarToggleButton) {
                    final JToolBarToggleButton button = (JToolBarToggleButton)c;
                    ButtonModel model1 = button.getModel();
                    ButtonGroup group = ((DefaultButtonModel)model1).getGroup();
                    JMenuItem item = null;

                    if (group == null) {
                        item = new JAscCheckBoxMenuItem();
                    } else {
                        if (groups.get(group) == null) {
                            groups.put(group, new ButtonGroup());
                        }

                        item = new JAscRadioButtonMenuItem();
                        ((ButtonGroup)groups.get(group)).add(item);
                    }

                    item.setSelected(button.isSelected());

                    item.setEnabled(button.isEnabled());

                    if (button.getIcon() != null) {
                        item.setIcon(button.getIcon());
                    }

                    if ((button.getLabelText() != null)
                            && (button.getLabelText().length() != 0))
                    {
                        item.setText(button.getLabelText());
                    } else {
                        item.setText(StringLookup.lookup(""));
                    }

                    if (button.getToolTipText() != null) {
                        item.setToolTipText(button.getToolTipText());
                    }

                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(final ActionEvent e) {
                            button.doClick();
                        }
                    });

                    overflowMenu.add(item);
                } else if (c instanceof JToolBarButton) {
                    final JToolBarButton button = (JToolBarButton)c;
                    JMenuItem item = new JMenuItem();

                    item.setEnabled(button.isEnabled());

                    if (button.getIcon() != null) {
                        item.setIcon(button.getIcon());
                    }

                    if ((button.getLabelText() != null)
                            && (button.getLabelText().length() != 0))
                    {
                        item.setText(button.getLabelText());
                    } else {
                        item.setText(StringLookup.lookup(""));
                    }

                    if (button.getToolTipText() != null) {
                        item.setToolTipText(button.getToolTipText());
                    }

                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(final ActionEvent e) {
                            button.doClick();
                        }
                    });

                    overflowMenu.add(item);
                } else if (c instanceof JToolBar.Separator) {
                    if (i != overflowComponents.size() - 1) {
                        overflowMenu.addSeparator();
                    }
                }
            } //for
        } //if

        // Dump layout information for debugging
        if (debugOutput != null) {
            // the overflow components, the trailing ones, are off the toolbar now
            for (int i = 0; i < nChildren - overflowComponents.size(); i++) {
                Component c = target.getComponent(i);
                debugOutput.println(c.toString());
                debugOutput.println(StringLookup.lookup("") + xChildRequirements[i]);
                debugOutput.println(StringLookup.lookup("") + yChildRequirements[i]);
            }
        }
    } //layoutContainer()

    /**
     * Returns the minimum dimensions needed to lay out the components
     * contained in the specified target container, including its insets.
     * @param target the component to be laid out
     * @return the minimum dimensions
     * @see #preferredLayoutSize
     */
    public Dimension minimumLayoutSize(final Container target) {
        Dimension size;

        synchronized (this) {
            checkContainer(target);
            computeRequirements();
            size = new Dimension(xTotalRequirements.minimum, yTotalRequirements.minimum);
        }

        // Take the insets into consideration
        Insets insets = target.getInsets();
        size.width = (int)Math.min((long)size.width + (long)insets.left + (long)insets.right,
                Integer.MAX_VALUE);
        size.height = (int)Math.min((long)size.height + (long)insets.top + (long)insets.bottom,
                Integer.MAX_VALUE);
        return size;
    }
}
