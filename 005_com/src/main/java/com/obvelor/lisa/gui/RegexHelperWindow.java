package com.obvelor.lisa.gui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window to try regular expressions; one at a time.
 */
public class RegexHelperWindow {

    private static JFrame window;

    public static synchronized void showWindow() {
        if (window == null) {
            window = new JFrame("Regular expressions");
            window.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            ViewPatternModelPanel panel = new ViewPatternModelPanel();
            window.getContentPane().add(panel.getPatternTitlePanel(), BorderLayout.NORTH);
            window.getContentPane().add(panel, BorderLayout.CENTER);
            window.pack();
            window.setLocationRelativeTo(LisaFrame.getInstance());
        }
        window.setVisible(true);
        window.toFront();
    }
}
