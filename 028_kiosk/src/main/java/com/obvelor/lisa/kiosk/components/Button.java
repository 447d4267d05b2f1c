package com.obvelor.lisa.kiosk.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 General utility for creating the buttons on the ATM.
*/
final class Button
extends JButton
implements Icon {
    // shape A
    private static final GeneralPath RIGHT_SIDE_BUTTON = new GeneralPath();
    // shape B (= shape A flipped horizontally)
    private static final Shape LEFT_SIDE_BUTTON;

    static {
        // generate shape B from shape A
        AffineTransform t = AffineTransform.getScaleInstance(-1, 1);
        // Scale by -1 then translate by -40 maps x to 40 - x, mirroring the 40-wide shape within
        // the same 0..40 range.
        t.translate(-40, 0);
        // create button shape A
                RIGHT_SIDE_BUTTON.moveTo(0, 8);
                RIGHT_SIDE_BUTTON.lineTo(12, 0);
                RIGHT_SIDE_BUTTON.lineTo(32, 0);
                RIGHT_SIDE_BUTTON.curveTo(36, 0, 40, 4, 40, 8);
                RIGHT_SIDE_BUTTON.curveTo(40, 12, 36, 16, 32, 16);
                RIGHT_SIDE_BUTTON.lineTo(12, 16);
                RIGHT_SIDE_BUTTON.closePath();
        // Built once at class load, so all buttons share these two immutable shapes.
        LEFT_SIDE_BUTTON = RIGHT_SIDE_BUTTON.createTransformedShape(t);
    }// static initializer

    private Shape shape;

    /**
     * The button paints itself as its own icon, so border, content fill and focus painting are
     * turned off to show only the shape.
     */
    public Button(boolean leftSide) {
        this.shape = leftSide ? LEFT_SIDE_BUTTON : RIGHT_SIDE_BUTTON;
        setIcon(this);
        setMargin(new Insets(0, 0, 0, 0));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public int getIconWidth() {
        return this.shape.getBounds().width;
    }// getIconWidth()

    public int getIconHeight() {
        return this.shape.getBounds().height;
    }// getIconHeight()

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g;
        // The mirrored shape is drawn 11 pixels to the right; only the left-side shape gets this
        // offset.
        if (this.shape == LEFT_SIDE_BUTTON)
            g2.translate(11, 0);
        // fill gray shadow offset to the lower right
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.gray);
        // Shadow is the same shape shifted 2 pixels right and down, then undone before the face
        // fill; the translate must be reversed or the face is drawn offset too.
        g2.translate(2, 2);
        g2.fill(this.shape);
        // fill inner gray
        g2.translate(-2, -2);
        g2.setColor(Color.lightGray);
        g2.fill(this.shape);
    }// paintIcon(Component, Graphics, int, int)
}// Button
