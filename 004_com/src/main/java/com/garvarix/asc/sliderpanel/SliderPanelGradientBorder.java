package com.garvarix.asc.sliderpanel;

import com.garvarix.asc.gradient.QuickGradientPaint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Similar to {@link BevelBorder}, but all four borders (right,left,top and bottom) can be disabled,
 * and drag-knew sign can be drawn in border.
 * <p>
 * You may set <code>drawDragLines</code> to <code>true</code>, then background color (non-dragging
 * part) will be covered by lines. This border use linear gradient to fill the borders.
 */
public class SliderPanelGradientBorder implements Border {
    public static final int DRAG_BORDER_LEFT = 1;
    public static final int DRAG_BORDER_RIGHT = 2;
    public static final int DRAG_BORDER_BOTTOM = 4;
    public static final int DRAG_BORDER_TOP = 3;
    private static final int defaultWidth = 4;
    private static final int defaultSide = DRAG_BORDER_LEFT;
    private Insets insets = new Insets(0, 0, 0, 0);
    private int borderSide;
    private boolean drawDragLines;
    private static final Color defaultColor1 = new Color(204, 204, 204);
    private static final Color defaultColor2 = Color.gray;
    private QuickGradientPaint rightPaint;
    private QuickGradientPaint topPaint;
    private Color color1;
    private Color color2;
    private QuickGradientPaint leftPaint;
    private QuickGradientPaint bottomPaint;
    private Color lineColor;
    private static final Color defaultLineColor = Color.gray;

    /**
     * Create border with 4 width for dragging side and the given width for non-dragging sides
     *
     * @param side dragging border side: left,right,top,bottom
     * @param drag drawing lines on non-dragging border part
     * @param width width of non-dragging borders
     */
    public SliderPanelGradientBorder(int side, boolean drag, int width) {
        this(side, defaultWidth, drag, width);
    }

    /**
     * Create border with 4 width for dragging side and 1 width for non-dragging sides
     *
     * @param side dragging border side: left,right,top,bottom
     */
    public SliderPanelGradientBorder(int side) {
        this(side, defaultWidth, false, 1);
    }

    public Color getColor2() {
        return color2;
    }

    public void setColor2(Color color) {
        color2 = color;
        rightPaint = new QuickGradientPaint(color1, color, false);
        leftPaint = new QuickGradientPaint(color, color1, false);
        bottomPaint = new QuickGradientPaint(color1, color, true);
        topPaint = new QuickGradientPaint(color, color1, true);
    }

    public int getBottomBorderWidth() {
        return insets.bottom;
    }

    public int getTopBorderWidth() {
        return insets.top;
    }

    public boolean isBorderOpaque() {
        return false;
    }

    public int getLeftBorderWidth() {
        return insets.left;
    }

    public Color getColor1() {
        return color1;
    }

    public void setColor1(Color color) {
        color1 = color;
        rightPaint = new QuickGradientPaint(color, color2, false);
        leftPaint = new QuickGradientPaint(color2, color, false);
        bottomPaint = new QuickGradientPaint(color, color2, true);
        topPaint = new QuickGradientPaint(color2, color, true);
    }

    /**
     * Create border with the given dragging border size, all non-dragging borders are 1 wide
     *
     * @param side dragging border side: left,right,top,bottom
     * @param size size of dragging border
     * @param drag drawing lines on non-dragging border part
     */
    public SliderPanelGradientBorder(int side, int size, boolean drag) {
        this(side, size, drag, 1);
    }

    public void paintBorder(Component component, Graphics graphics, int x, int y, int x2, int y2) {
        switch (borderSide) {
            case DRAG_BORDER_LEFT:
                ((Graphics2D) graphics).setPaint(leftPaint);
                graphics.fillRect(x, y, insets.left, y2);

                // draw lines
                if (drawDragLines) {
                    graphics.setColor(lineColor);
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
                ((Graphics2D) graphics).setPaint(rightPaint);
                graphics.fillRect(x2 - insets.right, y, insets.right, y2);

                // draw lines
                if (drawDragLines) {
                    graphics.setColor(lineColor);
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
                ((Graphics2D) graphics).setPaint(topPaint);
                graphics.fillRect(x, y, x2, insets.top);

                // draw lines
                if (drawDragLines) {
                    graphics.setColor(lineColor);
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
                ((Graphics2D) graphics).setPaint(bottomPaint);
                graphics.fillRect(x, y2 - insets.bottom, x2, insets.bottom);

                // draw lines
                if (drawDragLines) {
                    graphics.setColor(lineColor);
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

    public Insets getBorderInsets(Component component) {
        return insets;
    }

    public void setLeftBorderWidth(int width) {
        insets.left = width;
    }

    public void setBottomBorderWidth(int width) {
        insets.bottom = width;
    }

    public SliderPanelGradientBorder(int side, int size) {
        this(side, size, false, 1);
    }

    public void setBorderInsets(Insets insets) {
        this.insets = insets;
    }

    /**
     * Create border with 4 width for dragging side and 1 width for non-dragging sides
     *
     * @param side dragging border side: left,right,top,bottom
     * @param drag drawing lines on non-dragging border part
     */
    public SliderPanelGradientBorder(int side, boolean drag) {
        this(side, defaultWidth, drag, 1);
    }

    /**
     * Set border's width for dragging side and one width for all non-dragging sides.
     *
     * @param side dragging border side: <a href="#DRAG_BORDER_LEFT">left</a>,<a
     *             href="#DRAG_BORDER_RIGHT">right</a>,<a href="#DRAG_BORDER_TOP">top</a>,<a
     *             href="#DRAG_BORDER_BOTTOM">bottom</a>
     * @param size size of dragging border
     * @param drag drawing lines on non-dragging border part
     * @param width width of non-dragging borders
     */
    public SliderPanelGradientBorder(int side, int size, boolean drag, int width) {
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
        color1 = defaultColor1;
        color2 = defaultColor2;
        lineColor = defaultLineColor;

        rightPaint = new QuickGradientPaint(color1, color2, false);

        leftPaint = new QuickGradientPaint(color2, color1, false);

        bottomPaint = new QuickGradientPaint(color1, color2, true);

        topPaint = new QuickGradientPaint(color2, color1, true);

    }

    public int getRightBorderWidth() {
        return insets.right;
    }

    public void setTopBorderWidth(int width) {
        insets.top = width;
    }

    public void setRightBorderWidth(int width) {
        insets.right = width;
    }

}
