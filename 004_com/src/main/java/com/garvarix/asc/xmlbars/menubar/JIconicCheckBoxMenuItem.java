/*
 * A menu item that behaves like a check box by pairing a JMenuItem with a toggle-button model, and
 * that shows its state through one of two swappable icons. The constructor taking all four
 * arguments does the real setup. It loads default icons and installs a listener that syncs a
 * BasicAction and refreshes the icon after each click. It then replaces the model with
 * JToggleButton.ToggleButtonModel and only then applies the initial state. setSelected, setAction
 * and the click listener each pick the icon from the current selection, keeping icon, model and
 * action aligned. processMouseEvent offers the same press-driven path as the sibling menu items.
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
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

import unnamed.StringLookup;

public class JIconicCheckBoxMenuItem extends JMenuItem
{
    private Icon unselectedStateIcon;
    /**
     * Default icon for the selected state, loaded from a class-path resource while the object is
     * built; setSelectedStateIcon or the full constructor can replace it.
     */
    private Icon selectedStateIcon =
        new ImageIcon(
            getClass().
            getClassLoader().
            getResource(StringLookup.lookup("")));
    /**
     * Assigned false by the full constructor; when false, processMouseEvent fires the item on the
     * press.
     */
    private boolean hideMenuOnMouseClick;


    public void setSelectedStateIcon(Icon icon) {
        selectedStateIcon = icon;
    }

    protected void processMouseEvent(MouseEvent mouseevent) {
        if(!hideMenuOnMouseClick) {
            if(mouseevent.getClickCount() == 0)
                super.processMouseEvent(mouseevent);
            else if(mouseevent.getID() == 501)
                doClick();
        } else
            super.processMouseEvent(mouseevent);
    }

    public void setAction(Action action) {
        super.setAction(action);
        // super.setAction runs configurePropertiesFromAction, which may change both icon and
        // selection, so the state icon is chosen again afterwards.
        setIcon(isSelected() ? selectedStateIcon : unselectedStateIcon);
    }

    public JIconicCheckBoxMenuItem(String s,
        Icon selectedicon,
        Icon unselectedicon,
        boolean state)
    {
        super(s);
        unselectedStateIcon =
            new ImageIcon(
                getClass().
                getClassLoader().
                getResource(StringLookup.
                    lookup("")));
        hideMenuOnMouseClick = false;
        // Custom icons are used only as a pair: if either argument is null, both defaults stay,
        // e.g. (icon, null) keeps both loaded icons.
        if(selectedicon != null && unselectedicon != null) {
            selectedStateIcon = selectedicon;
            unselectedStateIcon = unselectedicon;
        }
        addActionListener(new ActionListener() {
            private final JIconicCheckBoxMenuItem item;

            public void actionPerformed(ActionEvent actionevent) {
                syncAction(item, item.getAction(), item.isSelected());
                // A click toggles the ToggleButtonModel directly without calling the setSelected
                // override, so this listener must update both the action and the icon itself.
                item.setIcon(item.isSelected() ? selectedIconOf(item) : unselectedIconOf(item));
            }

        
            {
                item = JIconicCheckBoxMenuItem.this;
            }
        });
        // Must come before setSelected(state): the new model starts unselected, so any state set
        // on the previous model would be lost. Listeners added with addActionListener live on the
        // button, so they survive the model swap.
        setModel(new JToggleButton.ToggleButtonModel());
        setSelected(state);
        try {
            // A NoSuchMethodError here is caught, so construction finishes even when setFocusable
            // is missing at run time.
            setFocusable(false);
        }
        catch(NoSuchMethodError nosuchmethoderror) { }
    }


    public JIconicCheckBoxMenuItem() {
        // Passes null for both icons, so the resource-loaded defaults are used and the item starts
        // unselected.
        this(null, null, null, false);
    }

    protected void configurePropertiesFromAction(Action action) {
        super.configurePropertiesFromAction(action);
        // Adopts a BasicAction's selection; setSelected then also fixes the icon and writes the
        // value back to the action.
        if(action instanceof BasicAction)
            setSelected(((BasicAction)action).isSelected());
    }

    private void syncAction(Action action, boolean flag) {
        if(action != null && (action instanceof BasicAction))
            ((BasicAction)action).setSelected(flag);
    }


    static void syncAction(JIconicCheckBoxMenuItem menuitem, Action action, boolean flag)
    {
        menuitem.syncAction(action, flag);
    }


    public void setUnselectedStateIcon(Icon icon) {
        unselectedStateIcon = icon;
    }


    /**
     * Static accessors let the anonymous listener read the private icon fields.
     */
    static Icon unselectedIconOf(JIconicCheckBoxMenuItem menuitem)
    {
        return menuitem.unselectedStateIcon;
    }

    protected PropertyChangeListener
        createActionPropertyChangeListener(Action action)
    {
        return new ButtonActionPropertyChangeListener(this, action);
    }

    public Icon getUnselectedStateIcon() {
        return unselectedStateIcon;
    }

    public JIconicCheckBoxMenuItem(String s, Icon icon, Icon icon1) {
        this(s, icon, icon1, false);
    }

    public JIconicCheckBoxMenuItem(String s, boolean state) {
        this(s, null, null, state);
    }

    public JIconicCheckBoxMenuItem(String s) {
        this(s, null, null, false);
    }

    /**
     * Returns a one-element array holding the item's text while selected, and null otherwise.
     */
    public Object[] getSelectedObjects() {
        if(!isSelected())
            return null;
        Object[] selected = new Object[1];
        selected[0] = getText();
        return selected;
    }

    public void setHideMenuOnMouseClick(boolean flag) {
        hideMenuOnMouseClick = flag;
    }

    public void setSelected(boolean state) {
        // The icon is switched before the model changes, so the icon is already correct when
        // listeners triggered by the state change run; the action is synced last.
        setIcon(state ? selectedStateIcon : unselectedStateIcon);
        super.setSelected(state);
        syncAction(getAction(), state);
    }

    public boolean getState() {
        return isSelected();
    }

    public boolean isHideMenuOnMouseClick() {
        return hideMenuOnMouseClick;
    }


    static Icon selectedIconOf(JIconicCheckBoxMenuItem menuitem)
    {
        return menuitem.selectedStateIcon;
    }

    /**
     * Synchronized only on this method; setSelected and the click path take no lock.
     */
    public synchronized void setState(boolean flag) {
        setSelected(flag);
    }

    public Icon getSelectedStateIcon() {
        return selectedStateIcon;
    }

  

    /**
     * this() first builds a fully set-up unselected item, so setAction can rely on the toggle
     * model and the default icons already being in place.
     */
    public JIconicCheckBoxMenuItem(Action action) {
        this();
        setAction(action);
        setIcon(isSelected() ? selectedStateIcon : unselectedStateIcon);
    }
}
