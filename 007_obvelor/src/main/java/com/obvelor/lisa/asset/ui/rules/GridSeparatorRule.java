package com.obvelor.lisa.asset.ui.rules;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;

import javax.annotation.Nullable;

/**
 * Decides what is put before a parameter in an editor grid, and what the separator is named.
 * Rules are asked in order; each gets the result of the rules before it. By default a rule keeps
 * the result before it and names nothing.
 */
public interface GridSeparatorRule {

	/** No separator. */
	GridSeparator NONE = GridSeparator.NONE;
	/** A line. */
	GridSeparator LINE = GridSeparator.LINE;
	/** A title bar. */
	GridSeparator TITLE_BAR = GridSeparator.TITLE_BAR;
	/** No separator, whatever later rules say. */
	GridSeparator HIDE = GridSeparator.HIDE;

	/** Where in the container the separator is. */
	enum Position {
		/** Before the first parameter shown. */
		FIRST,
		/** Between two parameters. */
		MIDDLE,
		/** After the last parameter (the parameter is then null). */
		LAST
	}

	/**
	 * @param container the container of the parameter.
	 * @param parameter the parameter that follows, or null after the last one.
	 * @param position where the separator is.
	 * @param displayMode the display mode of the container's editor.
	 * @param previousResult the result of the rules before, or null.
	 * @return the separator, or null when undecided.
	 */
	default GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter<?, ?> parameter,
			Position position, GridDisplayMode displayMode, @Nullable GridSeparator previousResult) {
		return previousResult;
	}

	/**
	 * @return the name shown in the separator before the parameter, or null.
	 */
	default String getSeparatorName(SpecParameter<?, ?> parameter, SpecParameterContainer container) {
		return null;
	}
}
