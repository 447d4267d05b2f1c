/*
 * Builds step connections of the alternate and on-error kinds whose target step name is held in
 * one of a filter's parameters. It also keeps that parameter in line when the target step is
 * renamed. addConnection works out a label for the connection first: the filter's "prop"
 * parameter, else the filter's type name, else its simple class name. It then builds the
 * connection, passing the collection on to the StepConnection constructor.
 */
package com.obvelor.lisa.test;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Collection;

public final class FilterStepConnection extends StepConnection {
    /**
     * Thin wrapper that fixes the connection type to ALTERNATE.
     */
    public static void alternate(String sourceStep, FilterInterface filter, ParameterList parameterList, String parameterName, String description, Collection<StepConnection> collection) {
        addConnection(sourceStep, StepConnectionType.ALTERNATE, filter, parameterList, parameterName, description, collection);
    }

    /**
     * Thin wrapper that fixes the connection type to ON_ERROR.
     */
    public static void onError(String sourceStep, FilterInterface filter, ParameterList parameterList, String parameterName, String description, Collection<StepConnection> collection) {
        addConnection(sourceStep, StepConnectionType.ON_ERROR, filter, parameterList, parameterName, description, collection);
    }

    public static void addConnection(String sourceStep, StepConnectionType type, FilterInterface filter, ParameterList parameterList, String parameterName, String description, Collection<StepConnection> collection) {
        Parameter nameParameter = parameterList.getParameter("prop");
        String name = nameParameter == null ? null : nameParameter.getValue();
        if (StrUtil.isEmpty(name)) {
            if (filter instanceof FilterBaseImpl) {
                // Exceptions from getTypeName are swallowed so labelling falls through to the
                // class name.
                try {
                    name = ((FilterBaseImpl) filter).getTypeName();
                } catch (Exception ignored) {
                }
            }

            if (StrUtil.isEmpty(name)) {
                name = filter.getClass().getName();
                // Example: "com.obvelor.lisa.test.FilterSavePropToFile" gives
                // "FilterSavePropToFile"; a name without a dot gives index 0 and stays whole.
                int p = name.lastIndexOf('.') + 1;
                name = name.substring(p);
            }
        }

        // The instance is not kept here; the collection goes to the constructor, which passes it
        // to super.
        new FilterStepConnection(sourceStep, type, name, parameterList, parameterName, description, collection);
    }

    private ParameterList parameterList;
    private String parameterName;

    public FilterStepConnection(String sourceStep, StepConnectionType type, String sourceElement, ParameterList parameterList, String parameterName, String description, Collection<StepConnection> collection) {
        // The target step is the named parameter's current value, and the label is passed both as
        // the source element and in a later argument slot.
        super(sourceStep, type, sourceElement, parameterList.getParameterValue(parameterName), sourceElement, description, null, collection);
        this.parameterList = parameterList;
        this.parameterName = parameterName;
    }

    @Override public void stepNameChanged(String oldName, String newName) {
        Parameter parameter = parameterList.getParameter(parameterName);
        // The parameter is only rewritten while it still points at the old step name, so a filter
        // that already targets another step is left alone before the base class handles the
        // rename.
        if (parameter != null && oldName.equals(parameter.getValue())) {
            parameter.setValue(newName);
        }

        super.stepNameChanged(oldName, newName);
    }
}
