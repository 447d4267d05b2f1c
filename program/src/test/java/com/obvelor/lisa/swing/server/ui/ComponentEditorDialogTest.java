package com.obvelor.lisa.swing.server.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static com.obvelor.lisa.swing.server.ui.SwingUiTests.find;
import static com.obvelor.lisa.swing.server.ui.SwingUiTests.id;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.server.ui.componentid.ComponentIdTree;

/**
 * The component ID editor as the user drives it: selecting IDs in its tree, Edit > Add
 * Parent Component ID and Save; and the editor given no component ID.
 */
class ComponentEditorDialogTest {

    @Test
    void selectingAComponentWithTextKeepsItsTitleAndStrictMatching() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        ComponentId window = id("javax.swing.JFrame", null);
        window.setTitle("Main Window");
        window.setUseStrictMatching(true);
        ComponentId button = id("javax.swing.JButton", window);
        button.setText("OK");
        ComponentId[] saved = new ComponentId[1];
        EventQueue.invokeAndWait(() -> {
            ComponentEditorDialog dialog = ComponentEditorDialog.getInstance();
            dialog.setComponentId(button);
            // The user looks at the window's ID, goes back to the button's and saves.
            ComponentIdTree tree = find(dialog.getContentPane(), ComponentIdTree.class, null);
            tree.setSelectionRow(0);
            tree.setSelectionRow(1);
            dialog.getJMenuBar().getMenu(0).getItem(1).doClick();
            saved[0] = dialog.getComponentId();
        });

        assertEquals("OK", saved[0].getText());
        assertNotEquals("Main Window", saved[0].getTitle());
        assertFalse(saved[0].isUseStrictMatching());
    }

    @Test
    void addingAParentToAMiddleComponentKeepsTheComponentsBelowIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        ComponentId button = id("javax.swing.JButton", id("javax.swing.JPanel", id("javax.swing.JFrame", null)));
        ComponentId[] saved = new ComponentId[1];
        EventQueue.invokeAndWait(() -> {
            ComponentEditorDialog dialog = ComponentEditorDialog.getInstance();
            dialog.setComponentId(button);
            // The user selects the panel in the middle, then Edit > Add Parent Component ID, then Save.
            find(dialog.getContentPane(), ComponentIdTree.class, null).setSelectionRow(1);
            dialog.getJMenuBar().getMenu(1).getItem(0).doClick();
            dialog.getJMenuBar().getMenu(0).getItem(1).doClick();
            saved[0] = dialog.getComponentId();
        });

        assertEquals("javax.swing.JButton", saved[0].getClassName());
        assertEquals(4, saved[0].getPathToRoot().length);
        assertEquals("javax.swing.JPanel", saved[0].getParentId().getClassName());
    }

    @Test
    void noComponentIdIsAccepted() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        EventQueue.invokeAndWait(() -> {
            ComponentEditorDialog dialog = ComponentEditorDialog.getInstance();
            dialog.setComponentId(id("javax.swing.JButton", null));
            dialog.setComponentId(null);
        });
    }
}
