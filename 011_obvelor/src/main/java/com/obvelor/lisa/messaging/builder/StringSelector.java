/*
 * Matches a header map against one name and expected value, where a null expected value matches
 * only a missing or null header.
 */
package com.obvelor.lisa.messaging.builder;

import java.util.Map;
import java.util.Set;

public class StringSelector implements Selector
{
    private final String name;
    private final String value;

    public StringSelector(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public boolean matches(Map<String, String> headers)
    {
        return (value == null)
                ? headers.get(name) == null
                : value.equals(headers.get(name));
    }

    public void addPropertiesUsed(Set<String> propertiesUsed)
    {
        propertiesUsed.add(name);
    }

    /**
     * E.g. name color and value red give color = 'red'; a null value prints as 'null'.
     */
    public String getString()
    {
        return name + " = '" + value + "'";
    }
}
