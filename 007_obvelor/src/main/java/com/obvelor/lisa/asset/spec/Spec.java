package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;

/**
 * The description of a value: its display name, a longer description and the category it is
 * shown under in the editors.
 */
public interface Spec {

	/** Category of the parameters that are always shown. */
	@NonNls
	String CATEGORY_BASIC = "Basic";

	/** Category of the parameters that are shown in the advanced section. */
	@NonNls
	String CATEGORY_ADVANCED = "Advanced";

	/**
	 * @return the display name.
	 */
	String getName();

	/**
	 * @return the description, used as the tool tip.
	 */
	String getDescription();

	/**
	 * @return the category, {@link #CATEGORY_BASIC} or {@link #CATEGORY_ADVANCED}.
	 */
	String getCategory();
}
