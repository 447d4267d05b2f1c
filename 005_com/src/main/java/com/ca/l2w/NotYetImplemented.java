/*
 * Shows a modal information dialog over the given component saying an L2W feature is not
 * implemented, with the module's nyi.icon.
 */
package com.ca.l2w;

import java.awt.Component;

import javax.swing.JOptionPane;

public class NotYetImplemented {

    public static void dialog(Component parent) {
        JOptionPane.showMessageDialog(parent, "L2W: Not Yet Implemented", "L2W Info",
                JOptionPane.INFORMATION_MESSAGE, ModuleL2W.resources.getIcon("nyi.icon"));
    }

}
