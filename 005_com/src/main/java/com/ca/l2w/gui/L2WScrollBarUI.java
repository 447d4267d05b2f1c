package com.ca.l2w.gui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Defines the L2W behaviour of a ScrollBar.
 */
public class L2WScrollBarUI extends OSXStyleScrollBarUI {

    /**
     * Gets the style used for a ScrollBar.
     *
     * @param c the component to style.
     * @return the UI for the component.
     */
    public static ComponentUI createUI(JComponent c) {
        // A new UI instance is returned for each component, so no state is shared between
        // scrollbars.
        return new L2WScrollBarUI();
    }
}
