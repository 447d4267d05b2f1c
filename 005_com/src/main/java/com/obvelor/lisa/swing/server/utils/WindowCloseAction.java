/*
 * A Swing action that hides its window, without disposing it, when triggered; the one-argument
 * constructor names it Cancel, and a null window makes it do nothing.
 */
package com.obvelor.lisa.swing.server.utils;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class WindowCloseAction extends AbstractAction {
    
    private Window window;
    
    public WindowCloseAction(Window window) {
        this("Cancel", window);
    }
    
    public WindowCloseAction(String name, Window window) {
        super(name);
        this.window = window;
    }
    
    public void actionPerformed(ActionEvent e) {
        if (window != null) {
            window.setVisible(false);
        }
    }
    
}
