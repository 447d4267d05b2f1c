/*
 * Panel that shows a component selector for a component test action and passes the component ID
 * through to the selector. The selector is pinned to the top-left, and a stretching strut below it
 * takes up any extra space.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.testactions.ComponentSwingTestAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;

public class ComponentSettingsPanel extends JPanel {

    private ComponentSwingTestActionEditor editor;
    private SelectComponentPanel selectComponentPanel;

    /**
     * The editor must be stored before initialize runs, because initialize passes it to the
     * SelectComponentPanel.
     */
    public ComponentSettingsPanel(ComponentSwingTestAction testAction, ComponentSwingTestActionEditor editor) {
        this.editor = editor;

        initialize(testAction);
    }

    /**
     * Delegates to the selector, which is created in initialize, so it is available as soon as the
     * constructor returns.
     */
    public ComponentId getComponentId() {
        return selectComponentPanel.getComponentId();
    }

    public void setComponentId(ComponentId componentId) {
        selectComponentPanel.setComponentId(componentId);
    }

    private void initialize(ComponentSwingTestAction testAction) {
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        selectComponentPanel = new SelectComponentPanel(editor);
        // Zero weights keep the selector at its preferred height, and the horizontal fill
        // stretches it across the width.
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        add(selectComponentPanel, constraints);

        // Weight 1 in both directions lets this 1-pixel strut absorb all remaining space, which
        // pushes the selector to the top.
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        add(Box.createVerticalStrut(1), constraints);

        // The selector is filled from the action only after both children have been added.
        selectComponentPanel.setComponentId(testAction.getComponentId());
    }
}
