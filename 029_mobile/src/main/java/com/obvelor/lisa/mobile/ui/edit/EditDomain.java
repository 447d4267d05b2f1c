/*
 * Routes mouse and popup-menu events to the tool that is currently active, activating a default
 * tool on first use. The default tool comes from createDefaultTool, is created lazily and is
 * cached; setActiveTool deactivates the outgoing tool before activating the incoming one.
 */
package com.obvelor.lisa.mobile.ui.edit;

import java.awt.event.MouseEvent;

import javax.swing.event.PopupMenuEvent;

public abstract class EditDomain {

    private Tool  activeTool;
    private Tool  defaultTool;
    private EditPartViewer viewer;

    public EditDomain(EditPartViewer viewer) {
        this.viewer = viewer;
    }

    public abstract Tool createDefaultTool();

    /**
     * With no active tool, the default tool is made active, so after setActiveTool(null) the next
     * event brings the default tool back.
     */
    public Tool getActiveTool() {
        if (activeTool == null) {
            setActiveTool(getDefaultTool());            
        }
        return activeTool;
    }

    public Tool getDefaultTool() {
        // createDefaultTool is called only until it returns a non-null tool; after that the cached
        // tool is reused.
        if (defaultTool == null) {
            defaultTool = createDefaultTool();
        }
        return defaultTool;
    }

    public EditPartViewer getViewer() {
        return viewer;
    }

    /**
     * Each event handler forwards to the active tool with the viewer it was given, not the stored
     * one; it does nothing only if no default tool can be made.
     */
    public void mouseDown(     MouseEvent e,     EditPartViewer viewer){
        Tool tool = getActiveTool();
        if (tool != null) {
            tool.mouseDown(e, viewer);
        }
    }

    public void mouseDrag(     MouseEvent e,     EditPartViewer viewer){
        Tool tool = getActiveTool();
        if (tool != null) {
            tool.mouseDrag(e, viewer);
        }
    }

    public void mouseMove(     MouseEvent e,     EditPartViewer viewer){
        Tool tool = getActiveTool();
        if (tool != null) {
            tool.mouseMove(e, viewer);
        }
    }

    public void mouseUp(     MouseEvent e,     EditPartViewer viewer){
        Tool tool = getActiveTool();
        if (tool != null) {
            tool.mouseUp(e, viewer);
        }
    }

    public void popupMenuCanceled(     PopupMenuEvent e,     EditPartViewer viewer){
        Tool tool = getActiveTool();
        if (tool != null) {
            tool.popupMenuCanceled(e, viewer);
        }
    }

    public void popupMenuWillBecomeInvisible(     PopupMenuEvent e,     EditPartViewer viewer){
        Tool tool = getActiveTool();
        if (tool != null) {
            tool.popupMenuWillBecomeInvisible(e, viewer);
        }
    }

    public void popupMenuWillBecomeVisible(     PopupMenuEvent e,     EditPartViewer viewer){
        Tool tool = getActiveTool();
        if (tool != null) {
            tool.popupMenuWillBecomeVisible(e, viewer);
        }
    }

    /**
     * Passing the tool that is already active deactivates it and then activates it again.
     */
    public void setActiveTool( Tool tool) {
        if (activeTool != null) {
            activeTool.deactivate();
        }
        activeTool = tool;
        if (activeTool != null) {
            activeTool.activate();
        }
    }
}
