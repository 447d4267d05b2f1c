package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.awt.Component;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the help pane in sync with the help of the focused component.
 * Polled on each pulse.
 */
public class ContextHelpMgr implements PulseCallback
{
    protected static Log cat = LogFactory.getLog(ContextHelpMgr.class.getName());

    Component topWin;
    String lastHelp;

    String defHelp;

    int i = 0;
    boolean paused = false;

    /**
     * Constructor.
     * @param topWin the root window
     * @param defHelp the default help to use
     */
    public ContextHelpMgr(Component topWin, String defHelp)
    {
        this.defHelp = defHelp;
        this.topWin = topWin;
        // Registers this object with Pulse; the second argument is 1. Each pulse then calls
        // pulse() to poll the focus owner.
        Pulse.addSwingObject(this, 1);
    }

    /**
     * Set new help text until cleared.
     * @param helpID the key
     */
    public synchronized void setHelpTextIDUntilCleared(String helpID)
    {
        setHelpTextUntilCleared(ModuleLegacy.resources.get(helpID, new String[] { }));
    }

    /**
     * Set new help text until cleared.
     * @param help the text
     */
    public synchronized void setHelpTextUntilCleared(String help)
    {
        displayHelp(help);
        // Paused stops pulse() from replacing this text until clearSetHelpText is called.
        paused = true;
    }

    /**
     * Clear paused settings.
     */
    public synchronized void clearSetHelpText()
    {
        paused = false;
        lastWin = null;
    }

    public synchronized String getLastHelp()
    {
        return lastHelp;
    }

    /**
     * Implementation of PulseCallback.
     */
    public synchronized void pulse()
    {
        try
        {
            if (paused)
                return;

            String newHelp = getHelpString();

            if (newHelp == null)
                newHelp = defHelp;

            // Compares against the raw text, before {0} is substituted, so the view is only
            // rewritten when the help actually changes.
            if (lastHelp != null && newHelp.equals(lastHelp))
                return;

            displayHelp(newHelp);
        }
        catch (Exception ex)
        {
            // just eat it and log it
            cat.error(ex);
        }
    }

    private synchronized void displayHelp(String help)
    {
        // Every {0} in the help text becomes LISA_HOME.
        String disHelp =
            ClientUtils.replaceString(help, "{0}", Environment.LISA_HOME);
        HelpfulHintsPanel.setViewContent(disHelp);
        lastHelp = help;
    }

    private Component lastWin = null;

    /**
     * Return the best help string there is.
     */
    public synchronized String getHelpString()
    {
        try
        {
            // see if there is anything there
            Component c = SwingUtilities.findFocusOwner(topWin);
            Component owner = c;
            if (c == null)
            {
                // With no focus owner, the last help stays on screen. Clearing lastWin makes the
                // next focused component look its help up again.
                lastWin = null;

                return lastHelp;
            }

            // Focus on the same component skips the walk up the parent chain. lastWin is only set
            // when help was found, so components without help are walked on every pulse.
            if (lastWin != null && lastWin.equals(c))
            {
                // came from the same place
                return lastHelp;
            }

            // now walk it back up until we find one that has this feature

            while (c != null && !c.equals(topWin))
            {
                // it better have this item
                if (c instanceof ContextHelpSupport)
                {
                    ContextHelpSupport helper = (ContextHelpSupport) c;
                    lastWin = owner;

                    return helper.getHelpString();

                }
                c = c.getParent();
            }

            // otherwise it's the default from the current root
            lastWin = null;
            return defHelp;
        }
        catch (Exception ex)
        {
            cat.debug(ex);

            return defHelp;
        }
    }

}
