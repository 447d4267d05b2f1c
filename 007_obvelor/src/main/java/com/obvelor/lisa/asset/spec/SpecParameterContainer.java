package com.obvelor.lisa.asset.spec;

import java.util.List;

/**
 * An object whose editable content is a list of {@link SpecParameter}s.
 */
public interface SpecParameterContainer {

	/**
	 * @return the parameters, in display order (raw bound: some parameter classes, such as
	 *         SpecOperation, have a raw superclass).
	 */
	@SuppressWarnings("rawtypes")
	List<? extends SpecParameter> getSpecParameters();
}
