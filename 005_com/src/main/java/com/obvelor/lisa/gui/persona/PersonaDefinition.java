package com.obvelor.lisa.gui.persona;

/**
 * A persona of the workstation (a named set of tool bar and menu choices for one kind of user);
 * the user picks one from the tool bar.
 */
public class PersonaDefinition {

	private final String name;

	public PersonaDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
