package com.obvelor.lisa.swing.common.id;

import javax.swing.AbstractButton;

/**
 * The id of a button (matched by its text); made by {@link ComponentIdFactory} for components of that class.
 */
public class AbstractButtonId extends ComponentId {

	private static final long serialVersionUID = 1L;

	public AbstractButtonId() {
		super();
	}

	public AbstractButtonId(AbstractButton component) {
		super(component);
	}
}
