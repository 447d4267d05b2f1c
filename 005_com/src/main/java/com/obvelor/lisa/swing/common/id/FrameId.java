package com.obvelor.lisa.swing.common.id;

import java.awt.Frame;

/**
 * The id of a frame; made by {@link ComponentIdFactory} for components of that class.
 */
public class FrameId extends WindowId {

	private static final long serialVersionUID = 1L;

	public FrameId() {
		super();
	}

	public FrameId(Frame component) {
		super(component);
	}
}
