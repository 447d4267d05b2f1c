/*
 * Turns a left-button press followed by a drag of more than 4 pixels on either axis into a drag of
 * the transaction node under the press point, in the enclosing ConversationEditor. register and
 * unregister attach or detach the same instance as both mouse and motion listener, and ignore
 * null. The press is held in first from press until release or until a drag starts.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.graph.TransactionNodeDragPane;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * Holds the consumed left-button press that a later drag is measured from, or null when there is
 * none.
 */
final class CEDragRecognizer extends MouseAdapter implements MouseMotionListener {
    private MouseEvent first;

    void register(Component component) {
        if (component != null) {
            component.addMouseListener(this);
            component.addMouseMotionListener(this);
        }

    }

    void unregister(Component component) {
        if (component != null) {
            component.removeMouseListener(this);
            component.removeMouseMotionListener(this);
        }

    }

    public void mousePressed(MouseEvent event) {
        if (SwingUtilities.isLeftMouseButton(event)) {
            // Stores the press and consumes it, so the distance check measures from the press
            // point.
            this.first = event;
            this.first.consume();
        }

    }

    public void mouseReleased(MouseEvent event) {
        this.first = null;
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseDragged(MouseEvent event) {
        if (this.first != null) {
            int dx = StrictMath.abs(event.getX() - this.first.getX());
            int dy = StrictMath.abs(event.getY() - this.first.getY());
            // The thresholds are per axis, not a combined distance: a press at (10,10) dragged to
            // (13,15) gives dx 3 and dy 5, which starts a drag.
            if (dx > 4 || dy > 4) {
                ConversationEditor editor = (ConversationEditor)SwingUtilities.getAncestorOfClass(ConversationEditor.class, event.getComponent());
                TransactionTreeNode node = editor == null ? null : editor.getNodeUnder(this.first.getPoint());
                if (node != null) {
                    (new TransactionNodeDragPane(editor)).startDrag(event.getComponent(), node, this.first.getPoint());
                }

                // Cleared even when no editor or node was found, so one press tries at most one
                // drag.
                this.first = null;
                event.consume();
            }

        }
    }
}
