/*
 * A Swing check-box menu item that keeps its selected state in step with an attached BasicAction
 * and can fire on the mouse press itself. Changes from a user click reach the action through a
 * listener that every constructor installs. Programmatic changes reach it through the overridden
 * setSelected. Attaching an action copies the action's state into the item through
 * configurePropertiesFromAction. The hideMenuOnMouseClick flag chooses between the press-driven
 * path in processMouseEvent and the ordinary superclass handling.
 */
package com.garvarix.asc.xmlbars.menubar;

import com.garvarix.asc.xmlbars.BasicAction;
import com.garvarix.asc.xmlbars.action.ButtonActionPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

public class JAscCheckBoxMenuItem extends JCheckBoxMenuItem
{
    /**
     * False by default, which selects the press-driven path in processMouseEvent; true hands every
     * mouse event to the superclass.
     */
    private boolean hideMenuOnMouseClick = false;

    protected PropertyChangeListener
        createActionPropertyChangeListener(Action action)
    {
        return new ButtonActionPropertyChangeListener(this, action);
    }

    public boolean isHideMenuOnMouseClick()
    {
        return hideMenuOnMouseClick;
    }

    public JAscCheckBoxMenuItem(String s, Icon icon, boolean flag)
    {
        super(s, icon, flag);
        addActionListener();
    }

    public void setSelected(boolean flag)
    {
        super.setSelected(flag);
        // Writing the state to the action after the item changes means setSelected(true) leaves a
        // BasicAction reporting isSelected() true as well.
        syncAction(getAction(), flag);
    }

    /**
     * Fired action events carry toggles that do not pass through the overridden setSelected, so
     * this listener is what brings those toggles to the action.
     */
    private void addActionListener()
    {
        addActionListener(new ActionListener() {
            // Set to the enclosing item in the instance initializer below so actionPerformed can
            // call the static syncAction bridge.
            private final JAscCheckBoxMenuItem item;

            public void actionPerformed(ActionEvent actionevent)
            {
                syncAction(item, item.getAction(), item.isSelected());
            }

        
            {
                item = JAscCheckBoxMenuItem.this;
            }
        });
    }

    public JAscCheckBoxMenuItem()
    {
        addActionListener();
    }

    private void syncAction(Action action, boolean flag)
    {
        // Actions that are null or not a BasicAction are ignored, so plain Swing actions never see
        // selection updates.
        if(action != null && (action instanceof BasicAction))
            ((BasicAction)action).setSelected(flag);
    }

    protected void configurePropertiesFromAction(Action action)
    {
        super.configurePropertiesFromAction(action);
        // A BasicAction's selection becomes the item's; setSelected then writes that same value
        // back to the action, leaving both equal.
        if(action instanceof BasicAction)
            setSelected(((BasicAction)action).isSelected());
    }

    public JAscCheckBoxMenuItem(String s, Icon icon)
    {
        super(s, icon);
        addActionListener();
    }

    public JAscCheckBoxMenuItem(String s, boolean flag)
    {
        super(s, flag);
        addActionListener();
    }

    public JAscCheckBoxMenuItem(String s)
    {
        super(s);
        addActionListener();
    }

    public JAscCheckBoxMenuItem(Action action)
    {
        super(action);
        addActionListener();
    }

    public void setHideMenuOnMouseClick(boolean flag)
    {
        hideMenuOnMouseClick = flag;
    }

    public JAscCheckBoxMenuItem(Icon icon)
    {
        super(icon);
        addActionListener();
    }

    protected void processMouseEvent(MouseEvent mouseevent)
    {
        if(!hideMenuOnMouseClick)
        {
            // Events with a zero click count, such as enter and exit, take the normal path. Events
            // with a nonzero count go no further unless their ID is 501, in which case doClick
            // fires the item directly.
            if(mouseevent.getClickCount() == 0)
                super.processMouseEvent(mouseevent);
            else
            if(mouseevent.getID() == 501)
                doClick();
        } else
        {
            super.processMouseEvent(mouseevent);
        }
    }

    /**
     * Lets the anonymous listener reach the private syncAction of the given item.
     */
    static void syncAction(JAscCheckBoxMenuItem menuitem, Action action, boolean flag)
    {
        menuitem.syncAction(action, flag);
    }
}
