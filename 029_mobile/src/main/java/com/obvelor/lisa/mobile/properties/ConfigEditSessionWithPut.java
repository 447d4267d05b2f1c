/*
 * Loads a Configuration's parameter list at construction, then putProperty edits that list in
 * place one key at a time: a non-null value adds or overwrites a parameter, and null removes an
 * existing one.
 */
package com.obvelor.lisa.mobile.properties;

import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

/**
 * Edits the parameters of a Configuration, adding, replacing or removing single properties.
 *
 */
public class ConfigEditSessionWithPut {

    private ParameterList parameters;

    private Configuration configuration;

    public ConfigEditSessionWithPut(Configuration configuration) {
        this.configuration = configuration;
        try {
            // A null configuration or a TestDefException leaves the session with a new empty list
            // rather than failing construction.
            parameters = configuration.getProps(null);
        } catch (NullPointerException | TestDefException e) {
            parameters = new ParameterList();
        }
    }

    public String putProperty(String key, Object value) {
        if (key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("The key must not be empty");
        }
        String previousValue = null;
        Parameter parameter = null;
        for (Parameter p : parameters) {
            // Only the first parameter with the exact, case-sensitive key is updated; null entries
            // are skipped.
            if (p != null && key.equals(p.getKey())) {
                parameter = p;
                break;
            }
        }
        if (parameter == null) {
            if (value == null) {
                throw new IllegalArgumentException("Cannot set the value of a new parameter to null");
            }
            parameters.addParameter(new Parameter(key, value.toString(), value.getClass()));
        } else {
            previousValue = parameter.getValue();
            if (value != null) {
                parameter.setValue(value.toString());
                parameter.setType(value.getClass());
            } else {
                // Null on an existing key removes it and still returns the old value, e.g.
                // putProperty("a", null) returns the prior value of "a".
                parameters.removeParameter(key);
            }
        }
        return previousValue;
    }
}
