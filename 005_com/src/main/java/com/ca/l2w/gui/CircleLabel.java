/*
 * Draws a label's text inside a rounded outline, with the text shown smaller than its font. A
 * hidden sizing label holds the same text at the full font size, and its preferred size fixes the
 * outline's size. setText and setFont keep both labels in step, and paint draws the outline before
 * the label's own text.
 */
package com.ca.l2w.gui;

import com.ca.l2w.LAFUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Simple label that draws a label inside a circle. The circle is drawn with
 * a shade of the foreground color and the label text inside it.
 */
public class CircleLabel extends JLabel {
    private JLabel sizeLabel;
    private Font myFont = null;

    public CircleLabel(Color fg) {
        super("", SwingConstants.CENTER);
        setForeground(fg);
        setVerticalAlignment(SwingConstants.CENTER);
        setHorizontalAlignment(SwingConstants.CENTER);
        sizeLabel = new JLabel(getText());
        sizeLabel.setVerticalAlignment(SwingConstants.CENTER);
        sizeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        if (myFont != null) {
            sizeLabel.setFont(myFont);
            super.setFont(myFont.deriveFont(myFont.getSize() * 0.7f));
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // The null check is needed because the JLabel constructor calls setText before sizeLabel
        // is assigned.
        if (sizeLabel != null) sizeLabel.setText(text);
    }

    @Override
    public void setFont(Font font) {
        myFont = font;
        if (sizeLabel != null) sizeLabel.setFont(myFont);
        // The visible text is drawn at 70% of the font size, while sizeLabel keeps the full size,
        // which leaves room inside the outline; a 20-point font draws at 14 points.
        super.setFont(myFont.deriveFont(myFont.getSize() * 0.7f));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = sizeLabel.getPreferredSize();
        // The width is the text width plus 4, but never less than the height, so a single digit
        // gets a square box: a 10x16 text yields 16x16, and a 30x16 text yields 34x16.
        return new Dimension(
                StrictMath.max(preferredSize.width + 4, preferredSize.height),
                preferredSize.height);
    }

    @Override
    public void paint(Graphics g) {
        if (g instanceof Graphics2D) {
            Graphics2D g2D = (Graphics2D) g;
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // The outline is darker than the foreground on a dark theme and brighter otherwise.
            g2D.setColor(LAFUtil.isDarkTheme() ? getForeground().darker() : getForeground().brighter());
            // For a 16x16 label, dw and dh are 1, so x=1, y=2, w=13 and h=13: a 13x13 outline
            // whose arc equals its height, which is a circle; wider labels get a pill shape.
            int dw = getWidth() % 2 == 0 ? 1 : 0;
            int dh = getHeight() % 2 == 0 ? 1 : 0;
            int x = 1;
            int y = 1 + dh;
            int w = getWidth() - dw - x - 1;
            int h = getHeight() - y - 1;
            g2D.drawRoundRect(x, y, w, h, h, h);
        }

        // The text is painted after the outline so that it sits on top.
        super.paint(g);
    }
}
