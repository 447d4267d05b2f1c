package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;

import javax.annotation.Nullable;
import javax.swing.JPanel;

/**
 * The grid(s) editors lay their parameters out in, with the rules deciding how each parameter is
 * shown and what separates them.
 */
public interface MutableGridManager extends GridDisplayRule {

	/**
	 * @return the panel holding the grid(s).
	 */
	JPanel getPanel();

	/**
	 * @return the grid parameters go to by default.
	 */
	MutableGrid<Component> getGrid();

	/**
	 * @param parameter the parameter laid out, or null for rows not of a parameter.
	 * @return the grid for the parameter, or null for the default grid.
	 */
	MutableGrid<Component> getGrid(@Nullable SpecParameter<?, ?> parameter);

	/**
	 * Removes everything laid out.
	 */
	void clear();

	void setEnabled(boolean enabled);

	void appendDisplayRule(GridDisplayRule rule);

	void appendSeparatorRule(GridSeparatorRule rule);

	/**
	 * @return the separator before the parameter, see
	 *         {@link GridSeparatorRule#getSeparator(SpecParameterContainer, SpecParameter, GridSeparatorRule.Position, GridDisplayMode, GridSeparator)}.
	 */
	GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter<?, ?> parameter,
			GridSeparatorRule.Position position, GridDisplayMode displayMode, @Nullable GridSeparator previousResult);

	/**
	 * @return the name of the separator before the parameter, or null.
	 */
	String getSeparatorName(SpecParameter<?, ?> parameter, SpecParameterContainer container);
}
