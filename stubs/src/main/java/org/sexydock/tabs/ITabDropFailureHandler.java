/*
 * Stand-in for org.sexydock.tabs.ITabDropFailureHandler (Jhrome Chrome-style tabs, not served by any
 * registry): told when a dragged tab is dropped where no tabbed pane takes it.
 */
package org.sexydock.tabs;

import java.awt.Dimension;
import java.awt.dnd.DragSourceDropEvent;

public interface ITabDropFailureHandler {
    void onDropFailure(DragSourceDropEvent dsde, Tab draggedTab, Dimension sourceWindowSize);
}
