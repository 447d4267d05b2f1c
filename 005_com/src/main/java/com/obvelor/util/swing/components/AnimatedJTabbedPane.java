package com.obvelor.util.swing.components;

/**
 * The tabbed pane of the editors (tabs placed on the given side, scrolling when they do not fit).
 */
public class AnimatedJTabbedPane extends LisaProTabbedPane {

	private static final long serialVersionUID = 1L;

	public AnimatedJTabbedPane() {
		this(TOP);
	}

	public AnimatedJTabbedPane(int tabPlacement) {
		super(tabPlacement, SCROLL_TAB_LAYOUT);
	}
}
