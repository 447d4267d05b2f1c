package com.obvelor.lisa.swing.server.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static com.obvelor.lisa.swing.server.ui.SwingUiTests.find;
import static com.obvelor.lisa.swing.server.ui.SwingUiTests.id;
import static com.obvelor.lisa.swing.server.ui.SwingUiTests.info;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.id.WindowId;
import com.obvelor.lisa.swing.server.ui.componentinfo.ComponentInfoTree;

/**
 * The component browser asked for a component, with the tree's root selected.
 */
class ComponentBrowserDialogTest {

    @Test
    void selectWithTheRootSelectedDoesNothing() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        List<ComponentId> selected = new ArrayList<>();
        ComponentSelectionListener listener = selected::add;
        EventQueue.invokeAndWait(() -> {
            ComponentBrowserDialog dialog = ComponentBrowserDialog.getInstance();
            dialog.addComponentSelectionListener(listener);
            // A refreshed tree with one window; the user selects the tree's root and presses Select.
            dialog.addComponent(info(id(new WindowId(), "javax.swing.JFrame", null)));
            try {
                find(dialog.getContentPane(), ComponentInfoTree.class, null).setSelectionRow(0);
                find(dialog.getContentPane(), AbstractButton.class, "Select").doClick();
            } finally {
                dialog.removeComponentSelectionListener(listener);
            }
        });

        assertEquals(List.of(), selected);
    }
}
