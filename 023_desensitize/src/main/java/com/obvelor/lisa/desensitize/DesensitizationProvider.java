package com.obvelor.lisa.desensitize;

import com.obvelor.util.ParameterList;

import java.util.List;

/**
 * Runs the registered de-identification strategies, in their order, over text and parameters.
 * Every strategy applies to every scope.
 */
public class DesensitizationProvider {

    private final List<VolatileDesensitizerStrategy> strategies;

    public DesensitizationProvider(List<VolatileDesensitizerStrategy> strategies) {
        this.strategies = strategies;
    }

    public boolean anyApplies(DesensitizationScope scope) {
        return !strategies.isEmpty();
    }

    public String volatileSubstitution(String text) {
        for (VolatileDesensitizerStrategy s : strategies) {
            text = s.volatileSubstitution(text);
        }
        return text;
    }

    public String volatileSubstitution(String text, DesensitizationScope scope) {
        return volatileSubstitution(text);
    }

    /**
     * @return whether a parameter was changed
     */
    public boolean volatileSubstitution(ParameterList parameters, DesensitizationScope scope) {
        boolean changed = false;
        for (VolatileDesensitizerStrategy s : strategies) {
            changed |= s.volatileSubstitution(parameters);
        }
        return changed;
    }
}
