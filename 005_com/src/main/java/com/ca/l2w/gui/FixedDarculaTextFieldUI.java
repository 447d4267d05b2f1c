package com.ca.l2w.gui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTextFieldUI;

/**
 * Defines the L2W behaviour of a TextField.
 */
public class FixedDarculaTextFieldUI extends MetalTextFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new FixedDarculaTextFieldUI();
    }
}
