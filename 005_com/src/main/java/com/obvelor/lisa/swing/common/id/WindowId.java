package com.obvelor.lisa.swing.common.id;

import java.awt.Window;

/**
 * The id of a window (the root of a component path); made by {@link ComponentIdFactory} for components of that class.
 */
public class WindowId extends ComponentId {

	private static final long serialVersionUID = 1L;

	public WindowId() {
		super();
	}

	public WindowId(Window component) {
		super(component);
	}
}
