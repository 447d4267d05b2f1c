/*
 * Stand-in for org.sexydock.tabs.ITabFactory (Jhrome Chrome-style tabs, not served by any registry):
 * makes the tabs a tabbed pane adds on its own (client property "sexydock.tabbedPane.tabFactory").
 */
package org.sexydock.tabs;

public interface ITabFactory {
    Tab createTab();

    Tab createTabWithContent();
}
