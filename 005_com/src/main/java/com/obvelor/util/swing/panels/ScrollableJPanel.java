/*
 * A scrollable panel for use in a scroll pane, with scroll steps measured in rows whose height is
 * the line height of a default label font. The preferred size can be given a fixed width, and the
 * viewport's preferred height is capped at a set number of rows. By default the panel takes on the
 * viewport's width, so it never scrolls sideways.
 */
package com.obvelor.util.swing.panels;

import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A <code>JPanel</code> that can be used in a scroll pane, and has some configurable properties.
 */
public class ScrollableJPanel extends JPanel implements Scrollable {

    private static final int CELL_SIZE;

    static {
        JLabel label = new JLabel();
        // Measured once when the class loads. For example, a font height of 16 makes every unit
        // scroll and row 16 pixels.
        CELL_SIZE = label.getFontMetrics(label.getFont()).getHeight();
    }

    private boolean forceWidth;
    private int fixedWidth;
    private int preferredVisibleRows;

    /**
     * Creates a new instance of this class.
     */
    public ScrollableJPanel() {
        this(new ExpressionLayout());
    }

    /**
     * Creates a new instance of this class with a particular layout manager.
     *
     * @param layout - the layout manager to use.
     */
    public ScrollableJPanel(LayoutManager layout) {
        super(layout);

        forceWidth = true;
        // A negative value means no fixed width; any value of zero or more replaces the width of
        // the layout's preferred size.
        fixedWidth = -1;
        preferredVisibleRows = 12;
    }

    public ScrollableJPanel(LayoutManager layout, boolean forceWidth) {
        this(layout);
        this.forceWidth = forceWidth;
    }

    public boolean isForceWidth() {
        return forceWidth;
    }

    public void setForceWidth(boolean forceWidth) {
        this.forceWidth = forceWidth;
    }

    public int getFixedWidth() {
        return fixedWidth;
    }

    public void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public int getPreferredVisibleRows() {
        return preferredVisibleRows;
    }

    public void setPreferredVisibleRows(int rows) {
        preferredVisibleRows = rows;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        if (fixedWidth >= 0) {
            pref.width = fixedWidth;
        }

        return pref;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        Dimension pref = (Dimension)getPreferredSize().clone();

        // With 12 rows and a 16 pixel row this is 192; a taller preferred height is cut to 192,
        // and a shorter one is kept.
        int prefHeight = preferredVisibleRows * CELL_SIZE;

        if (fixedWidth >= 0) {
            pref.width = fixedWidth;
        }

        if (pref.height > prefHeight) {
            pref.height = prefHeight;
        }

        return pref;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Scrolls by one visible extent less one row, so one row of the old view stays in sight; a
        // 200 pixel view with 16 pixel rows moves 184.
        return (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - CELL_SIZE;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // The panel stretches to the viewport height only while its content is shorter than it;
        // otherwise it scrolls vertically. It needs a parent, such as a viewport, to be called.
        return getPreferredSize().height < getParent().getHeight();
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // When forced, the panel always matches the viewport width, whatever its preferred width.
        return forceWidth ? true : getPreferredSize().width < getParent().getWidth();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return CELL_SIZE;
    }

}
