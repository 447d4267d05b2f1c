package com.garvarix.asc.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** Shows popup menus below the component that invokes them, kept inside the screen. */
public class PopupMenuHelper
{
    public static void showPopupMenu(JPopupMenu menu, Component invoker)
    {
        menu.pack();
        Dimension size = menu.getPreferredSize();
        Point p = new Point(0, invoker.getHeight());
        SwingUtilities.convertPointToScreen(p, invoker);
        GraphicsConfiguration gc = invoker.getGraphicsConfiguration();
        if (gc != null)
        {
            Rectangle screen = gc.getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            int right = screen.x + screen.width - insets.right;
            int bottom = screen.y + screen.height - insets.bottom;
            if (p.x + size.width > right)
            {
                p.x = Math.max(screen.x + insets.left, right - size.width);
            }
            if (p.y + size.height > bottom)
            {
                p.y -= invoker.getHeight() + size.height;
            }
        }
        SwingUtilities.convertPointFromScreen(p, invoker);
        menu.show(invoker, p.x, p.y);
    }
}
