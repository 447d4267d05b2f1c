/*
 * Scroll bar look with a thin, translucent, rounded thumb drawn over a track painted in the
 * scrolled view's background, and arrow buttons that draw nothing. The thumb's colour and opacity
 * depend on the view's background brightness and on mouse rollover.
 */
package com.ca.l2w.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class OSXStyleScrollBarUI extends BasicScrollBarUI {
    static {
        // Sets a UIManager default when the class loads, so it affects every scroll bar created
        // afterwards. A width of 12 fits the 8-pixel thumb plus a 2-pixel border on each side.
        UIManager.put("ScrollBar.width", 12);
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return new MyScrollBarButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return new MyScrollBarButton();
    }

    /**
     * Transparent, borderless and unfocusable, so the arrow areas stay invisible.
     */
    private static class MyScrollBarButton extends JButton {
        private MyScrollBarButton() {
            this.setOpaque(false);
            this.setFocusable(false);
            this.setFocusPainted(false);
            this.setBorderPainted(false);
            this.setBorder(BorderFactory.createEmptyBorder());
        }
    }

    @Override
    protected Dimension getMinimumThumbSize() {
        int orientation = scrollbar.getOrientation();
        // The thumb is 8 pixels across the bar and at least 18 pixels along it.
        return orientation == JScrollBar.VERTICAL ? new Dimension(THUMB_SIZE, MIN_THUMB_SIZE) : new Dimension(MIN_THUMB_SIZE, THUMB_SIZE);
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        // Inside a scroll pane, the track is filled with the view's background so the bar blends
        // in; elsewhere nothing is painted.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (c.getParent() instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) c.getParent();
            Component view = scrollPane.getViewport().getView();
            g2.setColor(view.getBackground());
            g2.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
        }
        g2.dispose();
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        if (c.getParent() instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) c.getParent();
            // In a right-to-left pane whose vertical bar is always shown, a thumb that fills the
            // whole bar is not drawn at all.
            if (scrollPane.getComponentOrientation() == ComponentOrientation.RIGHT_TO_LEFT &&
                    scrollPane.getVerticalScrollBarPolicy() == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS) {
                int orientation = scrollbar.getOrientation();
                if (orientation == JScrollBar.VERTICAL && thumbBounds.height >= c.getHeight()) {
                    return;
                }
            }
        }

        // Alpha 55 of 255 while hovered and 25 otherwise.
        final int alpha = isThumbRollover() ? SCROLL_BAR_ALPHA_ROLLOVER : SCROLL_BAR_ALPHA;
        int orientation = scrollbar.getOrientation();
        int arc = THUMB_SIZE;
        int x = thumbBounds.x + THUMB_BORDER_SIZE;
        int y = thumbBounds.y + THUMB_BORDER_SIZE;
        // For a vertical bar with thumb bounds 100 pixels tall, the shape is inset 2 pixels and
        // drawn 8 wide and max(96, 18) = 96 tall; a 10-pixel thumb is drawn 18 tall.
        int width = orientation == JScrollBar.VERTICAL ? THUMB_SIZE : Math.max(thumbBounds.width - THUMB_BORDER_SIZE * 2, MIN_THUMB_SIZE);
        int height = orientation == JScrollBar.VERTICAL ? Math.max(thumbBounds.height - THUMB_BORDER_SIZE * 2, MIN_THUMB_SIZE) : THUMB_SIZE;

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color thumbColor = Color.WHITE;
        if (c.getParent() instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) c.getParent();
            Component view = scrollPane.getViewport().getView();
            Color bg = view.getBackground();
            // A channel sum above 382 counts as a light background and gets a dark gray thumb. For
            // example, white sums to 765 and gets dark gray, while black sums to 0 and keeps
            // white.
            if (bg.getRed() + bg.getGreen() + bg.getBlue() > 128 * 3 - 2) {
                thumbColor = Color.DARK_GRAY;
            }
        }
        g2.setColor(new Color(thumbColor.getRed(), thumbColor.getGreen(), thumbColor.getBlue(), alpha));
        g2.fillRoundRect(x, y, width, height, arc, arc);
        g2.dispose();
    }

    private static final int SCROLL_BAR_ALPHA_ROLLOVER = 55;
    private static final int SCROLL_BAR_ALPHA = 25;
    private static final int THUMB_BORDER_SIZE = 2;
    private static final int THUMB_SIZE = 8;
    private static final int MIN_THUMB_SIZE = 18;
}
