package com.obvelor.lisa.asset.ui.rules;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;

import javax.annotation.Nullable;

/**
 * Decides how a parameter is shown. Rules are asked in order; each gets the result of the rules
 * before it.
 */
public interface GridDisplayRule {

	/**
	 * @param parameter the parameter shown.
	 * @param container the container of the parameter.
	 * @param previousResult the result of the rules before, or null when none decided.
	 * @return the display mode, or null to leave it to the editor.
	 */
	GridDisplayMode getDisplayMode(SpecParameter<?, ?> parameter, SpecParameterContainer container,
			@Nullable GridDisplayMode previousResult);
}
