package com.obvelor.util.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A soft shadow drawn under a rectangle: a few pixels on each side and more below, fading out.
 */
public final class DropShadow {

    private static final int SIDE_WIDTH = 3;
    private static final int BOTTOM_HEIGHT = 5;

    private DropShadow() {
    }

    public static int getSideWidth() {
        return SIDE_WIDTH;
    }

    public static int getBottomHeight() {
        return BOTTOM_HEIGHT;
    }

    /**
     * Draws the shadow of r; the rectangle itself is drawn over it afterwards.
     */
    public static void render(Graphics2D g, Rectangle r) {
        Color old = g.getColor();
        for (int i = BOTTOM_HEIGHT; i > 0; i--) {
            int side = i * SIDE_WIDTH / BOTTOM_HEIGHT;
            g.setColor(new Color(0, 0, 0, 12 * (BOTTOM_HEIGHT - i + 1)));
            g.fillRoundRect(r.x - side, r.y + i, r.width + 2 * side, r.height, 2 * i, 2 * i);
        }
        g.setColor(old);
    }
}
