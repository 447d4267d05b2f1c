package com.obvelor.lisa.web;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * The Swing panel that shows an embedded browser (with its optional button and location bar).
 */
public abstract class BrowserPanel extends JPanel {

    /** Puts the browser view back into this panel if it was moved away. */
    public abstract void ensureBrowserViewIsHere();

    /** Lays the panel out again, with or without the button bar. */
    public abstract void resetPanelView(boolean renderButtonBar);

    /** Adds a component to the button bar. */
    public abstract void addToButtonbar(Component cc);

    /** The location the browser shows. */
    public abstract String getCurrentLocation();

    public abstract void setLocationBarVisible(boolean on);

    /** Lets go of the browser and its listeners. */
    public abstract void releaseAll();
}
