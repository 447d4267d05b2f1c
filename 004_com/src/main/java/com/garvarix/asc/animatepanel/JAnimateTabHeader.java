/*
 * A button that acts as a tab header, keeping hover and press flags in step with the mouse and
 * taking its font and its painting from the panel that owns its tab. When that panel supplies a
 * header renderer, the renderer's component is painted in place of the button and its opacity is
 * copied; without one, normal button painting is used. The tab link must be set through
 * setAnimateTab before the header is painted, because paint throws when the tab or its panel is
 * absent.
 */
package com.garvarix.asc.animatepanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Icon;
import javax.swing.JButton;

import unnamed.StringLookup;

public class JAnimateTabHeader extends JButton {

    private JAnimateTab animateTab;
    private boolean hovered;
    private boolean pressed;

    public JAnimateTabHeader(String text, Icon icon) {
        super(text, icon);
        init();
    }

    public JAnimateTabHeader(String text) {
        super(text);
        init();
    }

    public JAnimateTabHeader() {
        super();
        init();
    }

    public JAnimateTabHeader(Icon icon) {
        super(icon);
        init();
    }

    /**
     * Every constructor ends here, so all four build the same listeners; each press, release,
     * enter and exit flips a flag and repaints so the renderer is asked again with the new state.
     */
    private void init() {
        setFocusPainted(false);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                pressed = true;
                repaint();
            }

            public void mouseReleased(MouseEvent e) {
                pressed = false;
                repaint();
            }

            public void mouseEntered(MouseEvent e) {
                hovered = true;
                repaint();
            }

            public void mouseExited(MouseEvent e) {
                hovered = false;
                repaint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                // Only the flag is set here, with no repaint.
                hovered = true;
            }
        });
    }

    /**
     * Falls back to the button's own font while no tab or panel is linked, and also whenever the
     * panel lookup throws.
     */
    public Font getFont() {
        try {
            if (animateTab == null || animateTab.getAnimatePanel() == null) {
                return super.getFont();
            }
            return animateTab.getAnimatePanel().getAnimateTabHeaderFont();

        } catch (Exception ex) {
            return super.getFont();
        }
    }

    public JAnimateTab getAnimateTab() {
        return animateTab;
    }

    /**
     * Package-private, so only code in this package links a header to its tab.
     */
    void setAnimateTab(JAnimateTab animateTab) {
        this.animateTab = animateTab;
    }

    public void paint(Graphics g) {
        if (animateTab == null) {
            throw new IllegalArgumentException(StringLookup.lookup(""));
        }
        if (animateTab.getAnimatePanel() == null) {
            throw new IllegalArgumentException(StringLookup.lookup(""));
        }
        AnimateTabHeaderRenderer renderer = animateTab.getAnimatePanel().getAnimateTabHeaderRenderer();
        if (renderer == null) {
            // With no renderer the button paints itself fully, so it is marked opaque.
            setOpaque(true);
            super.paint(g);
        } else {
            Component c = renderer.getAnimateTabHeaderRendererComponent(this, this.hovered, this.pressed);
            // Copying the rendered component's opacity tells Swing whether the area behind the
            // header must be painted too.
            setOpaque(c.isOpaque());
            c.paint(g);
        }
    }
}
