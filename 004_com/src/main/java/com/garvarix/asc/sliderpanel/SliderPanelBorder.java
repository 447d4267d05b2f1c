package com.garvarix.asc.sliderpanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.UIManager;
import javax.swing.border.Border;

import unnamed.StringLookup;

/**
 * Similar to {@link BevelBorder}, but all four borders (right,left,top and bottom) can be disabled,
 * and drag-knew sign can be drawn in border.
 * <p>
 * You may set <code>drawDragLines</code> to <code>true</code>, then background color (non-dragging
 * part) will be covered by lines.
 * <p>
 * This border construct linear gradient using current background color, it's primary color, shadow
 * color and an offset for the gradients (dragging part).
 */
public class SliderPanelBorder implements Border {
    public static final int DRAG_BORDER_LEFT = 1;
    public static final int DRAG_BORDER_RIGHT = 2;
    public static final int DRAG_BORDER_TOP = 3;
    public static final int DRAG_BORDER_BOTTOM = 4;
    private static final int defaultWidth = 5;
    private static final int defaultOffset = 20;
    private static final int defaultSide = DRAG_BORDER_LEFT;
    private Insets insets;
    private int borderSide;
    private boolean drawDragLines;
    private BorderPaint dragPaint;
    private BorderPaint plainPaint;
    private Color primaryColor;
    private Color defaultPrimaryColor = Color.white;
    private Color shadowColor;
    private Color defaultShadowColor = UIManager.getColor(StringLookup.decode(""));
    private int offset;
    private Color nonDragColor;
    private Color defaultNonDragColor = Color.gray;
    private Color bgColor = null;
    private Color defaultBgColor = UIManager.getColor(StringLookup.decode(""));

    public SliderPanelBorder(int side, int size, boolean drag) {
        this(side, size, drag, 1);
    }

    public Color getPrimaryColor() {
        return (primaryColor == null) ? defaultPrimaryColor : primaryColor;
    }

    public void setTopBorderWidth(int width) {
        insets.top = width;
    }

    public Insets getBorderInsets(Component component) {
        return insets;
    }

    public void setNonDragBorderColor(Color color) {
        nonDragColor = color;
    }

    public void setBottomBorderWidth(int width) {
        insets.bottom = width;
    }

    public void paintBorder(Component component, Graphics graphics, int x, int y, int x2, int y2) {

        switch (borderSide) {
            case DRAG_BORDER_LEFT:
                // paint drag border
                ((Graphics2D) graphics).setPaint(dragPaint);
                graphics.fillRect(x, y, insets.left, y2);

                // draw lines
                if (drawDragLines) {
                    graphics.setColor(getNonDragBorderColor());
                    for (int i = 0; i < insets.top; i++) {
                        graphics.drawLine(x, y + i, x2 - 1, y + i);
                    }
                    for (int i = 0; i < insets.bottom; i++) {
                        graphics.drawLine(x, y + y2 - 1 - i, x2 - 1, y + y2 - 1 - i);
                    }
                    for (int i = 0; i < insets.right; i++) {
                        graphics.drawLine(x2 - insets.right + i, y, x2 - insets.right + i, y2);
                    }
                }

                break;
            case DRAG_BORDER_RIGHT:
                // paint drag border
                ((Graphics2D) graphics).setPaint(dragPaint);
                graphics.fillRect(x2 - insets.right, y, insets.right, y2);

                // draw lines
                if (drawDragLines) {
                    graphics.setColor(getNonDragBorderColor());
                    for (int i = 0; i < insets.top; i++) {
                        graphics.drawLine(x + insets.left, y + i, x2 - 1, y + i);
                    }
                    for (int i = 0; i < insets.bottom; i++) {
                        graphics.drawLine(x + insets.left, y + y2 - 1 - i, x2 - 1, y + y2 - 1 - i);
                    }
                    for (int i = 0; i < insets.left; i++) {
                        graphics.drawLine(x + i, y, x + i, y2);
                    }
                }

                break;
            case DRAG_BORDER_TOP:
                // paint drag border
                ((Graphics2D) graphics).setPaint(plainPaint);
                graphics.fillRect(x, y, x2, insets.top);

                // draw lines
                if (drawDragLines) {
                    graphics.setColor(getNonDragBorderColor());
                    for (int i = 0; i < insets.left; i++) {
                        graphics.drawLine(x + i, y, x + i, y2);
                    }
                    for (int i = 0; i < insets.right; i++) {
                        graphics.drawLine(x2 - insets.right + i, y, x2 - insets.right + i, y2);
                    }
                    for (int i = 0; i < insets.bottom; i++) {
                        graphics.drawLine(x + insets.left, y + y2 - 1 - i, x2 - 1, y + y2 - 1 - i);
                    }
                }

                break;
            case DRAG_BORDER_BOTTOM:
                // paint drag border
                ((Graphics2D) graphics).setPaint(plainPaint);
                graphics.fillRect(x, y2 - insets.bottom, x2, insets.bottom);

                // draw lines
                if (drawDragLines) {
                    graphics.setColor(getNonDragBorderColor());
                    for (int i = 0; i < insets.left; i++) {
                        graphics.drawLine(x + i, y, x + i, y2);
                    }
                    for (int i = 0; i < insets.right; i++) {
                        graphics.drawLine(x2 - insets.right + i, y, x2 - insets.right + i, y2);
                    }
                    for (int i = 0; i < insets.top; i++) {
                        graphics.drawLine(x + insets.left, y + i, x2 - 1, y + i);
                    }
                }

                break;
            default:
                break;
        }
    }

    public void setBgColor(Color color) {
        bgColor = color;
        updatePaints();
    }

    /**
     * Create border with the given dragging border size, all non-dragging borders are 1 wide.
     * To specify the non-dragging width use {@link #SliderPanelBorder(int side, int
     * size,boolean drag,int width)}
     *
     * @param side dragging border side: <a href="#DRAG_BORDER_LEFT">left</a>,<a
     *             href="#DRAG_BORDER_RIGHT">right</a>,<a href="#DRAG_BORDER_TOP">top</a>,<a
     *             href="#DRAG_BORDER_BOTTOM">bottom</a>
     * @param size size of dragging border
     */
    public SliderPanelBorder(int side, int size) {
        this(side, size, false, 1);
    }

    /**
     * Set border's width for dragging side and one width for all non-dragging sides.
     *
     * @param side dragging border side: left,right,top,bottom
     * @param size size of dragging border
     * @param drag drawing lines on non-dragging border part
     * @param width width of non-dragging borders
     */
    public SliderPanelBorder(int side, int size, boolean drag, int width) {

        bgColor = null;
        primaryColor = null;
        shadowColor = null;
        nonDragColor = null;
        insets = new Insets(0, 0, 0, 0);

        switch (side) {
            case DRAG_BORDER_LEFT:
                borderSide = DRAG_BORDER_RIGHT;
                setLeftBorderWidth(width);
                setRightBorderWidth(size);
                setTopBorderWidth(width);
                setBottomBorderWidth(width);
                break;
            case DRAG_BORDER_RIGHT:
                borderSide = DRAG_BORDER_LEFT;
                setLeftBorderWidth(size);
                setRightBorderWidth(width);
                setTopBorderWidth(width);
                setBottomBorderWidth(width);
                break;
            case DRAG_BORDER_BOTTOM:
                borderSide = DRAG_BORDER_TOP;
                setLeftBorderWidth(width);
                setRightBorderWidth(width);
                setTopBorderWidth(size);
                setBottomBorderWidth(width);
                break;
            case DRAG_BORDER_TOP:
                borderSide = DRAG_BORDER_BOTTOM;
                setLeftBorderWidth(width);
                setRightBorderWidth(width);
                setTopBorderWidth(width);
                setBottomBorderWidth(size);
                break;
            default:
                break;
        }

        drawDragLines = drag;
        offset = defaultOffset;
        updatePaints();

        // refresh default colors when the UIManager reports a change
        UIManager.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (StringLookup.decode("").equals(event.getPropertyName())) {
                    defaultBgColor = UIManager.getColor(StringLookup.decode(""));
                    defaultShadowColor = UIManager.getColor(StringLookup.decode(""));
                    refreshPaints(SliderPanelBorder.this);
                }
            }
        });

    }

    /**
     * Create border with 5 width for dragging side and 1 width for non-dragging sides
     *
     * @param side dragging border side: left,right,top,bottom
     */
    public SliderPanelBorder(int side) {
        this(side, defaultWidth, false, 1);
    }

    public void setShadowColor(Color color) {
        shadowColor = color;
        updatePaints();
    }

    static Color setDefaultBgColor(SliderPanelBorder border, Color color) {
        return border.defaultBgColor = color;
    }

    static void refreshPaints(SliderPanelBorder border) {
        border.updatePaints();
    }

    private void updatePaints() {

        dragPaint = new BorderPaint(getBgColor(), getPrimaryColor(), getShadowColor(), true, getOffset());
        plainPaint = new BorderPaint(getBgColor(), getPrimaryColor(), getShadowColor(), false, getOffset());
    }

    public int getOffset() {
        return (offset >= 0 && offset <= 50) ? offset : defaultOffset;
    }

    public void setRightBorderWidth(int width) {
        insets.right = width;
    }

    public Color getBgColor() {
        return (bgColor == null) ? defaultBgColor : bgColor;
    }

    public int getTopBorderWidth() {
        return insets.top;
    }

    public int getRightBorderWidth() {
        return insets.right;
    }

    public Color getNonDragBorderColor() {
        return (nonDragColor == null) ? defaultNonDragColor : nonDragColor;
    }

    public int getLeftBorderWidth() {
        return insets.left;
    }

    public void setLeftBorderWidth(int width) {
        insets.left = width;
    }

    public int getBottomBorderWidth() {
        return insets.bottom;
    }

    /**
     * Create border with 5 width for dragging side and 1 width for non-dragging sides
     *
     * @param side dragging border side: left,right,top,bottom
     * @param drag drawing lines on non-dragging border part
     */
    public SliderPanelBorder(int side, boolean drag) {
        this(side, defaultWidth, drag, 1);
    }

    static Color setDefaultShadowColor(SliderPanelBorder border, Color color) {
        return border.defaultShadowColor = color;
    }

    public Color getShadowColor() {
        return (shadowColor == null) ? defaultShadowColor : shadowColor;
    }

    /**
     * Create border with 5 width for dragging side and the given width for non-dragging sides
     *
     * @param side dragging border side: left,right,top,bottom
     * @param drag drawing lines on non-dragging border part
     * @param width width of non-dragging borders
     */
    public SliderPanelBorder(int side, boolean drag, int width) {
        this(side, defaultWidth, drag, width);
    }

    public boolean isBorderOpaque() {
        return false;
    }

    public void setBorderInsets(Insets insets) {
        this.insets = insets;
    }

    public void setPrimaryColor(Color color) {
        primaryColor = color;
        updatePaints();
    }

    public void setOffset(int offset) {
        if (offset >= 0 && offset <= 50) {
            this.offset = offset;
            updatePaints();
        }
    }
}
