package com.obvelor.lisa.gui.persona;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The personas the workstation offers: the default one (the one selected when the user has chosen
 * none).
 */
public final class DefaultPersonaRegistry {

	/** the name of the default persona (also the tool bar's default selection) */
	@NonNls
	public static final String DEFAULT_PERSONA = "Lisa Default";

	private static final DefaultPersonaRegistry INSTANCE = new DefaultPersonaRegistry();

	private final List<PersonaDefinition> personas = new ArrayList<PersonaDefinition>();

	private DefaultPersonaRegistry() {
		personas.add(new PersonaDefinition(DEFAULT_PERSONA));
	}

	public static DefaultPersonaRegistry getInstance() {
		return INSTANCE;
	}

	/** the personas, the default one first */
	public synchronized List<PersonaDefinition> getAllPersonaDefinitions() {
		return Collections.unmodifiableList(new ArrayList<PersonaDefinition>(personas));
	}
}
