/*
 * A radio-button menu item that mirrors its selection into an attached BasicAction and optionally
 * fires on the press instead of the standard click handling. One listener, added by every
 * constructor, forwards selection after each fired action event. The setSelected override covers
 * programmatic changes. configurePropertiesFromAction pulls the action's selection into the button
 * when an action is assigned, and that pull then echoes back through setSelected. Mouse handling
 * depends on hideMenuOnMouseClick, which is false unless set.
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
import javax.swing.JRadioButtonMenuItem;

public class JAscRadioButtonMenuItem extends JRadioButtonMenuItem
{
    /**
     * While false, processMouseEvent triggers the item on the press; while true, all mouse events
     * go to JRadioButtonMenuItem unchanged.
     */
    private boolean hideMenuOnMouseClick = false;

    public void setHideMenuOnMouseClick(boolean flag)
    {
    	hideMenuOnMouseClick = flag;
    }

    protected PropertyChangeListener
        createActionPropertyChangeListener(Action action)
    {
        // Action property changes are handled by ButtonActionPropertyChangeListener rather than
        // the Swing default.
        return new ButtonActionPropertyChangeListener(this, action);
    }

    public JAscRadioButtonMenuItem(Action action)
    {
        super(action);
        addActionListener();
    }

    public JAscRadioButtonMenuItem(String s, boolean flag)
    {
        super(s, flag);
        addActionListener();
    }

    public void setSelected(boolean flag)
    {
        super.setSelected(flag);
        // Runs after the model has changed, so the action receives the value the button now holds.
        syncAction(getAction(), flag);
    }

    protected void configurePropertiesFromAction(Action action)
    {
        super.configurePropertiesFromAction(action);
        // Copies the BasicAction's selection into the button; the setSelected call sends that
        // value back to the action, so both end up equal.
        if(action instanceof BasicAction)
            setSelected(((BasicAction)action).isSelected());
    }

    public JAscRadioButtonMenuItem(String s)
    {
        super(s);
        addActionListener();
    }

    /**
     * The anonymous listener syncs after the UI has toggled the button, a path that never calls
     * the setSelected override.
     */
    private void addActionListener()
    {
        addActionListener(new ActionListener() {
            // Assigned the outer button in the initializer block below.
            private final JAscRadioButtonMenuItem item;

            public void actionPerformed(ActionEvent actionevent)
            {
                syncAction(item, item.getAction(), item.isSelected());
            }

        
            {
                item = JAscRadioButtonMenuItem.this;
            }
        });
    }

    public JAscRadioButtonMenuItem(String s, Icon icon, boolean flag)
    {
        super(s, icon, flag);
        addActionListener();
    }

    public JAscRadioButtonMenuItem(Icon icon, boolean flag)
    {
        super(icon, flag);
        addActionListener();
    }

    public JAscRadioButtonMenuItem(Icon icon)
    {
        super(icon);
        addActionListener();
    }

    protected void processMouseEvent(MouseEvent mouseevent)
    {
        if(!hideMenuOnMouseClick)
        {
            // A zero click count, as on enter and exit, goes to the superclass. Any counted event
            // with ID 501 calls doClick, and every other counted event is swallowed, so superclass
            // click processing never runs.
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

    public JAscRadioButtonMenuItem()
    {
        // Calls addActionListener itself, like every other constructor, so each instance gets the
        // syncing listener.
        addActionListener();
    }

    public JAscRadioButtonMenuItem(String s, Icon icon)
    {
        super(s, icon);
        addActionListener();
    }

    /**
     * Static bridge that the anonymous listener uses to call the private instance syncAction.
     */
    static void syncAction(JAscRadioButtonMenuItem radiobuttonmenuitem, Action action, boolean flag)
    {
        radiobuttonmenuitem.syncAction(action, flag);
    }

    public boolean isHideMenuOnMouseClick()
    {
        return hideMenuOnMouseClick;
    }

    private void syncAction(Action action, boolean flag)
    {
        // Only a non-null BasicAction is updated; any other Action is left untouched.
        if(action != null && (action instanceof BasicAction))
            ((BasicAction)action).setSelected(flag);
    }
}
