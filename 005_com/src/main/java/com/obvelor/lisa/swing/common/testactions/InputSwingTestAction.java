package com.obvelor.lisa.swing.common.testactions;

import java.awt.event.InputEvent;

/**
 * An input event (mouse or key) played back on a component: the event id (as in AWTEvent) and its
 * modifiers (InputEvent masks).
 */
public abstract class InputSwingTestAction extends ComponentSwingTestAction {

	private static final long serialVersionUID = 1L;

	private int id;
	private int modifiers;

	protected InputSwingTestAction() {
	}

	/** An action from a recorded event. */
	@SuppressWarnings("deprecation")
	protected InputSwingTestAction(InputEvent event) {
		super(event.getComponent());
		this.id = event.getID();
		this.modifiers = event.getModifiers();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getModifiers() {
		return modifiers;
	}

	public void setModifiers(int modifiers) {
		this.modifiers = modifiers;
	}

	@Override
	public String paramString() {
		return "id=" + id + ",modifiers=" + modifiers + "," + super.paramString();
	}
}
