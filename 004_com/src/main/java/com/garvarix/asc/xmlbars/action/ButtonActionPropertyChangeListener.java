package com.garvarix.asc.xmlbars.action;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

/** Carries changes of an action's properties (name, icon, tool tip, enabled, selected) over to its button. */
public class ButtonActionPropertyChangeListener implements PropertyChangeListener
{
    private final AbstractButton button;
    private final Action action;

    public ButtonActionPropertyChangeListener(AbstractButton button, Action action)
    {
        this.button = button;
        this.action = action;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        if (button.getAction() != action)
            return;
        String name = e.getPropertyName();
        Object value = e.getNewValue();
        if ("enabled".equals(name))
            button.setEnabled(Boolean.TRUE.equals(value));
        else if (Action.NAME.equals(name))
            button.setText((String) value);
        else if (Action.SMALL_ICON.equals(name))
            button.setIcon((Icon) value);
        else if (Action.SHORT_DESCRIPTION.equals(name))
            button.setToolTipText((String) value);
        else if (Action.SELECTED_KEY.equals(name))
            button.setSelected(Boolean.TRUE.equals(value));
    }
}
