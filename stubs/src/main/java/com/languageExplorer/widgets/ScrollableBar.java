/*
 * Stand-in for com.languageExplorer.widgets.ScrollableBar (the ScrollableBar widget of languageExplorer,
 * not served by any registry). Wraps a component (a tool bar or tab strip) in a viewport; when the
 * component is longer than the room it has, arrow buttons appear at both ends and scroll it while pressed.
 */
package com.languageExplorer.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicArrowButton;

public class ScrollableBar extends JPanel implements SwingConstants {
    private static final long serialVersionUID = 1L;
    private static final int STEP = 10;

    private final Component comp;
    private final boolean horizontal;
    private final JViewport viewport = new JViewport();
    private final JButton back;
    private final JButton forward;

    public ScrollableBar(Component comp) {
        this(comp, HORIZONTAL);
    }

    public ScrollableBar(Component comp, int orientation) {
        super(new BorderLayout());
        this.comp = comp;
        this.horizontal = orientation != VERTICAL;
        back = new BasicArrowButton(horizontal ? WEST : NORTH);
        forward = new BasicArrowButton(horizontal ? EAST : SOUTH);
        viewport.setView(comp);
        add(viewport, BorderLayout.CENTER);
        add(back, horizontal ? BorderLayout.WEST : BorderLayout.NORTH);
        add(forward, horizontal ? BorderLayout.EAST : BorderLayout.SOUTH);
        hookScrolling(back, -STEP);
        hookScrolling(forward, STEP);
        ComponentAdapter resize = new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                updateButtons();
            }
        };
        addComponentListener(resize);
        comp.addComponentListener(resize);
        updateButtons();
    }

    private void hookScrolling(final JButton button, final int delta) {
        final Timer timer = new Timer(40, e -> scrollBy(delta));
        button.getModel().addChangeListener(e -> {
            if (button.getModel().isPressed() && !timer.isRunning()) {
                scrollBy(delta);
                timer.start();
            } else if (!button.getModel().isPressed() && timer.isRunning()) {
                timer.stop();
            }
        });
        button.setFocusable(false);
    }

    private void scrollBy(int delta) {
        Dimension view = comp.getPreferredSize();
        Dimension ext = viewport.getExtentSize();
        Point p = viewport.getViewPosition();
        if (horizontal) {
            p.x = Math.max(0, Math.min(view.width - ext.width, p.x + delta));
        } else {
            p.y = Math.max(0, Math.min(view.height - ext.height, p.y + delta));
        }
        viewport.setViewPosition(p);
        updateButtons();
    }

    private void updateButtons() {
        Dimension view = comp.getPreferredSize();
        Dimension size = getSize();
        boolean overflow = horizontal ? view.width > size.width : view.height > size.height;
        if (back.isVisible() != overflow) {
            back.setVisible(overflow);
            forward.setVisible(overflow);
            if (!overflow) {
                viewport.setViewPosition(new Point(0, 0));
            }
            revalidate();
        }
        if (overflow) {
            Point p = viewport.getViewPosition();
            Dimension ext = viewport.getExtentSize();
            int pos = horizontal ? p.x : p.y;
            int max = horizontal ? view.width - ext.width : view.height - ext.height;
            back.setEnabled(pos > 0);
            forward.setEnabled(pos < max);
        }
    }
}
