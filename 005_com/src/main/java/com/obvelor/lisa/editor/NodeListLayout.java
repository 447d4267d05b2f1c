/*
 * Lays out a container holding a scroll pane above a panel, both stretched to the full inner
 * width. The scroll pane gets its preferred height, cut down to what the panel's preferred height
 * leaves, and the panel sits directly below it. Children are recognised by type only, so names and
 * constraints are ignored and other kinds of children are neither sized nor placed.
 */
package com.obvelor.lisa.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

final class NodeListLayout implements LayoutManager
{

    public void addLayoutComponent(String name, Component component)
    {
        
    }

    public void removeLayoutComponent(Component component)
    {
    }

    /**
     * The preferred height counts only the panel, so the scroll pane shrinks into the leftover
     * space rather than growing the container; the width is the wider of the two. If several
     * children share a type, the last one's size is used.
     */
    public Dimension preferredLayoutSize(Container parent)
    {
        Insets insets = parent.getInsets();

        Dimension spSize = new Dimension();
        Dimension pnlSize = new Dimension();

        for (Component child : parent.getComponents())
        {
            Dimension pref = child.getPreferredSize();

            if (child instanceof JScrollPane)
            {
                spSize = pref;
            }
            else
            {
                if (child instanceof JPanel)
                {
                    pnlSize = pref;
                }
            } 
        }

        int width = StrictMath.max(spSize.width, pnlSize.width) + insets.left + insets.right;
        int height = pnlSize.height + insets.top + insets.bottom;

        return new Dimension(width, height);  
    }

    /**
     * Minimum equals preferred, so the panel's full height is always requested.
     */
    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent)
    {
        Insets insets = parent.getInsets();

        int x = insets.left;
        int y = insets.top;

        int width = parent.getWidth() - insets.left - insets.right;
        int height = parent.getHeight() - insets.top - insets.bottom;

        int spHeight = 0;
        int pnlHeight = 0;

        for (Component child : parent.getComponents())
        {
            Dimension pref = child.getPreferredSize();

            if (child instanceof JScrollPane)
            {
                spHeight = pref.height;
                ((JScrollPane)child).getViewport().getView();
            }
            else
            {
                if (child instanceof JPanel)
                {
                    pnlHeight = pref.height;
                }
            }
        }

        // For example, a height of 300, a panel of 80 and a scroll pane wanting 400 give the
        // scroll pane 220 and put the panel at y 220. If the panel is taller than the space, the
        // scroll pane gets no height.
        int availableHeight = StrictMath.max(0, height - pnlHeight);
        if (spHeight > availableHeight)
        {
            spHeight = availableHeight;
        }

        // Children are placed in container order and y advances only after the scroll pane, so the
        // scroll pane must come before the panel; otherwise both start at the top.
        for (Component child : parent.getComponents())
        {
            if (child instanceof JScrollPane)
            {
                child.setBounds(x, y, width, spHeight);
                y += spHeight;
            }
            else
            {
                if (child instanceof JPanel)
                {
                    child.setBounds(x, y, width, pnlHeight);
                }
            }
        }
    }
}
