package com.garvarix.asc.xmlbars.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ToolBarOverflowLayoutTest {

    /** With a debug stream, two buttons that do not fit go to the overflow menu and the layout ends. */
    @Test
    void debugLayoutWithTwoOverflowingButtons() {
        JAscToolBar toolBar = new JAscToolBar();
        ByteArrayOutputStream debug = new ByteArrayOutputStream();
        ToolBarOverflowLayout layout =
            new ToolBarOverflowLayout(toolBar, ToolBarOverflowLayout.X_AXIS, new PrintStream(debug, true));
        toolBar.setLayout(layout);
        JToolBarButton first = button("first");
        toolBar.add(first);
        toolBar.add(button("second"));
        toolBar.add(button("third"));
        toolBar.setSize(100, 30);

        toolBar.doLayout();

        assertEquals(2, ToolBarOverflowLayout.getOverflowMenu(layout).getComponentCount());
        assertEquals(2, toolBar.getComponentCount());
        assertTrue(debug.toString().contains(first.getClass().getName()), debug.toString());
    }

    private static JToolBarButton button(String text) {
        JToolBarButton button = new JToolBarButton(text);
        button.setPreferredSize(new Dimension(50, 20));
        return button;
    }
}
