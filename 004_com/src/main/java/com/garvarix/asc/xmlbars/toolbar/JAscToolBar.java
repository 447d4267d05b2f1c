package com.garvarix.asc.xmlbars.toolbar;

import javax.swing.JToolBar;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * A toolbar whose components that do not fit are moved into a menu behind an overflow button.
 */
public class JAscToolBar extends JToolBar
{
    private ToolBarOverflowLayout overflowLayout;

    public JAscToolBar()
    {
        this(HORIZONTAL);
    }

    public JAscToolBar(int orientation)
    {
        super(orientation);
        installLayout(orientation);
    }

    public void setOrientation(int orientation)
    {
        super.setOrientation(orientation);
        if (overflowLayout != null)
        {
            overflowLayout.restoreComponents();
            installLayout(orientation);
            overflowLayout.updateSeparators();
        }
    }

    private void installLayout(int orientation)
    {
        overflowLayout = new ToolBarOverflowLayout(this, orientation == VERTICAL ? ToolBarOverflowLayout.Y_AXIS : ToolBarOverflowLayout.X_AXIS);
        setLayout(overflowLayout);
    }

    /** whether the toolbar is shown in its own floating window */
    public boolean isToolBarFloating()
    {
        ToolBarUI ui = getUI();
        return ui instanceof BasicToolBarUI && ((BasicToolBarUI) ui).isFloating();
    }
}
