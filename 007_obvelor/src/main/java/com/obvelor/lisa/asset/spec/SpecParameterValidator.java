package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;

/**
 * Checks a value entered for a {@link SpecParameter}.
 */
public interface SpecParameterValidator {

	/**
	 * @param specParameter the parameter the value is entered for.
	 * @param plugin the editor the value comes from, or null when not edited.
	 * @param value the value to check.
	 * @return null when the value is valid, else the message to show.
	 */
	String isValueValid(SpecParameter<?, ?> specParameter, PayloadEditorPluginState plugin, Object value);
}
