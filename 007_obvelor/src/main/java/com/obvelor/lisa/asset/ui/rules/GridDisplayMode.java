package com.obvelor.lisa.asset.ui.rules;

/**
 * How a parameter is shown in an editor grid.
 */
public enum GridDisplayMode {
	/** Not shown. */
	NONE,
	/** In one row: label and editor. */
	COMPACT,
	/** The rows of the parameter's own editor are laid out inline in the grid. */
	EMBEDDED,
	/** Like {@link #EMBEDDED}, taking the full height left. */
	EMBEDDED_FULLHEIGHT
}
