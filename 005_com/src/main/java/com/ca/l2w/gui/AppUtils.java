package com.ca.l2w.gui;

/**
 * Whether the running program is a desktop (GUI) program or a server/command-line one; set once at
 * start by the program's main.
 */
public class AppUtils {

    private static volatile boolean isGui = false;
    private static volatile boolean isRealGui = false;

    private AppUtils() {
    }

    /**
     * Set at start by a program without windows (a server or command-line tool) or with them.
     */
    public static void setIsGui(boolean gui) {
        setIsGui(gui, false);
    }

    /**
     * Set at start by a program; a GUI program run headless (without a real display, e.g. under
     * tests) is a GUI but no real GUI.
     */
    public static void setIsGui(boolean gui, boolean headless) {
        isGui = gui;
        isRealGui = gui && !headless;
    }

    /** whether the program is a desktop program */
    public static boolean isGUI() {
        return isGui;
    }

    /** whether the program is a desktop program with a real display */
    public static boolean isIsRealGui() {
        return isRealGui;
    }
}
