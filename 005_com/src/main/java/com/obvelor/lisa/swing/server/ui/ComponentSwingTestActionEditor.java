/*
 * Base class for test action editors whose action targets a single component. Subclasses must
 * expose the selected ComponentId for reading and writing, on top of the general
 * SwingTestActionEditor behaviour.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.test.TestExec;

import java.awt.Window;

public abstract class ComponentSwingTestActionEditor extends SwingTestActionEditor {

    public ComponentSwingTestActionEditor(Window owner, TestExec testExec) {
        super(owner, testExec);
    }

    public ComponentSwingTestActionEditor(Window owner, SwingTestAction testAction, TestExec testExec) {
        super(owner, testAction, testExec);
    }

    /**
     * Returns the ID currently chosen in the editor's UI.
     */
    public abstract ComponentId getComponentId();

    public abstract void setComponentId(ComponentId componentId);
}
