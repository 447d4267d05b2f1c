package com.obvelor.lisa.asset.ui.rules;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * An ordered set of display and separator rules.
 */
public class GridRuleSet implements GridDisplayRule {

	private final List<GridDisplayRule> displayRules = new CopyOnWriteArrayList<GridDisplayRule>();

	private final List<GridSeparatorRule> separatorRules = new CopyOnWriteArrayList<GridSeparatorRule>();

	/**
	 * Adds a display rule, asked after the ones added before.
	 */
	public void appendDisplayRule(GridDisplayRule rule) {
		displayRules.add(rule);
	}

	/**
	 * Adds a separator rule, asked after the ones added before.
	 */
	public void appendSeparatorRule(GridSeparatorRule rule) {
		separatorRules.add(rule);
	}

	public GridDisplayMode getDisplayMode(SpecParameter<?, ?> parameter, SpecParameterContainer container,
			@Nullable GridDisplayMode previousResult) {
		GridDisplayMode result = previousResult;
		for (GridDisplayRule rule : displayRules) {
			result = rule.getDisplayMode(parameter, container, result);
		}
		return result;
	}

	/**
	 * {@link GridSeparator#HIDE} ends the asking.
	 */
	public GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter<?, ?> parameter,
			GridSeparatorRule.Position position, GridDisplayMode displayMode, @Nullable GridSeparator previousResult) {
		GridSeparator result = previousResult;
		for (GridSeparatorRule rule : separatorRules) {
			if (result == GridSeparator.HIDE) {
				break;
			}
			result = rule.getSeparator(container, parameter, position, displayMode, result);
		}
		return result;
	}

	/**
	 * @return the first name a rule gives, or the previous name.
	 */
	public String getSeparatorName(SpecParameter<?, ?> parameter, SpecParameterContainer container, @Nullable String previousName) {
		if (previousName != null) {
			return previousName;
		}
		for (GridSeparatorRule rule : separatorRules) {
			String name = rule.getSeparatorName(parameter, container);
			if (name != null) {
				return name;
			}
		}
		return null;
	}
}
