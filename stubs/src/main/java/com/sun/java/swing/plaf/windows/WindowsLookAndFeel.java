/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsLookAndFeel (the Windows look and feel, shipped only
 * in the Windows builds of the JDK and not exported there since JDK 9; no registry serves it). There is no
 * Windows look here, so isSupportedLookAndFeel() is false and UIManager.setLookAndFeel(new
 * WindowsLookAndFeel()) ends in UnsupportedLookAndFeelException, leaving the current look in place.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
    private static final long serialVersionUID = 1L;

    public String getName() {
        return "Windows";
    }

    public String getID() {
        return "Windows";
    }

    public String getDescription() {
        return "The Windows look and feel (not available on this platform)";
    }

    public boolean isNativeLookAndFeel() {
        return false;
    }

    public boolean isSupportedLookAndFeel() {
        return false;
    }
}
