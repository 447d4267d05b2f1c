package com.obvelor.lisa.jms;

/**
 * Provide a simple way to get the result of a selection in a list.
 */
public interface ListViewSelection {
    /**
     *
     * @return The selected name. Null if no selection was made.
     */
    String getSelectedName();

    /**
     *
     * @return true if the user canceled the view selection.
     */
    boolean isCanceled();
}
