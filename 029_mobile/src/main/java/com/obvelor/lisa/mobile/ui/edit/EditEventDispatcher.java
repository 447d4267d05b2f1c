/*
 * Connects a viewer's Swing component and an optional popup menu to an EditDomain. The constructor
 * adds mouse and motion listeners that turn press, release, drag and move into the domain's
 * mouseDown, mouseUp, mouseDrag and mouseMove, each with the viewer. Clicks, enter and exit events
 * and keys are ignored. Popup-menu events go through one shared listener instance that
 * setPopupMenu moves from menu to menu.
 */
package com.obvelor.lisa.mobile.ui.edit;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class EditEventDispatcher {

    private EditDomain    domain;
    private EditPartViewer viewer;
    private JPopupMenu    popup;

    public EditEventDispatcher(final EditPartViewer viewer, final EditDomain domain) {
        this.viewer = viewer;
        this.domain = domain;

        // viewer.getContents() must return a part with a component when this object is built,
        // since listeners are added to it at once.
        Component component = viewer.getContents().getComponent();

        component.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
            }
            @Override
            public void mouseEntered(MouseEvent e) {
            }
            @Override
            public void mouseExited(MouseEvent e) {
            }
            @Override
            public void mousePressed(MouseEvent e) {
                domain.mouseDown(e, viewer);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                domain.mouseUp(e, viewer);
            }
        });
        component.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                domain.mouseDrag(e, viewer);
            }
            @Override
            public void mouseMoved(MouseEvent e) {
                domain.mouseMove(e, viewer);
            }
        });
        // The key listener reacts to nothing, so key events never reach the domain.
        component.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }
            @Override
            public void keyReleased(KeyEvent e) {
            }
            @Override
            public void keyPressed(KeyEvent e) {
            }
        });
    }

    /**
     * A single instance is kept so that it can be removed from the old menu when the menu is
     * replaced.
     */
    private final PopupMenuListener popupMenuListener = new PopupMenuListener() {
        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            domain.popupMenuCanceled(e, viewer);
        }
        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            domain.popupMenuWillBecomeInvisible(e, viewer);
        }
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            domain.popupMenuWillBecomeVisible(e, viewer);
        }
    };

    public void setPopupMenu( JPopupMenu popup) {
        // Setting the same menu again returns early, so the listener is never added twice.
        if (this.popup == popup) {
        	return;
        }
        // The listener is detached from the previous menu first; passing null just detaches it.
        if (this.popup != null) {
            this.popup.removePopupMenuListener(popupMenuListener);
        }
        this.popup = popup;
        if (this.popup != null) {
            this.popup.addPopupMenuListener(popupMenuListener);
        }
    }

    public JPopupMenu getPopupMenu(){
        return popup;
    }

    public EditDomain getEditDomain(){
        return domain;
    }

    public EditPartViewer getViewer(){
        return viewer;
    }
}
