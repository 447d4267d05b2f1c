/*
 * Lets a panel receive a result object and later render it through display.
 */
package com.ca.l2w.gui.explorer;

public interface IViewResultsPanel {

    void setResult(Object o);
    void display();
}
