/*
 * Draws a slanted separator for a breadcrumb row. An inner panel with no layout manager paints one
 * round-capped stroke from its lower-left corner to its upper-right corner, in the outer panel's
 * foreground color, and the outer panel adds padding on both sides.
 */
package com.ca.l2w.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Simple panel that draws a '/' for separating two objects. It automatically
 * applies a 5 and 10 pixel empty border on either side.
 */
public class BreadcrumbSeparator extends JPanel {
    private static final int WIDTH = 3;

    public BreadcrumbSeparator() {
        super(new BorderLayout());
        setForeground(new Color(0xbbbbbb));
        add(new JPanel(null) {

            @Override
            public Dimension getPreferredSize() {
                // The preferred 16x32 size only sets the default slant, since the stroke endpoints
                // below follow the panel's actual width and height.
                return new Dimension(16, 32);
            }

            @Override
            protected void paintComponent(Graphics g) {
                if (g instanceof Graphics2D) {
                    Graphics2D g2D = (Graphics2D) g;
                    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    // The color is read from the enclosing separator, so calling setForeground on
                    // it recolors the line; the constructor's default is a light gray.
                    g2D.setColor(BreadcrumbSeparator.this.getForeground());
                    g2D.setStroke(new BasicStroke(WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Insetting both ends by WIDTH keeps the round caps inside the panel: at 16x32
                    // the line runs from (3,29) to (13,3); when the graphics context is not a
                    // Graphics2D, nothing is painted.
                    g2D.drawLine(WIDTH, this.getHeight() - WIDTH, this.getWidth() - WIDTH, WIDTH);
                }
            }

        }, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
    }
}
