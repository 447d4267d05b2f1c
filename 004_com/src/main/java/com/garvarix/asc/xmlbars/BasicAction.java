package com.garvarix.asc.xmlbars;

import javax.swing.AbstractAction;
import javax.swing.Action;

/** An action that also carries a selected state, kept in sync with toggle buttons and check/radio menu items. */
public abstract class BasicAction extends AbstractAction
{
    public BasicAction()
    {
    }

    public BasicAction(String name)
    {
        super(name);
    }

    public boolean isSelected()
    {
        return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
    }

    public void setSelected(boolean selected)
    {
        putValue(Action.SELECTED_KEY, Boolean.valueOf(selected));
    }
}
