/*
 * Contract for an interaction tool that EditDomain activates, deactivates and feeds mouse and
 * popup-menu events, each with the viewer it came from.
 */
package com.obvelor.lisa.mobile.ui.edit;

import java.awt.event.MouseEvent;

import javax.swing.event.PopupMenuEvent;

public interface Tool {

    /**
     * EditDomain calls deactivate on the old tool before activate on the new one.
     */
    void activate();
    void deactivate();
    EditPartViewer getViewer();
    void mouseDown(     MouseEvent e,     EditPartViewer viewer);
    void mouseDrag(     MouseEvent e,     EditPartViewer viewer);
    void mouseMove(     MouseEvent e,     EditPartViewer viewer);
    void mouseUp(     MouseEvent e,     EditPartViewer viewer);
    void popupMenuCanceled(     PopupMenuEvent e,     EditPartViewer viewer);
    void popupMenuWillBecomeInvisible(     PopupMenuEvent e,     EditPartViewer viewer);
    void popupMenuWillBecomeVisible(     PopupMenuEvent e,     EditPartViewer viewer);
}
