package com.obvelor.lisa.messaging.builder;

import java.util.Map;
import java.util.Set;

/**
 * Reduces a message selector to checks against string-valued message properties.
 */
public interface Selector {
    /**
     * Does the given selector match the given message-properties?
     * 
     * @param messageProperties
     * @return true if the selector matches
     */
    public boolean matches(Map<String, String> messageProperties);

    /**
     * What message-properties does this selector interact with?
     * 
     * @param keys the keys to add to.
     */
    public void addPropertiesUsed(Set<String> keys);

    /**
     * Get a string representation of this selector.
     * 
     * @return the selector-string.
     */
    public String getString();
}
