package com.obvelor.lisa.swing.common.id;

import java.awt.Dialog;

/**
 * The id of a dialog; made by {@link ComponentIdFactory} for components of that class.
 */
public class DialogId extends WindowId {

	private static final long serialVersionUID = 1L;

	public DialogId() {
		super();
	}

	public DialogId(Dialog component) {
		super(component);
	}
}
