package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridRuleSet;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;

import javax.annotation.Nullable;

/**
 * Base class of grid managers: keeps the rules. With a parent manager, the parent's rules are
 * asked first and this manager's rules after them.
 */
public abstract class AbstractMutableGridManager implements MutableGridManager {

	private final MutableGridManager parent;

	private final GridRuleSet rules = new GridRuleSet();

	protected AbstractMutableGridManager() {
		this(null);
	}

	/**
	 * @param parent the manager whose rules are asked first, or null.
	 */
	protected AbstractMutableGridManager(@Nullable MutableGridManager parent) {
		this.parent = parent;
	}

	public void appendDisplayRule(GridDisplayRule rule) {
		rules.appendDisplayRule(rule);
	}

	public void appendSeparatorRule(GridSeparatorRule rule) {
		rules.appendSeparatorRule(rule);
	}

	public GridDisplayMode getDisplayMode(SpecParameter<?, ?> parameter, SpecParameterContainer container,
			@Nullable GridDisplayMode previousResult) {
		GridDisplayMode result = parent != null ? parent.getDisplayMode(parameter, container, previousResult) : previousResult;
		return rules.getDisplayMode(parameter, container, result);
	}

	public GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter<?, ?> parameter,
			GridSeparatorRule.Position position, GridDisplayMode displayMode, @Nullable GridSeparator previousResult) {
		GridSeparator result = parent != null
				? parent.getSeparator(container, parameter, position, displayMode, previousResult) : previousResult;
		return rules.getSeparator(container, parameter, position, displayMode, result);
	}

	public String getSeparatorName(SpecParameter<?, ?> parameter, SpecParameterContainer container) {
		String name = parent != null ? parent.getSeparatorName(parameter, container) : null;
		return rules.getSeparatorName(parameter, container, name);
	}
}
