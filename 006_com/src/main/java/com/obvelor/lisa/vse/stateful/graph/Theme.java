package com.obvelor.lisa.vse.stateful.graph;

import com.obvelor.lisa.vse.stateful.sieditor.TransactionTreeNode;
import com.obvelor.util.swing.NodeState;
import com.obvelor.util.swing.NodeTheme;

/**
 * Defines a convenient utility for determining what color the node should be drawn given the enabled state, the expanded state,
 * and the dragging state of the node.
 */
public final class Theme {
    public static final NodeTheme getTheme(TransactionTreeNode node, boolean dragging) {
        final NodeState state;

        // Dragging wins over disabled and collapsed, so a dragged node always shows as selected.
        if (dragging) {
            state = NodeState.SELECTED;
        } else if (!(node.isEnabled())) {
            state = NodeState.DISABLED;
        } else if (!(node.isExpanded())) {
            state = NodeState.COLLAPSED;
        } else {
            state = NodeState.NORMAL;
        }

        return NodeTheme.getTheme(state);
    }
}
