package com.obvelor.lisa.swing.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * Small helpers of the Swing test support and its dialogs.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Escape in the window runs the action (registered under the given name).
     */
    public static void registerEscapeKeyAction(RootPaneContainer window, String actionName, Action action) {
        JComponent root = window.getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionName);
        root.getActionMap().put(actionName, action);
    }

    /**
     * Put the window in the middle of its owner (of the screen when there is no owner showing), kept
     * on the screen.
     */
    public static void centerWindow(Component owner, Window window) {
        Dimension size = window.getSize();
        Rectangle area;
        if (owner != null && owner.isShowing()) {
            Point p = owner.getLocationOnScreen();
            area = new Rectangle(p, owner.getSize());
        } else {
            area = new Rectangle(new Point(0, 0), Toolkit.getDefaultToolkit().getScreenSize());
        }
        int x = area.x + (area.width - size.width) / 2;
        int y = area.y + (area.height - size.height) / 2;
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        x = Math.max(0, Math.min(x, screen.width - size.width));
        y = Math.max(0, Math.min(y, screen.height - size.height));
        window.setLocation(x, y);
    }

    /**
     * Whether both strings are equal, taking null and the empty string as the same.
     */
    public static boolean equalsIgnoreEmptyString(String s1, String s2) {
        if (s1 == null || s1.length() == 0) {
            return s2 == null || s2.length() == 0;
        }
        return s1.equals(s2);
    }

    /**
     * Whether both objects are equal (both null counts as equal).
     */
    public static boolean equals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * The elements joined by the separator ("" for null).
     */
    public static String toString(Object[] array, String separator) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * One command-line argument as it would be typed in a shell: unchanged when it has no blanks
     * or quotes, otherwise in double quotes with embedded double quotes escaped by a backslash
     * (other backslashes, as in Windows paths, are kept as they are). Null and "" give "\"\"".
     */
    public static String quoteParameter(String param) {
        if (param == null || param.isEmpty()) {
            return "\"\"";
        }
        boolean needsQuotes = false;
        for (int i = 0; i < param.length() && !needsQuotes; i++) {
            char c = param.charAt(i);
            needsQuotes = Character.isWhitespace(c) || c == '"' || c == '\'';
        }
        if (!needsQuotes) {
            return param;
        }
        StringBuilder sb = new StringBuilder(param.length() + 2);
        sb.append('"');
        for (int i = 0; i < param.length(); i++) {
            char c = param.charAt(i);
            if (c == '"') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }
}
