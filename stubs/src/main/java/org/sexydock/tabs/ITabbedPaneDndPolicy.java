/*
 * Stand-in for org.sexydock.tabs.ITabbedPaneDndPolicy (Jhrome Chrome-style tabs, not served by any
 * registry): says whether a tab may be dragged out of, or dropped into, a tabbed pane.
 */
package org.sexydock.tabs;

import javax.swing.JTabbedPane;

public interface ITabbedPaneDndPolicy {
    boolean isTearAwayAllowed(JTabbedPane tabbedPane, Tab tab);

    boolean isSnapInAllowed(JTabbedPane tabbedPane, Tab tab);
}
