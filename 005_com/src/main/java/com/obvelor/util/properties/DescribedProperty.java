package com.obvelor.util.properties;

/**
 * A property value that gives its own short text for display (logs, property views) instead of
 * its full contents.
 */
public interface DescribedProperty {

    /**
     * @return the text shown for this value
     */
    String getPropertyText();
}
