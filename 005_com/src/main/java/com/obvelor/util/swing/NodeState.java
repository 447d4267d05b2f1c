package com.obvelor.util.swing;

/**
 * The state a node of a graph is drawn in.
 */
public enum NodeState {
	NORMAL,
	SELECTED,
	DISABLED,
	COLLAPSED
}
