package com.obvelor.lisa.swing.common.id;

import javax.swing.JInternalFrame;

/**
 * The id of an internal frame; made by {@link ComponentIdFactory} for components of that class.
 */
public class JInternalFrameId extends ComponentId {

	private static final long serialVersionUID = 1L;

	public JInternalFrameId() {
		super();
	}

	public JInternalFrameId(JInternalFrame component) {
		super(component);
	}
}
