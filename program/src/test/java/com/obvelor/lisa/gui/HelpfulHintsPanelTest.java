package com.obvelor.lisa.gui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

/**
 * A help link that resolves to no URL is only logged.
 */
class HelpfulHintsPanelTest {

    @Test
    void linkWithoutUrlDoesNotThrow() {
        new HelpfulHintsPanel();
        HyperlinkEvent click = new HyperlinkEvent(HelpfulHintsPanel.messScreen, HyperlinkEvent.EventType.ACTIVATED, null, "missing.html");

        assertDoesNotThrow(() -> HelpfulHintsPanel.messScreen.fireHyperlinkUpdate(click));
    }
}
