package com.garvarix.asc.rotate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;

import org.junit.jupiter.api.Test;

class JVerticalButtonTest {

    /** A click on a button built with an Action performs the action once, by code and by mouse. */
    @Test
    void aClickPerformsTheActionOnce() {
        AtomicInteger performed = new AtomicInteger();
        JVerticalButton button = new JVerticalButton(new AbstractAction("Go") {
            public void actionPerformed(ActionEvent e) {
                performed.incrementAndGet();
            }
        }, 2);

        button.doClick(0);
        assertEquals(1, performed.get());

        button.setSize(20, 80);
        button.paintOnIcon();
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
            button.processMouseEvent(new MouseEvent(button, id, 0L, InputEvent.BUTTON1_DOWN_MASK, 10, 40, 1,
                false, MouseEvent.BUTTON1));
        }
        assertEquals(2, performed.get());
    }
}
