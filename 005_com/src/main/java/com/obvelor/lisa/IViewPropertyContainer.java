package com.obvelor.lisa;

/**
 * A window that shows the properties and string patterns of the current editor.
 */
public interface IViewPropertyContainer {

    void showPropertyContainer();

    /**
     * @param displayPatterns true to show the patterns rather than the properties
     */
    void showPropertyContainer(boolean displayPatterns);

    /** Reloads the properties after the current editor changed. */
    void refreshPropertyContainer();
}
