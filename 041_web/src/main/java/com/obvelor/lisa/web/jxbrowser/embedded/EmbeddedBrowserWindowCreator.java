/*
 * Declares a window creator whose constructor and createChildWindow method both do nothing.
 */
package com.obvelor.lisa.web.jxbrowser.embedded;

import java.awt.Component;

public class EmbeddedBrowserWindowCreator {

    public EmbeddedBrowserWindowCreator() {
    }

    public void createChildWindow(Component component, long flags) {
    }
}
