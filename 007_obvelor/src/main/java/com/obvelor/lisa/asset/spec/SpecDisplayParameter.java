package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;

/**
 * A parameter that can give its value as display text.
 */
public interface SpecDisplayParameter {

	/**
	 * @param context the current asset context.
	 * @return the value as text, or null when there is none.
	 */
	String getDisplayValue(AssetContext context) throws LisaException;
}
