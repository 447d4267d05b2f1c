/*
 * Declares the callbacks that observers of a test program receive: the launch and exit of its
 * process and of the program itself, dispatched input actions, component hierarchy changes and
 * property changes.
 */
package com.obvelor.lisa.swing.server;

import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;

import java.io.Serializable;
import java.util.EventListener;

public interface TestProgramListener extends EventListener {
    public void testProgramProcessStarted();

    public void testProgramProcessExited();

    public void testProgramStarted();

    public void testProgramExited();

    public void testProgramEventDispatched(InputSwingTestAction inputSwingTestAction);

    public void testProgramComponentHierarchyChanged();

    /**
     * Old and new values are typed Serializable, so only serializable property values can be
     * passed to this callback.
     */
    public void testProgramPropertyChanged(String propertyName, Serializable oldValue, Serializable newValue);
}
