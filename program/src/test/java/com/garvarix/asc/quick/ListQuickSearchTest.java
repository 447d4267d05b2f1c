package com.garvarix.asc.quick;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ListQuickSearchTest {

    /** Ctrl+A selects every match, also when the list holds the same item twice. */
    @Test
    void ctrlASelectsEveryMatchOfARepeatedItem() {
        String item = "alpha";
        JQuickList list = new JQuickList(new Object[] { item, "beta", item }) {
            public boolean hasFocus() {
                return true;
            }
        };
        ListQuickSearch search = (ListQuickSearch) list.getQuickSearch();
        search.input.setText("al");

        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> search.handleKey(
            new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, 'a')));
        assertArrayEquals(new int[] { 0, 2 }, list.getSelectedIndices());
    }
}
